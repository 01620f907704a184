/*
 * Search input with a clear button that reports text changes to a single TextChangeListener. Every
 * edit goes through updateText, which stores the text and shows the clear button only when it is
 * non-empty. It then notifies the listener only when the value differs from the stored one, so
 * identical input is not reported twice. clearText and the clear button reset the field and always
 * notify with an empty string, while showKeyboard and hideKeyboard open and close the soft
 * keyboard for the input.
 */
package tech.quamerel.judourili.ui.search

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import java.util.Timer
import java.util.TimerTask
import tech.quamerel.judourili.R

class SearchBarView: ConstraintLayout {

    private val searchInput: EditText
    private val clearButton: ImageView
    private var textChangeListener: TextChangeListener? = null
    private var debounceHandler: Handler? = null
    /**
     * Last reported text; it is empty for null or empty input and is never null.
     */
    var text: String = ""
        private set

    interface TextChangeListener {
        fun onTextChange(text: String)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0 /*defStyleAttr*/ ) {
        val rootView = inflate(context, R.layout.layout_search_bar, this)
        searchInput = rootView.findViewById(R.id.et_search_view)
        clearButton = rootView.findViewById(R.id.iv_search_close)
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateText(s)
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        // The keyboard's search action re-runs updateText on the current text and consumes the
        // event; other actions return false so default handling continues.
        searchInput.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                updateText(searchInput.text)
                true
            } else {
                false
            }
        }
        clearButton.setOnClickListener { clearSearch() }
    }

    private fun clearSearch() {
        clearText()
    }

    private fun updateText(s: CharSequence?) {
        // Null and empty input both map to an empty string and hide the clear button.
        val res = if (s.isNullOrEmpty()) {
            clearButton.visibility = GONE
            ""
        } else {
            clearButton.visibility = VISIBLE
            s.toString()
        }
        if (res != text) {
            text = res
            notifyTextChanged(text)
        }
    }

    private fun notifyTextChanged(text: String) {
        debounceHandler?.removeCallbacksAndMessages(null)
        debounceHandler = Handler(Looper.getMainLooper())
        // The listener is called right away on the calling thread.
        textChangeListener?.onTextChange(text)
    }

    fun setHint(resId: Int) {
        searchInput.setHint(resId)
    }

    fun setOnTextChangeListener(listener: TextChangeListener) {
        textChangeListener = listener
    }

    fun showKeyboard() {
        searchInput.isFocusable = true
        searchInput.isFocusableInTouchMode = true
        searchInput.requestFocus()
        // Focus is requested first; the soft keyboard is shown 200 ms later from a Timer task.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                val imm = searchInput.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(searchInput, 0)
            }
        }, 200)
    }

    fun clearText() {
        // setText(null) passes through the watcher, which hides the clear button; the reset and
        // notification below run even if the text was already empty.
        searchInput.setText(null)
        text = ""
        notifyTextChanged("")
    }

    fun hideKeyboard() {
        val imm = searchInput.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchInput.windowToken, 0)
    }
}
