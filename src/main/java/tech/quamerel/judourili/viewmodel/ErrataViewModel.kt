/*
 * Lists the user's errata records page by page and creates new errata through the comment API. The
 * list uses the same paging scheme as the other view models: refresh resets to page 1, load-more
 * increments, success records hasMore on an io thread, and failure steps the page back with a
 * floor of 1. Results are delivered on the main thread. Creating an errata sends its ids without
 * thread switching.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tech.quamerel.judourili.model.ErrataBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil
import javax.inject.Inject

class ErrataViewModel @Inject constructor() : BaseViewModel() {

    private var hasMore = true
    fun isHasMore(): Boolean = hasMore
    fun setHasMore(b: Boolean) { hasMore = b }
    /**
     * Page counter for fetchRecords; it stays at 1 or more after every call.
     */
    private var page = 1

    /**
     * 获取我的投稿勘误请求列表
     */
    fun fetchRecords(
        openid: String?,
        sessionId: String?,
        refresh: Boolean,
        cb: ApiCallback<Response<ErrataBean>>
    ) {
        if (refresh) {
            page = 1
        } else {
            ++page
        }
        // The API takes sessionId before openid, the reverse of this method's parameter order;
        // null values become empty strings.
        RequestUtil.lazyInstance.commentApi.errataRecords(
            sessionId ?: "",
            openid ?: "",
            page
        )
            .compose(JsonCacheHelper.Cache.cacheTransformer<Response<ErrataBean>>())
            .observeOn(Schedulers.io())
            .doOnNext {
                hasMore = it.hasMore()
            }
            .doOnError {
                // Example: a failed request for page 4 leaves page at 3, so the next load-more
                // asks for 4 again.
                --page
                if (page < 1) {
                    page = 1
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(cb))
    }

    /**
     * 投稿贡献勘误
     */
    fun addErrata(
        sessionId: String?,
        itemId: String?,
        contributionId: String?,
        cb: ApiCallback<ErrataBean>
    ) {
        // Arguments go in the API's order (item, session, contribution), not the method's, and
        // null values become empty strings.
        RequestUtil.lazyInstance.commentApi.createErrata(
            itemId ?: "",
            sessionId ?: "",
            contributionId ?: ""
        )
            .compose(JsonCacheHelper.Cache.cacheTransformer<ErrataBean>())
            .subscribe(ApiObserver(cb))
    }
}
