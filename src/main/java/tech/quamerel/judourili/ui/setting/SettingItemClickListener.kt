/*
 * Callbacks a settings screen implements to get row clicks, selections, switch changes and an
 * extra action.
 */
package tech.quamerel.judourili.ui.setting

import tech.quamerel.judourili.model.SettingBean

interface SettingItemClickListener {
    fun onItemClicked(item: SettingBean)
    fun onItemSelected(item: SettingBean)
    fun onSwitchChanged(item: SettingBean, checked: Boolean)
    fun onExtraAction()
}
