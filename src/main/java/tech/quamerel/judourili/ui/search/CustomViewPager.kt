/*
 * ViewPager that ignores swipes unless canScroll is set to true; when it is false, the superclass
 * touch handling is skipped by short-circuit and false is returned.
 */
package tech.quamerel.judourili.ui.search

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class CustomViewPager: ViewPager {
    var canScroll = false

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // An IllegalArgumentException from the superclass is printed and treated as not
        // intercepted, so the touch is not taken.
        return try {
            canScroll && super.onInterceptTouchEvent(event)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // ACTION_DOWN fires performClick even when scrolling is off, so click listeners still run.
        if (event.action == MotionEvent.ACTION_DOWN) performClick()
        return try {
            canScroll && super.onTouchEvent(event)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

    override fun performClick(): Boolean { return super.performClick() }
}
