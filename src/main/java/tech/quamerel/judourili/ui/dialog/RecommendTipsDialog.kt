/*
 * Shows a recommendation tip with a daily tips entry and a confirm button whose title text gets a
 * gradient once it is measured. Both buttons report their event and then dismiss. The overridden
 * dismiss reports onDismissed to the listener on every close path.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.ViewClickHelper

class RecommendTipsDialog(context: Context) : Dialog(context, R.style.Dialog) {
    private var listener: RecommendTipsListener? = null

    fun setListener(listener: RecommendTipsListener): RecommendTipsDialog {
        this.listener = listener
        return this
    }

    /**
     * Cancel also goes through dismiss, so back presses reach onDismissed too, and button events
     * are always followed by it.
     */
    override fun dismiss() {
        listener?.onDismissed(this)
        super.dismiss()
    }

    /**
     * Passes the dialog itself to each callback; all methods default to empty.
     */
    interface RecommendTipsListener {
        fun onDailyTipsClicked(dialog: RecommendTipsDialog?) {}
        fun onConfirmClicked(dialog: RecommendTipsDialog?) {}
        fun onDismissed(dialog: RecommendTipsDialog?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_recommend_tips_dialog)
        val clDailyTipsContainer = findViewById<View>(R.id.cl_daily_tips_container)
        ViewClickHelper.setOnClick(clDailyTipsContainer) {
            listener?.onDailyTipsClicked(this)
            dismiss()
        }
        val clConfirm = findViewById<View>(R.id.cl_recommend_confirm)
        ViewClickHelper.setOnClick(clConfirm) {
            listener?.onConfirmClicked(this)
            dismiss()
        }

        val tvButtonTitle = findViewById<TextView>(R.id.tv_recommend_button_title)
        // Added before layout, so the listener fires once the title has a measured width.
        tvButtonTitle.viewTreeObserver.addOnPreDrawListener(
            GradientPreDrawListener(tvButtonTitle)
        )

        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val lp = window?.attributes
        lp?.dimAmount = 0.3f
        window?.attributes = lp
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setWindowAnimations(R.style.BasePopDialogAnimation)

        // Replaces any earlier cancel listener; closing still reports through dismiss.
        setOnCancelListener(NoOpCancelListener)

    }
}
