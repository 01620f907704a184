/*
 * Declares the Room database that backs five entity tables and exposes four DAO accessors; Room
 * generates the concrete subclass, and callers reach the data only through those abstract methods.
 */
package tech.quamerel.judourili.db

import androidx.room.Database
import androidx.room.RoomDatabase
import app.dao.AdStatisticsDao
import app.dao.CacheDao
import app.dao.WidgetDataDao
import app.dao.WidgetTemplateDao
import tech.quamerel.judourili.model.ADStatisticsBean
import tech.quamerel.judourili.model.ADUploadBean
import tech.quamerel.judourili.model.CacheBean
import tech.quamerel.judourili.model.WidgetDataBean
import tech.quamerel.judourili.model.WidgetTemplateBean

/**
 * Changing any listed entity's columns requires raising version; exportSchema false stops Room
 * writing a schema file.
 */
@Database(
    entities = [
        CacheBean::class,
        ADStatisticsBean::class,
        ADUploadBean::class,
        WidgetTemplateBean::class,
        WidgetDataBean::class
    ],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun adStatisticsDao(): AdStatisticsDao

    abstract fun cacheDao(): CacheDao

    abstract fun widgetDataDao(): WidgetDataDao

    abstract fun widgetDao(): WidgetTemplateDao
}
