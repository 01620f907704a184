/*
 * Maps each WidgetBean to one of the three item binders registered together for WidgetBean in a
 * MultiTypeAdapter, choosing by the bean's size string.
 */
package tech.quamerel.judourili.ui.widget

import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.model.WidgetBean

// Picks the item binder by widget size
object BinderSelector : ClassLinker<WidgetBean> {

    override fun index(position: Int, t: WidgetBean): Class<out ItemViewBinder<WidgetBean, *>> {
        // Only the exact strings "sm" and "md" match; any other size value, "lg" included, gets
        // the large binder.
        return when (t.size) {
            "sm" -> WidgetMineSmallItemBinder::class.java
            "md" -> WidgetMineMediumItemBinder::class.java
            else -> WidgetMineLargeItemBinder::class.java
        }
    }

}
