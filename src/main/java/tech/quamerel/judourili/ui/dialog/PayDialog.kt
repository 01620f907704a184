/*
 * Shows a payment sheet with the given title, a two-option payment picker and cancel and confirm
 * buttons. Tapping an option row swaps the two selection icons and records the choice in
 * selectedPayType, which confirm passes to PayActionListener.onConfirm before dismissing. The
 * cancel button and any dialog cancel both end in onCancel instead.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.ViewClickHelper

class PayDialog(context: Context, private val mTitle: String) : Dialog(context, R.style.Dialog) {
    private var listener: PayActionListener? = null

    /**
     * Both methods default to empty bodies; payType is 0 or 1, as set by the row handlers.
     */
    interface PayActionListener {
        fun onCancel() {}
        fun onConfirm(payType: Int) {}
    }

    fun setListener(listener: PayActionListener): PayDialog {
        this.listener = listener
        return this
    }

    companion object

    // 0 = WeChat, 1 = Alipay
    private var selectedPayType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_pay_dialog)

        val tvTitle = findViewById<TextView>(R.id.tv_pay_title)
        val tvCancel = findViewById<TextView>(R.id.tv_pay_cancel)
        val tvConfirm = findViewById<TextView>(R.id.tv_pay_confirm)
        val ivWechatSelection = findViewById<ImageView>(R.id.iv_pay_wechat_selection)
        val ivAlipaySelection = findViewById<ImageView>(R.id.iv_pay_alipay_selection)
        val clWechat = findViewById<ConstraintLayout>(R.id.cl_pay_wechat)
        val clAlipay = findViewById<ConstraintLayout>(R.id.cl_pay_alipay)

        tvTitle.text = mTitle

        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val lp = window?.attributes
        lp?.dimAmount = 0.3f
        window?.attributes = lp
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setWindowAnimations(R.style.BasePopDialogAnimation)

        ViewClickHelper.setOnClick(clWechat) {
            // Tapping the already selected row changes nothing.
            if (selectedPayType == 0)
                return@setOnClick
            ivWechatSelection.setImageResource(R.drawable.ic_round_selected)
            ivAlipaySelection.setImageResource(R.drawable.ic_round)
            selectedPayType = 0
        }

        ViewClickHelper.setOnClick(clAlipay) {
            if (selectedPayType == 1)
                return@setOnClick
            ivWechatSelection.setImageResource(R.drawable.ic_round)
            ivAlipaySelection.setImageResource(R.drawable.ic_round_selected)
            selectedPayType = 1
        }

        ViewClickHelper.setOnClick(tvCancel) {
            listener?.onCancel()
            dismiss()
        }

        // The listener gets the choice before dismiss, while the dialog is still showing.
        ViewClickHelper.setOnClick(tvConfirm) {
            listener?.onConfirm(selectedPayType)
            dismiss()
        }

        // Catches back and other cancels, which bypass the cancel button's handler; that button
        // calls dismiss, not cancel, so onCancel fires only once per close.
        setOnCancelListener { listener?.onCancel() }
    }
}
