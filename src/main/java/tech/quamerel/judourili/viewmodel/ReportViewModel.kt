/*
 * Sends user reports and loads the report reasons for a content type through the notify API.
 * Reasons arrive twice, first from the local cache under a per-type key and then from the network.
 * Each passes through handleReportResponse, so the callback gets the reasons plus a final cancel
 * entry. Both streams map on an io thread and deliver on the main thread.
 */
package tech.quamerel.judourili.viewmodel

import com.blankj.utilcode.util.StringUtils
import com.google.gson.reflect.TypeToken
import app.repository.LocalRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

class ReportViewModel @Inject constructor(mAppDBHelper: LocalRepository) : BaseViewModel() {
    /**
     * Captures Response<String> so Gson can rebuild cached reasons with their generic type.
     */
    private class ReportTypeToken : TypeToken<Response<String>>()

    private val dbHelper: LocalRepository = mAppDBHelper

    private fun handleReportResponse(response: Response<String>): Response<String> {
        val data = response.data
        if (data == null || data.isEmpty()) {
            return response
        }
        // Builds a new list rather than changing the old one; e.g. two reasons become three
        // entries with the cancel text last. Null or empty data gets no cancel entry.
        val newList = ArrayList<String>()
        newList.addAll(data)
        newList.add(StringUtils.getString(R.string.report_cancel))
        response.data = newList
        return response
    }

    fun report(reportedId: String?, reporterId: String?, reason: String?, callback: ApiCallback<BlankBean>) {
        RequestUtil.getInstance().notifyApi.createReport(reportedId ?: "", reporterId ?: "", reason ?: "")
                .compose(JsonCacheHelper.cacheTransformer())
                .subscribe(ApiObserver(callback))
    }

    fun fetchReportReasons(type: String, callback: ApiCallback<Response<String>>) {
        // Any other type falls back to the diary key, so its cached reasons are read from the same
        // entry as the diary reasons.
        val cacheKey = when (type) {
            "diary" -> "diary_report_reasons_new"
            "sentence" -> "sentence_report_reasons_new"
            "comment" -> "comment_report_reasons_new"
            "status" -> "status_report_reasons_new"
            else -> "diary_report_reasons_new"
        }
        val remote = RequestUtil.getInstance().notifyApi.listReportTypes(type)
                .compose(JsonCacheHelper.cacheTransformer(true, cacheKey, dbHelper))
                .observeOn(Schedulers.io())
                .map { handleReportResponse(it) }
                .observeOn(AndroidSchedulers.mainThread())
        val cached = JsonCacheHelper.cacheObservable(cacheKey, dbHelper, ReportTypeToken())
                .observeOn(Schedulers.io())
                .map { handleReportResponse(it) }
                .observeOn(AndroidSchedulers.mainThread())
        // cached reasons first, then the fresh ones from the network
        Observable.concat(cached, remote).subscribe(ApiObserver(callback))
    }
}
