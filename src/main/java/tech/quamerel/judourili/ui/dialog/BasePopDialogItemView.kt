/*
 * Renders one row of a BasePopDialog from a BasePopDialogBean: an index label and a title, where
 * the title can carry tappable link spans. Each constructor inflates the same item layout into
 * this LinearLayout and caches the two text views, so setPopBean can be called right after
 * construction. Link taps go to clickListener, which BasePopDialog sets to itself for every row it
 * creates.
 */
package tech.quamerel.judourili.ui.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.ColorUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.BasePopDialogBean

/**
 * Main Feature: 组件的item view
 */
class BasePopDialogItemView : LinearLayout {
    /**
     * lateinit, but every constructor assigns both views before any other call can use them.
     */
    private lateinit var indexView: TextView
    private lateinit var titleView: TextView

    constructor(context: Context): super(context) {
        val view = inflate(context, R.layout.layout_base_pop_dialog_item, this)
        indexView = view.findViewById(R.id.tv_base_pop_dialog_item_index)
        titleView = view.findViewById(R.id.tv_base_pop_dialog_item_title)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val view = inflate(context, R.layout.layout_base_pop_dialog_item, this)
        indexView = view.findViewById(R.id.tv_base_pop_dialog_item_index)
        titleView = view.findViewById(R.id.tv_base_pop_dialog_item_title)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val view = inflate(context, R.layout.layout_base_pop_dialog_item, this)
        indexView = view.findViewById(R.id.tv_base_pop_dialog_item_index)
        titleView = view.findViewById(R.id.tv_base_pop_dialog_item_title)
    }

    interface ClickListener {
        fun onLinkClick(clickEvent: String?)
    }

    /**
     * Read when a link is tapped, not when the spans are built, so it can be set before or after
     * setPopBean. When it is null, taps do nothing.
     */
    var clickListener: ClickListener? = null

    @SuppressLint("SetTextI18n")
    fun setPopBean(popBean: BasePopDialogBean) {
        // An index of 0 or less hides the label; index 3, for example, shows "3.".
        if (popBean.index > 0) {
            indexView.text = String.format("%d.", popBean.index)
        } else {
            indexView.visibility = View.GONE
        }

        // Type 1 colors both views with the alternate color and sets the title as plain text,
        // ignoring clickTitles. Any other type uses the default color and may add links.
        if (popBean.type == 1) {
            indexView.setTextColor(Color.parseColor("#DB313A"))
            titleView.setTextColor(Color.parseColor("#DB313A"))
            titleView.text = popBean.title
        } else {
            indexView.setTextColor(Color.parseColor("#333333"))
            titleView.setTextColor(Color.parseColor("#333333"))
            if (!popBean.clickTitles.isNullOrEmpty()) {
                titleView.isClickable = true
                titleView.isFocusable = true

                val spannableString = SpannableString(popBean.title)
                val clickTitles = popBean.clickTitles!!
                // clickEvents is paired by position with clickTitles, so it must be non-null and
                // at least as long.
                val clickEvents = popBean.clickEvents!!

                for (i in clickTitles.indices) {
                    val clickTitle = clickTitles[i]
                    val clickEvent = clickEvents[i]
                    // Each link marks the first occurrence of its text in the title. For example,
                    // in the title "Read the terms", the link text "terms" spans indices 9 to 14.
                    val startIdx = popBean.title.indexOf(clickTitle, 0)
                    spannableString.setSpan(UnderlineSpan(), startIdx, startIdx + clickTitle.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // The underline, the click handler and the highlight color all cover the same
                    // range; a tap passes that link's paired event string.
                    spannableString.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            clickListener?.onLinkClick(clickEvent)
                        }
                    }, startIdx, startIdx + clickTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannableString.setSpan(ForegroundColorSpan(ColorUtils.getColor(R.color.colorHighlight)),
                        startIdx, startIdx + clickTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                titleView.text = spannableString
                // LinkMovementMethod routes taps on the text to the ClickableSpan; the transparent
                // highlight hides the press color.
                titleView.movementMethod = LinkMovementMethod.getInstance()
                titleView.highlightColor = Color.TRANSPARENT
            } else {
                titleView.text = popBean.title
            }
        }

        // Only ever sets centered alignment; a false flag leaves whatever alignment the layout
        // gives.
        if (popBean.alignmentCenter) {
            titleView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
    }
}
