/*
 * Builds a bottom action sheet at runtime: one inflated row per string in mArray, followed by a
 * Cancel row. Each row is tagged index + 1, which lets setCollected find and relabel a row after
 * creation. A row tap goes through notifyItemSelected, which dismisses at once and delivers the
 * selection 200 ms later. A tap on the outer container, on Cancel, or a system cancel such as the
 * back key, reports onCancel.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R

/**
 * mArray is changed in place by setCollected, so the caller's array sees the relabel too. The
 * default highlightIndex of -1 matches no row.
 */
class ActionSheetDialog(
    context: Context,
    private var mArray: Array<String>,
    private val highlightIndex: Int = -1
) : Dialog(context, R.style.ActionSheetDialog) {

    /**
     * Assigned only in onCreate, so setCollected must run after the dialog has been created.
     */
    private lateinit var mLinearLayout: LinearLayout

    private var listener: ActionSheetListener? = null

    interface ActionSheetListener {
        fun onItemSelected(title: String, index: Int) {}
        fun onCancel() {}
    }

    /**
     * Only false-to-true is handled; passing false changes nothing. If the collection string is
     * not in mArray, nothing happens either.
     */
    fun setCollected(isCollected: Boolean) {
        if (isCollected) {
            // 如果已收藏，显示 "取消收藏"
            val collectionIndex = mArray.indexOf(StringUtils.getString(R.string.collection))
            if (collectionIndex != -1) {
                mArray[collectionIndex] = StringUtils.getString(R.string.collection_cancel)
                // 同时更新界面上的TextView
                val view = mLinearLayout.findViewWithTag<View>(collectionIndex + 1)
                view.findViewById<TextView>(R.id.tv_action_sheet_item_title).text = mArray[collectionIndex]
            }
        }
    }

    fun setListener(listener: ActionSheetListener) : ActionSheetDialog {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_action_sheet_dialog)
        mLinearLayout = findViewById(R.id.ll_action_sheet)

        // Height is MATCH_PARENT, so the transparent area above the sheet belongs to
        // cl_action_sheet_container and its tap handler treats it as cancel.
        window?.let { window ->
            window.decorView.setPadding(0, 0, 0, 0)
            window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            val windowLayoutParams = window.attributes
            windowLayoutParams.dimAmount = 0.5f
            window.attributes = windowLayoutParams
            window.setGravity(Gravity.BOTTOM)
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            val statusBarColor = ColorUtils.getColor(R.color.colorWhite)
            window.navigationBarColor = statusBarColor
            window.setWindowAnimations(R.style.ActionSheetDialogAnimation)
        }
        for ((index: Int, item: String) in mArray.withIndex()) {
            val view = layoutInflater.inflate(
                R.layout.layout_action_sheet_dialog_item,
                mLinearLayout,
                false
            )
            val title = view.findViewById<TextView>(R.id.tv_action_sheet_item_title)
            val line = view.findViewById<View>(R.id.view_action_sheet_line)
            title.text = item
            // The tag is a boxed Int, and findViewWithTag compares with equals, so setCollected's
            // index + 1 finds this row.
            view.tag = index + 1
            mLinearLayout.addView(view)

            view.setOnClickListener {
                notifyItemSelected(it)
            }
            // Rows whose text equals the localized delete, report or blackList string are always
            // drawn in the accent colour. Every other row uses it only at highlightIndex.
            when (item) {
                StringUtils.getString(R.string.delete),
                StringUtils.getString(R.string.report),
                StringUtils.getString(R.string.blackList) -> {
                    title.setTextColor(Color.parseColor("#DB313A"))
                }

                else -> {
                    if (index == highlightIndex) {
                        title.setTextColor(Color.parseColor("#DB313A"))
                    } else {
                        title.setTextColor(Color.parseColor("#000000"))
                    }
                }
            }
            // The first row hides its divider, so lines appear only between rows. For example,
            // with three items only rows 1 and 2 show one.
            if (index == 0) {
                line.visibility = View.GONE
            } else {
                line.visibility = View.VISIBLE
            }
        }

        // The Cancel row is added after every item and carries no tag, so it never matches a tag
        // lookup.
        val cancelView = layoutInflater.inflate(
            R.layout.layout_action_sheet_dialog_cancel,
            mLinearLayout,
            false
        )
        val cancelTitle = cancelView.findViewById<TextView>(R.id.tv_action_sheet_cancel_title)
        mLinearLayout.addView(cancelView)

        findViewById<View>(R.id.cl_action_sheet_container).onClick {
            notifyCancel()
            dismiss()
        }
        cancelTitle.setOnClickListener {
            notifyCancel()
            dismiss()
        }

        // Covers the back key and other cancel() paths. dismiss() does not fire this listener, so
        // the tap handlers above report onCancel only once.
        setOnCancelListener {
            notifyCancel()
        }

    }

    /**
     * The index comes from the displayed text, not the tag. With items ["A","B"], tapping B gives
     * title "B" and index 1. With duplicate titles, the first match's index is reported.
     */
    private fun notifyItemSelected(itemView: View) {
        val itemTitle = itemView.findViewById<TextView>(R.id.tv_action_sheet_item_title)
        val title = itemTitle.text?.toString() ?: ""
        val index = mArray.indexOf(title)
        // The callback runs on the main thread 200 ms after the tap, after dismiss() below has
        // already started closing the sheet.
        Handler(Looper.getMainLooper()).postDelayed({
            listener?.onItemSelected(title, index)
        }, 200)
        dismiss()
    }

    private fun notifyCancel() {
        listener?.onCancel()
    }

}
