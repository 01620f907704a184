// Stand-in for ctetin ExpandableTextView (not served by any registry): a TextView that shows its content cut to
// its android:maxLines (4 if unset) with a trailing "…展开" link while contracted, whole while expanded, and turns
// "[text](value)" markup into clickable SELF links. The state lives in the bound AppStateTracker when one is bound.
package com.ctetin.expandabletextviewlibrary

import android.content.Context
import android.graphics.Color
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.ctetin.expandabletextviewlibrary.app.LinkType
import com.ctetin.expandabletextviewlibrary.app.StatusType
import expandable.AppStateTracker

class ExpandableTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.textViewStyle
) : TextView(context, attrs, defStyle) {

    fun interface OnLinkClickListener {
        fun onLinkClickListener(type: LinkType, content: String, selfContent: String)
    }

    fun interface OnExpandOrContractClickListener {
        fun onClick(type: StatusType?)
    }

    private val limitLines = maxLines.takeIf { it in 1..100 } ?: 4
    private var content = ""
    private var model: AppStateTracker? = null
    private var ownStatus = StatusType.STATUS_CONTRACT
    private var linkClickListener: OnLinkClickListener? = null
    private var expandListener: OnExpandOrContractClickListener? = null
    private var needRealExpandOrContract = true

    init {
        maxLines = Int.MAX_VALUE
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT
    }

    private var status: StatusType
        get() = model?.status ?: ownStatus
        set(value) {
            model?.let { it.status = value } ?: run { ownStatus = value }
        }

    /** Keeps the expand state in model from now on. */
    fun bind(model: AppStateTracker?) {
        this.model = model
    }

    fun setContent(content: String?) {
        this.content = content ?: ""
        render()
    }

    fun setLinkClickListener(listener: OnLinkClickListener?) {
        linkClickListener = listener
    }

    fun setExpandOrContractClickListener(listener: OnExpandOrContractClickListener?) {
        setExpandOrContractClickListener(listener, true)
    }

    /** needRealExpandOrContract false: a click on the expand link only notifies listener, the text stays cut. */
    fun setExpandOrContractClickListener(listener: OnExpandOrContractClickListener?, needRealExpandOrContract: Boolean) {
        expandListener = listener
        this.needRealExpandOrContract = needRealExpandOrContract
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw) post { render() }
    }

    private fun click(action: () -> Unit) = object : ClickableSpan() {
        override fun onClick(widget: View) = action()
        override fun updateDrawState(ds: TextPaint) {
            ds.color = ds.linkColor
            ds.isUnderlineText = false
        }
    }

    private fun render() {
        val full = SpannableStringBuilder()
        var last = 0
        for (m in SELF_LINK.findAll(content)) {
            full.append(content, last, m.range.first)
            val start = full.length
            val (text, value) = m.destructured
            full.append(text)
            full.setSpan(click { linkClickListener?.onLinkClickListener(LinkType.SELF, text, value) },
                start, full.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            last = m.range.last + 1
        }
        full.append(content, last, content.length)
        val avail = width - compoundPaddingLeft - compoundPaddingRight
        if (status == StatusType.STATUS_EXPAND || avail <= 0) {
            text = full
            return
        }
        @Suppress("DEPRECATION")
        val layout = StaticLayout(full, paint, avail, Layout.Alignment.ALIGN_NORMAL,
            lineSpacingMultiplier, lineSpacingExtra, includeFontPadding)
        if (layout.lineCount <= limitLines) {
            text = full
            return
        }
        val tail = "…$EXPAND"
        val line = limitLines - 1
        var end = layout.getOffsetForHorizontal(line, avail - paint.measureText(tail) - paint.textSize)
        end = end.coerceIn(layout.getLineStart(line), layout.getLineEnd(line))
        while (end > layout.getLineStart(line) && full[end - 1] == '\n') end--
        val cut = SpannableStringBuilder(full.subSequence(0, end)).append(tail)
        cut.setSpan(click {
            if (needRealExpandOrContract) {
                status = StatusType.STATUS_EXPAND
                render()
            }
            expandListener?.onClick(StatusType.STATUS_EXPAND)
        }, cut.length - EXPAND.length, cut.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text = cut
    }

    private companion object {
        const val EXPAND = "展开"
        val SELF_LINK = Regex("\\[([^\\[\\]]*)]\\(([^()]*)\\)")
    }
}
