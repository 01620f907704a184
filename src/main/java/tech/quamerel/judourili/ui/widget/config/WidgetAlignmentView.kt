/*
 * Lets the user pick one of three alignment options in a SegmentControlView and sends the chosen
 * segment index to a WidgetConfigListener. setIsVertical chooses the vertical labels (top, middle,
 * bottom) or the horizontal ones (left, center, right). It should run before setWidgetBean,
 * because both that method and onIndexSelected branch on the flag it stores. setWidgetBean turns
 * the bean's stored alignment string into a segment index, and segment taps come back through
 * onIndexSelected.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.ui.widget.SegmentControlView

class WidgetAlignmentView constructor(context: Context) : LinearLayout(context, null, 0), SegmentControlView.SegmentClickListener {

    private val titleView: TextView
    private val segmentView: SegmentControlView

    /**
     * Only setIsVertical sets this. It defaults to false, so without that call the view acts as
     * the horizontal variant.
     */
    private var vertical = false

    private var listener: WidgetConfigListener? = null

    private var widgetBean: WidgetBean? = null

    init {
        this.orientation = VERTICAL

        val view = inflate(context, R.layout.layout_widget_config_alignment_view, this)
        this.titleView = view.findViewById(R.id.tv_widget_edit_config_title)
        this.segmentView = view.findViewById(R.id.v_widget_edit_config_segment)

        this.segmentView.setClickListener(this)
    }

    /**
     * The position is passed on unchanged, to onStyleChanged in vertical mode and to
     * onColorChanged otherwise. With no listener set, the tap is dropped.
     */
    override fun onIndexSelected(position: Int) {
        if (vertical) {
            listener?.onStyleChanged(position)
        } else {
            listener?.onColorChanged(position)
        }
    }

    /**
     * Replaces both the title and the segment labels. The label order defines the indices 0 to 2
     * that setWidgetBean and onIndexSelected use.
     */
    fun setIsVertical(isVertical: Boolean) {
        vertical = isVertical
        if (isVertical) {
            val list = listOf<String>(
                StringUtils.getString(R.string.widget_config_align_top),
                StringUtils.getString(R.string.widget_config_align_middle),
                StringUtils.getString(R.string.widget_config_align_bottom),
            )
            this.titleView.setText(R.string.widget_config_vertical_alignment)
            this.segmentView.setTitles(list)
        } else {
            val list = listOf<String>(
                StringUtils.getString(R.string.widget_config_align_left),
                StringUtils.getString(R.string.widget_config_align_center),
                StringUtils.getString(R.string.widget_config_align_right),
            )
            this.titleView.setText(R.string.widget_config_horizontal_alignment)
            this.segmentView.setTitles(list)
        }
    }

    fun setListener(listener: WidgetConfigListener) {
        this.listener = listener
    }

    fun setWidgetBean(widgetBean: WidgetBean?) {
        this.widgetBean = widgetBean
        if (vertical) {
            // Unknown or null values, including a null bean, fall back to the middle segment:
            // "bottom" gives 2, while "middle" or null gives 1.
            val index = when (widgetBean?.textVerticalAlign) {
                "top" -> {
                    0
                }
                "bottom" -> {
                    2
                }
                else -> {
                    1
                }
            }
            this.segmentView.setIndex(index)
        } else {
            // Here the fallback is the first segment, so null or "left" gives 0 and "right" gives
            // 2.
            val index = when (widgetBean?.textAlign) {
                "center" -> {
                    1
                }
                "right" -> {
                    2
                }
                else -> {
                    0
                }
            }
            this.segmentView.setIndex(index)
        }
    }

    interface AlignmentListener {
        fun onVerticalAlignmentChanged(index: Int)

        fun onHorizontalAlignmentChanged(index: Int)
    }
}
