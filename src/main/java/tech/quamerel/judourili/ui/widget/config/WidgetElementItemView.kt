/*
 * A labeled toggle tile for one element option. It shows text from a string resource over a normal
 * background and reports taps using the Int tag set by its parent. Selection is kept in a flag
 * that isItemSelected exposes, so the parent can count selected tiles. A highlight view is created
 * on the first selection and afterwards is only shown or hidden.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.util.ViewClickHelper
import tech.quamerel.judourili.R

class WidgetElementItemView : RelativeLayout {

    private var clickListener: ElementClickListener? = null

    private var selected = false

    private lateinit var label: TextView
    private var selectedView: View? = null

    private fun getSelectedView(): View {
        selectedView?.let {
            return it
        }
        selectedView = View(context).apply {
            setBackgroundResource(R.drawable.bg_widget_edit_config_item_selected)
        }
        // Index 0 puts the highlight behind the label added in the constructor, and the -4dp
        // margins let it reach 4dp outside the tile on every side.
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
        setBackgroundResource(R.drawable.bg_widget_edit_config_item_normal)
        label = TextView(context).apply {
            gravity = Gravity.CENTER
            textSize = 15f
            includeFontPadding = false
            setTextColor(Color.parseColor("#000000"))
        }
        addView(label)
        val params = LayoutParams(-1, -1)
        label.layoutParams = params
        // The parent must set an Int tag before any tap, or this cast throws.
        ViewClickHelper.setOnClick(this) {
            clickListener?.onElementClick(tag as Int)
        }
    }

    fun setClickListener(listener: ElementClickListener) {
        clickListener = listener
    }

    fun setElementName(nameRes: Int) {
        label.setText(nameRes)
    }

    fun isItemSelected(): Boolean {
        return selected
    }

    fun setItemSelected(isSelected: Boolean) {
        // Repeated calls with the same value do nothing, and deselecting a tile that was never
        // selected never builds the highlight view.
        if (selected != isSelected) {
            selected = isSelected
            if (selected) {
                getSelectedView().visibility = VISIBLE
            } else {
                selectedView?.visibility = GONE
            }
        }
    }

    interface ElementClickListener {
        fun onElementClick(elementIndex: Int)
    }
}
