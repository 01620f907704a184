/*
 * Loads two independent comment lists, a hot tab and a normal tab, page by page, and creates or
 * deletes single comments through the share API. Each list keeps its own page number, loading
 * flag, has-more flag and initial flag. listComments sets these flags before it sends a request,
 * and the callback it builds clears the loading flag whatever the outcome. Responses pass through
 * the cache transformer, are processed on an io thread, and reach the caller on the main thread
 * through ApiObserver. listComments does not read the loading flag itself; callers read it and the
 * other flags through the getters and setters.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil
import javax.inject.Inject

class CommentViewModel @Inject constructor() : BaseViewModel() {

    /**
     * Page counter for the normal list: refresh resets it to 1, a load-more increments it before
     * the request, and a failed request steps it back, never below 1.
     */
    private var normalPage = 1
    private var hotPage = 1
    private var normalLoading = false
    private var hotLoading = false
    private var normalHasMore = true
    private var hotHasMore = true
    /**
     * Start as true; listComments sets the matching one to false as soon as a request for that
     * list starts, whether or not it later succeeds.
     */
    private var normalInitial = true
    private var hotInitial = true

    fun isNormalLoading(): Boolean = normalLoading
    fun isHotLoading(): Boolean = hotLoading
    fun isNormalHasMore(): Boolean = normalHasMore
    fun isHotHasMore(): Boolean = hotHasMore
    fun isNormalInitial(): Boolean = normalInitial
    fun isHotInitial(): Boolean = hotInitial

    fun setNormalLoading(normalLoading: Boolean) { this.normalLoading = normalLoading }
    fun setHotLoading(hotLoading: Boolean) { this.hotLoading = hotLoading }
    fun setNormalHasMore(normalHasMore: Boolean) { this.normalHasMore = normalHasMore }
    fun setHotHasMore(hotHasMore: Boolean) { this.hotHasMore = hotHasMore }
    fun setNormalInitial(normalInitial: Boolean) { this.normalInitial = normalInitial }
    fun setHotInitial(hotInitial: Boolean) { this.hotInitial = hotInitial }

    /**
     * Calls handleData on every item in place and returns the same object, so the caller at the
     * doOnNext ignores the return value. Null or empty data is returned untouched.
     */
    private fun handleResponse(bean: Response<CommentBean>): Response<CommentBean> {
        if (bean.data.isNullOrEmpty()) {
            return bean
        }
        for (i in 0 until bean.data!!.size) {
            bean.data!![i].handleData()
        }
        return bean
    }

    /**
     * The isHot argument tells one receiver which of the two lists a result or error belongs to.
     */
    interface PageCallback<T> {
        fun onSuccess(isHot: Boolean, data: T)
        fun onError(isHot: Boolean, error: ApiException)
    }

    /**
     * 列出精选评论或者热门评论
     */
    fun listComments(
        refresh: Boolean,
        id: String?,
        sid: String?,
        isHot: Boolean,
        commentId: String?,
        cb: PageCallback<Response<CommentBean>>
    ) {
        // Clears the loading flag of the list that issued this request, which isHot captures,
        // before forwarding to cb. The flag is therefore already false when the caller's handler
        // runs.
        val callback = object : ApiCallback<Response<CommentBean>> {
            override fun onFailure(e: ApiException) {
                if (isHot) {
                    hotLoading = false
                } else {
                    normalLoading = false
                }
                cb.onError(isHot, e)
            }

            override fun onSuccess(response: Response<CommentBean>) {
                if (isHot) {
                    hotLoading = false
                } else {
                    normalLoading = false
                }
                cb.onSuccess(isHot, response)
            }
        }

        // Example: a hot load-more with hotPage at 2 requests page 3 with tab "hot"; the normal
        // list sends a null tab.
        val page: Int
        val tab: String?
        if (isHot) {
            if (refresh) {
                hotPage = 1
            } else {
                ++hotPage
            }
            page = hotPage
            tab = "hot"
            hotLoading = true
            hotInitial = false
        } else {
            if (refresh) {
                normalPage = 1
            } else {
                ++normalPage
            }
            page = normalPage
            tab = null
            normalLoading = true
            normalInitial = false
        }
        // doOnNext runs on an io thread before the switch to main, so items are processed and
        // hasMore is updated before onSuccess. doOnError steps the page back, so a failed
        // load-more asks for the same page next time: hotPage 3 fails, becomes 2, and the next
        // load-more requests 3 again. A failed refresh goes from 1 to 0 and is clamped back to 1.
        RequestUtil.lazyInstance.shareApi.commentsInDetail(id, sid, tab, commentId, page)
            .compose(JsonCacheHelper.Cache.cacheTransformer<Response<CommentBean>>())
            .observeOn(Schedulers.io())
            .doOnNext {
                handleResponse(it)
                if (isHot) {
                    hotHasMore = it.hasMore()
                } else {
                    normalHasMore = it.hasMore()
                }
            }
            .doOnError {
                if (isHot) {
                    hotPage--
                    if (hotPage < 1) {
                        hotPage = 1
                    }
                } else {
                    normalPage--
                    if (normalPage < 1) {
                        normalPage = 1
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    /**
     * Stateless singleton used with doOnNext in createComment; the safe call makes a null bean a
     * no-op.
     */
    private object HandleDataConsumer : Consumer<CommentBean> {
        override fun accept(t: CommentBean?) {
            t?.handleData()
        }
    }

    /**
     * 创建评论
     */
    fun createComment(
        sid: String?,
        content: String?,
        commentId: String?,
        cb: ApiCallback<CommentBean?>
    ) {
        // Null arguments are sent as empty strings. The returned comment has handleData run on an
        // io thread before it is delivered on the main thread.
        RequestUtil.lazyInstance.shareApi.createComment(sid ?: "", content ?: "", commentId ?: "")
            .compose(JsonCacheHelper.Cache.cacheTransformer<CommentBean>())
            .observeOn(Schedulers.io())
            .doOnNext(HandleDataConsumer)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(cb))
    }

    /**
     * 删除评论
     */
    fun deleteComment(
        commentId: Long?,
        cb: ApiCallback<BlankBean>
    ) {
        // The same id fills both request parameters, and a null id becomes 0. With no observeOn
        // here, cb runs on whatever thread the upstream emits on.
        RequestUtil.lazyInstance.shareApi.deleteComment(commentId ?: 0L, commentId ?: 0L)
            .compose(JsonCacheHelper.Cache.cacheTransformer<BlankBean>())
            .subscribe(ApiObserver(cb))
    }
}
