/*
 * Fetches and creates authors, and pages through one author's sentences in two separate feeds, hot
 * and latest. Each feed has its own page counter and has-more flag. loadSentences moves the
 * counter before the request, stores hasMore from each response, and steps the counter back on
 * error. Responses pass through handleSentenceData on an io thread, then reach the callback
 * through ApiObserver on the main thread. Because the counter moves before the request returns,
 * overlapping calls for one feed each advance it.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

/**
 * 作者相关 ViewModel。
 *
 * 负责作者详情和句子分页列表，其中热门和最新列表维护各自独立的分页游标。
 */
class AuthorViewModel @Inject constructor() : BaseViewModel() {

    /** 最新列表当前页码 */
    private var latestPage = 1

    /** 热门列表当前页码 */
    private var hotPage = 1

    /** 最新列表是否仍有更多数据 */
    var latestHasMore = true

    /** 热门列表是否仍有更多数据 */
    var hotHasMore = true

    /**
     * 为句子响应中的每条记录补齐派生字段。
     */
    private fun handleSentenceData(response: Response<SentenceBean>): Response<SentenceBean> {
        // Null or empty data returns the response untouched; otherwise each bean is changed in
        // place and the same response object is returned.
        val list = response.data
        if (null == list || list.isEmpty()) return response
        val size = list.size
        for (i in 0 until size) {
            val bean = list[i]
            bean.handleData()
        }
        return response
    }

    /**
     * 获取作者详情
     * @param authorId 作者 ID。
     * @param callback 作者详情回调。
     */
    fun getAuthorDetail(authorId: Long, callback: ApiCallback<AuthorBean>) {
        RequestUtil.getInstance().weixinSnsApi
                .getAuthorDetail(authorId, authorId)
                .compose(JsonCacheHelper.cacheTransformer<AuthorBean>())
                .subscribe(ApiObserver<AuthorBean>(callback))
    }

    /**
     * 创建作者
     * @param name 作者名称。
     * @param desc 作者简介。
     * @param avatar 作者头像，可空。
     * @param callback 创建结果回调。
     */
    fun createAuthor(name: String, desc: String, avatar: String?, callback: ApiCallback<AuthorBean>) {
        RequestUtil.getInstance().weixinSnsApi
                .createAuthor(name, desc, avatar)
                .compose(JsonCacheHelper.cacheTransformer<AuthorBean>())
                .subscribe(ApiObserver<AuthorBean>(callback))
    }

    /**
     * 加载作者句子列表
     * @param authorId 作者 ID。
     * @param isHot 是否加载热门列表。
     * @param isRefresh 是否从第一页重新加载。
     * @param callback 句子分页结果回调。
     */
    fun loadSentences(authorId: Long, isHot: Boolean, isRefresh: Boolean, callback: ApiCallback<Response<SentenceBean>>) {
        // The counter is updated before the request, so the page sent is the new value: if hotPage
        // is 2, load-more sends 3 and refresh sends 1.
        var page: Int
        if (isHot) {
            if (isRefresh) {
                hotPage = 1
            } else {
                hotPage++
            }
            page = hotPage
        } else {
            if (isRefresh) {
                latestPage = 1
            } else {
                latestPage++
            }
            page = latestPage
        }
        // The filter picks the feed on the server, matching the counter chosen above.
        val filter = if (isHot) "hot" else "latest"
        RequestUtil.getInstance().weixinSnsApi
                .getSentences(authorId, authorId, filter, page)
                .compose(JsonCacheHelper.cacheTransformer<Response<SentenceBean>>())
                .observeOn(Schedulers.io())
                .doOnNext {
                    // This runs before the switch to the main thread, so the has-more flag is
                    // already set when the callback runs.
                    if (isHot) {
                        hotHasMore = it.hasMore()
                    } else {
                        latestHasMore = it.hasMore()
                    }
                }
                .doOnError { _ ->
                    // 请求失败时回退页码，最小为 1
                    if (isHot) {
                        // This rolls back the increment from this call, so a failed load of page 3
                        // leaves the counter at 2 and a retry asks for page 3 again. A failed
                        // refresh would give 0, which is raised back to 1. The error still reaches
                        // the callback afterwards.
                        hotPage--
                        if (hotPage < 1) hotPage = 1
                    } else {
                        latestPage--
                        if (latestPage < 1) latestPage = 1
                    }
                }
                .map { response -> handleSentenceData(response) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver<Response<SentenceBean>>(callback))
    }

}
