/*
 * Room entity for the cache table, storing one string payload per unique string key.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "cache")
class CacheBean {

    @ColumnInfo(name = "key")
    @PrimaryKey
    var key: String = ""

    @ColumnInfo(name = "data")
    var data: String? = null
}
