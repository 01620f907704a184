/*
 * A ScrollView that can cap its own height: once a maximum is set, every measure pass swaps the
 * parent's height spec for an AT_MOST spec of that size, so short content keeps its natural height
 * and taller content stops at the cap and scrolls.
 */
package tech.quamerel.judourili.ui.other

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

class AutoFitScrollView : ScrollView {
    private var maxHeight: Int? = null

    constructor(context: Context, attrs: AttributeSet): super(context, attrs, 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        maxHeight?.let {
            val hms = MeasureSpec.makeMeasureSpec(it, MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, hms)
        } ?: run {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Takes effect on the next measure pass; nothing here requests a layout, so a change made
     * after layout shows up only once something else triggers one.
     */
    fun setMaxHeight(height: Int) {
        this.maxHeight = height
    }
}
