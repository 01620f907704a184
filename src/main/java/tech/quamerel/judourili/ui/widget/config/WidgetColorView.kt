/*
 * Lays out one swatch per text color option of a WidgetBean and keeps a single selection among
 * them. Each swatch is tagged with its option index plus 100. A tap comes back through
 * onColorClick, which strips the offset and passes the index to selectColor. Only a real change
 * reaches the listener's onFontChanged, with the new index. The chosen index lives in
 * selectedIndex, not in the bean.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean

class WidgetColorView : LinearLayout, WidgetColorItemView.ColorClickListener {

    private var listener: WidgetConfigListener? = null

    private lateinit var container: LinearLayout
    private var selectedIndex: Int = -1

    private var widgetBean: WidgetBean? = null

    fun setWidgetBean(bean: WidgetBean?) {
        widgetBean = bean
        val viewwidth = SizeUtils.dp2px(40f)
        val space = SizeUtils.dp2px(10f)
        // A missing bean or textColorIndex gives -1, which matches no swatch, so none starts
        // highlighted.
        selectedIndex = widgetBean?.textColorIndex ?: -1
        widgetBean?.textColorOptions?.forEach { colorBean ->
            val index = widgetBean?.textColorOptions!!.indexOf(colorBean)
            val itemView = WidgetColorItemView(context).apply {
                tag = index + 100
                setClickListener(this@WidgetColorView)
                setItemSelected(selectedIndex == index)
                setColorBean(colorBean)
            }
            container.addView(itemView)
            // Each swatch is 40dp wide, fills the row height and has a 10dp start margin.
            val params: LayoutParams = LayoutParams(viewwidth, -1).apply {
                marginStart = space
            }
            itemView.layoutParams = params
        }
    }

    constructor(context: Context) : super(context, null, 0) {
        clipChildren = false
        clipToPadding = false
        orientation = VERTICAL
        container = View.inflate(context, R.layout.layout_widget_config_color_view, this)
            .findViewById(R.id.ll_widget_config_color)
    }

    fun setListener(listener: WidgetConfigListener) {
        this.listener = listener
    }

    override fun onColorClick(colorIndex: Int) {
        val index = colorIndex - 100
        if (selectColor(index)) {
            listener?.onFontChanged(selectedIndex)
        }
    }

    fun selectColor(index: Int): Boolean {
        // Swatches are found by tag, so index 2 is looked up as 102; with selectedIndex -1 the tag
        // 99 matches nothing and only the new swatch gets highlighted. Returns false when the
        // index is unchanged, so repeat taps send no event.
        val originTag = selectedIndex + 100
        if (selectedIndex != index) {
            container.findViewWithTag<WidgetColorItemView>(originTag)?.setItemSelected(false)
            selectedIndex = index
            container.findViewWithTag<WidgetColorItemView>(selectedIndex + 100)
                ?.setItemSelected(true)
            return true
        }
        return false
    }
}
