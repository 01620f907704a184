/*
 * Builds a configurable modal popup from constructor data: an optional title, item rows, an
 * optional checkbox row, an optional cover image and one or two buttons. The caller constructs it,
 * may register a Listener with setListener, then calls showDialog. On first show, onCreate
 * inflates the layout and fills it from the constructor arguments. Item rows report link taps back
 * through onLinkClick, which forwards them to the Listener and closes the dialog. The close paths
 * in this file all go through the overridden dismiss, so onDismiss follows onConfirm, onCancel or
 * onItemClick.
 */
package tech.quamerel.judourili.ui.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.BasePopDialogBean
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * Main Feature: 通用弹窗组件
 */
class BasePopDialog(context: Context, private val title: String?, private val items: List<BasePopDialogBean>?,
                    private val coverImage: Int?, private val buttonTexts: List<String>?, private val checkboxText:
                    String?): Dialog(context, R.style.Dialog),
    BasePopDialogItemView.ClickListener{
    /**
     * Optional; when null every callback is skipped through safe calls, so the dialog works
     * without one.
     */
    private var listener: Listener? = null
    /**
     * Checkbox state; starts false and flips on each tap of the checkbox row. It is public, so a
     * caller can read it, for example inside onConfirm. It lives on the dialog, so it keeps its
     * value if the same instance is shown again.
     */
    var isChecked = false

    /**
     * An open class with empty default bodies, so a caller overrides only the callbacks it needs.
     */
    open class Listener {
        open fun onConfirm(dialog: BasePopDialog?) {}
        open fun onCancel(dialog: BasePopDialog?) {}
        open fun onDismiss(dialog: BasePopDialog?) {}
        /**
         * clickEvent is the string paired with the tapped link text in the item's bean, passed
         * through unchanged.
         */
        open fun onItemClick(dialog: BasePopDialog?, clickEvent: String?) {}
    }

    /**
     * Returns this so it chains with showDialog; callbacks read the field at click time, so
     * setting it after show also takes effect.
     */
    fun setListener(listener: Listener): BasePopDialog {
        this.listener = listener
        return this
    }

    /**
     * Dialog.show runs onCreate the first time, which builds all content; returns this for
     * chaining.
     */
    fun showDialog(): BasePopDialog {
        this.show()
        return this
    }

    fun closeDialog() {
        this.dismiss()
    }

    /**
     * Called from an item row's clickable span; the listener gets the event first, and closing
     * then also fires onDismiss.
     */
    override fun onLinkClick(clickEvent: String?) {
        listener?.onItemClick(this, clickEvent)

        // 默认自动关闭弹窗, 如需自己控制请自己回调外部关闭接口
        closeDialog()
    }

    /**
     * onDismiss runs before the window is removed, so the callback still sees the dialog showing.
     */
    override fun dismiss() {
        listener?.onDismiss(this)
        super.dismiss()
    }

    @SuppressLint("CheckResult", "SetTextI18n", "Recycle")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_base_pop_dialog)

        val tvTitle = findViewById<TextView>(R.id.tv_pop_view_title)
        val llDesc = findViewById<LinearLayout>(R.id.ll_pop_view_desc)
        val tvCancel = findViewById<TextView>(R.id.tv_pop_view_cancel)
        val tvConfirm = findViewById<TextView>(R.id.tv_pop_view_confirm)
        val horLine = findViewById<View>(R.id.view_pop_view_hor_line)
        val verLine = findViewById<View>(R.id.view_pop_view_ver_line)

        // A null or empty title leaves the title view as the layout set it.
        if (!title.isNullOrEmpty()) {
            tvTitle.text = title
        }

        if (!items.isNullOrEmpty()) {
            // Rows are appended to llDesc in list order, and each one's link taps reach
            // onLinkClick on this dialog.
            for (i in items.indices) {
                val basePopBean = items[i]
                val popItemView = BasePopDialogItemView(context)
                popItemView.clickListener = this
                llDesc.addView(popItemView)
                popItemView.setPopBean(basePopBean)
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // The first row gets a fixed 10dp gap; later rows use the bean's marginTop as
                // given, and it is applied as pixels, not converted from dp.
                if (i == 0) {
                    params.topMargin = SizeUtils.dp2px(10f)
                } else {
                    params.topMargin = basePopBean.marginTop
                }
                popItemView.layoutParams = params
            }
        }

        // The checkbox row is built in code and appended to llDesc after any item rows.
        if (!checkboxText.isNullOrEmpty()) {
            val llCheckbox = LinearLayout(context)
            llCheckbox.orientation = LinearLayout.HORIZONTAL
            llDesc.addView(llCheckbox)
            val llCheckboxParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            // The 10dp top gap is added only when no item rows come before the checkbox row.
            if (items.isNullOrEmpty()) {
                llCheckboxParams.topMargin = SizeUtils.dp2px(10f)
            }
            llCheckboxParams.gravity = Gravity.CENTER_HORIZONTAL
            llCheckbox.layoutParams = llCheckboxParams
            val ivCheckbox = ImageView(context)
            ivCheckbox.contentDescription = null
            ivCheckbox.setImageResource(R.drawable.ic_mark_pop_checkbox_normal)
            llCheckbox.addView(ivCheckbox)
            val ivCheckboxParams = LinearLayout.LayoutParams(SizeUtils.dp2px(16f), SizeUtils.dp2px(16f))
            ivCheckboxParams.gravity = Gravity.CENTER_VERTICAL
            ivCheckbox.layoutParams = ivCheckboxParams
            val tvCheckboxText = TextView(context)
            tvCheckboxText.setTextColor(Color.parseColor("#666666"))
            tvCheckboxText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            tvCheckboxText.gravity = Gravity.CENTER_VERTICAL
            tvCheckboxText.text = checkboxText
            llCheckbox.addView(tvCheckboxText)
            val tvContentParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            tvContentParams.topMargin = SizeUtils.dp2px(10f)
            tvContentParams.bottomMargin = SizeUtils.dp2px(10f)
            tvCheckboxText.layoutParams = tvContentParams
            // A tap anywhere on the row, icon or text, toggles isChecked and swaps the icon to
            // match.
            llCheckbox.onClick {
                isChecked = !isChecked
                if (isChecked) {
                    ivCheckbox.setImageResource(R.drawable.ic_mark_pop_checkbox_selected)
                } else {
                    ivCheckbox.setImageResource(R.drawable.ic_mark_pop_checkbox_normal)
                }
            }
        }

        // 图片缩放1.68的宽高比
        if (coverImage != null && coverImage != 0) {
            // The height comes from a 280dp width: at density 3, dp2px(280f) is 840px, and 840 /
            // 1.68 gives 500px.
            val height = (SizeUtils.dp2px(280f) / 1.68).toInt()

            val basePopRoot = findViewById<LinearLayout>(R.id.ll_base_pop_root)
            val ivPopCover = findViewById<ImageView>(R.id.iv_pop_view_cover)
            val ivPopClose = findViewById<ImageView>(R.id.iv_pop_view_close)

            // With a cover, the root gets 44dp of bottom padding and both the cover and the close
            // icon are made visible.
            basePopRoot.setPadding(0, 0, 0, SizeUtils.dp2px(44f))
            val ivPopCoverParams = ivPopCover.layoutParams as LinearLayout.LayoutParams
            ivPopCoverParams.height = height
            ivPopCover.layoutParams = ivPopCoverParams
            ivPopCover.visibility = View.VISIBLE
            ivPopClose.visibility = View.VISIBLE
            // The image loads only when the network check passes; otherwise the cover keeps its
            // height but shows no image.
            if (NetworkUtils2.isAvailable(context)) {
                Glide.with(context).load(coverImage).into(ivPopCover)
            }
            // The close icon only dismisses, so the listener gets onDismiss but neither onCancel
            // nor onConfirm.
            ivPopClose.onClick {
                this@BasePopDialog.dismiss()
            }
        }

        // 1.如果checkbox存在时, 底部水平line的边距
        // 2.如果checkbox不存在且items不存在时, 底部水平line的边距
        // 3.如果checkbox不存在但items存在时, 底部水平line的边距
        val horLineParams = horLine.layoutParams as LinearLayout.LayoutParams
        // The first match wins: with a checkbox the margin is 5dp whether or not items exist. For
        // example, items present and no checkbox gives 20dp.
        horLineParams.topMargin = when {
            !checkboxText.isNullOrEmpty() -> SizeUtils.dp2px(5f)
            items.isNullOrEmpty() -> SizeUtils.dp2px(10f)
            else -> SizeUtils.dp2px(20f)
        }
        horLine.layoutParams = horLineParams

        // 按钮判断
        if (!buttonTexts.isNullOrEmpty() && buttonTexts.size > 1) {
            tvCancel.text = buttonTexts[0]
            tvConfirm.text = buttonTexts[1]
        } else if (!buttonTexts.isNullOrEmpty() && buttonTexts.size == 1) {
            tvCancel.visibility = View.GONE
            verLine.visibility = View.GONE
            tvConfirm.text = buttonTexts[0]
        } else {
            tvCancel.visibility = View.GONE
            verLine.visibility = View.GONE
            tvConfirm.setText(R.string.confirm)
        }

        // Each button notifies the listener before dismiss, so onCancel or onConfirm comes before
        // onDismiss. A back press goes to the no-op cancel listener set below, not to
        // Listener.onCancel.
        tvCancel.onClick {
            listener?.onCancel(this@BasePopDialog)
            dismiss()
        }

        tvConfirm.onClick {
            listener?.onConfirm(this@BasePopDialog)
            dismiss()
        }

        // set width
        window?.let {
            // Clearing the decor padding and setting a MATCH_PARENT width lets the dialog span the
            // full window width; the height wraps its content.
            it.decorView?.setPadding(0, 0, 0, 0)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val layoutParams = it.attributes
            // dimAmount is written back through attributes and FLAG_DIM_BEHIND turns the dim on;
            // 0.3 darkens the screen behind only partly.
            layoutParams?.dimAmount = 0.3f
            it.attributes = layoutParams
            it.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            // 设置Dialog进出入场动画
            it.setWindowAnimations(R.style.BasePopDialogAnimation)
        }

        // setCancelListener
        setOnCancelListener(BasePopDialogCancelListener)
    }
}
