/*
 * Binds a fixed, horizontally scrolling row of five channel entries, where each tapped container
 * sends a fixed list scheme string to the optional ChannelListener. The entries do not depend on
 * the bound HeaderBean, so click handlers are attached once when the holder is created, and
 * binding only resets the scroll position.
 */
package tech.quamerel.judourili.ui.main.find

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.ViewClickHelper
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.HeaderBean

class FindChannelsBinder(private val listener: ChannelListener?): ItemViewBinder<HeaderBean, FindChannelsBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: HeaderBean) {
        // A recycled holder keeps its earlier horizontal offset, so each bind scrolls the row back
        // to its start.
        holder.scrollView.scrollTo(0, 0)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_find_channels, parent, false)
        return ViewHolder(view, listener)
    }

    /**
     * Takes the listener directly because its click handlers are wired in init, before any bind
     * happens.
     */
    class ViewHolder(itemView: View, private val listener: ChannelListener?): RecyclerView.ViewHolder(itemView) {
        val scrollView = itemView.findViewById<HorizontalScrollView>(R.id.hs_find_channels_container)
        private val sentenceContainer = itemView.findViewById<ConstraintLayout>(R.id.cl_find_channel_sentence_container)
        private val postContainer = itemView.findViewById<ConstraintLayout>(R.id.cl_find_channel_post_container)
        private val subjectContainer = itemView.findViewById<ConstraintLayout>(R.id.cl_find_channel_subject_container)
        private val poemContainer = itemView.findViewById<ConstraintLayout>(R.id.cl_find_channel_poem_container)
        private val buzzwordContainer = itemView.findViewById<ConstraintLayout>(R.id.cl_find_channel_buzzword_container)

        /**
         * Each container maps to one type value in the scheme, and with a null listener taps do
         * nothing.
         */
        init {
            ViewClickHelper.setOnClick(sentenceContainer) {
                listener?.onSchemeClicked("judou://list?type=sentence")
            }
            ViewClickHelper.setOnClick(postContainer) {
                listener?.onSchemeClicked("judou://list?type=post")
            }
            ViewClickHelper.setOnClick(subjectContainer) {
                listener?.onSchemeClicked("judou://list?type=subject")
            }
            ViewClickHelper.setOnClick(poemContainer) {
                listener?.onSchemeClicked("judou://list?type=poem")
            }
            ViewClickHelper.setOnClick(buzzwordContainer) {
                listener?.onSchemeClicked("judou://list?type=buzzword")
            }
        }
    }

    /**
     * Receives the scheme string of the tapped channel, which is one of the five fixed values
     * built in the holder.
     */
    interface ChannelListener {
        fun onSchemeClicked(scheme: String?)
    }
}
