/*
 * Room storage of widget_template rows, looked up by size pattern or by id, and changed by
 * insert-or-replace, update, or delete by id. insertTemplate returns the rowid that SQLite assigns
 * to the written row.
 */
package app.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import tech.quamerel.judourili.model.WidgetTemplateBean

@Dao
interface WidgetTemplateDao {
    /**
     * Matched with LIKE, so % and _ inside size act as wildcards and ASCII letters compare without
     * regard to case. A value without wildcards matches only equal text, ignoring case, while a
     * value such as "%x" matches any size ending in x or X.
     */
    @Query("SELECT * FROM widget_template WHERE `size` LIKE :size")
    fun findBySize(size: String?): List<WidgetTemplateBean>?

    @Query("SELECT * FROM widget_template WHERE `id` = :id")
    fun findById(id: Int?): WidgetTemplateBean?

    @Query("SELECT * FROM widget_template")
    fun findAll(): List<WidgetTemplateBean>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTemplate(template: WidgetTemplateBean): Long

    /**
     * A null id deletes nothing, as id = NULL never matches.
     */
    @Query("DELETE FROM widget_template WHERE `id` = :id")
    fun deleteById(id: Int?)

    @Update
    fun updateTemplate(template: WidgetTemplateBean)
}
