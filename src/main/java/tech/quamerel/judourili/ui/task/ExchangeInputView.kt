/*
 * A ConstraintLayout that builds its own text field in code. It reads a hint and initial text from
 * XML attributes, then adds an EditText and a one-pixel line under it, both inset 40dp from each
 * side. readAttributes must run before setupViews, because the EditText copies those values when
 * it is created.
 */
package tech.quamerel.judourili.ui.task

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R

class ExchangeInputView(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs, 0) {

    /**
     * Stays null when the attribute is absent, and the field then shows an empty string.
     */
    private var initialText: String? = null
    private var hint: String? = null

    private var editText: EditText? = null

    init {
        readAttributes(context, attrs)
        setupViews()
    }

    private fun setupViews() {
        background = null

        editText = EditText(context).apply {
            setText(initialText.orEmpty())
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            setHint(this@ExchangeInputView.hint.orEmpty())
            setTextColor(Color.parseColor("#333333"))
            setHintTextColor(Color.parseColor("#4D666666"))
            setBackgroundColor(ColorUtils.getColor(R.color.colorWhite))
            background = null
            id = R.id.et_credits_exchange
            setPadding(0, 0, 0, 0)
            // EditText is not a ViewGroup, so this addView resolves to the enclosing layout and
            // adds the field to it.
            addView(this)
        }

        val margin = SizeUtils.dp2px(40f)
        ConstraintSet().apply {
            // Pinning both top and bottom to the parent places the field vertically between them.
            connect(editText!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            connect(editText!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)

            connect(editText!!.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin)
            connect(editText!!.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, margin)
            applyTo(this@ExchangeInputView)
        }

        // 模拟 EditText 的底线
        View(context).apply {
            setBackgroundColor(Color.parseColor("#919395"))
            id = R.id.view_auth_line
            addView(this)
        }.run {
            ConstraintSet().apply {
                // The height is 1 raw pixel, not 1dp.
                constrainHeight(id, 1)
                // MATCH_CONSTRAINT stretches the line between its start and end anchors, so it
                // lines up with the field's 40dp insets.
                constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)

                connect(
                    id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                    0
                )
                connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin)
                connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, margin)
                applyTo(this@ExchangeInputView)
            }
        }
    }

    private fun readAttributes(context: Context, attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.ExchangeInputView).run {
            // Index 0 sets the hint and index 1 the initial text, following the order of
            // attributes in the ExchangeInputView styleable; any other index is ignored.
            for (index in 0 until indexCount) {
                when (getIndex(index)) {
                    0 -> {
                        hint = getString(getIndex(index))
                    }
                    1 -> {
                        initialText = getString(getIndex(index))
                    }
                }
            }
            // Called only after every value has been read, since the TypedArray must not be used
            // once it is recycled.
            recycle()
        }
    }

    /**
     * Returns the live field contents, which is an empty string when nothing has been typed.
     */
    fun getText(): String? {
        return editText?.text?.toString()
    }
}
