/*
 * Runs one screen that gathers a verification code, a new password, or both, for six numbered
 * scenes and submits them through AuthViewModel. Navigator.startActivity passes the scene, phone
 * and token as intent extras. onPreInit reads them once, and they decide which input views are
 * shown and which branch submitForm takes. CodeInputView calls back into canStartCountdown, which
 * checks the phone and asks for a code to be sent; SendCodeCallback handles the reply. On success
 * a submit branch stores account details in SPUtil, posts an EventBus message or sets result 200,
 * then finishes; on failure it only dismisses progress.
 */
package tech.quamerel.judourili.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import tech.quamerel.judourili.util.onClick
import app.image.KeyboardVisibilityListener
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.BindInfoBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.StringPatternChecker
import tech.quamerel.judourili.util.TaskUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.AuthViewModel
import javax.inject.Inject

/**
 *  Description:   设置密码
 */
class PwdSetActivity : BaseActivity(), CodeInputView.CodeClickListener {

    /**
     * Must be injected before authViewModel is first read, because the lazy initializer uses it.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * These four views are assigned in onPreInit. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var codeInputView: CodeInputView
    private lateinit var pwdInputView: PwdInputView
    private lateinit var pwdConfirmInputView: PwdInputView

    // 密码设置场景
    // 0-账号密码登录,1-通过 token 绑定手机号,2-注册,3-绑定手机号,4-账号重置密码,5-更换手机号
    private var scene: Int = 0
    /**
     * May be null. Scenes 2 to 5 send it to the server and scenes 2 to 4 show it in the
     * description.
     */
    private var phone: String? = null
    /**
     * May be null. Only scenes 0 and 1 send it: as the login credential, or for binding.
     */
    private var token: String? = null

    /**
     * Shared between the two keyboard callbacks and the delayed runnable. It lets a keyboard
     * reopened within 250 ms cancel the pending focus reset.
     */
    private var keyboardShown = false

    /**
     * Built on first use, after injection has set viewModelFactory.
     */
    private val authViewModel: AuthViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(AuthViewModel::class.java)
    }

    companion object Navigator {
        fun startActivity(
            activity: Activity?,
            scene: Int,
            phone: String? = null,
            token: String? = null
        ) {
            // A null activity is ignored silently, and nothing is started.
            if (activity == null) return
            val intent = Intent(activity, PwdSetActivity::class.java)
            intent.putExtra("scene", scene)
            intent.putExtra("phone", phone)
            intent.putExtra("token", token)
            // Scenes 1, 3 and 5 expect a reply, so they start with request code 200. Their submit
            // branches answer with setResult(200, intent). Scenes 0, 2 and 4 finish without a
            // result.
            if (scene == 1 || scene == 3 || scene == 5) {
                activity.startActivityForResult(intent, 200)
            } else {
                activity.startActivity(intent)
            }
        }
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_pwd_set)

        // A missing extra falls back to scene 0, which gives the password-login layout and submit
        // path.
        scene = intent.getIntExtra("scene", 0)
        phone = intent.getStringExtra("phone")
        token = intent.getStringExtra("token")

        rootLayout = findViewById(R.id.cl_root_container)
        codeInputView = findViewById(R.id.view_auth_code)
        pwdInputView = findViewById(R.id.view_auth_pwd)
        pwdConfirmInputView = findViewById(R.id.view_auth_pwd_confirm)
        codeInputView.codeClickListener = this

        KeyboardVisibilityListener(this).setListener(object :
            KeyboardVisibilityListener.KeyboardListener {
            override fun onKeyboardClosed(height: Int) {
                keyboardShown = false
                // Waits 250 ms before clearing focus. If the keyboard reopens in that window, for
                // example when focus moves to another input, keyboardShown is true again and focus
                // is left alone.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!keyboardShown) {
                        // 输入框失去焦点
                        rootLayout.requestFocus()
                    }
                }, 250L)
            }

            override fun onKeyboardOpened(height: Int) {
                keyboardShown = true
            }
        })

        // Scenes 0 and 1 hide the code view. Scenes 2 to 4 keep all three inputs and append the
        // phone to the description. Scene 5 hides both password views, so only the code view
        // remains. Any other value keeps the layout's default texts.
        if (scene == 0 || scene == 1) {
            // 账号密码登录、通过 token 绑定手机号不需要验证码
            codeInputView.visibility = View.GONE
            findViewById<TextView>(R.id.tv_pwd_set_desc).setText(R.string.pwd_set_activity_desc_1)
        } else if (scene == 2 || scene == 3 || scene == 4) {
            // 显示手机号
            val desc = String.format(
                "%s%s",
                StringUtils.getString(R.string.pwd_set_activity_desc_2), phone
            )
            findViewById<TextView>(R.id.tv_pwd_set_desc).text = desc
        } else if (scene == 5) {
            // 更换手机号
            pwdInputView.visibility = View.GONE
            pwdConfirmInputView.visibility = View.GONE
            findViewById<TextView>(R.id.tv_pwd_set_title).setText(R.string.pwd_set_activity_title_1)
            val desc = String.format(
                "%s%s",
                StringUtils.getString(R.string.pwd_set_activity_desc_2), phone
            )
            findViewById<TextView>(R.id.tv_pwd_set_desc).text = desc
        }


        // 返回按钮
        val actionBack = findViewById<View>(R.id.view_action_bar_back)
        actionBack.onClick { finish() }

        // 帮助按钮
        val actionHelp = findViewById<View>(R.id.view_action_bar_help)
        actionHelp.onClick {
            hideSoftInput()
            JumpRouter.openWebView(this)
        }


        // 提交按钮
        val confirm = findViewById<TextView>(R.id.tv_auth_confirm)
        confirm.onClick { submitForm() }
    }

    /**
     * Called by CodeInputView through CodeClickListener. Outside the "CHN" region the phone only
     * has to be non-blank. For "CHN" it must pass isPhoneNumber. Returning false means no code
     * request was sent.
     */
    override fun canStartCountdown(): Boolean {
        // countryCode
        val countryCode = SPUtil.getInstance().getLastUsedPhoneRegionCode()
        if (countryCode != "CHN") {
            if (phone.isNullOrBlank()) {
                ToastUtils.showShort(R.string.invalid_phone_tips)
                return false
            }
            val p = phone ?: ""
            if (p.isEmpty()) {
                ToastUtils.showShort(R.string.invalid_phone_tips)
                return false
            }
        } else {
            if (!StringPatternChecker.isPhoneNumber(phone)) {
                ToastUtils.showShort(R.string.invalid_phone_tips)
                return false
            }
        }
        // This local shadows the field, so the when block reads this.scene. Scene 2 maps to
        // "register" and scene 4 to "reset_pwd". Every other scene, including 3 and 5, sends
        // "bind".
        var scene = "bind"
        when {
            this.scene == 2 -> scene = "register"
            this.scene == 4 -> scene = "reset_pwd"
        }
        // Returns true as soon as the request is issued, without waiting for the server's reply.
        authViewModel.verifyCode(phone, countryCode, scene, SendCodeCallback())
        return true
    }

    private fun validateCode(): Boolean {
        // Only a four-digit code passes. Otherwise a toast is shown and false is returned.
        if (!StringPatternChecker.isFourDigitCode(codeInputView.getText())) {
            ToastUtils.showShort(R.string.invalid_code_tips)
            return false
        }
        return true
    }

    /**
     * The pattern check comes before the equality check, so only the first failure is toasted. For
     * example, a weak password that also mismatches shows only invalid_pwd_tips.
     */
    private fun validatePassword(): Boolean {
        if (!StringPatternChecker.isValidPassword(pwdInputView.getText())) {
            ToastUtils.showShort(R.string.invalid_pwd_tips)
            return false
        }

        if (pwdInputView.getText() != pwdConfirmInputView.getText()) {
            ToastUtils.showShort(R.string.pwd_not_equal_tips)
            return false
        }
        return true
    }

    private fun validateInputs(): Boolean {
        // Short-circuits in order: an invalid code stops the check before the password is looked
        // at.
        if (!validateCode()) return false
        if (!validatePassword()) return false
        return true
    }

    /**
     * 强制隐藏软键盘
     */
    private fun hideSoftInput() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the root layout's window token with flag 0 to close whatever keyboard this window
        // has open.
        imm.hideSoftInputFromWindow(rootLayout.windowToken, 0)
    }

    /**
     * Hides the keyboard first, then picks a branch by scene. A scene outside 0 to 5 matches no
     * branch and does nothing.
     */
    private fun submitForm() {
        hideSoftInput()
        when (scene) {
            0 -> {
                // 账号密码登录
                if (!validatePassword()) return
                showProgress(R.string.logining)
                authViewModel.loginWithPassword(token,
                    pwdInputView.getText(),
                    object : ApiCallback<UserBean> {
                        override fun onSuccess(result: UserBean) {
                            // The user is saved before LOGIN_MSG is posted and the screen
                            // finishes.
                            UserSessionUtil.saveUser(result)
                            ToastUtils.showShort(getString(R.string.login_success))
                            SPUtil.getInstance()
                                .setRecentLoginType("phone")
                            dismissProgress()
                            // 发出登录成功通知
                            EventBus.getDefault().post(MessageEvent(MessageType.LOGIN_MSG))
                            finish()
                        }

                        // Failure only dismisses progress and shows no toast here. The form stays
                        // open so the user can retry.
                        override fun onFailure(e: ApiException) {
                            dismissProgress()
                        }
                    })
            }
            1 -> {
                // 通过 token 绑定手机号
                if (!validatePassword()) return
                showProgress(R.string.binding)
                // Binds with the token and the password only. The stored phone, region code and
                // region number are then taken from the server's result, not from the intent.
                authViewModel.bindThirdParty(token,
                    pwdInputView.getText(),
                    object : ApiCallback<BindInfoBean> {
                        override fun onSuccess(result: BindInfoBean) {
                            ToastUtils.showShort(R.string.phone_bind_success)
                            SPUtil.getInstance().setBindPhone(true)
                            SPUtil.getInstance().setRecentLoginPhone(result.phone)
                            SPUtil.getInstance()
                                .setLastUsedPhoneRegionCode(result.countryCode)
                            SPUtil.getInstance()
                                .setLastUsedPhoneRegionNumber(result.countryNumber)
                            TaskUtil.getInstance().handleTask(10)
                            dismissProgress()
                            // The caller started this screen for a result, so the BindInfoBean
                            // goes back under "phone_bind_info" with result code 200.
                            val intent = Intent()
                            val bundle = Bundle()
                            bundle.putParcelable("phone_bind_info", result)
                            intent.putExtras(bundle)
                            setResult(200, intent)
                            finish()
                        }

                        override fun onFailure(e: ApiException) {
                            dismissProgress()
                        }
                    })
            }
            2 -> {
                // 注册
                if (!validateInputs()) return
                showProgress(R.string.registering)
                authViewModel.registerUser(
                    phone, codeInputView.getText(), pwdInputView.getText(),
                    object : ApiCallback<UserBean> {
                        override fun onSuccess(result: UserBean) {
                            dismissProgress()
                            // 发出注册成功通知
                            val data = HashMap<String, String>()
                            // The registered phone travels with REGISTER_MSG under the key
                            // "phone".
                            data["phone"] = phone!!
                            EventBus.getDefault().post(MessageEvent(MessageType.REGISTER_MSG, data))
                            finish()
                        }

                        override fun onFailure(e: ApiException) {
                            dismissProgress()
                        }
                    })
            }
            3 -> {
                // 绑定手机号
                if (!validateInputs()) return
                showProgress(R.string.loading)
                // Sends the intent phone, the stored region code, both password fields and the
                // code. On success the recent login phone is this intent phone, unlike scene 1,
                // which uses result.phone.
                authViewModel.bindAccount(phone,
                    SPUtil.getInstance().getLastUsedPhoneRegionCode(),
                    pwdInputView.getText(),
                    pwdConfirmInputView.getText(),
                    codeInputView.getText(),
                    object : ApiCallback<BindInfoBean> {
                        override fun onSuccess(result: BindInfoBean) {
                            ToastUtils.showShort(R.string.phone_bind_success)
                            SPUtil.getInstance().setBindPhone(true)
                            SPUtil.getInstance()
                                .setRecentLoginPhone(this@PwdSetActivity.phone)
                            SPUtil.getInstance()
                                .setLastUsedPhoneRegionCode(result.countryCode)
                            SPUtil.getInstance()
                                .setLastUsedPhoneRegionNumber(result.countryNumber)
                            TaskUtil.getInstance().handleTask(10)
                            dismissProgress()
                            val intent = Intent()
                            val bundle = Bundle()
                            bundle.putParcelable("phone_bind_info", result)
                            intent.putExtras(bundle)
                            setResult(200, intent)
                            finish()
                        }

                        override fun onFailure(e: ApiException) {
                            dismissProgress()
                        }
                    })
            }
            4 -> {
                // 账号重置密码
                if (!validateInputs()) return
                showProgress(R.string.loading)
                // Same inputs as scene 3, but it changes the password. The reply is a BlankBean
                // and carries no bind info.
                authViewModel.changePassword(phone,
                    SPUtil.getInstance().getLastUsedPhoneRegionCode(),
                    pwdInputView.getText(),
                    pwdConfirmInputView.getText(),
                    codeInputView.getText(),
                    object : ApiCallback<BlankBean> {
                        override fun onSuccess(result: BlankBean) {
                            // A non-empty server message is shown in preference to the local
                            // pwd_set_success text.
                            if (!result.message.isNullOrEmpty()) {
                                ToastUtils.showShort(result.message!!)
                            } else {
                                ToastUtils.showShort(R.string.pwd_set_success)
                            }
                            dismissProgress()
                            // 发出重置密码成功通知
                            EventBus.getDefault().post(MessageEvent(MessageType.PWD_FIND_MSG))
                            finish()
                        }

                        override fun onFailure(e: ApiException) {
                            dismissProgress()
                        }

                    })
            }
            5 -> {
                // 更换手机号
                if (!validateCode()) return
                showProgress(R.string.loading)
                authViewModel.bindPhone(phone,
                    SPUtil.getInstance().getLastUsedPhoneRegionCode(),
                    codeInputView.getText(),
                    object : ApiCallback<BindInfoBean> {
                        override fun onSuccess(result: BindInfoBean) {
                            // Stores the intent phone as the recent login phone. The region values
                            // from the result are not saved in this branch.
                            SPUtil.getInstance().setRecentLoginPhone(phone)
                            ToastUtils.showShort(R.string.phone_change_success)
                            dismissProgress()
                            val intent = Intent()
                            val bundle = Bundle()
                            bundle.putParcelable("phone_bind_info", result)
                            intent.putExtras(bundle)
                            setResult(200, intent)
                            finish()
                        }

                        override fun onFailure(e: ApiException) {
                            dismissProgress()
                        }
                    })
            }
        }
    }
}
