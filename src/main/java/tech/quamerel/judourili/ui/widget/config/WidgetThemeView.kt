/*
 * Builds the row of theme tiles for a WidgetBean and keeps exactly one of them selected. Each tile
 * is tagged index + 100 so it can be found again with findViewWithTag. A click comes back through
 * onItemClick, which removes the offset, moves the highlight and then reports the new index to the
 * WidgetConfigListener. Templates with an id below 4 get two fixed light/dark tiles; other
 * templates get one tile per entry in themeOptions. setWidgetBean appends tiles without clearing
 * earlier ones, so it expects one call per view.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean

class WidgetThemeView constructor(context: Context) : LinearLayout(context, null, 0), WidgetThemeItemView.ItemClickListener {

    private var widgetBean: WidgetBean? = null
    private var listener: WidgetConfigListener? = null
    /**
     * -1 means nothing is selected; its lookup tag, 99, matches no tile.
     */
    private var selectedIndex = -1

    private val container: LinearLayout

    init {
        // Clipping is turned off here so child content drawn beyond its bounds, such as the tile
        // highlight with its negative margins, is not cut at this view's edges.
        clipChildren = false
        clipToPadding = false
        orientation = LinearLayout.VERTICAL
        container = View.inflate(context, R.layout.layout_widget_config_theme_view, this)
            .findViewById(R.id.ll_widget_config_theme)
    }

    override fun onItemClick(position: Int) {
        // The position is the tag, so tag 101 gives index 1. The listener is only called when the
        // selection actually changes, which means a repeat click on the selected tile is ignored.
        if (selectItem(position - 100)) {
            listener?.onThemeSelected(selectedIndex)
        }
    }

    /**
     * Does not notify the listener, so programmatic selection stays silent. A tile that is not
     * found, as with index -1, is skipped by the safe call.
     */
    fun selectItem(index: Int): Boolean {
        if (selectedIndex == index) {
            return false
        }
        val oldSelectedView: WidgetThemeItemView? = container.findViewWithTag(selectedIndex + 100)
        oldSelectedView?.setItemSelected(false)
        selectedIndex = index

        val newSelectedView: WidgetThemeItemView? = container.findViewWithTag(selectedIndex + 100)
        newSelectedView?.setItemSelected(true)
        return true
    }

    fun setListener(listener: WidgetConfigListener) {
        this.listener = listener
    }

    fun setWidgetBean(wb: WidgetBean?) {
        widgetBean = wb
        val size = SizeUtils.dp2px(40f)
        val margin = SizeUtils.dp2px(10f)
        // With no bean, templateId falls back to 0, which counts as a default template.
        val templateId = widgetBean?.templateId ?: 0
        val isDefault = templateId < 4 // 模板是否是默认模板
        if (isDefault) {
            // Default templates fall back to theme 0 (light), while custom templates fall back to
            // -1, meaning nothing is selected.
            selectedIndex = widgetBean?.themeIndex ?: 0
            for (i in 0..1) {
                var itemView = WidgetThemeItemView(context)
                itemView.tag = i + 100
                // setIsDefault has to come before setIndex, because it creates the image view that
                // setIndex fills.
                itemView.setIsDefault(isDefault)
                itemView.setIndex(i)
                itemView.setClickListener(this)
                itemView.setItemSelected(selectedIndex == i)
                container.addView(itemView)
                // Each tile is 40dp wide, fills the row's height, and has a 10dp start margin.
                val params = LinearLayout.LayoutParams(size, -1)
                params.marginStart = margin
                itemView.layoutParams = params
            }
        } else {
            selectedIndex = widgetBean?.themeIndex ?: -1
            val options = widgetBean?.themeOptions
            options?.let { themeOptions ->
                for (option in themeOptions) {
                    val index = themeOptions.indexOf(option)
                    val itemView = WidgetThemeItemView(context)
                    itemView.tag = index + 100
                    itemView.setIsDefault(isDefault)
                    itemView.setClickListener(this)
                    itemView.setItemSelected(selectedIndex == index)
                    itemView.setThemeBean(option)
                    container.addView(itemView)
                    val params = LinearLayout.LayoutParams(size, -1)
                    params.marginStart = margin
                    itemView.layoutParams = params
                }
            }
        }
    }
}
