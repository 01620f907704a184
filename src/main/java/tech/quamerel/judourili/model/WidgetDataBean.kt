/*
 * Room entity for the widget_data table. Each row stores a data string with its type, source,
 * interval, date and refresh count, the last error code and message, and widget, local and
 * collection ids.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "widget_data")
class WidgetDataBean {
    /**
     * Left null on a new row so Room generates the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null
    @ColumnInfo(name = "data_type")
    var dataType: String? = null
    @ColumnInfo(name = "data")
    var data: String? = null
    @ColumnInfo(name = "collection_id")
    var collectionId: Long? = null
    @ColumnInfo(name = "interval")
    var interval: Int? = null
    @ColumnInfo(name = "source")
    var source: String? = null
    @ColumnInfo(name = "date")
    var date: Long? = null
    /**
     * Non-null with a default of 0, unlike the other columns, so a new row starts at zero.
     */
    @ColumnInfo(name = "refresh_count")
    var refreshCount: Int = 0
    @ColumnInfo(name = "error_code")
    var errorCode: Int? = null
    @ColumnInfo(name = "error_message")
    var errorMessage: String? = null
    @ColumnInfo(name = "widget_id")
    var widgetId: Int? = null
    @ColumnInfo(name = "local_id")
    var localId: Int? = null

}
