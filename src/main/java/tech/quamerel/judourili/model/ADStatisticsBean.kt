/*
 * Room entity for table ad_statistics, one row per stored ad record with counters, time window and
 * string payload; every column has a non-null default, so a freshly constructed row can be
 * inserted.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "ad_statistics")
class ADStatisticsBean {

    /**
     * A null id lets Room assign the next rowid on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null

    @ColumnInfo(name = "click_count")
    var clickCount: Int = 0

    @ColumnInfo(name = "download_count")
    var downloadCount: Int = 0

    @ColumnInfo(name = "flag")
    var flag = 0

    @ColumnInfo(name = "end_time")
    var endTime: Long = 0L

    @ColumnInfo(name = "position_code")
    var positionCode: Int = 0

    @ColumnInfo(name = "start_time")
    var startTime: Long = 0L

    @ColumnInfo(name = "view_count")
    var viewCount: Int = 0

    @ColumnInfo(name = "weight")
    var weight: Int = 0

    @ColumnInfo(name = "unit_id")
    var unitId: String = ""

    @ColumnInfo(name = "stats_type")
    var statsType: String = ""

    @ColumnInfo(name = "data")
    var data: String = ""

}
