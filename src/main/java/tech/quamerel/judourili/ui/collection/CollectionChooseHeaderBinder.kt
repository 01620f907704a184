/*
 * A multitype binder for the HeaderBean row. It inflates the header layout, and on each bind it
 * makes a tap anywhere on the row call onHeaderClick on the listener given to the constructor.
 */
package tech.quamerel.judourili.ui.collection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import tech.quamerel.judourili.util.onClick

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.HeaderBean

class CollectionChooseHeaderBinder(private val mClickListener: HeaderClickListener)
    : ItemViewBinder<HeaderBean, CollectionChooseHeaderBinder.ViewHolder>() {

    class ViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_collection_choose_header, parent , false)
        return ViewHolder(view)
    }

    /**
     * The HeaderBean itself is never read. Binding only attaches the click handler.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: HeaderBean) {
        holder.itemView.onClick {
            mClickListener.onHeaderClick()
        }
    }

    /**
     * Reports header taps without passing any data.
     */
    interface HeaderClickListener {
        fun onHeaderClick()
    }

}
