/*
 * Lets the user submit a redeem code and, when the config allows it, open the task list instead.
 * onBaseCreate binds the views, shows or hides the credits item from ConfigUtil's
 * enableRedeemEntry, and builds a tip text whose middle rule part is a tappable link to a web
 * page. Submitting trims the code, rejects empty input, shows progress and calls
 * TaskViewModel.submitCode. On success it toasts the server message, sets GlobalData's
 * needRefreshMine flag and finishes after a short delay. On failure it only dismisses the
 * progress. Closing the keyboard moves focus to the root layout.
 */
package tech.quamerel.judourili.ui.setting

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import javax.inject.Inject
import app.image.KeyboardVisibilityListener
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.task.TaskActivity
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.viewmodel.TaskViewModel

class RedeemCodeActivity : BaseActivity() {
    companion object Launcher {
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, RedeemCodeActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * The lazy delegate below reads this factory only on first access, which is the first submit,
     * so it must be injected by then.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    private val taskViewModel: TaskViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[TaskViewModel::class.java]
    }

    /**
     * Both views are nullable, so requestRootFocus and submitRedeemCode reach them through safe
     * calls.
     */
    private var rootLayout: ConstraintLayout? = null
    private var redeemCodeInput: EditText? = null

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        super.onBaseCreate(savedInstanceState)

        setContentView(R.layout.activity_redeem_code)

        val backActionBarItem = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val creditsActionBarItem = findViewById<ActionBarItem>(R.id.view_action_bar_credits_exchange)
        val codeConfirmTextView = findViewById<TextView>(R.id.tv_redeem_code_confirm)
        rootLayout = findViewById(R.id.cl_root_container)
        redeemCodeInput = findViewById(R.id.et_redeem_code_input)

        val config = ConfigUtil.instanceLazy.config
        // A null config or a false or null flag hides the item with GONE, so it takes no space in
        // the bar.
        if (config?.enableRedeemEntry == true) {
            creditsActionBarItem.visibility = View.VISIBLE
        } else {
            creditsActionBarItem.visibility = View.GONE
        }

        ViewClickHelper.setOnClick(backActionBarItem) {
            finish()
        }
        ViewClickHelper.setOnClick(creditsActionBarItem) {
            onCreditsExchangeClicked(this@RedeemCodeActivity)
        }
        ViewClickHelper.setOnClick(codeConfirmTextView) {
            onSubmitClicked(this@RedeemCodeActivity)
        }

        val tipTextView = findViewById<TextView>(R.id.tv_redeem_code_desc)
        val part1 = StringUtils.getString(R.string.redeem_code_tips_desc_prefix)
        val part2 = StringUtils.getString(R.string.redeem_code_tips_desc_suffix)
        val part3 = StringUtils.getString(R.string.redeem_code_rule)
        tipTextView.isClickable = true
        tipTextView.isFocusable = true

        // The rule text in the middle is a highlighted link without underline
        val tips = String.format("%s%s%s", part1, part3, part2)
        val spannable = SpannableString(tips)
        // The format puts part3 between part1 and part2, so the span starts right after part1; for
        // example, with part1 of length 8 and part3 of length 6, characters 8 to 13 form the link.
        val start = part1.length
        val end = start + part3.length
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                JumpRouter.openWebViewUrl(this@RedeemCodeActivity, "https://app.example/redeem_rule", false)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // super applies the default link paint, and this turns only the underline back
                // off; the color comes from the ForegroundColorSpan added next.
                ds.isUnderlineText = false
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(ColorUtils.getColor(R.color.colorHighlight)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        tipTextView.text = spannable
        // A ClickableSpan gets no taps without LinkMovementMethod, and the transparent highlight
        // stops the tapped range from being tinted while pressed.
        tipTextView.movementMethod = LinkMovementMethod.getInstance()
        tipTextView.highlightColor = Color.TRANSPARENT

        val keyboardVisibilityListener = KeyboardVisibilityListener(this)
        keyboardVisibilityListener.setListener(object : KeyboardVisibilityListener.KeyboardListener {
            override fun onKeyboardClosed(height: Int) {
                onKeyboardDismissed(this@RedeemCodeActivity)
            }

            override fun onKeyboardOpened(height: Int) {
            }
        })
    }

    private fun requestRootFocus() {
        rootLayout?.requestFocus()
    }

    private fun submitRedeemCode() {
        // A null view or null text gives "", and trimming makes an all-space entry such as "   "
        // count as empty, so no request is sent.
        val code = redeemCodeInput?.text?.toString()?.trim() ?: ""
        if (code.isEmpty()) {
            ToastUtils.showShort(R.string.redeem_code_empty)
            return
        }
        showProgress(R.string.exchanging)
        taskViewModel.submitCode(code, object : ApiCallback<BlankBean> {
            override fun onSuccess(any: BlankBean) {
                val message = any.message
                if (!message.isNullOrEmpty()) {
                    ToastUtils.showShort(message)
                }
                // The flag is set only on success, so a failed redeem leaves it unchanged.
                GlobalData.instance.needRefreshMine = true
                // The progress stays up for 350 ms on the main looper before it is dismissed and
                // the screen closes; the toast, if any, is already shown.
                Handler(Looper.getMainLooper()).postDelayed({
                    dismissProgress()
                    finish()
                }, 350L)
            }

            override fun onFailure(e: ApiException) {
                // On failure the screen stays open with the code still entered, and no message is
                // shown from here.
                dismissProgress()
            }
        })
    }

    private fun openTaskList() {
        TaskActivity.launcher.startActivity(this@RedeemCodeActivity)
    }

    private fun onKeyboardDismissed(activity: RedeemCodeActivity) {
        activity.requestRootFocus()
    }

    private fun onSubmitClicked(activity: RedeemCodeActivity) {
        activity.submitRedeemCode()
    }

    /**
     * This and the other two helpers only forward to the given activity's private methods.
     */
    private fun onCreditsExchangeClicked(activity: RedeemCodeActivity) {
        activity.openTaskList()
    }
}
