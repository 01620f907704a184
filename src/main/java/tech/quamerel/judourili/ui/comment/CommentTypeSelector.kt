/*
 * Chooses which of the two binders registered for CommentBean draws each comment; CommentsView
 * hands the shared DEFAULT_SELECTOR to the adapter's class linker.
 */
package tech.quamerel.judourili.ui.comment

import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.ui.ad.CommentDSPItemBinder

// Ad items use the DSP binder, all other comments the regular one
internal class CommentTypeSelector<T> : ClassLinker<CommentBean> {

    override fun index(position: Int, item: CommentBean): Class<out ItemViewBinder<CommentBean, *>> {
        // A null isAD counts as not an ad, so it gets the regular binder.
        return if (item.isAD == true) CommentDSPItemBinder::class.java else CommentItemBinder::class.java
    }

    companion object {

        val DEFAULT_SELECTOR = CommentTypeSelector<Any>()
    }
}
