// Stand-in for KProgressHUD (com.kaopiz:kprogresshud, not served by any registry): a small undimmed dialog with
// a spinning ProgressBar and an optional label on a rounded dark panel, built in code.
package com.kaopiz.kprogresshud

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class KProgressHUD private constructor(private val context: Context) {

    enum class Style { SPIN_INDETERMINATE }

    companion object {
        @JvmStatic
        fun create(context: Context?): KProgressHUD = KProgressHUD(context!!)
    }

    private var label: String? = null
    private var cancelListener: DialogInterface.OnCancelListener? = null
    private var dialog: Dialog? = null

    /**
     * The style argument is ignored, and the enum offers only SPIN_INDETERMINATE. The library's
     * KProgressHUD also has PIE_DETERMINATE, ANNULAR_DETERMINATE and BAR_DETERMINATE styles, which
     * draw a set progress.
     */
    fun setStyle(style: Style): KProgressHUD = this

    /** The HUD can be cancelled with back; listener hears it. */
    fun setCancellable(listener: DialogInterface.OnCancelListener?): KProgressHUD = apply { cancelListener = listener }

    fun setLabel(label: String?): KProgressHUD = apply {
        this.label = label
        dialog?.findViewById<TextView>(android.R.id.text1)?.let { it.text = label; it.visibility = visibility(label) }
    }

    fun isShowing(): Boolean = dialog?.isShowing == true

    fun show(): KProgressHUD {
        if (isShowing() || (context as? Activity)?.isFinishing == true) return this
        val density = context.resources.displayMetrics.density
        val panel = LinearLayout(context)
        panel.orientation = LinearLayout.VERTICAL
        panel.gravity = Gravity.CENTER
        val pad = (16 * density).toInt()
        panel.setPadding(pad, pad, pad, pad)
        panel.minimumWidth = (100 * density).toInt()
        panel.minimumHeight = (100 * density).toInt()
        panel.background = GradientDrawable().apply { setColor(Color.parseColor("#B0000000")); cornerRadius = 10 * density }
        panel.addView(ProgressBar(context).apply { isIndeterminate = true })
        val text = TextView(context)
        text.id = android.R.id.text1
        text.setTextColor(Color.WHITE)
        text.setPadding(0, pad / 2, 0, 0)
        text.text = label
        text.visibility = visibility(label)
        panel.addView(text)
        val d = Dialog(context)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(panel)
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        d.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        d.setCancelable(cancelListener != null)
        d.setOnCancelListener(cancelListener)
        dialog = d
        d.show()
        return this
    }

    fun dismiss() {
        if (isShowing()) dialog?.dismiss()
    }

    private fun visibility(text: String?) = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}
