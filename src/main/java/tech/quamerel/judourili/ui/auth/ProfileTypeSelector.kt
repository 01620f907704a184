/*
 * Routes each SettingBean row of the profile list to a view binder: type 2 gets the description
 * binder, and every other type gets the ordinary item binder.
 */
package tech.quamerel.judourili.ui.auth

import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.model.SettingBean

internal object ProfileTypeSelector : ClassLinker<SettingBean> {
    override fun index(position: Int, item: SettingBean): Class<out ItemViewBinder<SettingBean, *>> {
        return if (item.type == 2) {
            ProfileDescriptionBinder::class.java
        } else {
            ProfileItemBinder::class.java
        }
    }
}
