/*
 * Shows a daily tips popup that closes when its container is tapped and shows a button image
 * chosen by whether the user session has a bound phone. A caller sets a Listener and shows the
 * dialog; onCreate wires the views, so the bound-phone check runs when the dialog is first
 * created. Both taps notify the listener and then go through the overridden dismiss, which adds
 * onDismiss before closing.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * Main Feature: 每日弹窗推荐组件
 */
class DailyTipsDialog(context: Context) : Dialog(context, R.style.Dialog) {
    private var listener: Listener? = null

    open class Listener {
        open fun onButtonClick(dialog: DailyTipsDialog?) {}
        open fun onClose(dialog: DailyTipsDialog?) {}
        open fun onDismiss(dialog: DailyTipsDialog?) {}
    }

    fun setListener(listener: Listener): DailyTipsDialog {
        this.listener = listener
        return this
    }

    override fun dismiss() {
        listener?.onDismiss(this)
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_daily_tips_dialog)

        val clDailyTips = findViewById<View>(R.id.cl_daily_tips_container)
        // A tap on the container counts as a close: onClose fires first, then onDismiss through
        // dismiss.
        clDailyTips.onClick {
            listener?.onClose(this@DailyTipsDialog)
            dismiss()
        }
        val ivButton = findViewById<ImageView>(R.id.iv_daily_tips_button)
        // The image is picked once, in onCreate; a change to the phone binding while this instance
        // exists does not update it.
        if (UserSessionUtil.isBindPhone()) {
            ivButton.setImageResource(R.drawable.img_daily_tips_button_2)
        } else {
            ivButton.setImageResource(R.drawable.img_daily_tips_button_1)
        }
        // The button reports onButtonClick and then closes the dialog, which fires onDismiss too.
        ivButton.onClick {
            listener?.onButtonClick(this@DailyTipsDialog)
            dismiss()
        }

        // set width
        window?.let {
            it.decorView?.setPadding(0, 0, 0, 0)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val layoutParams = it.attributes
            layoutParams?.dimAmount = 0.3f
            it.attributes = layoutParams
            it.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            // 设置Dialog进出入场动画
            it.setWindowAnimations(R.style.BasePopDialogAnimation)
        }

        // setCancelListener
        setOnCancelListener(DailyTipsCancelListener)
    }
}
