/*
 * Shows a dimmed, full-width list of report reasons built from the given strings and reports which
 * one was tapped. onCreate inflates one row per string into reasonContainer and wires each row to
 * onReasonClicked. That method gets the reason back from the row's title, finds its position by
 * searching reasons, and then dismisses. Cancelling the dialog calls the listener's onCancel
 * instead. setListener must be called before the user acts, or the choice is lost.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.other.AutoFitScrollView

class ReportReasonDialog(context: Context, private val reasons: Array<String>) :
    Dialog(context, R.style.Dialog) {
    private lateinit var scrollView: AutoFitScrollView
    private lateinit var reasonContainer: LinearLayout
    /**
     * Null until setListener is called; until then, taps and cancels only close the dialog.
     */
    private var listener: ReportReasonListener? = null

    interface ReportReasonListener {
        fun onReasonSelected(reason: String, index: Int)
        fun onCancel()
    }

    private fun notifyCancel() {
        listener?.onCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_report_dialog)
        scrollView = findViewById(R.id.view_autofit_container)
        reasonContainer = findViewById(R.id.ll_report_reasons)
        // Caps the height of the scroll area at 270dp, so a long reasons array scrolls instead of
        // making the dialog taller.
        scrollView.setMaxHeight(SizeUtils.dp2px(270f))
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        val lpChild = window?.attributes
        lpChild?.dimAmount = 0.5f
        window?.attributes = lpChild
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        // An empty reasons array adds no rows.
        reasons.forEachIndexed { index, reason ->
            val item = layoutInflater.inflate(R.layout.layout_report_dialog_item, reasonContainer, false)
            val title = item.findViewById<TextView>(R.id.tv_report_dialog_title)
            val line = item.findViewById<View>(R.id.view_report_dialog_line)
            title.text = reason
            reasonContainer.addView(item)
            item.setOnClickListener {
                onReasonClicked(it)
            }
            // No divider under the last reason
            if (index != reasons.size - 1) {
                line.visibility = View.VISIBLE
            } else {
                line.visibility = View.GONE
            }
        }

        // Runs only when the dialog is cancelled, such as by a back press, and not on the dismiss
        // after a selection, so onCancel and onReasonSelected never both fire for one showing.
        setOnCancelListener {
            notifyCancel()
        }
    }

    private fun onReasonClicked(view: View) {
        val title = view.findViewById<TextView>(R.id.tv_report_dialog_title)
        val text = title.text?.toString() ?: ""
        // indexOf returns the first match, so duplicate reasons all report the first one's index.
        // Example: for ["Spam","Abuse","Spam"], either "Spam" row reports 0.
        val index = reasons.indexOf(text)
        listener?.onReasonSelected(text, index)
        dismiss()
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    fun setListener(listener: ReportReasonListener): ReportReasonDialog {
        this.listener = listener
        return this
    }
}
