package tech.quamerel.judourili.model

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "ad_upload")
class ADUploadBean {

    /**
     * Left null, Room assigns the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null

    @ColumnInfo(name = "uuid")
    var uuid: String = ""

    @ColumnInfo(name = "data")
    var data: String = ""

}
