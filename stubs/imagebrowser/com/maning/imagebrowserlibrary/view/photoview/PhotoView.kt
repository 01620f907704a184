// Stand-in for the PhotoView bundled in MNImageBrowser (com.maning.imagebrowserlibrary, not served by any registry):
// an ImageView that fits its image to the view and, when zoomable, zooms (pinch 1x-3x, double tap 1x/2x) and pans
// it; a single tap performs the view's click. When zoomed the parent may not intercept drags, except at the
// image's edge if allowed.
package com.maning.imagebrowserlibrary.view.photoview

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

open class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ImageView(context, attrs, defStyle) {

    private val base = Matrix()
    private val supp = Matrix()
    private val drawMatrix = Matrix()
    private val values = FloatArray(9)
    private val rect = RectF()
    private var zoomable = true
    private var allowParentInterceptOnEdge = true

    private val scale: Float
        get() {
            supp.getValues(values)
            return values[Matrix.MSCALE_X]
        }

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val target = (scale * detector.scaleFactor).coerceIn(MIN / 1.5f, MAX)
            val f = target / scale
            supp.postScale(f, f, detector.focusX, detector.focusY)
            update()
            return true
        }
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Double tap toggles between 1x and 2x, whereas PhotoView steps through its minimum,
            // medium and maximum scales (1x, 1.75x and 3x by default).
            zoomTo(if (scale > MIN + 0.01f) MIN else 2f, e.x, e.y, true)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (scaleDetector.isInProgress) return false
            supp.postTranslate(-dx, -dy)
            update()
            val atEdge = (dx < 0 && rect.left >= -1f) || (dx > 0 && rect.right <= width + 1f)
            if (scale <= MIN + 0.01f || (allowParentInterceptOnEdge && atEdge && e2.pointerCount == 1)) {
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            return true
        }
    })

    init {
        super.setScaleType(ScaleType.MATRIX)
    }

    fun setZoomable(zoomable: Boolean) {
        this.zoomable = zoomable
        if (!zoomable) zoomTo(MIN, width / 2f, height / 2f, false)
    }

    fun setAllowParentInterceptOnEdge(allow: Boolean) {
        allowParentInterceptOnEdge = allow
    }

    /** Zooms about the view centre to scale (clamped to 1..3). */
    fun setScale(scale: Float, animate: Boolean) {
        // An out-of-range scale is clamped here, whereas PhotoView throws IllegalArgumentException
        // for a scale outside its minimum-to-maximum range.
        zoomTo(scale, width / 2f, height / 2f, animate)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        @Suppress("SENSELESS_COMPARISON")
        if (supp != null) resetBase() // not yet during ImageView's constructor

    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        val changed = super.setFrame(l, t, r, b)
        if (changed) resetBase()
        return changed
    }

    private fun resetBase() {
        val d = drawable
        val vw = width - paddingLeft - paddingRight
        val vh = height - paddingTop - paddingBottom
        if (d == null || vw <= 0 || vh <= 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) {
            base.reset()
        } else {
            val s = minOf(vw.toFloat() / d.intrinsicWidth, vh.toFloat() / d.intrinsicHeight)
            base.setScale(s, s)
            base.postTranslate(paddingLeft + (vw - d.intrinsicWidth * s) / 2, paddingTop + (vh - d.intrinsicHeight * s) / 2)
        }
        supp.reset()
        update()
    }

    private fun zoomTo(target: Float, fx: Float, fy: Float, animate: Boolean) {
        val to = target.coerceIn(MIN, MAX)
        if (!animate) {
            supp.postScale(to / scale, to / scale, fx, fy)
            update()
            return
        }
        ValueAnimator.ofFloat(scale, to).apply {
            duration = 200
            addUpdateListener {
                val f = (it.animatedValue as Float) / scale
                supp.postScale(f, f, fx, fy)
                update()
            }
            start()
        }
    }

    /** Keeps the image inside the view (centred along a side that is smaller than the view) and shows it. */
    private fun update() {
        val d = drawable
        drawMatrix.set(base)
        drawMatrix.postConcat(supp)
        if (d != null) {
            rect.set(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
            drawMatrix.mapRect(rect)
            val dx = when {
                rect.width() <= width -> (width - rect.width()) / 2 - rect.left
                rect.left > 0 -> -rect.left
                rect.right < width -> width - rect.right
                else -> 0f
            }
            val dy = when {
                rect.height() <= height -> (height - rect.height()) / 2 - rect.top
                rect.top > 0 -> -rect.top
                rect.bottom < height -> height - rect.bottom
                else -> 0f
            }
            supp.postTranslate(dx, dy)
            drawMatrix.postTranslate(dx, dy)
            rect.offset(dx, dy)
        }
        imageMatrix = drawMatrix
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!zoomable) return super.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(scale > MIN + 0.01f)
        scaleDetector.onTouchEvent(event)
        gestures.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP && scale < MIN) zoomTo(MIN, width / 2f, height / 2f, true)
        return true
    }

    private companion object {
        const val MIN = 1f
        const val MAX = 3f
    }
}
