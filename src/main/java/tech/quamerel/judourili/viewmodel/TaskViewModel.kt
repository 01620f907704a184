/*
 * Fetches the task list and credit balance, sends codes and exchange requests, and loads two paged
 * credit lists, all through the card API, with results passed to an ApiCallback through
 * ApiObserver. Before each request, the two paged loaders move the shared page counter. When a
 * response arrives, they prepare every item with handleData and record whether more pages exist.
 * On an error, they step the counter back. Callers read isHasMore after a load to decide whether
 * to ask for the next page.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.CreditsBean
import tech.quamerel.judourili.model.CreditsDetailBean
import tech.quamerel.judourili.model.ExchangeBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.TasksBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.network.RxTransformer

class TaskViewModel @Inject constructor() : BaseViewModel() {

    /**
     * 1-based page number, shared by getCreditsExchanges and fetchCreditsDetails, so both lists move the
     * same counter.
     */
    private var pageIndex = 1

    /**
     * Starts true and is only overwritten by a list response's hasMore(), so before any load
     * isHasMore reports that a page is available.
     */
    private var hasMore = true

    fun getTasks(callback: ApiCallback<TasksBean>) {
        RequestUtil.lazyInstance.cardApi.getTasks()
            .compose(RxTransformer.applySchedulers())
            .subscribe(ApiObserver(callback))
    }

    /**
     * A null code is still sent, as an empty string.
     */
    fun submitCode(code: String?, callback: ApiCallback<BlankBean>) {
        RequestUtil.lazyInstance.cardApi.submitCode(code ?: "")
            .compose(RxTransformer.applySchedulers())
            .subscribe(ApiObserver(callback))
    }

    fun exchangeCredits(id: Long, callback: ApiCallback<BlankBean>) {
        RequestUtil.lazyInstance.cardApi.completeTask(id)
            .compose(RxTransformer.applySchedulers())
            .subscribe(ApiObserver(callback))
    }

    /**
     * Refresh resets to page 1; otherwise the counter advances before the request, so a load after
     * page 1 asks for page 2.
     */
    fun getCreditsExchanges(refresh: Boolean, callback: ApiCallback<Response<ExchangeBean>>) {
        if (refresh) {
            pageIndex = 1
        } else {
            pageIndex++
        }
        // Item preparation and the hasMore update run on an io thread, and only then do results
        // switch to the main thread for the callback.
        RequestUtil.lazyInstance.cardApi.getExchanges(pageIndex)
            .compose(RxTransformer.applySchedulers())
            .observeOn(Schedulers.io())
            .doOnNext(::onExchangeResponse)
            .doOnError(::onLoadError)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun fetchCreditsDetails(refresh: Boolean, callback: ApiCallback<Response<CreditsDetailBean>>) {
        if (refresh) {
            pageIndex = 1
        } else {
            pageIndex++
        }
        RequestUtil.lazyInstance.cardApi.getCreditsDetails(pageIndex)
            .compose(RxTransformer.applySchedulers())
            .observeOn(Schedulers.io())
            .doOnNext(::onCreditsDetailResponse)
            .doOnError(::onLoadError)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun isHasMore(): Boolean {
        return hasMore
    }

    fun getCredits(callback: ApiCallback<CreditsBean>) {
        RequestUtil.lazyInstance.cardApi.getCredits()
            .compose(RxTransformer.applySchedulers())
            .subscribe(ApiObserver(callback))
    }

    private fun processCreditsDetails(response: Response<CreditsDetailBean>): Response<CreditsDetailBean> {
        // Null or empty data is returned untouched; otherwise items are prepared in place and the
        // same response object is returned, which is why callers can ignore the return value.
        if (response.data.isNullOrEmpty()) {
            return response
        }
        val size = response.data!!.size
        for (index in 0 until size) {
            response.data!![index].handleData()
        }
        return response
    }

    private fun processExchanges(response: Response<ExchangeBean>): Response<ExchangeBean> {
        if (response.data.isNullOrEmpty()) {
            return response
        }
        val size = response.data!!.size
        for (index in 0 until size) {
            response.data!![index].handleData()
        }
        return response
    }

    private fun onCreditsDetailResponse(response: Response<CreditsDetailBean>) {
        processCreditsDetails(response)
        hasMore = response.hasMore()
    }

    // Roll back the page that failed to load
    private fun onLoadError(e: Throwable) {
        // If loading page 4 fails, the counter returns to 3, so the next load-more retries page 4;
        // a failed refresh goes from 1 to 0 and is clamped back to 1.
        pageIndex--
        if (pageIndex < 1) {
            pageIndex = 1
        }
    }

    private fun onExchangeResponse(response: Response<ExchangeBean>) {
        processExchanges(response)
        hasMore = response.hasMore()
    }
}
