/*
 * Shows a privacy consent dialog whose description text contains tappable phrases that report to a
 * PrivacyDialogListener. onCreate picks one of two texts by type: type 1 marks the user-agreement
 * and privacy-policy phrases once, and any other value marks agreement, privacy and SDK-list
 * phrases in two rounds. The links are found by searching the localized description for the phrase
 * strings and are drawn in colorHighlight without underline. Cancel and confirm call the listener
 * and then dismiss. The back key is swallowed and outside taps are ignored, so the buttons are the
 * way out.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.other.AutoFitScrollView

/**
 * Only type 1 selects the short text; every other value, including 0 or negative numbers, selects
 * the long one.
 */
class PrivacyAlertDialog(context: Context, private val type: Int) : Dialog(context, R.style.Dialog) {

    private var listener: PrivacyDialogListener? = null

    /**
     * 设置监听对象
     */
    fun setListener(listener: PrivacyDialogListener): PrivacyAlertDialog {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_privacy_alert_dialog)
        val tvTitle = findViewById<TextView>(R.id.tv_alert_view_title)
        val tvDesc = findViewById<TextView>(R.id.tv_alert_view_desc)
        val tvCancel = findViewById<TextView>(R.id.tv_alert_view_cancel)
        val tvConfirm = findViewById<TextView>(R.id.tv_alert_view_confirm)
        // 更新内容
        val autoFitScrollView = findViewById<AutoFitScrollView>(R.id.view_autofit_container)
        // Caps the text container at 200dp, converted to pixels for the current screen density, so
        // a long description scrolls instead of growing the dialog.
        autoFitScrollView.setMaxHeight(SizeUtils.dp2px(200.0f))
        if (type == 1) {
            tvTitle.setText(R.string.privacy_alert_title_2)
            tvCancel.setText(R.string.privacy_alert_cancel_2)
            val desc = StringUtils.getString(R.string.privacy_alert_desc_2)
            val agreement = StringUtils.getString(R.string.privacy_alert_desc_agreement)
            val privacy = StringUtils.getString(R.string.privacy_alert_desc_privacy)
            tvDesc.isClickable = true
            tvDesc.isFocusable = true
            // 使文字内部的可点击项的颜色及点击事件生效并移除点击高亮蒙层
            val spannableString = SpannableString(desc)
            // 用户协议点击事项及样式
            val agreementStartIndex = desc.indexOf(agreement)
            val agreementEndIndex = agreementStartIndex + agreement.length
            spannableString.setSpan(object: ClickableSpan() {
                override fun onClick(widget: View) {
                    listener?.onAgreementClick()
                }
                // The base implementation sets the link colour; this override only turns off the
                // underline.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, agreementStartIndex, agreementEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The colour span covers exactly the same range as the click span.
            spannableString.setSpan(ForegroundColorSpan(ColorUtils.getColor(R.color.colorHighlight)), agreementStartIndex, agreementEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // 隐私政策点击事项及样式
            val privacyStartIndex = desc.indexOf(privacy)
            val privacyEndIndex = privacyStartIndex + privacy.length
            spannableString.setSpan(object: ClickableSpan() {
                override fun onClick(widget: View) {
                    listener?.onPrivacyClick()
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, privacyStartIndex, privacyEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ColorUtils.getColor(R.color.colorHighlight)), privacyStartIndex, privacyEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            //更新内容
            tvDesc.text = spannableString
            // 移除点击高亮蒙层
            tvDesc.movementMethod = LinkMovementMethod.getInstance()
            tvDesc.highlightColor = Color.TRANSPARENT
        } else {
            val desc = StringUtils.getString(R.string.privacy_alert_desc_1)
            val agreement = StringUtils.getString(R.string.privacy_alert_desc_agreement)
            val privacy = StringUtils.getString(R.string.privacy_alert_desc_privacy)
            val sdkList = StringUtils.getString(R.string.privacy_alert_desc_sdk_list)
            tvDesc.isClickable = true
            tvDesc.isFocusable = true
            // 使文字内部的可点击项的颜色及点击事件生效并移除点击高亮蒙层
            val spannableString = SpannableString(desc)
            // 用户协议点击事项及样式
            val agreementStartIndex1 = desc.indexOf(agreement)
            val agreementEndIndex1 = agreementStartIndex1 + agreement.length
            spannableString.setSpan(object: ClickableSpan() {
                override fun onClick(widget: View) {
                    listener?.onAgreementClick()
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, agreementStartIndex1, agreementEndIndex1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ColorUtils.getColor(R.color.colorHighlight)), agreementStartIndex1, agreementEndIndex1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // 隐私政策点击事项及样式
            val privacyStartIndex1 = desc.indexOf(privacy)
            val privacyEndIndex1 = privacyStartIndex1 + privacy.length
            spannableString.setSpan(object: ClickableSpan() {
                override fun onClick(widget: View) {
                    listener?.onPrivacyClick()
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, privacyStartIndex1, privacyEndIndex1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ColorUtils.getColor(R.color.colorHighlight)), privacyStartIndex1, privacyEndIndex1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // SDK列表点击事项及样式
            val sdkListStartIndex1 = desc.indexOf(sdkList)
            val sdkListEndIndex1 = sdkListStartIndex1 + sdkList.length
            spannableString.setSpan(object: ClickableSpan() {
                override fun onClick(widget: View) {
                    listener?.onSdkListClick()
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, sdkListStartIndex1, sdkListEndIndex1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ColorUtils.getColor(R.color.colorHighlight)), sdkListStartIndex1, sdkListEndIndex1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // 用户协议点击事项及样式
            val agreementStartIndex2 = desc.indexOf(agreement, sdkListEndIndex1)
            val agreementEndIndex2 = agreementStartIndex2 + agreement.length
            spannableString.setSpan(object: ClickableSpan() {
                override fun onClick(widget: View) {
                    listener?.onAgreementClick()
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, agreementStartIndex2, agreementEndIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ColorUtils.getColor(R.color.colorHighlight)), agreementStartIndex2, agreementEndIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // 隐私政策点击事项及样式
            val privacyStartIndex2 = desc.indexOf(privacy, agreementEndIndex2)
            val privacyEndIndex2 = privacyStartIndex2 + privacy.length
            spannableString.setSpan(object: ClickableSpan() {
                override fun onClick(widget: View) {
                    listener?.onPrivacyClick()
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, privacyStartIndex2, privacyEndIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ColorUtils.getColor(R.color.colorHighlight)), privacyStartIndex2, privacyEndIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // SDK列表点击事项及样式
            val sdkListStartIndex2 = desc.indexOf(sdkList, privacyEndIndex2)
            val sdkListEndIndex2 = sdkListStartIndex2 + sdkList.length
            spannableString.setSpan(object: ClickableSpan() {
                override fun onClick(widget: View) {
                    listener?.onSdkListClick()
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, sdkListStartIndex2, sdkListEndIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ColorUtils.getColor(R.color.colorHighlight)), sdkListStartIndex2, sdkListEndIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            //更新内容
            tvDesc.text = spannableString
            // 移除点击高亮蒙层
            tvDesc.movementMethod = LinkMovementMethod.getInstance()
            tvDesc.highlightColor = Color.TRANSPARENT
        }
        // 点击事件
        tvCancel.setOnClickListener {
            // The listener runs before dismiss, so it is called while the dialog is still showing.
            listener?.onCancel()
            dismiss()
        }
        tvConfirm.setOnClickListener {
            // Confirm carries no data; the caller learns only that the user accepted.
            listener?.onConfirm()
            dismiss()
        }
        // 外观布局
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        var layoutParams = window?.attributes
        layoutParams?.dimAmount = 0.3f
        window?.attributes = layoutParams
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setWindowAnimations(R.style.AlertViewDialogAnimation)
        // With the back key consumed in onKeyDown, this leaves the two buttons as the way to close
        // the dialog.
        setCanceledOnTouchOutside(false)
    }

    /**
     * 监听返回键
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the back key so the dialog stays open; all other keys fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Every callback has an empty default body, so an implementer overrides only the ones it
     * needs, and unhandled link taps do nothing.
     */
    interface PrivacyDialogListener {
        // 隐私政策
        fun onPrivacyClick() {

        }
        // 用户协议
        fun onAgreementClick() {

        }
        // SDK列表
        fun onSdkListClick() {

        }
        fun onCancel() {

        }
        fun onConfirm() {

        }
    }
}
