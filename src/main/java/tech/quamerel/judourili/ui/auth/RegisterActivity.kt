/*
 * Collects a phone number and passes it on to PwdSetActivity. It then stays on the back stack,
 * listening on the event bus, and closes itself when REGISTER_MSG arrives, so a finished
 * registration leaves no number screen behind. The only check made here is that the field is not
 * empty; the number's format is not checked.
 */
package tech.quamerel.judourili.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.ToastUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.ui.base.BaseActivity
import javax.inject.Inject

/**
 * First step of registering: the phone number. The code and password are entered on
 * PwdSetActivity (scene 2), which registers the account and posts REGISTER_MSG.
 */
class RegisterActivity : BaseActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    private lateinit var phoneInputView: PhoneInputView

    /**
     * Must stay true for onEvent below to receive REGISTER_MSG.
     */
    override fun usesEventBus(): Boolean = true

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_register)
        phoneInputView = findViewById(R.id.view_auth_phone)
        findViewById<View>(R.id.view_action_bar_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_register_next).setOnClickListener {
            val phone = phoneInputView.getText()
            // Only an empty string is caught here; anything else goes on exactly as getText
            // returns it.
            if (phone.isEmpty()) {
                ToastUtils.showShort(R.string.login_input_empty)
            } else {
                PwdSetActivity.startActivity(this, 2, phone)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        // Every other message type is ignored, so if registering is abandoned on the next page
        // this screen stays open.
        if (event.type == MessageType.REGISTER_MSG) finish()
    }

    companion object {
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, RegisterActivity::class.java))
        }
    }
}
