/*
 * Wraps a comment text field and a send button in one input bar. A click on the send area passes
 * the field's current text to clickListener. The view also shows and hides the soft keyboard
 * through InputMethodManager and sets the field's hint and text. applyDarkTheme recolors the bar
 * and swaps the send icon for use on a dark background.
 */
package tech.quamerel.judourili.ui.comment

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import tech.quamerel.judourili.util.ViewClickHelper

import tech.quamerel.judourili.R

class CommentInputView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs, 0) {

    private lateinit var inputContainer: RelativeLayout
    private lateinit var inputField: EditText
    private lateinit var sendContainer: ConstraintLayout
    private lateinit var sendIcon: ImageView
    private lateinit var inputLine: View

    private var darkTheme = false

    var clickListener: OnSendListener? = null
    /**
     * Only stored and returned here; nothing in this view reads it, so callers use it to remember
     * whether the input is a reply.
     */
    private var reply = false

    fun isReply() = reply

    fun setReply(reply: Boolean) {
        this.reply = reply
    }

    init {
        View.inflate(context, R.layout.layout_comment_input_view, this).also {
            inputContainer = it.findViewById(R.id.rl_comment_input_container)
            inputField = it.findViewById(R.id.et_comment_input)
            sendContainer = it.findViewById(R.id.cl_comment_send)
            sendIcon = it.findViewById(R.id.iv_comment_send)
            inputLine = it.findViewById(R.id.view_comment_input_line)
        }

        ViewClickHelper.setOnClick(sendContainer) {
            // Sends whatever is in the field, including an empty string; no check is made here.
            clickListener?.onSend(inputField.text.toString())
        }
    }

    fun setHint(hint: String) {
        inputField.hint = hint
    }

    fun setText(text: String) {
        inputField.setText(text)
    }

    fun isInputFocused(): Boolean {
        return inputField.hasFocus()
    }

    fun hideKeyboard() {
        val inputMethodManager = inputField.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hiding is keyed to the window that holds the field, found through its window token.
        inputMethodManager.hideSoftInputFromWindow(inputField.windowToken, 0)
    }

    fun applyDarkTheme() {
        darkTheme = true
        inputContainer.setBackgroundColor(Color.parseColor("#222222"))
        sendIcon.setImageResource(R.drawable.ic_nav_white_send)
        inputLine.setBackgroundColor(Color.parseColor("#33FFFFFF"))
        inputField.setHintTextColor(Color.parseColor("#B2B2B2"))
        inputField.setTextColor(Color.parseColor("#B3FFFFFF"))

        // change edit text cursor color
        try {
            val cursorField = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            cursorField.isAccessible = true
            val cursorDrawableRes = R.drawable.shape_screenshot_comment_cursor
            cursorField.set(inputField, cursorDrawableRes)
        } catch (e: Exception) {}
    }

    fun showKeyboard() {
        // The field is made focusable first because requestFocus has no effect on a view that
        // cannot take focus, and the keyboard is shown for the focused field.
        inputField.isFocusable = true
        inputField.isFocusableInTouchMode = true
        inputField.requestFocus()
        val inputMethodManager =
            inputField.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(inputField, 0)
    }

    fun getInputText(): String? {
        // Returns null only when the field's text is null.
        return inputField.text?.toString()
    }

    interface OnSendListener {
        fun onSend(content: String?)
    }
}
