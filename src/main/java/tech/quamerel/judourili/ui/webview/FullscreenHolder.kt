/*
 * A black FrameLayout that returns true from onTouchEvent, so touches that reach it go no further.
 */
package tech.quamerel.judourili.ui.webview

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.widget.FrameLayout

class FullscreenHolder(context: Context) : FrameLayout(context) {

    init {
        setBackgroundColor(Color.parseColor("#000000"))
    }

    //吞掉触摸事件
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }
}
