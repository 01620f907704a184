/*
 * Chooses which of the two registered MessageBean binders draws an item from its cateType: 1 to 4
 * get MessageCateListItemBinder, and 0 or any other value gets MessageCateSysListItemBinder.
 */
package tech.quamerel.judourili.ui.message

import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.model.MessageBean

object BinderSelector : ClassLinker<MessageBean> {
    override fun index(position: Int, t: MessageBean): Class<out ItemViewBinder<MessageBean, *>> {
        return when (t.cateType) {
            0 -> MessageCateSysListItemBinder::class.java
            1, 2, 3, 4 -> MessageCateListItemBinder::class.java
            else -> MessageCateSysListItemBinder::class.java
        }
    }
}
