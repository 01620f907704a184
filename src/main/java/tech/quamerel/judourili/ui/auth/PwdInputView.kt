/*
 * Builds a password field from an inflated layout: an EditText, an ImageView that flips the text
 * between masked and plain, and a placeholder TextView shown only while the field is empty. The
 * init block wires the toggle and a text watcher first, then applies the styled attributes, then
 * calls refreshVisibility once so the icon and masking match passwordHidden. The passwordHidden
 * flag is the state shared by toggleVisibility and refreshVisibility, and callers read the entered
 * value through getText.
 */
package tech.quamerel.judourili.ui.auth

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R

// 规范密码输入框
class PwdInputView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs, 0) {
    private val editText: EditText
    private val visibilityToggle: ImageView
    private val placeholderView: TextView
    /**
     * True means the text is masked; it defaults to true and can be overridden by attribute index
     * 0 before the first refresh.
     */
    private var passwordHidden = true

    init {
        val rootView = View.inflate(context, R.layout.layout_auth_input_password, this)
        editText = rootView.findViewById(R.id.et_auth_input_password)
        visibilityToggle = rootView.findViewById(R.id.iv_auth_input_password_visible)
        placeholderView = rootView.findViewById(R.id.tv_auth_input_password_placeholder)

        visibilityToggle.onClick { toggleVisibility() }
        // Added before the attributes are read, so initial text set from attribute index 2 already
        // passes through this watcher and hides the placeholder.
        editText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit: typing the first character hides the placeholder, and
                // deleting the last one shows it again.
                if (s.isNullOrEmpty()) {
                    placeholderView.visibility = VISIBLE
                } else {
                    placeholderView.visibility = GONE
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PwdInputView)
        // Only attributes that have a value are iterated, so an absent attribute leaves the
        // matching state untouched.
        for (index in 0 until typedArray.indexCount) {
            val attrIndex = typedArray.getIndex(index)
            // attribute positions within R.styleable.PwdInputView
            when (attrIndex) {
                0 -> {
                    passwordHidden = typedArray.getBoolean(attrIndex, true)
                }

                1 -> {
                    placeholderView.text = typedArray.getString(attrIndex) ?: ""
                }

                2 -> {
                    editText.setText(typedArray.getString(attrIndex) ?: "")
                }
            }
        }
        // The TypedArray must not be read after it is recycled, so this comes after the loop.
        typedArray.recycle()

        // Needed even when no attribute changed passwordHidden, because masking and the icon are
        // applied only in refreshVisibility.
        refreshVisibility()
    }

    fun getText(): String? {
        // Gives null only if the EditText has no text object; an empty field gives an empty
        // string.
        return editText.text?.toString()
    }

    private fun toggleVisibility() {
        passwordHidden = !passwordHidden
        refreshVisibility()
    }

    private fun refreshVisibility() {
        // The selection is captured before the transformation method is swapped, which can move
        // the cursor, and restored after, so a caret at position 4 stays at 4 when visibility is
        // toggled mid-typing.
        val selectionStart = editText.selectionStart
        val selectionEnd = editText.selectionEnd
        if (passwordHidden) {
            visibilityToggle.setImageResource(R.drawable.ic_pwd_invisible)
            editText.transformationMethod = PasswordTransformationMethod.getInstance()
            editText.setSelection(selectionStart, selectionEnd)
        } else {
            visibilityToggle.setImageResource(R.drawable.ic_pwd_visible)
            // HideReturnsTransformationMethod shows the characters plainly instead of masking
            // them.
            editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            editText.setSelection(selectionStart, selectionEnd)
        }
    }
}
