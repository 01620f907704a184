/*
 * Watches the activity window's visible display frame on every global layout pass and reports
 * keyboard opening or closing to an optional callback. The first pass only records a baseline
 * height; later passes compare the new height against it and fire when it shrinks or grows by more
 * than 200 pixels.
 */
package app.image

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * @Description 键盘显隐监听器
 *
 */
class KeyboardVisibilityListener(activity: Activity) {
    private var lastHeight: Int = 0

    private val decorView: View
    private var listener: KeyboardListener? = null

    fun setListener(listener: KeyboardListener?) {
        this.listener = listener
    }

    init {
        val window = activity.window
        this.decorView = window.decorView
        this.decorView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                decorView.getWindowVisibleDisplayFrame(r)
                val screenHeight = r.height()

                // A zero height means no baseline yet, so the first layout pass is never reported.
                if (lastHeight == 0) {
                    lastHeight = screenHeight
                    return
                }

                if (lastHeight == screenHeight) {
                    return
                }

                // Example: 1800 to 1000 reports opened with 800. Shifts of 200 or less fire
                // nothing and keep the old baseline, so small changes can add up until one
                // comparison crosses the threshold.
                if (lastHeight - screenHeight > 200) {
                    listener?.onKeyboardOpened(lastHeight - screenHeight)
                    lastHeight = screenHeight
                } else if (screenHeight - lastHeight > 200) {
                    listener?.onKeyboardClosed(screenHeight - lastHeight)

                    lastHeight = screenHeight
                }
            }

        })
    }

    interface KeyboardListener {
        fun onKeyboardOpened(keyboardHeight: Int)

        fun onKeyboardClosed(keyboardHeight: Int)
    }
}
