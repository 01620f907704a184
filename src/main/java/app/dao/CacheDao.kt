/*
 * Room access to the cache table: insert-or-replace, lookup by key, and a wipe of every row.
 */
package app.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import tech.quamerel.judourili.model.CacheBean

@Dao
interface CacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(bean: CacheBean)

    /**
     * A null key returns an empty list, since key = NULL is never true in SQL.
     */
    @Query("SELECT * FROM cache WHERE `key` = :key")
    fun findByKey(key: String?): List<CacheBean>

    @Query("DELETE FROM cache")
    fun deleteAll()
}
