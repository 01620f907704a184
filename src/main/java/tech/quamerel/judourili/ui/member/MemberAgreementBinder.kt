/*
 * Builds a list item showing the member agreement text, where an email address and a policy phrase
 * are substituted into a template, tinted with the highlight color and made tappable. All text and
 * spans are built once in the ViewHolder's init block, so binding a MemberBean changes nothing on
 * screen. Taps go to the optional listener that the binder hands to each holder it creates, and
 * with a null listener they do nothing.
 */
package tech.quamerel.judourili.ui.member

import android.graphics.Color
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.MemberBean

class MemberAgreementBinder(private val listener: MemberAgreementListener?): ItemViewBinder<MemberBean, MemberAgreementBinder.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_member_agreement, parent, false)
        return ViewHolder(view, listener)
    }

    /**
     * The shown text does not depend on the item, because the holder sets it up completely when it
     * is created.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: MemberBean) {
    }

    class ViewHolder(itemView: View, private val listener: MemberAgreementListener?): RecyclerView.ViewHolder(itemView) {

        private val textView: TextView = itemView.findViewById(R.id.tv_member_agreement)
        init {
            val tipsString = StringUtils.getString(R.string.member_agreement_tips)
            val emailString = StringUtils.getString(R.string.member_agreement_email)
            val policyString = StringUtils.getString(R.string.member_agreement_policy)
            // Every occurrence of the literal markers EMAIL and POLICY in the template is
            // replaced, not just the first.
            val str = tipsString.replace("EMAIL", emailString).replace("POLICY", policyString)
            textView.isClickable = true
            textView.isFocusable = true
            // Locate the email and policy parts so they can be highlighted and made clickable
            val start0 = Regex(Regex.escape(emailString), RegexOption.IGNORE_CASE).findAll(str).map { it.range.first }.toList()[0]
            // Only the first case-insensitive match is used, so if the email text already appears
            // earlier in the template, that earlier spot is the one highlighted; with no match at
            // all, indexing [0] throws. The end is exclusive, e.g. a match at offset 9 with a
            // 5-character email gives the range 9 until 14.
            val end0 = start0 + emailString.length
            val start1 = Regex(Regex.escape(policyString), RegexOption.IGNORE_CASE).findAll(str).map { it.range.first }.toList()[0]
            val end1 = start1 + policyString.length
            val style = SpannableString(str)
            // Removing the underline leaves the highlight color as the only visual cue, and a tap
            // passes the email string itself to the listener.
            style.setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    listener?.onEmailClick(emailString)
                }
            }, start0, end0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            style.setSpan(ForegroundColorSpan(ColorUtils.getColor(R.color.colorHighlight)), start0, end0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Unlike the email span, a tap here sends a fixed address to onLinkClick instead of
            // the policy text.
            style.setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    listener?.onLinkClick("https://policy.example/member_policy")
                }
            }, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            style.setSpan(ForegroundColorSpan(ColorUtils.getColor(R.color.colorHighlight)), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.text = style
            // ClickableSpan.onClick only fires when the TextView uses a movement method such as
            // LinkMovementMethod, so without this line the spans would not respond to taps.
            textView.movementMethod = LinkMovementMethod.getInstance()
            // A transparent highlight removes the colored background a TextView otherwise draws
            // behind a pressed span.
            textView.highlightColor = Color.TRANSPARENT
            // justificationMode exists only from API 26, so older devices keep the default
            // alignment.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
                textView.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
            }
        }
    }
}
