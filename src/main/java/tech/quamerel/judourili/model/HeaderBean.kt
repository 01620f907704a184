/*
 * Holds a header's type, untyped payload, and header and tab heights.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

@Keep
class HeaderBean {
    var type: Int? = null
    var data: Any? = null
    var headerHeight: Int = 0
    var tabHeight: Int = 0
}
