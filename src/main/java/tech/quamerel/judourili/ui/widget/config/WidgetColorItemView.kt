/*
 * Draws one round color swatch in a picker row and reports taps using the Int tag its parent
 * assigns. setColorBean fills a lazily built rounded, outlined drawable with the option's text
 * color. setItemSelected shows or hides a highlight view, which is created only on the first
 * selection. The parent must set the tag before any tap, because the click handler casts it to
 * Int.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.RelativeLayout
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.util.ViewClickHelper
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetColorBean

class WidgetColorItemView : RelativeLayout {

    private var clickListener: ColorClickListener? = null

    private var selected = false

    private var backgroundDrawable: GradientDrawable? = null
    private var selectedView: View? = null

    /**
     * Built once and reused, so later setColorBean calls only change the fill color of the same
     * drawable.
     */
    private fun getBackgroundDrawable(): GradientDrawable {
        backgroundDrawable?.let {
            return it
        }
        backgroundDrawable = GradientDrawable().apply {
            cornerRadius = SizeUtils.dp2px(20f).toFloat()
            setStroke(SizeUtils.dp2px(1f), Color.parseColor("#DDDDDD"))
        }
        return backgroundDrawable!!
    }

    private fun getSelectedView(): View {
        selectedView?.let {
            return it
        }
        selectedView = View(context).apply {
            setBackgroundResource(R.drawable.bg_widget_edit_config_round_item_selected)
        }
        // Inserted at child index 0 so the highlight is drawn beneath anything added later; the
        // negative 4dp margins make it reach 4dp past every edge of the swatch.
        addView(selectedView, 0)
        val params = LayoutParams(-1, -1).apply {
            topMargin = -SizeUtils.dp2px(4f)
            bottomMargin = -SizeUtils.dp2px(4f)
            marginStart = -SizeUtils.dp2px(4f)
            marginEnd = -SizeUtils.dp2px(4f)
        }
        selectedView?.layoutParams = params
        return selectedView!!
    }

    constructor(context: Context) : super(context, null, 0) {
        ViewClickHelper.setOnClick(this) {
            clickListener?.onColorClick(tag as Int)
        }
    }

    fun setClickListener(listener: ColorClickListener) {
        clickListener = listener
    }

    fun setColorBean(colorBean: WidgetColorBean) {
        // A null textColor falls back to black, and a string Color.parseColor cannot read throws
        // here.
        getBackgroundDrawable().setColor(Color.parseColor(colorBean.textColor ?: "#000000"))
        background = getBackgroundDrawable()
    }

    fun setItemSelected(isSelected: Boolean) {
        if (selected != isSelected) {
            selected = isSelected
            // Repeated calls with the same value do nothing, and deselecting a swatch that was
            // never selected never builds the highlight view.
            if (selected) {
                getSelectedView().visibility = VISIBLE
            } else {
                selectedView?.visibility = GONE
            }
        }
    }

    interface ColorClickListener {
        fun onColorClick(colorIndex: Int)
    }
}
