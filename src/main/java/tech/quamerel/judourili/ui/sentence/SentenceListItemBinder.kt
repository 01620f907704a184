/*
 * Binds SentenceBean items for a multitype RecyclerView adapter by inflating the sentence item
 * layout and handing each bean to its SentenceListItemContentView. The binder's viewType and click
 * listener are fixed at construction and passed to every ViewHolder, which applies them once when
 * it is created. Each later bind only replaces the bean.
 */
package tech.quamerel.judourili.ui.sentence

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SentenceBean
import android.view.View

class SentenceListItemBinder(
    private val viewType: Int,
    private val clickListener: SentenceListItemContentView.ContentClickListener?
) :
    ItemViewBinder<SentenceBean, SentenceListItemBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val root = inflater.inflate(R.layout.layout_sentence_list_item, parent, false)
        return ViewHolder(
            root,
            viewType,
            clickListener
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, item: SentenceBean) {
        holder.bind(item)
    }

    class ViewHolder(itemView: View, type: Int, clickListener: SentenceListItemContentView.ContentClickListener?) : RecyclerView.ViewHolder(itemView) {

        private val contentView =
            itemView.findViewById<SentenceListItemContentView>(R.id.view_sentence_list_item_content)

        /**
         * Type and listener are set once per holder rather than per bind, because they do not vary
         * between items.
         */
        init {
            contentView.type = type
            contentView.clickListener = clickListener
        }

        fun bind(sentenceBean: SentenceBean) {
            contentView.sentenceBean = sentenceBean
        }
    }

}
