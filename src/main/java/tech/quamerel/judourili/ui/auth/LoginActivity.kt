/*
 * Posts and receives its own LOGIN_MSG: whichever way a login succeeds, loginCallback saves the
 * user and posts LOGIN_MSG, and onEvent finishes the activity when the message arrives. This also
 * happens for a login finished on another screen.
 */
package tech.quamerel.judourili.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ToastUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.util.ShareUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.AuthViewModel
import javax.inject.Inject

/**
 * Log in with phone number and password. Registering and finding a lost password open their own
 * screens; a finished registration fills in the registered number here. WeChat sign-in answers
 * through WXEntryActivity's WX_AUTH_MSG.
 */
class LoginActivity : BaseActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Lazy because viewModelFactory is lateinit and is set only by injection; touching
     * authViewModel before then throws.
     */
    private val authViewModel: AuthViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(AuthViewModel::class.java)
    }

    private lateinit var phoneInputView: PhoneInputView
    private lateinit var pwdInputView: PwdInputView

    override fun usesEventBus(): Boolean = true

    /**
     * The lateinit views are set here; login and the REGISTER_MSG branch of onEvent read them.
     */
    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_login)
        phoneInputView = findViewById(R.id.view_auth_phone)
        pwdInputView = findViewById(R.id.view_auth_pwd)
        findViewById<View>(R.id.view_action_bar_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_login_submit).setOnClickListener { login() }
        findViewById<View>(R.id.tv_login_register).setOnClickListener {
            RegisterActivity.startActivity(this)
        }
        findViewById<View>(R.id.tv_login_find_pwd).setOnClickListener {
            PhoneBindActivity.startActivity(this, 2)
        }
        // The "login" string must equal the state that onEvent checks for WX_AUTH_MSG, so change
        // both together.
        findViewById<View>(R.id.tv_login_wechat).setOnClickListener { ShareUtil.getInstance().sendWxAuth("login") }
    }

    private fun login() {
        val phone = phoneInputView.getText()
        val password = pwdInputView.getText()
        // getText returns phone as non-null text, but password may be null; if either is empty, a
        // toast shows and nothing is sent.
        if (phone.isEmpty() || password.isNullOrEmpty()) {
            ToastUtils.showShort(R.string.login_input_empty)
            return
        }
        // loginCallback dismisses this dialog on both success and failure.
        showProgress(R.string.logining)
        authViewModel.loginWithPassword(phone, password, loginCallback)
    }

    /** Password and WeChat sign-in end alike. */
    private val loginCallback = object : ApiCallback<UserBean> {
        override fun onSuccess(result: UserBean) {
            // Saved before LOGIN_MSG goes out, so subscribers see the new session.
            UserSessionUtil.saveUser(result)
            dismissProgress()
            ToastUtils.showShort(R.string.login_success)
            // EventBus also delivers this to this activity's onEvent, whose LOGIN_MSG branch
            // finishes the activity, so success needs no finish call here.
            EventBus.getDefault().post(MessageEvent(MessageType.LOGIN_MSG))
        }

        // Shows no message of its own; only the dialog is closed.
        override fun onFailure(e: ApiException) {
            dismissProgress()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        // Types other than these three reach the empty else and are ignored.
        when (event.type) {
            MessageType.LOGIN_MSG -> finish()
            MessageType.REGISTER_MSG -> {
                // For an event without a map, the as? casts give a null phone instead of throwing.
                val phone = (event.data as? HashMap<*, *>)?.get("phone") as? String
                phoneInputView.setText(phone)
            }
            MessageType.WX_AUTH_MSG -> {
                // An empty code is a failed sign-in that WXEntryActivity has already told.
                val code = event.data["code"]
                // Answers whose state is not "login" are left alone, so a WeChat request started
                // elsewhere does not sign in here.
                if (event.data["state"] == "login" && !code.isNullOrEmpty()) {
                    showProgress(R.string.logining)
                    authViewModel.loginWithThirdParty("wx", code, loginCallback)
                }
            }
            else -> {}
        }
    }

    companion object {
        /**
         * Needs no extras; the screen starts empty.
         */
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, LoginActivity::class.java))
        }
    }
}
