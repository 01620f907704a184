/*
 * Room storage of widget_data rows. Rows are read all at once, by widget id or by local id, and
 * written by insert-or-replace, by update, or by delete keyed on widget id. findByWidgetId yields
 * one row and gives the first if several share the id, while findByLocalId returns every row with
 * that local id.
 */
package app.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import tech.quamerel.judourili.model.WidgetDataBean

@Dao
interface WidgetDataDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertWidgetData(widgetData: WidgetDataBean)

    /**
     * Room gives an empty list, not null, when the table has no rows.
     */
    @Query("SELECT * FROM widget_data")
    fun findAll(): List<WidgetDataBean>?

    @Query("SELECT * FROM widget_data WHERE `widget_id` = :widgetId")
    fun findByWidgetId(widgetId: Int?): WidgetDataBean?

    @Query("SELECT * FROM widget_data WHERE `local_id` = :localId")
    fun findByLocalId(localId: Int?): List<WidgetDataBean>?

    @Update
    fun updateWidgetData(widgetData: WidgetDataBean)

    /**
     * Passing null deletes nothing, because widget_id = NULL never matches.
     */
    @Query("DELETE FROM widget_data WHERE `widget_id` = :widgetId")
    fun deleteByWidgetId(widgetId: Int?)
}
