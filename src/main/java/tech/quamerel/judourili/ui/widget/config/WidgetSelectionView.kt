/*
 * Shows up to two WidgetSelectionItemView rows below the inflated layout, one for the update
 * interval and one for the content source, and routes their taps to WidgetConfigListener.
 * setWidgetBean checks which rows the bean allows, creates a row the first time it is needed, and
 * on later calls only refreshes the row's subtitle. A tap is matched to its row by comparing the
 * tapped view with the two stored rows.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean

class WidgetSelectionView(context: Context) : LinearLayout(context),
    WidgetSelectionItemView.WidgetSelectionItemClickListener {
    private var intervalItem: WidgetSelectionItemView? = null
    private var sourceItem: WidgetSelectionItemView? = null
    private var listener: WidgetConfigListener? = null
    private var widgetBean: WidgetBean? = null

    init {
        orientation = VERTICAL
        View.inflate(context, R.layout.layout_widget_config_selection_view, this)
    }

    /**
     * A help tap on the interval row sends onPrevious; on the source row it sends onReset.
     */
    override fun onHelpClick(itemView: WidgetSelectionItemView) {
        if (itemView == intervalItem) {
            this.listener?.onPrevious()
        } else if (itemView == sourceItem) {
            this.listener?.onReset()
        }
    }

    /**
     * A body tap on the interval row sends onEdit; on the source row it sends onDone.
     */
    override fun onContainerClick(itemView: WidgetSelectionItemView) {
        if (itemView == intervalItem) {
            this.listener?.onEdit()
        } else if (itemView == sourceItem) {
            this.listener?.onDone()
        }
    }

    fun setListener(listener: WidgetConfigListener) {
        this.listener = listener
    }

    fun setWidgetBean(bean: WidgetBean?) {
        this.widgetBean = bean

        if (bean?.canChangeInterval == true) {
            // The values 1440, 720, 480, 360, 240 and 120 each pick their own string; any other
            // value, null included, gets the same string as 720. For example, 300 shows the 12
            // hours text.
            val interval = when (this.widgetBean?.interval) {
                1440 -> {
                    StringUtils.getString(R.string.widget_interval_1_day)
                }
                720 -> {
                    StringUtils.getString(R.string.widget_interval_12_hours)
                }
                480 -> {
                    StringUtils.getString(R.string.widget_interval_8_hours)
                }
                360 -> {
                    StringUtils.getString(R.string.widget_interval_6_hours)
                }
                240 -> {
                    StringUtils.getString(R.string.widget_interval_4_hours)
                }
                120 -> {
                    StringUtils.getString(R.string.widget_interval_2_hours)
                }
                else -> {
                    StringUtils.getString(R.string.widget_interval_12_hours)
                }
            }
            // Each row is created and added only once, and rows are appended in the order they are
            // first needed, so the interval row sits above the source row when both appear in the
            // first call.
            if (this.intervalItem == null) {
                this.intervalItem = WidgetSelectionItemView(context).apply {
                    setClickListener(this@WidgetSelectionView)
                    this@WidgetSelectionView.addView(this)
                    this.setTitle(R.string.widget_config_interval)
                }
            }
            this.intervalItem?.setSubtitle(interval)
        }

        if (this.widgetBean?.canChangeSource == true) {
            // Any source other than "favourite" or "collection", null included, shows the official
            // source text.
            val source = when (this.widgetBean?.source) {
                "favourite" -> {
                    StringUtils.getString(R.string.widget_source_favourite_show)
                }
                "collection" -> {
                    StringUtils.getString(R.string.widget_source_collection_show)
                }
                else -> {
                    StringUtils.getString(R.string.widget_source_official)
                }
            }
            if (this.sourceItem == null) {
                this.sourceItem = WidgetSelectionItemView(context).apply {
                    setClickListener(this@WidgetSelectionView)
                    this@WidgetSelectionView.addView(this)
                    this.setTitle(R.string.widget_config_source)
                }
            }
            this.sourceItem?.setSubtitle(source)
        }
    }
}
