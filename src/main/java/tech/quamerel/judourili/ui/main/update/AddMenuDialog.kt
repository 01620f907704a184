/*
 * Shows a small, lightly dimmed popup in the top-end corner with three items: sentence, status and
 * diary. Tapping an item dismisses the popup and reports position 0, 1 or 2 to the listener.
 * Tapping the background, or cancelling, reports onDismissed instead. setListener returns the
 * dialog so it can be chained straight into show().
 */
package tech.quamerel.judourili.ui.main.update

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R

class AddMenuDialog(context: Context) : Dialog(context, R.style.Dialog) {

    interface AddMenuListener {
        fun onItemSelected(position: Int)
        fun onDismissed()
    }

    private var listener: AddMenuListener? = null

    private fun notifyDismissed() {
        listener?.onDismissed()
    }

    fun setListener(listener: AddMenuListener): AddMenuDialog {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_add_menu_dialog)
        val container = findViewById<ConstraintLayout>(R.id.cl_add_menu_container)
        val sentenceView = findViewById<ConstraintLayout>(R.id.cl_add_menu_item_sentence)
        val statusView = findViewById<ConstraintLayout>(R.id.cl_add_menu_item_status)
        val diaryView = findViewById<ConstraintLayout>(R.id.cl_add_menu_item_diary)

        // dismiss() does not fire the cancel listener, so the background tap has to call
        // notifyDismissed itself.
        container.setOnClickListener {
            dismiss()
            notifyDismissed()
        }

        sentenceView.setOnClickListener {
            dismiss()
            listener?.onItemSelected(0)
        }

        statusView.setOnClickListener {
            dismiss()
            listener?.onItemSelected(1)
        }

        diaryView.setOnClickListener {
            dismiss()
            listener?.onItemSelected(2)
        }

        // The window is set up after setContentView. The decor padding is cleared and the window
        // wraps its content, so the popup sits flush at top-end with only a 0.1 dim behind it.
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val attributes = window?.attributes
        attributes?.dimAmount = 0.1f
        window?.attributes = attributes
        window?.setGravity(Gravity.TOP or Gravity.END)
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setWindowAnimations(R.style.AddMenuDialogAnimation)
        // Back presses and outside touches cancel the dialog, and they end up here.
        setOnCancelListener {
            notifyDismissed()
        }
    }
}
