/*
 * Keeps ads, widget templates, widget data and cache rows in an injected database, as one shared
 * singleton. Ads and widget templates are stored as Gson JSON in a data column. Reading them
 * parses that JSON, copies row columns such as ids and counters onto the bean, and calls
 * handleData. Null or 0 ids and null or empty keys make most methods do nothing or return null.
 * Every call reaches the DAOs through a nullable database reference, so a null reference also
 * yields nothing or null.
 */
package app.repository

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import javax.inject.Inject
import javax.inject.Singleton
import tech.quamerel.judourili.db.AppDatabase
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.ADStatisticsBean
import tech.quamerel.judourili.model.CacheBean
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.model.WidgetDataBean
import tech.quamerel.judourili.model.WidgetTemplateBean

@Singleton
class LocalRepository @Inject constructor(appDatabase: AppDatabase) : DataRepository {

    /**
     * Only fields marked with Expose are written to or read from the JSON, which is why counters
     * and ids are copied from row columns instead.
     */
    private val gson: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

    private var database: AppDatabase? = appDatabase

    /**
     * Clears every row of cacheDao, the DAO saveCache and getCacheBean use.
     */
    override fun clearCache() {
        database?.cacheDao()?.deleteAll()
    }

    override fun clearAds() {
        database?.adStatisticsDao()?.deleteFlagged()
    }

    /**
     * Rows are marked rather than removed. They go only when clearAds deletes the flagged rows,
     * and saveAd sets the flag back to 0 if the same ad is saved again first.
     */
    override fun deleteAd(positionCode: Int) {
        database?.adStatisticsDao()?.markFlaggedByPosition(positionCode)
    }

    override fun insertWidgetData(data: WidgetDataBean?) {
        if (data != null) {
            database?.widgetDataDao()?.insertWidgetData(data)
        }
    }

    override fun deleteWidgetDataById(widgetId: Int?) {
        // A widgetId of 0 counts as no id, so the delete is skipped, as it is for null.
        if (widgetId != null && widgetId != 0) {
            database?.widgetDataDao()?.deleteByWidgetId(widgetId)
        }
    }

    override fun deleteWidgetTemplateById(localId: Int?) {
        if (localId != null && localId != 0) {
            database?.widgetDao()?.deleteById(localId)
        }
    }

    override fun getAds(time: Long, positionCode: Int): List<ADBean>? {
        // The JSON holds the ad as of its last saveAd. View, click and download counts come from
        // the row columns that countAd updates, so they stay current.
        return database?.adStatisticsDao()?.findActiveByPosition(time, positionCode)?.map {
            val adBean = gson.fromJson(it.data, ADBean::class.java)
            adBean.viewCount = it.viewCount
            adBean.clickCount = it.clickCount
            adBean.downloadCount = it.downloadCount
            adBean.handleData()
            adBean
        }
    }

    override fun getAllWidgetData(): List<WidgetDataBean>? {
        return database?.widgetDataDao()?.findAll()
    }

    override fun getAllWidgets(): List<WidgetBean>? {
        val widgetBeans = ArrayList<WidgetBean>()
        val templates = database?.widgetDao()?.findAll()
        // With no templates the result is null, not an empty list.
        if (templates.isNullOrEmpty()) {
            return null
        }
        for (template in templates) {
            val bean = gson.fromJson(template.data, WidgetBean::class.java)
            // The row id becomes localId, the key that getWidget, updateWidget and
            // deleteWidgetTemplateById take.
            bean.localId = template.id
            bean.handleData()
            widgetBeans.add(bean)
        }
        return widgetBeans
    }

    override fun getCacheBean(key: String?): CacheBean? {
        if (!key.isNullOrEmpty()) {
            val list = database?.cacheDao()?.findByKey(key)
            // If several rows match the key, the first one the DAO returns is used.
            if (list != null && list.isNotEmpty()) {
                return list[0]
            }
        }
        return null
    }

    override fun getWidgetData(widgetId: Int?): WidgetDataBean? {
        return if (widgetId != null && widgetId != 0) {
            database?.widgetDataDao()?.findByWidgetId(widgetId)
        } else {
            null
        }
    }

    override fun getWidgetDataList(localId: Int?): List<WidgetDataBean>? {
        return if (localId != null && localId != 0) {
            database?.widgetDataDao()?.findByLocalId(localId)
        } else {
            null
        }
    }

    override fun getWidget(localId: Int?): WidgetBean? {
        if (localId != null && localId != 0) {
            val template = database?.widgetDao()?.findById(localId)
            if (template != null) {
                // A template whose data is empty yields null instead of a bean.
                if (template.data.isEmpty()) {
                    return null
                }
                val widgetBean = gson.fromJson(template.data, WidgetBean::class.java)
                widgetBean.localId = template.id
                widgetBean.handleData()
                return widgetBean
            }
        }
        return null
    }

    override fun getWidgetsByType(size: String?): List<WidgetBean>? {
        if (size.isNullOrEmpty()) {
            return null
        }
        val widgetBeans = ArrayList<WidgetBean>()
        val templates = database?.widgetDao()?.findBySize(size)
        if (templates.isNullOrEmpty()) {
            return null
        }
        for (template in templates) {
            // Templates with empty data are skipped, so the result can be an empty non-null list.
            if (template.data.isNotEmpty()) {
                val bean = gson.fromJson(template.data, WidgetBean::class.java)
                bean.localId = template.id
                bean.handleData()
                widgetBeans.add(bean)
            }
        }
        return widgetBeans
    }

    // saveAd and countAd each read a row and write it back: one at a time, so that no count is lost.
    @Synchronized
    override fun saveAd(adBean: ADBean) {
        // Ads lacking a type or unitId are ignored. A null positionCode is written as 0 on the
        // bean itself, so the key matches rows countAd looks up.
        if (adBean.type.isNotEmpty() && !adBean.unitId.isNullOrEmpty()) {
            if (adBean.positionCode == null) {
                adBean.positionCode = 0
            }
            val bean = database?.adStatisticsDao()
                ?.findStatistic(adBean.type, adBean.positionCode ?: 0, adBean.unitId!!)
            // An existing row keeps its counters. Only the schedule, weight and JSON are
            // refreshed, and the flag is reset to 0.
            if (bean != null) {
                bean.startTime = adBean.startTime ?: 0
                bean.endTime = adBean.endTime ?: 0
                bean.weight = adBean.weight ?: 0
                bean.data = gson.toJson(adBean) ?: ""
                bean.flag = 0
                database?.adStatisticsDao()?.update(bean)
            } else {
                val statsBean = ADStatisticsBean()
                statsBean.statsType = adBean.type
                statsBean.positionCode = adBean.positionCode ?: 0
                statsBean.unitId = adBean.unitId!!
                statsBean.startTime = adBean.startTime ?: 0
                statsBean.endTime = adBean.endTime ?: 0
                statsBean.weight = adBean.weight ?: 0
                // A new row takes its starting counts from the bean.
                statsBean.clickCount = adBean.clickCount
                statsBean.viewCount = adBean.viewCount
                statsBean.downloadCount = adBean.downloadCount
                statsBean.flag = 0
                statsBean.data = gson.toJson(adBean) ?: ""
                database?.adStatisticsDao()?.insert(statsBean)
            }
        }
    }

    @Synchronized
    override fun countAd(adBean: ADBean, views: Int, clicks: Int) {
        // Without a unitId nothing is counted.
        val unitId = adBean.unitId ?: return
        // Rows are matched as saveAd matches them; a unit with no row yet gets one holding only its counts.
        val bean = database?.adStatisticsDao()?.findStatistic(adBean.type, adBean.positionCode ?: 0, unitId)
            ?: ADStatisticsBean().apply { statsType = adBean.type; positionCode = adBean.positionCode ?: 0; this.unitId = unitId }
        // For a row with viewCount 5 and clickCount 2, views 3 and clicks 1 give 8 and 3.
        bean.viewCount += views
        bean.clickCount += clicks
        // A null id marks a row built just above, so it is inserted. A row that was found is
        // updated in place.
        if (bean.id == null) database?.adStatisticsDao()?.insert(bean) else database?.adStatisticsDao()?.update(bean)
    }

    override fun saveCache(cache: CacheBean) {
        database?.cacheDao()?.insert(cache)
    }

    override fun saveWidget(widget: WidgetBean?): WidgetBean? {
        return if (widget != null) {
            val template = WidgetTemplateBean()
            template.size = widget.size
            template.data = gson.toJson(widget)
            // The id returned by the insert becomes the widget's localId, or null if there is no
            // database.
            val templateId = database?.widgetDao()?.insertTemplate(template)
            widget.localId = templateId?.toInt()
            widget
        } else {
            null
        }
    }

    override fun updateWidget(widget: WidgetBean?) {
        // A widget with no localId, or a localId of 0, has no stored row, so nothing is written.
        if (widget?.localId == null || widget.localId == 0) {
            // do nothing
        } else {
            val template = WidgetTemplateBean()
            template.size = widget.size
            // Setting the id makes the update replace that row's size and whole JSON.
            template.id = widget.localId
            template.data = gson.toJson(widget)
            database?.widgetDao()?.updateTemplate(template)
        }
    }

    override fun updateWidgetData(data: WidgetDataBean?) {
        // Only data with a nonzero widgetId is updated.
        if (data?.widgetId != null && data.widgetId != 0) {
            database?.widgetDataDao()?.updateWidgetData(data)
        }
    }
}
