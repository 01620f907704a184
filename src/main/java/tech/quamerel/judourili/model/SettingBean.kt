/*
 * Describes one settings-list row. type selects header, item or footer. firstRow and lastRow mark
 * the edges of a group. The mutable extras hold an optional icon, image, check state, local path
 * and description.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

@Keep
class SettingBean(
    val type: Int = SETTING_DATA_ITEM,
    var title: Int?,
    var subtitle: String?,
    val selectable: Boolean = true,
    var firstRow: Boolean = false,
    var lastRow: Boolean = false
) {
    var icon: Int? = null
    var imageUrl: String? = null
    var checked: Boolean? = null
    var localPath: String? = null
    var description: String? = null
    companion object {
        const val SETTING_DATA_HEADER = 0
        const val SETTING_DATA_ITEM = 1
        const val SETTING_DATA_FOOTER = 2
    }
}
