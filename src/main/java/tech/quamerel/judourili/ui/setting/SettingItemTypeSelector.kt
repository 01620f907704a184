/*
 * Picks the binder class per SettingBean: type 2 goes to SettingFooterBinder, and 1 or any other
 * value to SettingItemBinder. Both classes must be the ones registered in
 * SettingActivity.setupRecyclerView.
 */
package tech.quamerel.judourili.ui.setting

import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.model.SettingBean

object SettingItemTypeSelector : ClassLinker<SettingBean> {

    override fun index(index: Int, item: SettingBean): Class<out ItemViewBinder<SettingBean, *>> {
        return when(item.type) {
            1 -> SettingItemBinder::class.java
            2 -> SettingFooterBinder::class.java
            else -> SettingItemBinder::class.java
        }
    }

}
