/*
 * Draws a filled rounded rectangle or a circle with a shadow layer, all in one paint color. A
 * Builder collects shape, color, corner radius and shadow settings and passes them to the drawable
 * in a single initialize call. Until that call the drawable has no Paint, so drawing, alpha and
 * color filter calls do nothing. Drawing also needs setBounds, which stores the given bounds
 * shrunk by the shadow radius on every side so that the shape and its blur fit inside the area
 * handed to the drawable.
 */
package tech.quamerel.judourili.ui.share

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.min

class ShadowShapeDrawable : Drawable() {

    /**
     * Only SHAPE_RECT selects the rounded rectangle; the default 0 and any other value draw a
     * circle.
     */
    private var shape = 0
    private var color: Int? = null
    private var cornerRadius: Float = 0f
    private var shadowRadius: Float = 0f
    private var shadowDx: Float = 0f
    private var shadowDy: Float = 0f
    private var shadowColor: Int = 0

    private var paint: Paint? = null
    /**
     * Set only by setBounds, using the shadow radius in force at that moment; draw returns early
     * while it is null.
     */
    private var bounds: RectF? = null

    /**
     * Creates a new Paint on every call, so an alpha or color filter set earlier is dropped; a
     * null color paints white.
     */
    private fun initialize(shape: Int, color: Int?, cornerRadius: Float, shadowColor: Int, shadowRadius: Float, shadowDx: Float, shadowDy: Float) {
        this.shape = shape
        this.color = color
        this.cornerRadius = cornerRadius
        this.shadowColor = shadowColor
        this.shadowRadius = shadowRadius
        this.shadowDx = shadowDx
        this.shadowDy = shadowDy

        paint = Paint()
        paint?.color = color ?: Color.WHITE
        paint?.isAntiAlias = true
        paint?.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor)
    }

    override fun draw(canvas: Canvas) {
        val rect = bounds ?: return
        val paint = paint ?: return
        if (shape == SHAPE_RECT) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        } else {
            val cx = rect.centerX()
            val cy = rect.centerY()
            // The circle fits the shorter side: inset bounds of 80 by 60 give a radius of 30,
            // centered in the rectangle.
            val radius = min(rect.width(), rect.height()) / 2
            canvas.drawCircle(cx, cy, radius, paint)
        }
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {
        paint?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint?.colorFilter = colorFilter
    }

    /**
     * Example: bounds (0, 0, 100, 100) with shadow radius 10 give a shape rectangle of (10, 10,
     * 90, 90). The radius is read when this runs, so bounds set before build are not inset again
     * afterwards.
     */
    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        // Inset by the shadow radius so the shadow stays inside the drawable's bounds
        bounds = RectF(left + shadowRadius, top + shadowRadius, right - shadowRadius, bottom - shadowRadius)
    }

    class Builder {

        private var shape = 0
        private var color: Int? = null
        private var cornerRadius: Float = 0f
        private var shadowColor: Int = 0
        private var shadowRadius: Float = 0f
        private var shadowDx: Float = 0f
        private var shadowDy: Float = 0f
        /**
         * One drawable per Builder: each build call re-initializes and returns this same instance.
         */
        private var drawable: ShadowShapeDrawable = ShadowShapeDrawable()

        fun setShape(shape: Int): Builder {
            this.shape = shape
            return this
        }

        fun setColor(color: Int): Builder {
            this.color = color
            return this
        }

        fun setCornerRadius(cornerRadius: Float): Builder {
            this.cornerRadius = cornerRadius
            return this
        }

        fun setShadowColor(shadowColor: Int): Builder {
            this.shadowColor = shadowColor
            return this
        }

        fun setShadowRadius(shadowRadius: Float): Builder {
            this.shadowRadius = shadowRadius
            return this
        }

        fun setShadowDx(shadowDx: Float): Builder {
            this.shadowDx = shadowDx
            return this
        }

        fun setShadowDy(shadowDy: Float): Builder {
            this.shadowDy = shadowDy
            return this
        }

        fun build(): ShadowShapeDrawable {
            drawable.initialize(shape, color, cornerRadius, shadowColor, shadowRadius, shadowDx, shadowDy)
            return drawable
        }
    }

    companion object {
        const val SHAPE_RECT = 1
    }

}
