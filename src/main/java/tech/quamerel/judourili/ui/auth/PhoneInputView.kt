/*
 * Wraps a phone-number EditText with a region label, a placeholder overlay and a clear button. It
 * can only be built from XML, because its one constructor needs an AttributeSet. The constructor
 * inflates the layout, wires the text watcher, the focus listener and the clear button, then
 * applies the styled attributes. While the saved region code is "CHN", the watcher regroups the
 * digits as they are typed, and getText strips those spaces again so callers receive bare digits.
 * setRegion sets the label and the matching length limit, and region taps go to whichever
 * RegionClickListener was last set.
 */
package tech.quamerel.judourili.ui.auth

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.SPUtil

class PhoneInputView : ConstraintLayout {

    private lateinit var inputField: EditText
    private lateinit var clearButton: ImageView
    private lateinit var placeholderText: TextView
    private lateinit var regionText: TextView
    /**
     * Null until setClickListener is called, so region taps before that do nothing.
     */
    private var clickListener: RegionClickListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val view = inflate(context, R.layout.layout_auth_input_phone, this)
        val llRegionContainer: LinearLayout = view.findViewById(R.id.ll_auth_input_region_container)
        llRegionContainer.onClick {
            clickListener?.onRegionClick()
        }
        inputField = view.findViewById(R.id.et_auth_input_phone)
        placeholderText = view.findViewById(R.id.tv_auth_input_phone_placeholder)
        regionText = view.findViewById(R.id.tv_auth_input_region)
        clearButton = view.findViewById(R.id.iv_auth_phone_clear)
        inputField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Formatting depends on the region code saved in SPUtil, not on the label passed
                // to setRegion.
                if (SPUtil.getInstance().lastUsedPhoneRegionCode != "CHN") {
                    return
                }
                if (s == null || s.isEmpty()) {
                    return
                }
                // Group the digits as "xxx xxxx xxxx"
                val inputString = s.toString()
                val newString = StringBuilder()
                // Spaces in the input are dropped except at input positions 3 and 8, and a space
                // is put in before the 4th and 9th kept character. For example, "1381234" becomes
                // "138 1234": at length 4 the '1' is pushed right by a space inserted at index 3.
                inputString.forEachIndexed { index, c ->
                    if (index != 3 && index != 8 && c == ' ') {
                        return@forEachIndexed
                    }
                    newString.append(c)
                    if (newString.length == 4 || newString.length == 9) {
                        // If the kept character in that slot is already a space, no second space
                        // is added.
                        if (newString[newString.length - 1] != ' ') {
                            newString.insert(newString.length - 1, ' ')
                        }
                    }
                }
                // setText below runs this watcher again; the text is then already formatted and
                // equals itself, which ends the recursion.
                if (newString.toString() != inputString) {
                    // Typing at start 3 of "138" gives "138 1" with a space at index 3 and before
                    // 0, so the cursor goes to 3+1+1 = 5, after the digit and its new space. A
                    // one-character deletion (before 1) leaves the cursor at start.
                    val selection = start + 1 + if (newString.getOrNull(start) == ' ') {
                        if (before == 0) 1 else -1
                    } else {
                        if (before == 1) -1 else 0
                    }
                    inputField.setText(newString.toString())
                    // Capped at the new length, since dropped spaces can push the computed
                    // position past the end.
                    inputField.setSelection(selection.coerceAtMost(inputField.length()))
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // The clear button is only changed here while the field is focused; when it is not
                // focused, the focus listener keeps the button hidden.
                if (s == null || s.isEmpty()) {
                    placeholderText.visibility = View.VISIBLE
                    if (inputField.isFocused) {
                        clearButton.visibility = View.GONE
                    }
                } else {
                    placeholderText.visibility = View.GONE
                    if (inputField.isFocused) {
                        clearButton.visibility = View.VISIBLE
                    }
                }
            }
        })
        inputField.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                if (inputField.text == null || inputField.text.toString().isEmpty()) {
                    clearButton.visibility = View.GONE
                } else {
                    clearButton.visibility = View.VISIBLE
                }
            } else {
                clearButton.visibility = View.GONE
            }
        }
        clearButton.onClick {
            inputField.setText("")
        }
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PhoneInputView)
        repeat(typedArray.indexCount) {
            val index = typedArray.getIndex(it)
            // Attribute indices within R.styleable.PhoneInputView
            when (index) {
                0 -> {
                    val enabled = typedArray.getBoolean(index, true)
                    inputField.isEnabled = enabled
                }
                1 -> {
                    placeholderText.text = typedArray.getString(index) ?: ""
                }
                2 -> {
                    // Setting the initial text here runs the watcher, so the placeholder is hidden
                    // just as for typed text.
                    inputField.setText(typedArray.getString(index) ?: "")
                }
            }
        }
        // Must come after the loop, because the array cannot be read once recycled.
        typedArray.recycle()
    }

    /**
     * Removes the grouping spaces, so "138 1234 5678" is returned as "13812345678".
     */
    fun getText(): String = inputField.text?.toString()?.replace(" ", "") ?: ""

    fun setText(text: String?) {
        // A null text leaves the field empty.
        inputField.setText(text?.toCharArray() ?: CharArray(0), 0, text?.length ?: 0)
    }

    fun setRegion(region: String?) {
        if (region.isNullOrEmpty()) {
            regionText.text = "+86"
        } else {
            regionText.text = region
        }
        // A limit of 13 fits 11 digits plus the two grouping spaces; other regions allow 20
        // characters with no formatting.
        if (SPUtil.getInstance().lastUsedPhoneRegionCode == "CHN") {
            setMaxLength(inputField, 13)
        } else {
            setMaxLength(inputField, 20)
        }
    }

    fun setClickListener(clickListener: RegionClickListener) {
        this.clickListener = clickListener
    }

    private fun setMaxLength(editText: EditText, maxLength: Int) {
        // Replaces every filter already on the field with this single length filter.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
    }

    interface RegionClickListener {
        fun onRegionClick()
    }
}
