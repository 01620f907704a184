/*
 * Shows and edits the account's security settings. onResume fetches the bind info into bindInfo
 * and the phone label. The phone row reads bindInfo to choose between binding and rebinding, so a
 * tap before the first fetch returns counts as unbound. The WeChat button only sends an auth
 * request; the answer comes back as an event handled in onEvent, which sends the code to the
 * server. Deleting goes through a password dialog, and on success the session is cleared and
 * LOGOUT_MSG is posted before the screen closes.
 */
package tech.quamerel.judourili.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ToastUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.BindInfoBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.AccountDeleteDialog
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ShareUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.AuthViewModel
import javax.inject.Inject

/**
 * Account security: the bound phone (bind or change it), the password and deleting the account.
 * Deleting asks for the password; once the server accepts it the local session ends. WeChat is
 * bound through WXEntryActivity's WX_AUTH_MSG.
 */
class SecurityActivity : BaseActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Created on first use, which must come after injection has filled viewModelFactory.
     */
    private val authViewModel: AuthViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(AuthViewModel::class.java)
    }

    private lateinit var phoneTextView: TextView
    /**
     * Stays null until a getBindInfo call succeeds; a failed call leaves it as it was.
     */
    private var bindInfo: BindInfoBean? = null

    override fun usesEventBus(): Boolean = true

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_security)
        phoneTextView = findViewById(R.id.tv_security_phone)
        findViewById<View>(R.id.view_action_bar_back).setOnClickListener { finish() }
        findViewById<View>(R.id.cl_security_phone).setOnClickListener {
            // A null bindInfo and an empty phone both count as unbound and open the bind screen;
            // only a non-empty phone leads to rebinding.
            if (bindInfo?.phone.isNullOrEmpty()) JumpRouter.openBindPhone(this) else JumpRouter.openPhoneRebind(this)
        }
        findViewById<View>(R.id.tv_security_pwd).setOnClickListener { JumpRouter.openPwdReset(this) }
        findViewById<View>(R.id.tv_security_delete).setOnClickListener { showDeleteDialog() }
        // onEvent acts only on messages whose state is "bind", the same string that is sent here.
        findViewById<View>(R.id.tv_security_wechat).setOnClickListener { ShareUtil.getInstance().sendWxAuth("bind") }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every return, so a phone bound or changed meanwhile shows up.
        authViewModel.getBindInfo(object : ApiCallback<BindInfoBean> {
            override fun onSuccess(result: BindInfoBean) {
                bindInfo = result
                // A null phone shows the unbound text; an empty non-null phone is shown as it is.
                phoneTextView.text = result.phone ?: getString(R.string.security_phone_unbound)
            }

            // On failure the label and bindInfo keep what they held before.
            override fun onFailure(e: ApiException) {}
        })
    }

    /** WeChat's answer to the bind request; an empty code is a failure WXEntryActivity has already told. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        val code = event.data?.get("code")
        // Returns unless all three hold: the message is WX_AUTH_MSG, its state is "bind", and it
        // carries a non-empty code.
        if (event.type != MessageType.WX_AUTH_MSG || event.data["state"] != "bind" || code.isNullOrEmpty()) return
        showProgress(R.string.binding)
        authViewModel.bindWechat(code, null, object : ApiCallback<BindInfoBean> {
            override fun onSuccess(result: BindInfoBean) {
                dismissProgress()
                ToastUtils.showShort(R.string.phone_bind_success)
            }

            override fun onFailure(e: ApiException) {
                // A failure only hides the progress; this screen shows no message for it.
                dismissProgress()
            }
        })
    }

    private fun showDeleteDialog() {
        // Showing a dialog on a finishing activity would fail, so the click is dropped.
        if (isFinishing) return
        AccountDeleteDialog(this).setListener(object : AccountDeleteDialog.AccountDeleteListener() {
            override fun onConfirm(password: String) {
                showProgress(R.string.loading)
                // The session ends only after this call succeeds; a failure just hides the
                // progress and leaves the user logged in.
                authViewModel.verifyPassword(password, object : ApiCallback<BlankBean> {
                    override fun onSuccess(result: BlankBean) {
                        dismissProgress()
                        if (!result.message.isNullOrEmpty()) ToastUtils.showShort(result.message!!)
                        // Local data is cleared before LOGOUT_MSG is posted, so subscribers that
                        // react to the message already see a logged-out state.
                        UserSessionUtil.clearUserData()
                        EventBus.getDefault().post(MessageEvent(MessageType.LOGOUT_MSG))
                        finish()
                    }

                    override fun onFailure(e: ApiException) {
                        dismissProgress()
                    }
                })
            }
        }).show()
    }

    companion object {
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, SecurityActivity::class.java))
        }
    }
}
