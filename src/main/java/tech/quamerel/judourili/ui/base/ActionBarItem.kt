/*
 * Builds a bar item from XML attributes, showing either a centered icon or a bold text title,
 * never both. Attributes are first read into the icon, title and titleColor fields, and addContent
 * then decides what to build from them, so the init order matters. The created views are kept in
 * iconView and titleView. The public setIcon overloads only change an icon built at inflation and
 * do nothing when the item was built as a title.
 */
package tech.quamerel.judourili.ui.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.blankj.utilcode.util.SizeUtils

import tech.quamerel.judourili.R

/**
 * Desc: 自定义ActionBar上的Item
 */

class ActionBarItem(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs, 0) {

    /**
     * Taken from the drawable attribute's bitmap; a non-null value makes the item icon-only.
     */
    private var icon: Bitmap? = null
    private var title: String? = null
    /**
     * Null means no color attribute was given, which selects the default gray in addContent.
     */
    private var titleColor: Int? = null

    private var iconView: ImageView? = null
    private var titleView: TextView? = null


    init {
        readAttributes(context, attrs)
        addContent(context)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ActionBarItem)
        val count = a.indexCount
        for (i in 0 until count) {
            val index = a.getIndex(i)
            // 0: 图标，1: 标题，2: 标题颜色
            when (index) {
                0 -> {
                    icon = (a.getDrawable(index) as BitmapDrawable).bitmap
                }
                1 -> {
                    title = a.getString(index)
                }
                2 -> {
                    // Any color attribute that is present sets a non-null value, so the default
                    // gray is used only when the attribute is absent.
                    titleColor = a.getColor(index, 0)
                }
            }
        }
        a.recycle()
    }

    private fun addContent(context: Context) {
        // With neither attribute set, no child is added and the item stays empty; with both set,
        // the title and its color go unused.
        when {
            icon != null -> {
                iconView = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    id = R.id.iv_actionBar_item_icon
                }
                iconView?.setImageBitmap(icon!!)
                // The view is added before the ConstraintSet is applied, since applyTo only
                // constrains children already present.
                addView(iconView)

                val iconSize = SizeUtils.dp2px(24F)
                ConstraintSet().apply {
                    iconView?.also {
                        connect(it.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
                        connect(it.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
                        connect(it.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
                        connect(it.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
                        // A fixed square of SizeUtils.dp2px(24F), centered by tying all four sides to the
                        // parent.
                        constrainWidth(it.id, iconSize)
                        constrainHeight(it.id, iconSize)
                    }
                }.applyTo(this)
            }
            // 先加载icon，如果没有，再加载title
            title != null -> {
                titleView = TextView(context).apply {
                    text = title!!
                    setTypeface(null, Typeface.BOLD)
                    // An explicit color of 0 still wins over the default, since only null falls
                    // back to #333333.
                    setTextColor(titleColor ?: Color.parseColor("#333333"))
                    id = R.id.tv_actionBar_item_title
                    // The size is given in dp rather than sp, so it does not follow the system
                    // font scale.
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15F)
                    gravity = Gravity.CENTER_VERTICAL
                }
                addView(titleView)

                ConstraintSet().apply {
                    titleView?.also {
                        // A wrap-content width with both horizontal sides tied to the parent
                        // centers the title, and the top and bottom ties plus CENTER_VERTICAL
                        // gravity keep it vertically centered.
                        constrainWidth(it.id, ConstraintSet.WRAP_CONTENT)
                        connect(it.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
                        connect(it.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
                        connect(it.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
                        connect(it.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
                    }
                }.applyTo(this)
            }
        }
    }


    /**
     * Both overloads act on iconView, which exists only if an icon attribute was present at
     * inflation.
     */
    fun setIcon(resId: Int) {
        iconView?.setImageResource(resId)
    }

    fun setIcon(bitmap: Bitmap) {
        iconView?.setImageBitmap(bitmap)
    }
}
