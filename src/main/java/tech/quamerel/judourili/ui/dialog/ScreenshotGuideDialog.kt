/*
 * Shows a dimmed, full-width guide dialog with a cover image and two buttons, and reports user
 * actions to an optional listener set through the chainable setListener. Each button calls its own
 * callback and then dismiss. The overridden dismiss calls onDismissed before closing, so a button
 * tap produces two callbacks in that order.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R

class ScreenshotGuideDialog(context: Context) : Dialog(context, R.style.Dialog) {

    private var listener: ScreenshotGuideListener? = null

    /**
     * Returns this so the call can be chained after construction. The handlers read the field at
     * tap time, so a listener set after onCreate still receives clicks.
     */
    fun setListener(listener: ScreenshotGuideListener) : ScreenshotGuideDialog {
        this.listener = listener
        return this
    }

    /**
     * Any dismiss that goes through this override notifies onDismissed first, including the
     * dismisses triggered by the buttons.
     */
    override fun dismiss() {
        listener?.onDismissed()
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_screenshot_guide_dialog)
        val coverImg: ImageView = findViewById(R.id.iv_screenshot_guide_cover)
        val closeBtn: ImageView = findViewById(R.id.iv_screenshot_guide_close)
        val confirmBtn: TextView = findViewById(R.id.tv_screenshot_guide_confirm)
        val confirmBtnBg = GradientDrawable()
        confirmBtnBg.setStroke(2, Color.parseColor("#FFFFFF"))
        // Gives the confirm button a rounded outline: a 2 px stroke with an 18 dp corner radius.
        confirmBtnBg.cornerRadius = SizeUtils.dp2px(18f).toFloat()
        confirmBtn.background = confirmBtnBg
        val coverSize = SizeUtils.dp2px(260f)
        val coverLayoutParams = coverImg.layoutParams as LinearLayout.LayoutParams
        coverLayoutParams.width = coverSize
        // The cover is 260 dp wide and 1.4 times as tall, so at a density of 3 it is 780 by 1092
        // px.
        coverLayoutParams.height = (1.4f * coverSize).toInt()
        coverImg.layoutParams = coverLayoutParams
        // Shifts the cover right by half of coverSize times 29/269, which is about 42 px when
        // coverSize is 780.
        coverImg.translationX = (coverSize / 269f * 29f) / 2f
        val confirmLayoutParams = confirmBtn.layoutParams as LinearLayout.LayoutParams
        confirmBtn.layoutParams = confirmLayoutParams
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.attributes = window?.attributes?.apply {
            dimAmount = 0.6f
        }
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        ViewClickHelper.setOnClick(closeBtn) {
            listener?.onCloseClick()
            dismiss()
        }
        ViewClickHelper.setOnClick(confirmBtn) {
            listener?.onConfirmClick()
            dismiss()
        }
    }

    /**
     * Every callback has an empty default body, so implementers override only the ones they need.
     */
    interface ScreenshotGuideListener {
        fun onCloseClick() {

        }

        fun onConfirmClick() {

        }

        fun onDismissed() {

        }
    }
}
