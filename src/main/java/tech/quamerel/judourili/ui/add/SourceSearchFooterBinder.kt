/*
 * Binds the footer row of a source search list. The footer's message is chosen once per holder
 * from the author mode flag passed to the binder. Tapping anywhere on the row calls the footer
 * listener.
 */
package tech.quamerel.judourili.ui.add

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tech.quamerel.judourili.util.onClick
import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FooterBean

class SourceSearchFooterBinder(
    private val authorMode: Boolean,
    private val listener: OnFooterClickListener
) : ItemViewBinder<FooterBean, SourceSearchFooterBinder.ViewHolder>() {

    class ViewHolder(
        itemView: View,
        private val isAuthor: Boolean
    ) : RecyclerView.ViewHolder(itemView) {
        private val messageView: TextView = itemView.findViewById(R.id.tv_source_search_footer)

        /**
         * The text is set when the holder is created rather than on bind, because it depends only
         * on the binder-wide flag and not on the FooterBean, which is never read.
         */
        init {
            if (isAuthor) {
                messageView.setText(R.string.author_not_found)
            } else {
                messageView.setText(R.string.reference_not_found)
            }
        }
    }

    interface OnFooterClickListener {
        fun onFooterClick()
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_source_search_footer, parent, false)
        return ViewHolder(view, authorMode)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: FooterBean) {
        // Registered again on each bind; the listener receives no argument, so it cannot tell
        // footers apart.
        holder.itemView.onClick {
            listener.onFooterClick()
        }
    }
}
