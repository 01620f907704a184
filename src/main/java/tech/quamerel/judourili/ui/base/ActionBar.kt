/*
 * Builds a bar layout in code. It reads whether a divider is wanted, then adds a status-bar spacer
 * view and, optionally, a one-pixel white divider, each placed with its own ConstraintSet. The
 * spacer uses the id R.id.view_status_bar, which BaseActivity looks up in onCreate to set its
 * height to the system status bar height. Attributes must be read first because the view-adding
 * step checks the flag they set.
 */
package tech.quamerel.judourili.ui.base

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SizeUtils

import tech.quamerel.judourili.R

/**
 * Desc: 自定义ActionBar
 */

class ActionBar(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs, 0) {

    /**
     * Defaults to true, so the divider is shown unless the attribute turns it off.
     */
    private var showDividingLine = true

    init {
        readAttributes(context, attrs)
        addStatusBarViews(context)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ActionBar)
        val count = a.indexCount
        for (i in 0 until count) {
            val attr = a.getIndex(i)
            // Only the entry at index 13 is read; every other declared attribute is ignored, and
            // an absent one leaves the default in place.
            when (attr) {
                // 是否显示分割线
                13 -> {
                    showDividingLine = a.getBoolean(attr, true)
                }
            }
        }
        a.recycle()
    }

    private fun addStatusBarViews(context: Context) {
        val statusBarView = View(context).apply {
            id = R.id.view_status_bar
        }
        addView(statusBarView)

        val barHeight = SizeUtils.dp2px(44F)
        val constraints = ConstraintSet()
        constraints.apply {
            constrainWidth(statusBarView.id, ConstraintSet.MATCH_CONSTRAINT)
            connect(statusBarView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
            connect(statusBarView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
            connect(statusBarView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
            // The spacer spans the full width from the top, and its bottom stops
            // SizeUtils.dp2px(44F) above the parent's bottom, leaving that strip below it free.
            connect(statusBarView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, barHeight)
        }
        constraints.applyTo(this)

        if (!showDividingLine) {
            return
        }

        val statusBarDividingLine = View(context).apply {
            setBackgroundColor(ColorUtils.getColor(R.color.colorWhite))
            id = R.id.view_status_bar_dividing_line
        }
        addView(statusBarDividingLine)

        val constraints2 = ConstraintSet()
        constraints2.apply {
            // Height 1 is in pixels, not dp, and the line sits on the parent's bottom edge across
            // the full width.
            constrainHeight(statusBarDividingLine.id, 1)
            constrainWidth(statusBarDividingLine.id, ConstraintSet.MATCH_CONSTRAINT)
            connect(statusBarDividingLine.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            connect(statusBarDividingLine.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
            connect(statusBarDividingLine.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
        }
        constraints2.applyTo(this)
    }
}
