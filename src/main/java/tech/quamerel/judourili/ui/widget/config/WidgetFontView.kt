/*
 * Fills a container from a layout with three WidgetFontItemView tiles, one per font, and keeps one
 * of them highlighted. setWidgetBean rebuilds the tiles and takes the starting choice from the
 * bean. Each tile reports taps back through onItemClick, which moves the highlight and sends the
 * new index to WidgetConfigListener.onTemplateChanged.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.RequiresApi
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean

class WidgetFontView(context: Context) : LinearLayout(context),
    WidgetFontItemView.WidgetFontItemClickListener {
    private val fontContainer: LinearLayout
    private var widgetBean: WidgetBean? = null
    private var listener: WidgetConfigListener? = null
    /**
     * Stays at -1 until setWidgetBean runs, and no tile matches it.
     */
    private var selectedIndex = -1

    init {
        clipChildren = false
        clipToPadding = false
        orientation = VERTICAL

        val view = View.inflate(context, R.layout.layout_widget_config_font_view, this)
        fontContainer = view.findViewById(R.id.ll_widget_config_font) as LinearLayout
    }

    // Item views are tagged with their font index plus 100
    override fun onItemClick(index: Int) {
        // Example: with tile 0 selected, tapping the third tile gives tag 102 and nextIndex 2, so
        // the tile tagged 100 is cleared, the one tagged 102 is highlighted, and
        // onTemplateChanged(2) is sent. Tapping the tile that is already chosen does nothing.
        val nextIndex = index - 100
        if (selectedIndex != nextIndex) {
            fontContainer.findViewWithTag<WidgetFontItemView>(selectedIndex + 100)?.setItemSelected(false)
            selectedIndex = nextIndex
            fontContainer.findViewWithTag<WidgetFontItemView>(selectedIndex + 100)?.setItemSelected(true)
            listener?.onTemplateChanged(selectedIndex)
        }
    }

    fun setListener(listener: WidgetConfigListener) {
        this.listener = listener
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun setWidgetBean(bean: WidgetBean?) {
        this.widgetBean = bean
        // A null bean or a null fontIndex selects the first font.
        this.selectedIndex = bean?.fontIndex ?: 0

        // Each tile is 80dp wide with a 10dp start margin.
        val itemWidth = SizeUtils.dp2px(80.0f)
        val itemMargin = SizeUtils.dp2px(10.0f)

        val fontNames = listOf(R.string.widget_font_system, R.string.widget_font_siyuansong, R.string.widget_font_wenkai)
        // These entries match fontNames by position; the 0 in the first slot means the system
        // font, so that tile gets no custom typeface and no lock badge.
        val fontFamilies = listOf(0, R.font.siyuansong, R.font.wenkai)
        // The container is cleared first, so each call leaves exactly three items.
        fontContainer.removeAllViews()
        for (i in 0..2) {
            val itemView = WidgetFontItemView(context)
            itemView.tag = i + 100
            itemView.setFontName(fontNames[i])
            itemView.setFamilyName(fontFamilies[i])
            itemView.setClickListener(this)
            itemView.setItemSelected(selectedIndex == i)
            fontContainer.addView(itemView)
            val layoutParams = LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutParams.marginStart = itemMargin
            itemView.layoutParams = layoutParams
        }
    }
}
