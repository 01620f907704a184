/*
 * Fetches buzzwords from buzzwordService, passes each reply through JsonCacheHelper's cache
 * transformer, runs handleData on every BuzzwordBean and hands the result to an ApiCallback
 * through ApiObserver. Only the paged list keeps state: page moves before each request and steps
 * back on failure, and hasMore is copied from each list reply.
 */
package tech.quamerel.judourili.viewmodel

import javax.inject.Inject

import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.util.VipCountdownHelper

class BuzzwordViewModel @Inject constructor() : BaseViewModel() {
    /**
     * Number of the last requested list page; the error handler keeps it from staying below 1.
     */
    private var page = 1;
    var hasMore: Boolean = true

    private fun prepareBean(bean: BuzzwordBean) : BuzzwordBean {
        bean.handleData()
        return bean
    }

    /**
     * Runs handleData on each item in place and returns the same response object; a null data list
     * passes through untouched.
     */
    private fun filterResponse(response: Response<BuzzwordBean>) : Response<BuzzwordBean> {
        response.data?.forEach {
            it.handleData()
        }
        return response
    }

    /**
     * Page moves before the request: refresh resets it to 1, otherwise page 2 becomes 3.
     */
    fun loadBuzzwords(refresh: Boolean, callback: ApiCallback<Response<BuzzwordBean>>) {
        if (refresh) {
            page = 1
        } else {
            page++
        }
        RequestUtil.lazyInstance.buzzwordService.fetchBuzzwords(page)
            .compose(JsonCacheHelper.cacheTransformer<Response<BuzzwordBean>>())
            .observeOn(Schedulers.io())
            .doOnNext {
                // Set on the io thread from each list reply, before its items are processed.
                hasMore = it.hasMore()
            }
            .doOnError {
                // roll back the page that failed to load
                page--
                if (page < 1) {
                    // A failed first page would leave page at 0; clamping it keeps the next
                    // refresh or load-more counting from page 1.
                    page = 1
                }
            }
            .map {
                // handleData runs on the io scheduler, and only the callback is switched to the
                // main thread.
                filterResponse(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun searchBuzzwords(s: String?, callback: ApiCallback<BuzzwordBean>) {
        // A null query is sent as an empty string in both arguments.
        RequestUtil.lazyInstance.buzzwordService.searchBuzzwords(s ?: "", s ?: "")
            .compose(JsonCacheHelper.cacheTransformer<BuzzwordBean>())
            .map {
                prepareBean(it)
            }
            .subscribe(ApiObserver(callback))
    }

    fun loadRandomBuzzword(callback: ApiCallback<BuzzwordBean>) {
        // consumeVipTrial is called on every call, before the request is built.
        RequestUtil.lazyInstance.buzzwordService.getRandomBuzzword(VipCountdownHelper.consumeVipTrial())
            .compose(JsonCacheHelper.cacheTransformer<BuzzwordBean>())
            .map {
                prepareBean(it)
            }
            .subscribe(ApiObserver(callback))
    }

    fun loadTopBuzzwords(callback: ApiCallback<BuzzwordBean>) {
        RequestUtil.lazyInstance.buzzwordService.getTopBuzzwords()
            .compose(JsonCacheHelper.cacheTransformer<BuzzwordBean>())
            .map {
                prepareBean(it)
            }
            .subscribe(ApiObserver(callback))
    }
}
