/*
 * An edit text that lets a listener veto the start of a touch. On ACTION_DOWN the listener's
 * answer decides whether the press reaches the normal edit text handling. All other events always
 * pass through.
 */
package tech.quamerel.judourili.ui.comment

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

class CustomEditText : AppCompatEditText {

    private var clickListener: InputClickListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            // With no listener the press goes through as usual. When the listener returns false,
            // the press is refused and super is never called, so this press does not reach the
            // normal edit text handling.
            val click = clickListener?.onInputTouch() ?: true
            if (!click) return false
        }
        return super.onTouchEvent(event)
    }

    fun setInputClickListener(clickListener: InputClickListener) {
        this.clickListener = clickListener
    }

    interface InputClickListener {
        fun onInputTouch(): Boolean
    }
}
