/*
 * Creates and reads references through the upload token API, and pages through a reference's
 * sentences in two separate lists, hot and latest. Each list has its own page counter and has-more
 * flag, so paging one never moves the other. Sentence pages run handleData on every bean on an io
 * thread and reach the callback on the main thread.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.ReferenceCateBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

class ReferenceViewModel @Inject constructor() : BaseViewModel() {
    /**
     * Page counters for the hot and latest lists. They start at 1, and neither can stay below 1,
     * because every decrement is clamped.
     */
    private var hotPage = 1
    private var latestPage = 1
    /**
     * Each flag changes only through responses for its own list, and it is set before the callback
     * receives the page.
     */
    var hotHasMore = true
    var latestHasMore = true

    private fun handleSentenceResponse(response: Response<SentenceBean>): Response<SentenceBean> {
        val data = response.data
        if (data == null || data.isEmpty()) {
            return response
        }
        for (bean in data) {
            bean.handleData()
        }
        return response
    }

    fun createReference(name: String, desc: String, source: String?, type: String, callback: ApiCallback<ReferenceBean>) {
        RequestUtil.getInstance().uploadTokenApi.createReference(name, desc, type, source)
                .compose(JsonCacheHelper.cacheTransformer())
                .subscribe(ApiObserver(callback))
    }

    fun fetchCategories(callback: ApiCallback<List<ReferenceCateBean>>) {
        RequestUtil.getInstance().uploadTokenApi.listReferenceCategories()
                .compose(JsonCacheHelper.cacheTransformer())
                .subscribe(ApiObserver(callback))
    }

    fun getReference(id: Long, callback: ApiCallback<ReferenceBean>) {
        RequestUtil.getInstance().uploadTokenApi.getReference(id, id)
                .compose(JsonCacheHelper.cacheTransformer())
                .subscribe(ApiObserver(callback))
    }

    fun getSentences(id: Long, hot: Boolean, refresh: Boolean, callback: ApiCallback<Response<SentenceBean>>) {
        if (hot) {
            // Only the chosen list's counter moves. For example, a hot refresh sets hotPage to 1,
            // the next hot load asks for 2, and latestPage stays where it was.
            hotPage = if (refresh) 1 else hotPage + 1
        } else {
            latestPage = if (refresh) 1 else latestPage + 1
        }
        // Read after the update, so the request asks for the page just chosen.
        val pageNum = if (hot) hotPage else latestPage
        RequestUtil.getInstance().uploadTokenApi.listReferenceSentences(id, id, if (hot) "hot" else "latest", pageNum)
                .compose(JsonCacheHelper.cacheTransformer())
                .observeOn(Schedulers.io())
                .doOnNext {
                    // hot is a parameter captured when the call starts, so each response updates
                    // the flag of the list it was requested for.
                    if (hot) hotHasMore = it.hasMore()
                    else latestHasMore = it.hasMore()
                }
                .doOnError {
                    // roll the page of the current list back so it is requested again
                    if (hot) {
                        hotPage--
                        if (hotPage < 1) hotPage = 1
                    } else {
                        latestPage--
                        if (latestPage < 1) latestPage = 1
                    }
                }
                .map { handleSentenceResponse(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver(callback))
    }
}
