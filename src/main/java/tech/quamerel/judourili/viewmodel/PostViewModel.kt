/*
 * Fetches posts through the config API: one by query, a random one, today's default one, and a
 * paged history list. Every request passes through the cache transformer, then handleData prepares
 * the beans, and an ApiObserver delivers the result to the callback. A page counter and a hasMore
 * flag live in the view model, so each loadPosts call builds on the outcome of the one before.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.util.VipCountdownHelper

class PostViewModel @Inject constructor() : BaseViewModel() {
    private var page = 1
    /**
     * Updated from each history response before its callback runs, so it always describes the most
     * recently loaded page.
     */
    var hasMore = true

    private fun handlePost(bean: PostBean): PostBean {
        bean.handleData()
        return bean
    }

    private fun handlePostResponse(response: Response<PostBean>): Response<PostBean> {
        val data = response.data
        // Null or empty data is returned as is; otherwise every bean is prepared in place and the
        // same response object goes on.
        if (data == null || data.isEmpty()) {
            return response
        }
        for (bean in data) {
            bean.handleData()
        }
        return response
    }

    fun getPost(query: String?, callback: ApiCallback<PostBean>) {
        val q = query ?: ""
        RequestUtil.getInstance().configApi.getPost(q, q)
                .compose(JsonCacheHelper.cacheTransformer())
                .map { handlePost(it) }
                .subscribe(ApiObserver(callback))
    }

    fun loadPosts(refresh: Boolean, callback: ApiCallback<Response<PostBean>>) {
        // e.g. after page 3 loaded, the next call asks for 4. If that fails, doOnError puts the
        // counter back to 3, so the retry requests 4 again. A refresh that fails would leave 0,
        // which the clamp raises to 1.
        page = if (refresh) 1 else page + 1
        RequestUtil.getInstance().configApi.postHistory(page)
                .compose(JsonCacheHelper.cacheTransformer())
                .observeOn(Schedulers.io())
                .doOnNext { hasMore = it.hasMore() }
                .doOnError {
                    // roll the page back so the next attempt requests it again
                    page--
                    if (page < 1) page = 1
                }
                .map { handlePostResponse(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver(callback))
    }

    fun getRandomPost(callback: ApiCallback<PostBean>) {
        RequestUtil.getInstance().configApi.randomPost(VipCountdownHelper.consumeVipTrial())
                .compose(JsonCacheHelper.cacheTransformer())
                .map { handlePost(it) }
                .subscribe(ApiObserver(callback))
    }

    fun getDefaultPost(callback: ApiCallback<PostBean>) {
        RequestUtil.getInstance().configApi.todayPost()
                .compose(JsonCacheHelper.cacheTransformer())
                .map { handlePost(it) }
                .subscribe(ApiObserver(callback))
    }
}
