/*
 * Combines a code entry field, a placeholder label and a countdown button, all inflated from one
 * layout. Tapping the countdown asks codeClickListener whether to begin. On true, the button is
 * disabled and a 60-second timer rewrites its label every second, then restores the original text
 * when it finishes. A text watcher hides the placeholder whenever the field holds text, and XML
 * attributes can preset both the placeholder and the code.
 */
package tech.quamerel.judourili.ui.auth

import android.content.Context
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R

/**
 * build a new view as the function as [R.layout.layout_auth_input_code]
 */
class CodeInputView : ConstraintLayout {

    private lateinit var codeEditText: EditText

    private lateinit var countdownView: TextView

    private lateinit var placeholderView: TextView

    /**
     * Must be set before the countdown can run: with no listener, the safe call in startCountdown
     * yields null, which is not true, so it returns at once.
     */
    var codeClickListener: CodeClickListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        val rootView = inflate(context, R.layout.layout_auth_input_code, this)
        codeEditText = rootView.findViewById(R.id.et_auth_input_code)
        countdownView = rootView.findViewById(R.id.tv_auth_input_code_countdown)
        placeholderView = rootView.findViewById(R.id.tv_auth_input_code_placeholder)

        //set click listener
        countdownView.onClick { startCountdown() }
        // Fires after every edit, including the setText from the code attribute below, so a preset
        // code already hides the placeholder when the view appears.
        codeEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                //control the visibility of the placeholder text
                if (s == null || s.isEmpty()) {
                    placeholderView.visibility = View.VISIBLE
                } else {
                    placeholderView.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        //handle the startup attribute(s): 0 is the placeholder text, 1 is the code text
        val attr = context.obtainStyledAttributes(attrs, R.styleable.CodeInputView)
        for (i in 0 until attr.indexCount) {
            // getIndex gives the styleable attribute index, so the cases 0 and 1 follow the
            // declaration order in R.styleable.CodeInputView; a missing string falls back to empty
            // text.
            val index = attr.getIndex(i)

            when(index) {
                0 -> {
                    val placeText = attr.getString(index)
                    placeholderView.text = placeText ?: ""
                }
                1 -> {
                    val code = attr.getString(index)
                    codeEditText.setText(code ?: "")
                }
            }
        }
        // Releases the typed array; it must not be read after this call.
        attr.recycle()
    }

    fun getText(): String? {
        return codeEditText.text?.toString()
    }

    /**
     * a method handling the click event of [countdownView]
     */
    private fun startCountdown() {
        if (codeClickListener?.canStartCountdown() != true) return

        // Disabling the view stops further taps from starting a second timer until onFinish
        // enables it again.
        countdownView.isEnabled = false

        CountdownTimer(60000, 1000).start()
    }

    inner class CountdownTimer(millisInFuture: Long, countDownInterval: Long)
        : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onFinish() {
            countdownView.isEnabled = true
            countdownView.setText(R.string.get_verify_code)
        }

        override fun onTick(millisUntilFinished: Long) {
            // Adds one so the label rounds up: a tick at 59995 ms left gives 59 + 1 = 60, and one
            // at 1500 ms gives 1 + 1 = 2.
            val seconds = (millisUntilFinished / 1000 + 1).toString()
            countdownView.text = seconds + StringUtils.getString(R.string.code_button_active_title)
        }
    }

    interface CodeClickListener {
        /**
         * @return true to disable the [countdownView] and start the countdown
         */
        fun canStartCountdown(): Boolean
    }
}
