/*
 * Binds the header row of the widget list: it inflates the header layout and forwards taps on its
 * guide and FAQ areas to an optional HeaderActionListener. Click handlers are attached once per
 * ViewHolder in init, so onBindViewHolder does nothing and the HeaderBean is never read. With a
 * null listener, the taps have no effect.
 */
package tech.quamerel.judourili.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.onClick
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.HeaderBean

class WidgetRecommendHeaderBinder(
    private val listener: HeaderActionListener?,
) : ItemViewBinder<HeaderBean, WidgetRecommendHeaderBinder.ViewHolder>() {

    /**
     * Implemented by WidgetRecommendFragment, which opens a web page for each action.
     */
    interface HeaderActionListener {
        fun onGuideClicked()
        fun onFaqClicked()
    }

    override fun onBindViewHolder(holder: ViewHolder, item: HeaderBean) {

    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val layout = inflater.inflate(R.layout.layout_widget_recommend_header, parent, false)
        // The listener is handed to the holder because the clicks are wired when the holder is
        // created, not on each bind.
        return ViewHolder(layout, listener)
    }

    class ViewHolder(
        itemView: View, private val listener: HeaderActionListener?,
    ) : RecyclerView.ViewHolder(itemView) {

        private val guideContainer: ConstraintLayout =
            itemView.findViewById(R.id.cl_widget_recommend_header_guide_container)
        private val faqContainer: ConstraintLayout =
            itemView.findViewById(R.id.cl_widget_recommend_header_faq_container)

        /**
         * These handlers run once per inflated header view; rebinding the same holder does not add
         * them again.
         */
        init {
            guideContainer.onClick { listener?.onGuideClicked() }
            faqContainer.onClick { listener?.onFaqClicked() }
        }
    }
}
