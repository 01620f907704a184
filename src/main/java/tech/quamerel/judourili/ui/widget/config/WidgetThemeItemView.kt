/*
 * Builds one selectable tile for the theme picker. Default-template tiles show a light or dark
 * icon; custom tiles show a letter "A" over a rounded, colored background. setIsDefault must run
 * before setIndex or setThemeBean, because those only touch the image or text view that
 * setIsDefault creates and otherwise do nothing. The selection highlight and the background
 * drawable are built on first use and then reused. A click passes the view's tag, which the owner
 * sets, to the ItemClickListener.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetThemeBean

class WidgetThemeItemView constructor(context: Context) : RelativeLayout(context, null, 0) {
    private var isDefault = false
    private var itemSelected = false
    private var selectedView: View? = null
    private var imageView: ImageView? = null
    private var textView: TextView? = null
    private var backgroundDrawable: GradientDrawable? = null
    private var clickListener: ItemClickListener? = null

    init {
        // The view's tag holds the item index offset by 100
        ViewClickHelper.setOnClick(this) {
            // The tag must be set to an Int before the first click, or this cast throws.
            clickListener?.onItemClick(tag as Int)
        }
    }

    /**
     * Built once with 10dp corners and a 1dp gray stroke; its fill color is applied later by
     * setThemeBean.
     */
    private fun getBackgroundDrawable(): GradientDrawable {
        if (backgroundDrawable != null) {
            return backgroundDrawable!!
        }
        backgroundDrawable = GradientDrawable()
        backgroundDrawable!!.cornerRadius = SizeUtils.dp2px(10f).toFloat()
        backgroundDrawable!!.setStroke(SizeUtils.dp2px(1f), Color.parseColor("#DDDDDD"))
        backgroundDrawable!!.gradientType = GradientDrawable.RECTANGLE
        return backgroundDrawable!!
    }

    /**
     * Inserted at child index 0 so it draws behind the icon or text. The negative 4dp margins make
     * it extend 4dp past each edge of the tile.
     */
    private fun getSelectedView(): View {
        if (selectedView != null) {
            return selectedView!!
        }
        selectedView = View(context)
        selectedView!!.setBackgroundResource(R.drawable.bg_widget_edit_config_item_selected)
        addView(selectedView, 0)
        val params = LayoutParams(-1, -1)
        params.topMargin = -SizeUtils.dp2px(4f)
        params.bottomMargin = -SizeUtils.dp2px(4f)
        params.marginStart = -SizeUtils.dp2px(4f)
        params.marginEnd = -SizeUtils.dp2px(4f)
        selectedView!!.layoutParams = params
        return selectedView!!
    }

    fun setClickListener(clickListener: ItemClickListener) {
        this.clickListener = clickListener
    }

    /**
     * Index 0 gives the light icon and any other value gives the dark one. This only has an effect
     * on tiles set up as default, where imageView exists.
     */
    fun setIndex(index: Int) {
        if (index == 0) {
            imageView?.setImageResource(R.drawable.ic_widget_theme_light)
        } else {
            imageView?.setImageResource(R.drawable.ic_widget_theme_dark)
        }
    }

    /**
     * Each call adds a new child that fills the tile, so it is meant to be called once per item.
     */
    fun setIsDefault(isDefault: Boolean) {
        this.isDefault = isDefault
        if (isDefault) {
            imageView = ImageView(context)
            addView(imageView)
            var params = LayoutParams(-1, -1)
            imageView?.layoutParams = params
        } else {
            textView = TextView(context)
            textView?.text = "A"
            textView?.textSize = 18f
            textView?.gravity = Gravity.CENTER
            textView?.includeFontPadding = false
            addView(textView)
            val params = LayoutParams(-1, -1)
            textView?.layoutParams = params
        }
    }

    fun setItemSelected(selected: Boolean) {
        // Since itemSelected starts false, deselecting a tile that was never selected returns
        // here, and no highlight view is created.
        if (this.itemSelected == selected) {
            return
        }
        this.itemSelected = selected
        if (selected) {
            getSelectedView().visibility = View.VISIBLE
        } else {
            selectedView?.visibility = View.GONE
        }
    }

    /**
     * Only the "color" background type is applied; any other type leaves the tile unstyled.
     * parseColor throws on a malformed color string. On default tiles textView is null, so no text
     * color is set.
     */
    fun setThemeBean(themeBean: WidgetThemeBean) {
        if (themeBean.backgroundType == "color") {
            getBackgroundDrawable().setColor(Color.parseColor(themeBean.backgroundColor))
            background = getBackgroundDrawable()
            textView?.setTextColor(Color.parseColor(themeBean.textColor))
        }
    }

    interface ItemClickListener {
        /**
         * Receives the raw tag, with the +100 offset still included.
         */
        fun onItemClick(position: Int)
    }
}
