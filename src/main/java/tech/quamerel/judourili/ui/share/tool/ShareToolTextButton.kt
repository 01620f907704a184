/*
 * A bordered, centered LinearLayout button that shows a title, an icon or both, and creates each
 * child view only on its first use. setButtonSelected swaps the background and then changes either
 * the title color or the icon drawable. It changes the title whenever setTitleRes has ever been
 * called. In icon mode, setIconRes must run before setButtonSelected because the icon resources
 * are read with !!.
 */
package tech.quamerel.judourili.ui.share.tool

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils

class ShareToolTextButton(context: Context, attributeSet: AttributeSet)
    : LinearLayout(context, attributeSet, 0) {

    private var iconView: ImageView? = null
    private var titleView: TextView? = null
    /**
     * Starts false, so an initial setButtonSelected(false) changes nothing and keeps the border
     * set in init.
     */
    private var selected = false
    private var titleRes: Int? = null
    private var selectedIconRes: Int? = null
    private var normalIconRes: Int? = null

    init {
        // The initial border is the same gray 1 dp stroke that the unselected branch of
        // setButtonSelected sets.
        val gd = GradientDrawable()
        gd.setStroke(SizeUtils.dp2px(1f), Color.parseColor("#CFD3DC"))
        background = gd
        gravity = Gravity.CENTER
    }

    fun setTitleRes(titleRes: Int) {
        this.titleRes = titleRes
        val titleView = ensureTitleView()
        titleView.setText(this.titleRes!!)
    }

    fun setIconRes(normalRes: Int, selectedRes: Int) {
        this.normalIconRes = normalRes
        this.selectedIconRes = selectedRes
        val iconView = ensureIconView()
        iconView.setImageResource(normalIconRes!!)
    }

    /**
     * Child views are added in the order of the first calls, so calling setIconRes before
     * setTitleRes puts the icon first.
     */
    private fun ensureIconView(): ImageView {
        if (iconView == null) {
            iconView = ImageView(context)
            iconView!!.scaleType = ImageView.ScaleType.CENTER_CROP
            iconView!!.contentDescription = null
            addView(iconView)
            val iconHeight = SizeUtils.dp2px(20f)
            // The icon is a fixed 20 dp square.
            val params = LayoutParams(iconHeight, iconHeight)
            iconView!!.layoutParams = params
        }
        return iconView!!
    }

    private fun ensureTitleView(): TextView {
        if (titleView == null) {
            titleView = TextView(context)
            titleView!!.setTextColor(Color.parseColor("#919395"))
            titleView!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            titleView!!.textAlignment = TEXT_ALIGNMENT_CENTER
            addView(titleView)
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            titleView!!.layoutParams = params
        }
        return titleView!!
    }

    fun setButtonSelected(selected: Boolean) {
        // Repeating the current state is a no-op, so drawables are not rebuilt needlessly.
        if (this.selected != selected) {
            this.selected = selected
            // A fresh drawable is built on each change rather than mutating the current
            // background.
            val gd = GradientDrawable()
            val borderThickness = SizeUtils.dp2px(1f)
            if (this.selected) {
                gd.setStroke(borderThickness, Color.parseColor("#3680C7"))
                gd.setColor(Color.parseColor("#1A7AA2D2"))
                background = gd
                // A title takes priority: once titleRes is set, the icon is never swapped even if
                // icon resources were given.
                if (titleRes == null) {
                    val iconView = ensureIconView()
                    iconView.setImageResource(selectedIconRes!!)
                } else {
                    val titleView = ensureTitleView()
                    titleView.setTextColor(Color.parseColor("#3680C7"))
                }
            } else {
                gd.setStroke(borderThickness, Color.parseColor("#CFD3DC"))
                background = gd
                if (titleRes == null) {
                    val iconView = ensureIconView()
                    iconView.setImageResource(normalIconRes!!)
                } else {
                    val titleView = ensureTitleView()
                    titleView.setTextColor(Color.parseColor("#919395"))
                }
            }
        }
    }
}
