package tech.quamerel.judourili.util

import android.os.SystemClock
import android.view.View

/**
 * Click listeners that drop a tap coming within 500 ms of the last one handled on the same view.
 * The screens reach the one listener under several names, kept here as plain aliases.
 */
object ViewClickHelper {
    private const val INTERVAL_MS = 500L

    fun setOnClick(view: View?, action: (View) -> Unit) {
        var lastClickTime = 0L
        view?.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (now - lastClickTime >= INTERVAL_MS) {
                lastClickTime = now
                action(it)
            }
        }
    }

    fun onClick(view: View?, action: (View) -> Unit) = setOnClick(view, action)
    fun click(view: View?, action: (View) -> Unit) = setOnClick(view, action)
    fun clicks(view: View?, action: (View) -> Unit) = setOnClick(view, action)
    fun bindClick(view: View?, action: (View) -> Unit) = setOnClick(view, action)
    fun setClickListener(view: View?, action: (View) -> Unit) = setOnClick(view, action)
    fun setClickAction(view: View?, action: (View) -> Unit) = setOnClick(view, action)
    fun setOnViewClick(view: View?, action: (View) -> Unit) = setOnClick(view, action)
    fun setOnSafeClickListener(view: View?, action: (View) -> Unit) = setOnClick(view, action)
    fun setOnDebouncedListener(view: View?, action: (View) -> Unit) = setOnClick(view, action)
    fun setSingleOnClickListener(view: View?, action: (View) -> Unit) = setOnClick(view, action)
    fun setDebouncedClick(view: View?, action: (View) -> Unit) = setOnClick(view, action)
}

fun onClick(view: View?, action: (View) -> Unit) = ViewClickHelper.setOnClick(view, action)

@JvmName("onClickView")
infix fun View.onClick(action: (View) -> Unit) = ViewClickHelper.setOnClick(this, action)
fun View.click(action: (View) -> Unit) = ViewClickHelper.setOnClick(this, action)
fun View.clicks(action: (View) -> Unit) = ViewClickHelper.setOnClick(this, action)
fun View.clickWithTrigger(action: (View) -> Unit) = ViewClickHelper.setOnClick(this, action)
fun View.clickDebounce(action: (View) -> Unit) = ViewClickHelper.setOnClick(this, action)
fun View.clickNoDouble(action: (View) -> Unit) = ViewClickHelper.setOnClick(this, action)
fun View.safeClick(action: (View) -> Unit) = ViewClickHelper.setOnClick(this, action)
fun View.setOnClick(action: (View) -> Unit) = ViewClickHelper.setOnClick(this, action)
fun View.setClickListener(action: (View) -> Unit) = ViewClickHelper.setOnClick(this, action)
fun View.setClickAction(action: (View) -> Unit) = ViewClickHelper.setOnClick(this, action)
fun View.bindClick(action: (View) -> Unit) = ViewClickHelper.setOnClick(this, action)
fun View.bind(action: (View) -> Unit) = ViewClickHelper.setOnClick(this, action)
