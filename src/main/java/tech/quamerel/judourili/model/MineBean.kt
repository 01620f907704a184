/*
 * Row model whose type picks one of three constants; the first and last row flags stay mutable.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

@Keep
class MineBean(
    val type: Int = MINE_DATA_VIP,
    val title: Int? = null,
    val icon: Int? = null,
    var firstRow : Boolean = false,
    var lastRow: Boolean = false) {

    companion object {
        const val MINE_DATA_HEADER = 0
        const val MINE_DATA_VIP = 1
        const val MINE_DATA_ITEM = 2
    }

}
