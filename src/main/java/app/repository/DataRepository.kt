/*
 * Contract for the local store. Widget templates are keyed by localId and widget data by widgetId;
 * getWidgetDataList takes a localId, so data entries are looked up from the template side. The
 * nullable returns let each query report that nothing is stored.
 */
package app.repository

import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.CacheBean
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.model.WidgetDataBean

/**
 * Local storage of ads, JSON cache entries and widgets; LocalRepository is the implementation.
 */
interface DataRepository {
    fun clearCache()
    fun clearAds()
    fun countAd(adBean: ADBean, views: Int, clicks: Int)
    fun deleteAd(positionCode: Int)
    fun insertWidgetData(data: WidgetDataBean?)
    fun deleteWidgetDataById(widgetId: Int?)
    fun deleteWidgetTemplateById(localId: Int?)
    fun getAds(time: Long, positionCode: Int): List<ADBean>?
    fun getAllWidgetData(): List<WidgetDataBean>?
    fun getAllWidgets(): List<WidgetBean>?
    fun getCacheBean(key: String?): CacheBean?
    fun getWidgetData(widgetId: Int?): WidgetDataBean?
    fun getWidgetDataList(localId: Int?): List<WidgetDataBean>?
    fun getWidget(localId: Int?): WidgetBean?
    fun getWidgetsByType(size: String?): List<WidgetBean>?
    fun saveAd(adBean: ADBean)
    fun saveCache(cache: CacheBean)
    /**
     * Returns a WidgetBean, so callers should go on with the returned object rather than the one
     * they passed in.
     */
    fun saveWidget(widget: WidgetBean?): WidgetBean?
    fun updateWidget(widget: WidgetBean?)
    fun updateWidgetData(data: WidgetDataBean?)
}
