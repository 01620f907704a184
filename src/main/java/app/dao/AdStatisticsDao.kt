/*
 * Room queries over ad_statistics. A row is looked up by stats type, position code and unit id,
 * and the active rows for a position are those whose start/end window contains a given timestamp.
 * Clearing takes two calls: markFlaggedByPosition sets flag to 1 for one position, then
 * deleteFlagged removes every flagged row, whatever its position.
 */
package app.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import tech.quamerel.judourili.model.ADStatisticsBean

@Dao
interface AdStatisticsDao {
    /**
     * Returns null when nothing matches; if several rows match, Room hands back only the first row
     * the query produces.
     */
    @Query("SELECT * FROM ad_statistics WHERE `stats_type` = :type AND `position_code` = :positionCode AND `unit_id` = :unitId")
    fun findStatistic(type: String, positionCode: Int, unitId: String): ADStatisticsBean?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(bean: ADStatisticsBean)

    @Update
    fun update(bean: ADStatisticsBean)

    /**
     * Both bounds are inclusive: with start_time 100 and end_time 200, timestamps 100 through 200
     * match and 201 does not. The highest weight comes first, and rows with equal weight have no
     * set order.
     */
    @Query("SELECT * FROM ad_statistics WHERE `position_code` = :positionCode AND `end_time` >= :timeStamp AND `start_time` <= :timeStamp ORDER BY `weight` DESC")
    fun findActiveByPosition(timeStamp: Long, positionCode: Int): List<ADStatisticsBean>?

    @Query("UPDATE ad_statistics SET `flag` = 1 WHERE `position_code` = :positionCode")
    fun markFlaggedByPosition(positionCode: Int);

    @Query("DELETE FROM ad_statistics WHERE `flag` = 1")
    fun deleteFlagged()
}
