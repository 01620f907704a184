/*
 * Draws a shaped shadow behind a RelativeLayout's content by inserting a plain child view at index
 * 0 whose background is a ShadowShapeDrawable built from XML attributes. The child fills the
 * parent and extends past it by shadowOffset on every side through negative margins, and the same
 * offset is the shadow radius. setContentHeight later resizes this child to a given content height
 * plus the offset on both sides.
 */
package tech.quamerel.judourili.ui.share

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import androidx.core.view.ViewCompat

import tech.quamerel.judourili.R

class ShareShadowBgView constructor(context: Context, attrs: AttributeSet): RelativeLayout(context, attrs, 0) {

    private var shadowView: View
    /**
     * Read from attributes in init and reused by setContentHeight; it is truncated to whole pixels
     * when used as a margin, so 10.7 becomes 10.
     */
    private var shadowOffset: Float = 0F

    init {
        var shadowDx = 0F
        var shadowDy = 0F
        var cornerRadius = 0F
        var shadowColor = 0
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ShareShadowBgView)
        val count = ta.indexCount
        // Only attributes actually set are visited, so unset ones keep their zero defaults.
        for (index in 0 until count) {
            // Indices into R.styleable.ShareShadowBgView
            when (val attr = ta.getIndex(index)) {
                0 -> {
                    shadowColor = ta.getColor(attr, 0)
                }
                1 -> {
                    shadowDx = ta.getDimension(attr, 0F)
                }
                2 -> {
                    shadowDy = ta.getDimension(attr, 0F)
                }
                3 -> {
                    shadowOffset = ta.getDimension(attr, 0F)
                }
                4 -> {
                    cornerRadius = ta.getDimension(attr, 0F)
                }
            }
        }
        ta.recycle()
        shadowView = View(context)
        // Index 0 puts the shadow view behind every child added from XML.
        addView(shadowView, 0)
        // -1 is MATCH_PARENT for both width and height.
        val shadowParams = LayoutParams(-1, -1)
        shadowParams.leftMargin = -shadowOffset.toInt()
        shadowParams.rightMargin = -shadowOffset.toInt()
        shadowParams.topMargin = -shadowOffset.toInt()
        shadowParams.bottomMargin = -shadowOffset.toInt()
        shadowView.layoutParams = shadowParams
        val drawable = ShadowShapeDrawable.Builder()
            .setShape(1)
            .setShadowColor(shadowColor)
            .setCornerRadius(cornerRadius)
            .setShadowRadius(shadowOffset)
            .setShadowDx(shadowDx)
            .setShadowDy(shadowDy)
            .build()
        // software layer so the drawable's shadow is rendered
        shadowView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        ViewCompat.setBackground(shadowView, drawable)
    }

    fun setContentHeight(height: Int) {
        val layoutParams = shadowView.layoutParams
        // Uses measuredWidth, so it must run after this view is measured; before that, the width
        // comes out as just twice the offset. Example: a measuredWidth of 300, an offset of 10 and
        // a height of 200 give 320 by 220.
        layoutParams.width = measuredWidth + shadowOffset.toInt() * 2
        layoutParams.height = height + shadowOffset.toInt() * 2
        shadowView.layoutParams = layoutParams
    }

}
