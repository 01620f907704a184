/*
 * Renders an ActivityBean that carries a sentence as one row of a MultiType list.
 * onCreateViewHolder inflates the sentence item layout and passes the binder's fixed content type
 * and click listener to each ViewHolder. The ViewHolder pushes these into its
 * SentenceListItemContentView once, when it is created, so bind only has to update the per-item
 * state.
 */
package tech.quamerel.judourili.ui.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ActivityBean
import tech.quamerel.judourili.ui.sentence.SentenceListItemContentView

class ActivitySentenceListItemBinder(
    private val contentType: Int,
    private val clickListener: SentenceListItemContentView.ContentClickListener?
) :
    ItemViewBinder<ActivityBean, ActivitySentenceListItemBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: ActivityBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_sentence_list_item, parent, false)
        return ViewHolder(view, contentType, clickListener)
    }

    class ViewHolder(
        itemView: View, type: Int,
        clickListener: SentenceListItemContentView.ContentClickListener?
    ) : RecyclerView.ViewHolder(itemView) {

        private val contentView =
            itemView.findViewById<SentenceListItemContentView>(R.id.view_sentence_list_item_content)

        /**
         * Type and listener are set once per holder, not on each bind, because they are the same
         * for every row of this binder.
         */
        init {
            contentView.type = type
            contentView.clickListener = clickListener
        }

        fun bind(item: ActivityBean) {
            // Activity type 7 marks an author cell
            contentView.setIsAuthorCell(item.activityType == 7)
            // Throws if the activity has no sentence, so this binder must be registered only for
            // activities whose sentence is set.
            contentView.sentenceBean = item.sentence!!
        }
    }

}
