/*
 * Shows a modal dialog with a title, one text field and one or two buttons, and reports the user's
 * choice to an InputDialogListener. The caller builds it with the texts, attaches a listener
 * through the chainable setListener and shows it; onCreate then inflates the layout, picks the
 * button arrangement and styles the window. Each button calls the listener first and then
 * dismisses. The click handlers read the listener field only when tapped, so the listener may be
 * set before or after showing.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import tech.quamerel.judourili.R

class InputDialog(
    context: Context,
    private val title: String?,
    private val cancelText: String?,
    private val confirmText: String?
) : Dialog(context, R.style.Dialog) {

    /**
     * Assigned in onCreate, so it can only be read after the dialog has been created.
     */
    private lateinit var inputEditText: EditText
    private var listener: InputDialogListener? = null

    /**
     * 设置监听对象
     */
    fun setListener(listener: InputDialogListener): InputDialog {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_input_view_dialog)
        inputEditText = findViewById(R.id.et_input_view_input)
        val tvTitle = findViewById<TextView>(R.id.tv_input_view_title)
        val tvCancel = findViewById<TextView>(R.id.tv_input_view_cancel)
        val tvConfirm = findViewById<TextView>(R.id.tv_input_view_confirm)
        val viewLine = findViewById<View>(R.id.view_input_view_ver_line)
        // 更新标题
        if (!title.isNullOrEmpty()) {
            tvTitle.text = title
        }
        // 若同时有取消和确认按钮
        if (!cancelText.isNullOrEmpty() && !confirmText.isNullOrEmpty()) {
            tvCancel.text = cancelText
            tvConfirm.text = confirmText
            // 若只有取消按钮
        } else if (!cancelText.isNullOrEmpty()) {
            tvCancel.visibility = View.GONE
            viewLine.visibility = View.GONE
            tvConfirm.text = cancelText
            // 若只有确认按钮
        } else if (!confirmText.isNullOrEmpty()) {
            tvCancel.visibility = View.GONE
            viewLine.visibility = View.GONE
            tvConfirm.text = confirmText
            // 如果都没有
        } else {
            tvCancel.visibility = View.GONE
            viewLine.visibility = View.GONE
            tvConfirm.setText(R.string.confirm)
        }
        // 点击事件
        tvCancel.setOnClickListener {
            listener?.onCancel()
            dismiss()
        }
        tvConfirm.setOnClickListener {
            // Passes the field's current text, which is an empty string when nothing was typed.
            listener?.onConfirm(inputEditText.text?.toString())
            dismiss()
        }
        // 外观布局
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Writing the attributes back makes the window apply the new dim amount of 0.3.
        var layoutParams = window?.attributes
        layoutParams?.dimAmount = 0.3f
        window?.attributes = layoutParams
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setWindowAnimations(R.style.AlertViewDialogAnimation)
        // 进入显示键盘
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        setCanceledOnTouchOutside(false)
    }

    /**
     * Both methods have empty default bodies, so an implementer overrides only the callbacks it
     * needs.
     */
    interface InputDialogListener {
        fun onCancel() {

        }

        fun onConfirm(input: String?) {

        }
    }
}
