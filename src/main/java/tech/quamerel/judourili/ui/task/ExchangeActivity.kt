/*
 * Lets the user enter a code and submit it through TaskViewModel.submitCode. onPreInit wires the
 * back button, the submit button and a keyboard listener. submitExchange hides the keyboard,
 * rejects empty input with a toast, shows progress and sends the code. On success it shows any
 * server message, posts TASK_HANDLE_SUCCESS_MSG so the credits list reloads, and closes after a
 * short delay. On failure only the progress dialog is dismissed, and the screen stays open with
 * the input intact.
 */
package tech.quamerel.judourili.ui.task

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ToastUtils
import tech.quamerel.judourili.event.MessageEvent
import app.image.KeyboardVisibilityListener
import org.greenrobot.eventbus.EventBus
import javax.inject.Inject
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.viewmodel.TaskViewModel

class ExchangeActivity : BaseActivity() {

    companion object {
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, ExchangeActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private lateinit var rootLayout: ConstraintLayout
    private lateinit var exchangeInputView: ExchangeInputView

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Resolved lazily, so viewModelFactory must be injected before the first submit.
     */
    private val taskViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(TaskViewModel::class.java) }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_exchange)
        val backView = findViewById<ActionBarItem>(R.id.view_action_bar_back) as ActionBarItem
        val submitView = findViewById<TextView>(R.id.tv_exchange_confirm) as TextView
        rootLayout = findViewById(R.id.cl_root_container)!!
        exchangeInputView = findViewById(R.id.view_exchange_input)!!
        backView.setOnClickListener {
            finish()
        }
        // Move focus away from the input once the keyboard is closed
        KeyboardVisibilityListener(this).setListener(object : KeyboardVisibilityListener.KeyboardListener {
            override fun onKeyboardOpened(keyboardHeight: Int) {}

            override fun onKeyboardClosed(keyboardHeight: Int) {
                requestRootFocus()
            }
        })
        submitView.setOnClickListener {
            submitExchange()
        }
    }

    private fun requestRootFocus() {
        rootLayout.requestFocus()
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the root layout's window token with no flags, so it works wherever focus currently
        // sits.
        imm.hideSoftInputFromWindow(rootLayout.windowToken, 0)
    }

    private fun submitExchange() {
        hideKeyboard()
        val code = exchangeInputView.getText()
        // Null or empty input is rejected before any network call, but whitespace-only text is
        // sent as entered.
        if (code == null || code.isEmpty()) {
            ToastUtils.showShort(R.string.exchange_blank_tips)
            return
        }
        showProgress(R.string.exchanging)
        taskViewModel.submitCode(code, object : ApiCallback<BlankBean> {
            override fun onSuccess(result: BlankBean) {
                val msg = result.message
                // Only a non-empty server message is toasted; a success without one shows nothing.
                if (msg != null && msg.isNotEmpty()) {
                    ToastUtils.showShort(msg)
                }
                // The event is posted before the delay, so the credits screen starts reloading
                // while this screen still shows progress.
                EventBus.getDefault().post(MessageEvent(MessageType.TASK_HANDLE_SUCCESS_MSG))
                // On the main looper, the progress dialog stays up for 350 ms after success, then
                // is dismissed before the activity finishes.
                Handler(Looper.getMainLooper()).postDelayed({
                    dismissProgress()
                    finish()
                }, 350)
            }

            override fun onFailure(exception: ApiException) {
                // No toast is shown here, and the typed code remains for another attempt.
                dismissProgress()
            }
        })
    }
}
