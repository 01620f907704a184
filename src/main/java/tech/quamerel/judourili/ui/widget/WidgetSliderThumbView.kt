/*
 * Draws a thumb label for a slider: a bold, centred, dark 14dp TextView inside a RelativeLayout,
 * on a rounded background with a soft shadow. setText only swaps the label text.
 */
package tech.quamerel.judourili.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.ui.share.ShadowShapeDrawable

/**
 * 自定义seekbar文本显示view
 */
class WidgetSliderThumbView(context: Context) : RelativeLayout(context, null, 0) {

    private val label: TextView

    init {
        // Turning off child and padding clipping lets the label draw past the container's bounds,
        // where its negative margins place it.
        setClipChildren(false)
        setClipToPadding(false)
        label = TextView(context).apply {
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        addView(label)
        // The label fills the container and then extends 2dp past each edge. The 2dp matches the
        // shadow radius, so the label and its background reach 2dp beyond the thumb's own bounds.
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT)
        layoutParams.marginStart = -SizeUtils.dp2px(2f)
        layoutParams.marginEnd = -SizeUtils.dp2px(2f)
        layoutParams.topMargin = -SizeUtils.dp2px(2f)
        layoutParams.bottomMargin = -SizeUtils.dp2px(2f)
        label.layoutParams = layoutParams
        // The shadow offsets are both zero, so the 2dp shadow spreads evenly around the
        // 10dp-radius corners.
        val backgroundDrawable = ShadowShapeDrawable.Builder()
            .setShape(1)
            .setShadowColor(Color.parseColor("#0F000000"))
            .setCornerRadius(SizeUtils.dp2px(10f).toFloat())
            .setShadowRadius(SizeUtils.dp2px(2f).toFloat())
            .setShadowDx(0f)
            .setShadowDy(0f)
            .build()
        // The label is switched to a software layer before the shadow background is set on it.
        label.setLayerType(LAYER_TYPE_SOFTWARE, null)
        ViewCompat.setBackground(label, backgroundDrawable)
    }

    fun setText(text: String) {
        label.text = text
    }
}
