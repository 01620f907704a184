/*
 * Shows a modal alert with a title, an optional description, one or two buttons and an optional
 * text field, and reports the user's choice through a single AlertViewListener. The constructor
 * arguments fix everything, and onCreate reads them once to decide which views are visible and
 * what the buttons say, then wires the clicks. Each button click calls the matching listener
 * method first and then dismiss(). The overridden dismiss() follows with onDismiss(), so a
 * listener always sees onCancel or onConfirm before onDismiss. The listener is read at click time,
 * so setListener must run before a tap for that tap to report anything.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import tech.quamerel.judourili.R

class AlertViewDialog(context: Context,
                      private val title :String?,
                      private val desc :String?,
                      private val cancelText: String?,
                      private val confirmText: String?,
                      private val backDisabled: Boolean = false,
                      private val inputEnabled: Boolean = false
) : Dialog(context, R.style.Dialog) {

    /**
     * Every method has an empty default body, so an implementer overrides only the events it
     * needs.
     */
    interface AlertViewListener {
        fun onCancel() {}
        fun onConfirm() {}
        fun onConfirmText(text: String) {}
        fun onDismiss() {}
    }

    /**
     * Only one listener is held: a later setListener call replaces the earlier one, and while it
     * is null all events are dropped.
     */
    private var listener: AlertViewListener? = null

    /**
     * Returns the dialog itself so the call can be chained between the constructor and show().
     */
    fun setListener(listener: AlertViewListener): AlertViewDialog {
        this.listener = listener
        return this
    }

    /**
     * Both button clicks end here, so onDismiss comes after onCancel, onConfirm or onConfirmText,
     * once the dialog has closed.
     */
    override fun dismiss() {
        super.dismiss()
        listener?.onDismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_alert_view_dialog)
        val titleView = findViewById<TextView>(R.id.tv_alert_view_title)
        val descView = findViewById<TextView>(R.id.tv_alert_view_desc)
        val cancelView = findViewById<TextView>(R.id.tv_alert_view_cancel)
        val confirmView = findViewById<TextView>(R.id.tv_alert_view_confirm)
        val inputEdit = findViewById<EditText>(R.id.et_alert_view_input)
        val verLine = findViewById<View>(R.id.view_alert_view_ver_line)

        // A null or empty title leaves whatever text the layout gives the title view.
        if (!title.isNullOrEmpty()) {
            titleView.text = title
        }

        if (!desc.isNullOrEmpty()) {
            descView.visibility = View.VISIBLE
            descView.text = desc
        } else {
            descView.visibility = View.GONE
        }

        // Both texts give two buttons. With only one text, the cancel button and divider are
        // hidden and that text goes on the confirm button, so a lone cancelText still reports
        // onConfirm when tapped. With neither text, the confirm button shows R.string.confirm.
        if (!cancelText.isNullOrEmpty() && !confirmText.isNullOrEmpty()) {
            cancelView.text = cancelText
            confirmView.text = confirmText
        } else if (!cancelText.isNullOrEmpty()) {
            cancelView.visibility = View.GONE
            verLine.visibility = View.GONE
            confirmView.text = cancelText
        } else if (!confirmText.isNullOrEmpty()) {
            cancelView.visibility = View.GONE
            verLine.visibility = View.GONE
            confirmView.text = confirmText
        } else {
            cancelView.visibility = View.GONE
            verLine.visibility = View.GONE
            confirmView.setText(R.string.confirm)
        }

        cancelView.setOnClickListener {
            listener?.onCancel()
            dismiss()
        }
        confirmView.setOnClickListener {
            // In input mode the typed text is passed instead of calling onConfirm, with a null
            // text sent as an empty string.
            if (inputEnabled) {
                listener?.onConfirmText(inputEdit.text?.toString() ?: "")
            } else {
                listener?.onConfirm()
            }
            dismiss()
        }

        if (inputEnabled) {
            inputEdit.visibility = View.VISIBLE
            // focus the input and show the keyboard after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                inputEdit.isFocusable = true
                inputEdit.isFocusableInTouchMode = true
                inputEdit.requestFocus()
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(inputEdit, 0)
            }, 350L)
        } else {
            inputEdit.visibility = View.GONE
        }

        // Clearing the decor padding lets the MATCH_PARENT width reach the screen edges, and a dim
        // of 0.3 lightly darkens what lies behind.
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val windowParams = window?.attributes
        windowParams?.dimAmount = 0.3f
        window?.attributes = windowParams
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setWindowAnimations(R.style.AlertViewDialogAnimation)

        // Touching outside does not close the dialog, so only the buttons and the back key can end
        // it.
        setCanceledOnTouchOutside(false)
    }

    /**
     * When backDisabled is true the back key is consumed and nothing happens. Any other key, or
     * back when it is allowed, gets the default Dialog handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && backDisabled) {
            return true
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

}
