/*
 * Binds a CollectionBean to an empty inflated row whose only job is to take the bean's
 * headerHeight as its height, reserving that space in a multitype RecyclerView list.
 */
package tech.quamerel.judourili.ui.collection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CollectionBean

/**
 * 自定义的item 作为标识高度
 */
class CollectionDetailContentBinder : ItemViewBinder<CollectionBean, CollectionDetailContentBinder.ViewHolder>() {
    class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) =
            ViewHolder(inflater.inflate(R.layout.layout_collection_detail_content, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, item: CollectionBean) {
        /**
         * Reassigning layoutParams requests a new layout, so the changed height takes effect.
         */
        val layoutParams = holder.itemView.layoutParams
        layoutParams.height = item.headerHeight
        holder.itemView.layoutParams = layoutParams
    }
}
