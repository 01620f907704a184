/*
 * Loads a feed of finds one day at a time, moving backward through the calendar with each call.
 * The date that was loaded last is kept in year, month and day. A call with init set queries the
 * date from HomeDateUtil. Any other call queries the day before the stored date. The response
 * passes through the cache transformer and then through groupByDate on the io scheduler, and the
 * callback receives it on the main thread. groupByDate stores the date of the last item it
 * returns, and each later non-init call steps back from that date.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.FindBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.util.HomeDateUtil
import tech.quamerel.judourili.util.LunarUtil
import tech.quamerel.judourili.util.NumberFormatter

class FindViewModel @Inject constructor() : BaseViewModel() {

    /**
     * These start as HomeDateUtil's current date, and only groupByDate overwrites them.
     */
    private var year: Int = HomeDateUtil.getInstance().year
    private var month: Int = HomeDateUtil.getInstance().month
    private var day: Int = HomeDateUtil.getInstance().day

    /**
     * Becomes false when a page comes back null or empty, or when its last item has no full year,
     * month and day.
     */
    private var hasData: Boolean = true
    fun hasData(): Boolean {
        return hasData
    }

    fun loadFinds(init: Boolean, callback: ApiCallback<List<FindBean>?>) {
        // The query date is built in locals, so the stored date moves only when groupByDate
        // succeeds. After a failed request, the next non-init call queries the same day again.
        var queryYear = year
        var queryMonth = month
        var queryDay = day
        if (init) {
            queryYear = HomeDateUtil.getInstance().year
            queryMonth = HomeDateUtil.getInstance().month
            queryDay = HomeDateUtil.getInstance().day
        } else {
            // Steps back one day from the last loaded date. Day 1 rolls to the previous month's
            // last day from getDaysInMonth, and January rolls to December of the year before.
            queryDay -= 1
            if (queryDay <= 0) {
                queryMonth -= 1
                if (queryMonth <= 0) {
                    queryYear -= 1
                    queryMonth = 12
                }
                queryDay = LunarUtil.getDaysInMonth(queryYear, queryMonth)
            }
        }
        val target = "$queryYear-${
            NumberFormatter.formatWithPadding(
                queryMonth,
                2
            )
        }-${
            NumberFormatter.formatWithPadding(
                queryDay,
                2
            )
        }"

        RequestUtil.lazyInstance.topicApi
            .listFinds(target)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .map {
                val data = it
                groupByDate(data)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // Inserts a date header card before each new date and remembers the last loaded day.
    private fun groupByDate(beans: List<FindBean>?): List<FindBean>? {
        // On null or empty input the value is passed through unchanged and the stored date stays
        // where it was.
        if (beans == null || beans.isEmpty()) {
            hasData = false
            return beans
        }
        val result: MutableList<FindBean> = mutableListOf()
        // Starting from 0 means the first item with a non-null, non-zero date always gets a
        // header. Items whose date is null or 0 get no header of their own and fall under the
        // header before them.
        var currentDate: Long = 0
        for (item in beans) {
            item.handleData()
            // For example, dates A, A, B produce a header for A, two items, a header for B and one
            // item. A header is a new FindBean with cardType 1 that carries the date and week
            // strings.
            if (item.date != null && item.date != 0L && item.date != currentDate) {
                item.computeDateString()
                val dateItem = FindBean()
                dateItem.cardType = 1
                dateItem.dateString = item.dateString
                dateItem.weekString = item.weekString
                result.add(dateItem)
                currentDate = item.date ?: 0
            }
            result.add(item)
        }
        // result cannot be empty here, and every header is followed by its item, so the last
        // element is always a real item.
        val lastItem = result.last()
        lastItem.getYearMonthDay()
        if (lastItem.year != null && lastItem.month != null && lastItem.day != null) {
            hasData = true
            year = lastItem.year ?: year
            month = lastItem.month ?: month
            day = lastItem.day ?: day
        } else {
            hasData = false
        }
        return result
    }
}
