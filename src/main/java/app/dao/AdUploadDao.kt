/*
 * Write-only Room access for ADUploadBean rows: insert replaces any row with the same primary key,
 * and update rewrites an existing row matched by primary key and does nothing if there is none.
 */
package app.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update
import tech.quamerel.judourili.model.ADUploadBean

@Dao
interface AdUploadDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(bean: ADUploadBean)

    @Update
    fun update(bean: ADUploadBean)
}
