// Stand-in for binioter GuideView (com.binioter:guideview, not served by any registry): a full-window overlay added
// to the activity's decor view that darkens everything but a rounded hole around the target and places the
// components' views around that hole.
package com.binioter.guideview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/**
 * Adds the mask to the decor view on show and removes it on dismiss, with the hole measured
 * against the target on each layout and each component's view placed around that hole. The hole is
 * always drawn as a rounded rectangle, and the overlay appears and goes at once. The library can
 * also cut a circular hole and play enter and exit animations.
 */
class Guide internal constructor(private val builder: GuideBuilder) {

    private var mask: MaskView? = null

    fun show(activity: Activity) {
        if (mask != null) return
        val decor = activity.window.decorView as ViewGroup
        val view = MaskView(activity)
        val inflater = LayoutInflater.from(activity)
        for (c in builder.components) view.addView(c.getView(inflater).also { (it.parent as? ViewGroup)?.removeView(it) })
        decor.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mask = view
        builder.listener?.onShown()
    }

    fun dismiss() {
        val view = mask ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        mask = null
        builder.listener?.onDismiss()
    }

    @SuppressLint("ViewConstructor")
    private inner class MaskView(context: Context) : ViewGroup(context) {
        private val hole = RectF()
        private val maskPaint = Paint().apply { color = Color.argb(builder.alpha, 0, 0, 0) }
        private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        private val density = context.resources.displayMetrics.density

        init {
            setWillNotDraw(false)
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }

        private fun measureHole() {
            val target = builder.target ?: return
            val at = IntArray(2)
            val me = IntArray(2)
            target.getLocationInWindow(at)
            getLocationInWindow(me)
            val left = (at[0] - me[0]).toFloat()
            val top = (at[1] - me[1]).toFloat()
            hole.set(left - builder.paddingLeft, top - builder.paddingTop,
                left + target.width + builder.paddingRight, top + target.height + builder.paddingBottom)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            for (i in 0 until childCount) measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec)
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            measureHole()
            builder.components.forEachIndexed { i, c ->
                val child = getChildAt(i) ?: return@forEachIndexed
                val w = child.measuredWidth
                val h = child.measuredHeight
                val vertical = c.anchor == Component.ANCHOR_TOP || c.anchor == Component.ANCHOR_BOTTOM
                val along = when (c.fitPosition) {
                    Component.FIT_CENTER -> if (vertical) hole.centerX() - w / 2 else hole.centerY() - h / 2
                    Component.FIT_END -> if (vertical) hole.right - w else hole.bottom - h
                    else -> if (vertical) hole.left else hole.top
                }
                var x = when (c.anchor) {
                    Component.ANCHOR_LEFT -> hole.left - w
                    Component.ANCHOR_RIGHT -> hole.right
                    Component.ANCHOR_OVER -> hole.centerX() - w / 2
                    else -> along
                }
                var y = when (c.anchor) {
                    Component.ANCHOR_TOP -> hole.top - h
                    Component.ANCHOR_BOTTOM -> hole.bottom
                    Component.ANCHOR_OVER -> hole.centerY() - h / 2
                    else -> along
                }
                x += c.xOffset * density
                y += c.yOffset * density
                child.layout(x.toInt(), y.toInt(), x.toInt() + w, y.toInt() + h)
            }
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)
            val corner = builder.corner.toFloat()
            canvas.drawRoundRect(hole, corner, corner, clearPaint)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (!builder.overlayTarget && hole.contains(event.x, event.y)) return false
            if (event.action == MotionEvent.ACTION_UP && builder.autoDismiss) dismiss()
            return true
        }
    }
}
