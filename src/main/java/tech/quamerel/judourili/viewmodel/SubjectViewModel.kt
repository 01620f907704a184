/*
 * Loads single subjects and pages the subject list through orderApi. Each request runs through the
 * cache transformer. Every returned subject, whether single or inside a list response, has
 * handleData called before the ApiObserver hands it to the callback. fetchSubjects keeps the
 * current page number in the view model: it moves the number before the request, steps it back on
 * error, and records in isHasMore whether more pages exist.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.util.VipCountdownHelper

class SubjectViewModel @Inject constructor() : BaseViewModel() {

    /**
     * Last page requested by fetchSubjects; it is advanced before the request, not after success.
     */
    private var page: Int = 1
    /**
     * Set from the last successful list response, on the io thread.
     */
    var isHasMore: Boolean = true

    fun getLatestSubject(callback: ApiCallback<SubjectBean>) {
        val observable = RequestUtil.lazyInstance
            .orderApi
            .getLatestSubject()
            .compose(JsonCacheHelper.cacheTransformer())
            .map { prepareSubject(it) }
        observable.subscribe(ApiObserver(callback))
    }

    fun getRandomSubject(callback: ApiCallback<SubjectBean>) {
        val observable = RequestUtil.lazyInstance
            .orderApi
            .getTodaySubject(VipCountdownHelper.consumeVipTrial())
            .compose(JsonCacheHelper.cacheTransformer())
            .map { prepareSubject(it) }
        observable.subscribe(ApiObserver(callback))
    }

    /**
     * A null id is sent as an empty string in both id arguments.
     */
    fun getSubject(subjectId: String?, callback: ApiCallback<SubjectBean>) {
        val observable = RequestUtil.lazyInstance
            .orderApi
            .getSubject(subjectId ?: "", subjectId ?: "")
            .compose(JsonCacheHelper.cacheTransformer())
            .map { prepareSubject(it) }
        observable.subscribe(ApiObserver(callback))
    }

    fun fetchSubjects(
        isRefresh: Boolean,
        callback: ApiCallback<Response<SubjectBean>>
    ) {
        // A refresh restarts at page 1 and any other call asks for the next page.
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        val observable = RequestUtil.lazyInstance
            .orderApi
            .getSubjects(page)

            .compose(JsonCacheHelper.cacheTransformer())

            .observeOn(Schedulers.io())
            .doOnNext {
                this.isHasMore = it.hasMore()
            }
            .doOnError {
                // A failure undoes the increment: loading more from page 3 asks for 4, and a
                // failure returns to 3; a failed refresh goes from 1 to 0 and the clamp restores
                // 1.
                page--
                if (page < 1) {
                    page = 1
                }
            }
            .map { prepareResponse(it) }

            .observeOn(AndroidSchedulers.mainThread())

        observable.subscribe(ApiObserver(callback))
    }

    private fun prepareSubject(bean: SubjectBean): SubjectBean {
        bean.handleData()
        return bean
    }

    /**
     * Changes the items in place and returns the same response; a null or empty data list passes
     * through untouched.
     */
    private fun prepareResponse(response: Response<SubjectBean>): Response<SubjectBean> {
        val list = response.data
        if (list == null || list.isEmpty()) {
            return response
        }
        val size = list.size
        for (i in 0 until size) {
            response.data!![i].handleData()
        }
        return response
    }
}
