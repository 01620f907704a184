/*
 * Builds the background picker: one WidgetBackgroundItemView for each option in the bean, tagged
 * with its index plus 100 and added to a container from the inflated layout. It keeps a single
 * selected index and moves the highlight by finding items through their tags. Clicks go to a
 * WidgetConfigListener either as a custom-image request or as a change of selection.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean

class WidgetBackgroundView constructor(context: Context) :
    LinearLayout(context, null, 0),
    WidgetBackgroundItemView.ItemClickListener {

    private val itemContainer: LinearLayout

    private var listener: WidgetConfigListener? = null

    private var widgetBean: WidgetBean? = null

    /**
     * -1 means nothing is selected. It maps to tag 99, which matches no item, so lookups by
     * selectedIndex + 100 return null.
     */
    private var selectedIndex = -1

    init {
    clipChildren = false
        clipToPadding = false
        this.orientation = VERTICAL

        val view = inflate(context, R.layout.layout_widget_config_background_view, this)
        this.itemContainer = view.findViewById(R.id.ll_widget_config_background)
    }

    // Item tags hold the option index offset by 100.
    override fun onItemClick(index: Int) {
        // For example, tag 102 gives option 2. The custom_image check expects widgetBean and its
        // options to be non-null, which is true for items built by setWidgetBean.
        val _index = index - 100
        if (_index > -1) {
            if (widgetBean!!.backgroundOptions!![_index].backgroundType == "custom_image") {
                // A custom-image item reports its index and returns without taking the selection.
                listener?.onAlphaChanged(_index)
                return
            }
        }
        // onBackgroundAlphaChanged fires only when the selection actually moves.
        if (selectIndex(_index)) {
            listener?.onBackgroundAlphaChanged(selectedIndex)
        }
    }

    /**
     * Returns true only when the selection changes. The safe calls skip an old or new item that is
     * not found, so moving from -1 to 3 only highlights item 3.
     */
    fun selectIndex(index: Int): Boolean {
        if (selectedIndex != index) {
            val itemView = this.itemContainer.findViewWithTag<WidgetBackgroundItemView>(selectedIndex + 100)
            itemView?.setItemSelected(false)
            selectedIndex = index
            val selectedItemView = this.itemContainer.findViewWithTag<WidgetBackgroundItemView>(selectedIndex + 100)
            selectedItemView?.setItemSelected(true)
            return true
        }
        return false
    }

    fun setListener(listener: WidgetConfigListener) {
        this.listener = listener
    }

    fun setWidgetBean(widgetBean: WidgetBean?) {
        this.widgetBean = widgetBean
        val length = SizeUtils.dp2px(40f)
        val margin = SizeUtils.dp2px(10f)
        // Set directly rather than through selectIndex because the items do not exist yet. Each
        // item takes its first highlight state from this value inside the loop.
        selectedIndex = widgetBean?.backgroundIndex ?: -1
        val options = widgetBean?.backgroundOptions
        options?.forEach { bean ->
            val index = options.indexOf(bean)
            val itemView = WidgetBackgroundItemView(context)
            itemView.setTag(index + 100)
            itemView.setClickListener(this)
            itemView.setItemSelected(selectedIndex == index)
            itemView.setBackgroundBean(bean)
            itemContainer.addView(itemView)
            // Ordinary options are 40dp wide and the custom-image option 64dp, to fit its icon and
            // label. Each also gets a 10dp start margin.
            var width = length
            if (bean.backgroundType == "custom_image") {
                width = SizeUtils.dp2px(64f)
            }
            itemView.layoutParams = LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
                .apply {
                    marginStart = margin
                }
        }
    }

    interface BackgroundListener {
        fun onAlphaChanged(index: Int)

        fun onFontSizeChanged(index: Int)
    }
}
