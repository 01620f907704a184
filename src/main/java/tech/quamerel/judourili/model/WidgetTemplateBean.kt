/*
 * Room entity for the widget_template table: a size and a non-null data string per row, with a
 * generated id.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "widget_template")
class WidgetTemplateBean {
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null

    @ColumnInfo(name = "size")
    var size: String? = null
    @ColumnInfo(name = "data")
    var data: String = ""


}
