/*
 * Unannotated holder for icon, title and tips, all null until set.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

@Keep
class PlaceholderBean {

    var icon : Int? = null
    var title : String? = null
    var tips: String? = null

}
