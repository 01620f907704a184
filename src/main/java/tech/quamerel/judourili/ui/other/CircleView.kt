/*
 * Draws a square ring: a full black circle as the track plus a fixed white 126-degree arc on top,
 * both 4dp round-capped strokes. onMeasure forces equal width and height and computes the inset
 * bounds, which onDraw reuses for both arcs on every frame.
 */
package tech.quamerel.judourili.ui.other

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.blankj.utilcode.util.SizeUtils
import kotlin.math.min

class CircleView : View {
    /**
     * Shared rectangle for both arcs; only onMeasure fills it, so it stays empty until the first
     * measure.
     */
    private val bounds = RectF()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs, 0)

    init {
        trackPaint.color = Color.parseColor("#000000")
        trackPaint.style = Paint.Style.STROKE
        trackPaint.strokeWidth = SizeUtils.dp2px(4f).toFloat()
        trackPaint.strokeCap = Paint.Cap.ROUND
        progressPaint.color = Color.parseColor("#FFFFFF")
        progressPaint.style = Paint.Style.STROKE
        progressPaint.strokeWidth = SizeUtils.dp2px(4f).toFloat()
        progressPaint.strokeCap = Paint.Cap.ROUND
    }

    /**
     * Uses the smaller of the two default sizes for both sides; for example, specs resolving to
     * 300 by 200 give a 200 by 200 view.
     */
    private fun measureSide(widthMeasureSpec: Int, heightMeasureSpec: Int): Int {
        val specH = View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val specW = View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val side = min(specW, specH)
        setMeasuredDimension(side, side)
        return side
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawArc(bounds, 0f, 360f, false, trackPaint)
        // Angles run clockwise from 3 o'clock, so this arc covers about 216 to 342 degrees, the
        // upper part of the ring around 12 o'clock.
        canvas?.drawArc(bounds, 216.00002f, 126f, false, progressPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The dimensions set by super are replaced by the square size that measureSide sets
        // afterwards.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val side = measureSide(widthMeasureSpec, heightMeasureSpec)
        // Half the stroke width; the stroke is centred on the path, so insetting by this keeps it
        // from being clipped, e.g. with 4dp equal to 8 px and a 200 px side the bounds run from 4
        // to 196.
        val strokeBuffer = SizeUtils.dp2px(4f).toFloat() / 2
        bounds.set(strokeBuffer, strokeBuffer, side - strokeBuffer, side - strokeBuffer)
    }
}
