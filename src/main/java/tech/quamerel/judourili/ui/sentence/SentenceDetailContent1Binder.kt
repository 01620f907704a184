/*
 * Provides a view holder that also acts as the tag click listener for SentenceTagContentView and
 * passes each tag click, including a null bean, to an optional SentenceItemListener.
 */
package tech.quamerel.judourili.ui.sentence

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.model.TagBean

class SentenceDetailContent1Binder {

    class ViewHolder(
        itemView: View,
        private val listener: SentenceItemListener?
    ) : RecyclerView.ViewHolder(itemView), SentenceTagContentView.TagClickListener {

        // forwards tag clicks to the sentence listener
        override fun onTagClick(bean: TagBean?) {
            listener?.onTagClick(bean)
        }
    }
}
