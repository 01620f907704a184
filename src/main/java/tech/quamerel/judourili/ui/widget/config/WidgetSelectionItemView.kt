/*
 * Inflates one settings row with a title, a subtitle and a help icon. Taps on the row body and on
 * the help icon go to separate listener methods, and each passes this row, so a parent that hosts
 * several rows can tell which one was tapped. The title takes a string resource id, while the
 * subtitle takes plain text.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.ViewClickHelper

class WidgetSelectionItemView(context: Context) : ConstraintLayout(context) {

    interface WidgetSelectionItemClickListener {
        fun onContainerClick(itemView: WidgetSelectionItemView)
        fun onHelpClick(itemView: WidgetSelectionItemView)
    }

    private val container: ConstraintLayout
    private val titleView: TextView
    private val subtitleView: TextView
    private val helpIcon: ImageView
    /**
     * Stays null until setClickListener runs, and taps before then are ignored.
     */
    private var clickListener: WidgetSelectionItemClickListener? = null

    init {
        val view =
            View.inflate(context, R.layout.layout_widget_config_selection_item_view, this)

        container = view.findViewById(R.id.cl_widget_edit_config_selection_container) as ConstraintLayout
        titleView = view.findViewById(R.id.tv_widget_edit_config_title) as TextView
        subtitleView = view.findViewById(R.id.tv_widget_edit_config_subtitle) as TextView
        helpIcon = view.findViewById(R.id.iv_widget_edit_config_help) as ImageView

        ViewClickHelper.setOnClick(container) {
            clickListener?.onContainerClick(this)
        }

        ViewClickHelper.setOnClick(helpIcon) {
            clickListener?.onHelpClick(this)
        }
    }

    fun setClickListener(listener: WidgetSelectionItemClickListener) {
        this.clickListener = listener
    }

    fun setTitle(titleId: Int) {
        this.titleView.setText(titleId)
    }

    fun setSubtitle(subtitle: String) {
        this.subtitleView.text = subtitle
    }
}
