/*
 * Draws the header of a PtrFrameLayout. The frame's UI callbacks set progress and refreshing, and
 * onDraw turns the two into the text alpha. While refreshing is true, onDraw schedules its own
 * next frame about every 16 ms until onUIReset or onUIRefreshComplete clears the flag.
 */
package tech.quamerel.judourili.ui.refresh

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.blankj.utilcode.util.SizeUtils
import com.chanven.lib.cptr.PtrFrameLayout
import com.chanven.lib.cptr.PtrUIHandler
import com.chanven.lib.cptr.indicator.PtrIndicator

/**
 * Pull-to-refresh header that draws the lines of a string array, fading in as the list is pulled
 * and pulsing while the refresh runs. Every header move is reported to the PositionListener.
 */
class CustomRefreshHeader(context: Context) : View(context), PtrUIHandler {

    interface PositionListener {
        fun onPositionChanged(position: Int)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = SizeUtils.sp2px(14f).toFloat()
    }
    private var lines: Array<String> = emptyArray()
    private var positionListener: PositionListener? = null
    private var progress = 0f
    private var refreshing = false

    fun setTextColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun setStringArray(arrayRes: Int) {
        lines = resources.getStringArray(arrayRes)
        requestLayout()
    }

    fun setPositionListener(listener: PositionListener) {
        positionListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val lineHeight = paint.fontSpacing
        // Height is one font spacing per line plus padding, forced EXACTLY whatever the parent
        // asks. For example, 3 lines at 20 px spacing with 10 px padding top and bottom give 80
        // px. With no lines set, the view is only as tall as its padding.
        val height = (lineHeight * lines.size + paddingTop + paddingBottom).toInt()
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // While refreshing, alpha swings between 1 and 255 along a sine of the clock, with a
        // period of about 942 ms (2π × 150). Otherwise it follows the pull, so progress 0.5 gives
        // 127.
        val alpha = if (refreshing) (128 + 127 * Math.sin(System.currentTimeMillis() / 150.0)).toInt() else (255 * progress).toInt()
        paint.alpha = alpha.coerceIn(0, 255)
        // ascent() is negative, so subtracting it puts the first baseline one ascent below the top
        // padding.
        var y = paddingTop - paint.ascent()
        for (line in lines) {
            canvas.drawText(line, width / 2f, y, paint)
            y += paint.fontSpacing
        }
        if (refreshing) postInvalidateDelayed(16)
    }

    override fun onUIReset(frame: PtrFrameLayout?) {
        refreshing = false
        progress = 0f
        invalidate()
    }

    override fun onUIRefreshPrepare(frame: PtrFrameLayout?) {}

    override fun onUIRefreshBegin(frame: PtrFrameLayout?) {
        refreshing = true
        invalidate()
    }

    override fun onUIRefreshComplete(frame: PtrFrameLayout?) {
        refreshing = false
        // progress is left at 1, so the text stays fully opaque until onUIReset sets it back to 0.
        progress = 1f
        invalidate()
    }

    override fun onUIPositionChange(frame: PtrFrameLayout?, isUnderTouch: Boolean, status: Byte, indicator: PtrIndicator?) {
        if (indicator == null) return
        // Clamped to 0..1 so the alpha computed in onDraw never leaves 0..255.
        progress = indicator.currentPercent.coerceIn(0f, 1f)
        // The listener gets the raw vertical offset in pixels, not the clamped percent.
        positionListener?.onPositionChanged(indicator.currentPosY)
        invalidate()
    }
}
