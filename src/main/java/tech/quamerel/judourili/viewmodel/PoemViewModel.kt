/*
 * Fetches poems through the report API: one by query, a random one, today's one, and a paged
 * history list. Each request goes through the shared cache transformer, then handleData runs on
 * the returned beans, and the result reaches the caller's callback through an ApiObserver. The
 * history list keeps a page counter and a hasMore flag in the view model, so each loadPoems call
 * depends on how the previous one ended.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.util.VipCountdownHelper

class PoemViewModel @Inject constructor() : BaseViewModel() {
    private var page = 1
    /**
     * Set from each history page's hasMore() before the callback sees that page, so callers can
     * check it before asking for more.
     */
    var hasMore = true

    private fun handlePoem(bean: PoemBean): PoemBean {
        bean.handleData()
        return bean
    }

    private fun handlePoemResponse(response: Response<PoemBean>): Response<PoemBean> {
        val data = response.data
        // A null or empty list is passed on untouched; otherwise each bean is prepared in place
        // and the same response object is returned.
        if (data == null || data.isEmpty()) {
            return response
        }
        for (bean in data) {
            bean.handleData()
        }
        return response
    }

    fun getPoem(query: String?, callback: ApiCallback<PoemBean>) {
        val q = query ?: ""
        RequestUtil.getInstance().reportApi.getPoem(q, q)
                .compose(JsonCacheHelper.cacheTransformer())
                .map { handlePoem(it) }
                .subscribe(ApiObserver(callback))
    }

    fun loadPoems(refresh: Boolean, callback: ApiCallback<Response<PoemBean>>) {
        // Refresh restarts at page 1, and otherwise the next page is requested, e.g. 2 after 1. If
        // that request fails, the error hook rolls the counter back to 1, so a retry asks for 2
        // again. A failed refresh would drop the counter to 0, and the clamp sets it back to 1.
        page = if (refresh) 1 else page + 1
        RequestUtil.getInstance().reportApi.poemHistory(page)
                .compose(JsonCacheHelper.cacheTransformer())
                .observeOn(Schedulers.io())
                .doOnNext { hasMore = it.hasMore() }
                .doOnError {
                    // roll the page back so the next attempt requests it again
                    page--
                    if (page < 1) page = 1
                }
                .map { handlePoemResponse(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver(callback))
    }

    fun getRandomPoem(callback: ApiCallback<PoemBean>) {
        RequestUtil.getInstance().reportApi.randomPoem(VipCountdownHelper.consumeVipTrial())
                .compose(JsonCacheHelper.cacheTransformer())
                .map { handlePoem(it) }
                .subscribe(ApiObserver(callback))
    }

    fun getFirstPoem(callback: ApiCallback<PoemBean>) {
        RequestUtil.getInstance().reportApi.todayPoem()
                .compose(JsonCacheHelper.cacheTransformer())
                .map { handlePoem(it) }
                .subscribe(ApiObserver(callback))
    }
}
