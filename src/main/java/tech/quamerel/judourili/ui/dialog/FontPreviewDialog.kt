/*
 * Shows a font preview popup whose unlock button either pays or plays an ad, depending on the
 * font's category, beside a member button and a close icon. The caller attaches a
 * FontPreviewListener through the chained setListener. onCreate wires each of the three clicks to
 * report its own event, then onDismissed, then close the dialog. The window is laid out full
 * width, dimmed behind and animated.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FontBean
import tech.quamerel.judourili.util.ViewClickHelper

class FontPreviewDialog(context: Context, private val mFontBean: FontBean) : Dialog(context, R.style.Dialog) {
    /**
     * Read at click time, so a listener set after show still takes effect; while it is null,
     * clicks only close the dialog.
     */
    private var listener: FontPreviewListener? = null

    fun setListener(listener: FontPreviewListener): FontPreviewDialog {
        this.listener = listener
        return this
    }

    /**
     * Every method has an empty default, so callers override only the events they need;
     * onDismissed follows each button event.
     */
    interface FontPreviewListener {
        fun onPayClicked() {}
        fun onAdClicked() {}
        fun onMemberClicked() {}
        fun onCloseClicked() {}
        fun onDismissed() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_font_preview_dialog)

        val ivClose = findViewById<ImageView>(R.id.iv_pop_view_close)
        val clUnlockContainer = findViewById<ConstraintLayout>(R.id.cl_share_font_unlock_container)
        val ivUnlock = findViewById<ImageView>(R.id.iv_share_font_pop_unlock)
        val tvUnLock = findViewById<TextView>(R.id.tv_share_font_pop_unlock)
        val clMemberContainer = findViewById<ConstraintLayout>(R.id.cl_share_font_member_container)

        // A fixed 280dp converted to pixels, not the device width; at density 3 it is 840px,
        // giving a cover height of 840 / 1.68 = 500px.
        val screenWidth = SizeUtils.dp2px(280F)
        val coverHeight = (screenWidth / 1.68).toInt()
        val ivCover = findViewById<ImageView>(R.id.iv_pop_view_cover)
        val coverLp = ivCover.layoutParams as LinearLayout.LayoutParams
        coverLp.height = coverHeight
        ivCover.layoutParams = coverLp

        // Any category other than exactly "pay" takes the ad branch.
        if (mFontBean.category == "pay") {
            ivUnlock.visibility = View.GONE
            tvUnLock.setText(R.string.share_dialog_font_button_pay)
            ViewClickHelper.setOnClick(clUnlockContainer) {
                listener?.onPayClicked()
                listener?.onDismissed()
                dismiss()
            }
        } else {
            ivUnlock.visibility = View.VISIBLE
            tvUnLock.setText(R.string.share_dialog_font_button_ad)
            ViewClickHelper.setOnClick(clUnlockContainer) {
                listener?.onAdClicked()
                listener?.onDismissed()
                dismiss()
            }
        }

        ViewClickHelper.setOnClick(clMemberContainer) {
            listener?.onMemberClicked()
            listener?.onDismissed()
            dismiss()
        }

        ViewClickHelper.setOnClick(ivClose) {
            listener?.onCloseClicked()
            listener?.onDismissed()
            dismiss()
        }

        // Zero decor padding lets the MATCH_PARENT width reach the screen edges; the attributes
        // object must be written back for the 0.3 dim to apply.
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val lp = window?.attributes
        lp?.dimAmount = 0.3f
        window?.attributes = lp
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setWindowAnimations(R.style.BasePopDialogAnimation)
        // Only back can close it without a button, and that path calls no listener method.
        setCanceledOnTouchOutside(false)
    }
}
