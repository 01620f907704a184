/*
 * A row of up to three buttons whose behaviour is fixed at inflation by slsd_mode: minus and plus
 * steps for font size or line spacing, an exclusive left/center/right choice, or separate author
 * and reference switches. The constructor sets the icons, titles and click handlers for that mode,
 * and hides the third button when the mode uses two. Clicks become ShareToolTextItemListener
 * calls, while the public setters let the host sync the selected look without any callback.
 */
package tech.quamerel.judourili.ui.share.tool

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R

class ShareToolTextItemView : ConstraintLayout {
    private lateinit var titleView: TextView
    private lateinit var firstButton: ShareToolTextButton
    private lateinit var secondButton: ShareToolTextButton
    private lateinit var thirdButton: ShareToolTextButton

    companion object {
        const val MODE_FONT_SIZE = 0
        const val MODE_LINE_SPACE = 1
        const val MODE_ALIGNMENT = 2
        const val MODE_ELEMENT = 3
    }

    /**
     * Read once from slsd_mode. A value other than the four MODE constants matches no branch, so
     * the buttons get no click handlers.
     */
    private var mode = MODE_FONT_SIZE
    private var alignment = 0
    /**
     * Local copies of the author and reference button states. Each toggle flips one of these and
     * reports the new value.
     */
    private var authorSelected = false
    private var referenceSelected = false

    /**
     * ShareToolTextView assigns itself here. If this is null, alignment and element clicks still
     * change the button look but are not reported.
     */
    var dataListener: ShareToolTextItemListener? = null

    /**
     * This is the only constructor, and it needs attrs, so the row is meant to be declared in XML.
     * The loop visits only the attributes that are present; a missing slsd_mode leaves
     * MODE_FONT_SIZE.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs, 0) {
        val view = View.inflate(context, R.layout.layout_share_tool_text_item_view, this)
        titleView = view.findViewById(R.id.tv_share_tool_text_title)
        firstButton = view.findViewById(R.id.view_share_tool_text_button_1)
        secondButton = view.findViewById(R.id.view_share_tool_text_button_2)
        thirdButton = view.findViewById(R.id.view_share_tool_text_button_3)
        val array = context.obtainStyledAttributes(attrs, R.styleable.ShareToolTextItemView)
        for (i in 0 until array.indexCount) {
            when(val index = array.getIndex(i)) {
                R.styleable.ShareToolTextItemView_slsd_title -> {
                    titleView.text = (array.getString(index) ?: "")
                }
                R.styleable.ShareToolTextItemView_slsd_mode -> {
                    mode = array.getInt(index, MODE_FONT_SIZE)
                }
            }
        }
        array.recycle()
        when(mode) {
            MODE_FONT_SIZE -> {
                firstButton.setIconRes(
                    R.drawable.ic_share_tool_minus,
                    R.drawable.ic_share_tool_minus_selected
                )
                secondButton.setIconRes(
                    R.drawable.ic_share_tool_plus,
                    R.drawable.ic_share_tool_plus_selected
                )
                thirdButton.visibility = View.GONE
                // The first (minus) button passes decreased = true and the second (plus) button
                // passes false. Line spacing uses the same convention.
                firstButton.onClick {
                    notifyFontSizeChanged(true)
                }
                secondButton.onClick {
                    notifyFontSizeChanged(false)
                }
            }
            MODE_LINE_SPACE -> {
                firstButton.setIconRes(
                    R.drawable.ic_share_tool_minus,
                    R.drawable.ic_share_tool_minus_selected
                )
                secondButton.setIconRes(
                    R.drawable.ic_share_tool_plus,
                    R.drawable.ic_share_tool_plus_selected
                )
                thirdButton.visibility = View.GONE
                firstButton.onClick {
                    notifyLineSpaceChanged(true)
                }
                secondButton.onClick {
                    notifyLineSpaceChanged(false)
                }
            }
            MODE_ALIGNMENT -> {
                firstButton.setIconRes(
                    R.drawable.ic_share_tool_alignment_left,
                    R.drawable.ic_share_tool_alignment_left_selected
                )
                secondButton.setIconRes(
                    R.drawable.ic_share_tool_alignment_center,
                    R.drawable.ic_share_tool_alignment_center_selected
                )
                thirdButton.setIconRes(
                    R.drawable.ic_share_tool_alignment_right,
                    R.drawable.ic_share_tool_alignment_right_selected
                )
                firstButton.onClick {
                    notifyAlignmentChanged(0)
                }
                secondButton.onClick {
                    notifyAlignmentChanged(1)
                }
                thirdButton.onClick {
                    notifyAlignmentChanged(2)
                }
                // Selects left directly, because alignment already equals 0 and setAlignment(0)
                // would skip the button update.
                firstButton.setButtonSelected(true)
            }
            MODE_ELEMENT -> {
                firstButton.setTitleRes(R.string.author)
                secondButton.setTitleRes(R.string.reference)
                thirdButton.visibility = View.GONE
                firstButton.onClick {
                    toggleTitleSelection(true)
                }
                secondButton.onClick {
                    toggleTitleSelection(false)
                }
            }
        }
    }

    private fun notifyFontSizeChanged(decreased: Boolean) {
        dataListener?.onFontSizeChanged(decreased)
    }

    private fun notifyLineSpaceChanged(decreased: Boolean) {
        dataListener?.onLineSpaceChanged(decreased)
    }

    /**
     * Updates the highlight before notifying, so the listener sees the view already showing the
     * new choice.
     */
    private fun notifyAlignmentChanged(value: Int) {
        setAlignment(value)
        dataListener?.onAlignmentChanged(value)
    }

    /**
     * Flips the flag through the setter, then reports the result. For example, with author off, a
     * click calls setAuthorSelected(true) and then onAuthorToggled(true).
     */
    private fun toggleTitleSelection(isAuthor: Boolean) {
        if(isAuthor) {
            setAuthorSelected(!authorSelected)
            dataListener?.onAuthorToggled(authorSelected)
        }
        else {
            setReferenceSelected(!referenceSelected)
            dataListener?.onReferenceToggled(referenceSelected)
        }
    }

    /**
     * Used by clicks and by the host to sync with the saved config. Calling it with the current
     * value does nothing, which avoids redundant button updates.
     */
    fun setAuthorSelected(selected: Boolean) {
        if(authorSelected != selected) {
            authorSelected = selected
            firstButton.setButtonSelected(authorSelected)
        }
    }

    fun setReferenceSelected(selected: Boolean) {
        if(referenceSelected != selected) {
            referenceSelected = selected
            secondButton.setButtonSelected(referenceSelected)
        }
    }

    /**
     * Exactly one button is highlighted for 0, 1 or 2. Any other value is stored but leaves the
     * buttons unchanged, and a later call with that same value also does nothing.
     */
    fun setAlignment(value: Int) {
        if(alignment != value) {
            alignment = value
            when(alignment) {
                0 -> {
                    firstButton.setButtonSelected(true)
                    secondButton.setButtonSelected(false)
                    thirdButton.setButtonSelected(false)
                }
                1 -> {
                    firstButton.setButtonSelected(false)
                    secondButton.setButtonSelected(true)
                    thirdButton.setButtonSelected(false)
                }
                2 -> {
                    firstButton.setButtonSelected(false)
                    secondButton.setButtonSelected(false)
                    thirdButton.setButtonSelected(true)
                }
            }
        }
    }

    /**
     * ShareToolTextView implements this, and each row calls only the methods that match its mode.
     */
    interface ShareToolTextItemListener {
        fun onFontSizeChanged(decreased: Boolean)

        fun onLineSpaceChanged(decreased: Boolean)

        fun onAlignmentChanged(alignment: Int)

        fun onAuthorToggled(selected: Boolean)

        fun onReferenceToggled(selected: Boolean)
    }
}
