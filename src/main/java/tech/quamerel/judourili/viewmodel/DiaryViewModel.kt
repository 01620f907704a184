/*
 * Fetches the diary square list page by page and handles single diaries through the feed API:
 * getting one, toggling a like, forwarding, deleting and editing. The list keeps a page counter
 * and a hasMore flag, rolls the page back on error and processes items before delivering them on
 * the main thread. The single-item calls turn a null id into an empty string, and most send it in
 * two parameters. Only getDiary, createDiary and updateDiary run handleBean on their result. None
 * of the single-item calls switch threads, so their callbacks run on the upstream's thread.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.DiaryBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil
import javax.inject.Inject

class DiaryViewModel @Inject constructor() : BaseViewModel() {

    /**
     * Mutates the bean and returns it, so it can serve directly as a map function.
     */
    private fun handleBean(bean: DiaryBean): DiaryBean {
        bean.handleData()
        return bean
    }

    /**
     * Processes every item in place; null or empty data passes through unchanged.
     */
    private fun handleList(response: Response<DiaryBean>): Response<DiaryBean> {
        if (response.data.isNullOrEmpty()) {
            return response
        }
        for (i in 0 until response.data!!.size) {
            response.data!![i].handleData()
        }
        return response
    }

    private var hasMore = true
    fun isHasMore(): Boolean = hasMore
    /**
     * Lets the caller override the flag; the next successful list load replaces it with the
     * server's value.
     */
    fun setHasMore(b: Boolean) { hasMore = b }
    private var page = 1
    /**
     * 获取随手记广场列表
     */
    fun loadDiaryList(refresh: Boolean, cb: ApiCallback<Response<DiaryBean>>) {
        if (refresh) {
            page = 1
        } else {
            ++page
        }
        // hasMore is read from the response before map processes its items. Because doOnError sits
        // above map, it sees only upstream errors, so an exception thrown inside handleList does
        // not roll back the page.
        RequestUtil.lazyInstance.feedApi.square(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer<Response<DiaryBean>>())
            .observeOn(Schedulers.io())
            .doOnNext {
                hasMore = it.hasMore()
            }
            .doOnError {
                --page
                if (page < 1) {
                    page = 1
                }
            }
            .map { response ->
                handleList(response)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(cb))
    }

    /**
     * 获取随手记详情
     */
    fun requestDiary(id: String?, cb: ApiCallback<DiaryBean>) {
        RequestUtil.lazyInstance.feedApi.getDiary(id ?: "", id ?: "")
            .compose(JsonCacheHelper.Cache.cacheTransformer<DiaryBean>())
            .map {
                handleBean(it)
            }
            .subscribe(ApiObserver(cb))
    }

    /**
     * 随手记 点赞/取消赞
     */
    fun updatePrivacy(targetId: String?, like: Boolean, cb: ApiCallback<DiaryBean>) {
        // The like flag is passed through as given, and the returned diary is not run through
        // handleBean.
        RequestUtil.lazyInstance.feedApi.getDiaryPrivacy(targetId ?: "", targetId ?: "", like)
            .compose(JsonCacheHelper.Cache.cacheTransformer<DiaryBean>())
            .subscribe(ApiObserver(cb))
    }

    /**
     * 随手记 转发
     */
    fun createDiary(targetId: String?, isWord: Boolean, content: String?, cb: ApiCallback<DiaryBean>) {
        RequestUtil.lazyInstance.feedApi.createDiary(targetId ?: "", isWord, content)
            .compose(JsonCacheHelper.Cache.cacheTransformer<DiaryBean>())
            .map {
                handleBean(it)
            }
            .subscribe(ApiObserver(cb))
    }

    /**
     * 随手记 删除
     */
    fun delete(targetId: String?, cb: ApiCallback<BlankBean>) {
        RequestUtil.lazyInstance.feedApi.delete(targetId ?: "", targetId ?: "")
            .compose(JsonCacheHelper.Cache.cacheTransformer<BlankBean>())
            .subscribe(ApiObserver(cb))
    }

    /**
     * 随手记 编辑
     */
    fun updateDiary(
        targetId: String,
        text: String?,
        isWord: Boolean,
        content: String?,
        cb: ApiCallback<DiaryBean>
    ) {
        // targetId is non-null and sent twice; a null text becomes an empty string, while content
        // is passed as is, even when null.
        RequestUtil.lazyInstance.feedApi.updateDiary(targetId, targetId, text ?: "", isWord, content)
            .compose(JsonCacheHelper.Cache.cacheTransformer<DiaryBean>())
            .map {
                handleBean(it)
            }
            .subscribe(ApiObserver(cb))
    }
}
