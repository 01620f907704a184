/*
 * Collects a phone number with its region, asks AuthViewModel to send a verification code, and on
 * success opens PwdSetActivity in a mode chosen from the scene. The scene_type extra (0, 1 or 2)
 * picks the title texts, the scene string sent with the request and the PwdSetActivity mode. The
 * region shown and sent comes from SPUtil and is rewritten whenever a region is picked in
 * RegionChooseDialog. A BindInfoBean that comes back under request 200 is passed on to this
 * screen's caller, and a PWD_FIND_MSG event closes the screen.
 */
package tech.quamerel.judourili.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ToastUtils
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.util.onClick
import javax.inject.Inject
import app.image.KeyboardVisibilityListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.BindInfoBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.RegionBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.RegionChooseDialog
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.StringPatternChecker
import tech.quamerel.judourili.viewmodel.AuthViewModel

/**
 * get the verify code for a phone number and forward to [PwdSetActivity]
 * how to use:
 * [Launcher.startActivity]
 */
class PhoneBindActivity: BaseActivity(), PhoneInputView.RegionClickListener {

    //views
    private lateinit var rootLayout: ConstraintLayout

    private lateinit var phoneInputView: PhoneInputView

    //data
    @Inject lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Lazy, so the factory is read only after injection has filled it; obtainAuthViewModel hands
     * this one activity-scoped instance to both the send request and the region dialog.
     */
    private val authViewModelLazy = lazy {
        ViewModelProvider(this, viewModelFactory).get(AuthViewModel::class.java)
    }

    private fun obtainAuthViewModel(): AuthViewModel {
        return authViewModelLazy.value
    }

    //vars
    private var sceneType = 0

    private fun closeActivity() {
        finish()
    }

    /**
     * return a requestFocus to the root layout for purpose of closing keyboard
     */
    private fun requestRootFocus() {
        // Takes focus away from the input fields; called when the keyboard closes and before the
        // region dialog opens.
        rootLayout.requestFocus()
    }

    private fun hideKeyboard() {
        val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the root layout's window token, so rootLayout must already be bound in onPreInit.
        im.hideSoftInputFromWindow(rootLayout.windowToken, 0)
    }

    override fun usesEventBus(): Boolean = true

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)

        //views and data
        setContentView(R.layout.activity_phone_bind)
        // Defaults to 0 when the extra is absent; any value other than 0, 1 or 2 keeps the
        // layout's own texts and opens no next screen after a successful send.
        sceneType = intent.getIntExtra("scene_type", 0)
        rootLayout = findViewById(R.id.cl_root_container)

        phoneInputView = findViewById(R.id.view_auth_phone)
        phoneInputView.setClickListener(this)
        //init the region code
        val regionCode = String.format("+%s", SPUtil.getInstance().lastUsedPhoneRegionNumber)
        phoneInputView.setRegion(regionCode)

        when(sceneType) {
            0 -> {
                findViewById<TextView>(R.id.tv_phone_bind_title).setText(R.string.phone_bind_activity_title)
                findViewById<TextView>(R.id.tv_phone_bind_desc).setText(R.string.phone_bind_activity_desc)
            }
            1 -> {
                findViewById<TextView>(R.id.tv_phone_bind_title).setText(R.string.phone_change_activity_title)
                findViewById<TextView>(R.id.tv_phone_bind_desc).setText(R.string.phone_change_activity_desc)
            }
            2 -> {
                findViewById<TextView>(R.id.tv_phone_bind_title).setText(R.string.pwd_find_activity_title)
                findViewById<TextView>(R.id.tv_phone_bind_desc).setText(R.string.pwd_find_activity_desc)
            }
        }

        //monitor keyboard popup
        val listener = KeyboardVisibilityListener(this)
        listener.setListener(object : KeyboardVisibilityListener.KeyboardListener {
            override fun onKeyboardOpened(keyboardHeight: Int) {

            }

            override fun onKeyboardClosed(keyboardHeight: Int) {
                requestRootFocus()
            }
        })

        //click listeners
        val backView = findViewById<View>(R.id.view_action_bar_back)
        backView.onClick {
            closeActivity()
        }

        val sendMessageView = findViewById<TextView>(R.id.tv_auth_send_message)
        sendMessageView.onClick {
            sendVerifyCode()
        }
    }

    private fun sendVerifyCode() {
        hideKeyboard()

        val phoneNumber = phoneInputView.getText()

        // Only the CHN region gets a full pattern check; any other region rejects only blank
        // input.
        if (SPUtil.getInstance().lastUsedPhoneRegionCode == "CHN") {
            if (!StringPatternChecker.isPhoneNumber(phoneNumber)) {
                ToastUtils.showShort(R.string.invalid_phone_tips)
                return
            }
        } else {
            if (phoneNumber.isBlank() || phoneNumber.isEmpty()) {
                ToastUtils.showShort(R.string.invalid_phone_tips)
                return
            }
        }

        // Both callbacks below dismiss this progress: onFailure first thing, onSuccess after the
        // toast.
        showProgress(R.string.loading)

        // Scenes 0 and 1 both send bind and scene 2 sends reset_pwd; an unknown scene also falls
        // back to bind.
        val scene = when(sceneType) { 1 -> "bind"; 2 -> "reset_pwd"; else -> "bind" }
        //send verify code
        obtainAuthViewModel().verifyCode(phoneNumber,
            SPUtil.getInstance().lastUsedPhoneRegionCode,
            scene,
            object : ApiCallback<BlankBean> {
                override fun onFailure(e: ApiException) {
                    dismissProgress()
                    //only handle error code 100004
                    if (e.code == 100004) {
                        finish()
                    }
                }

                override fun onSuccess(blankBean: BlankBean) {
                    val msg = blankBean.message
                    if (!msg.isNullOrEmpty()) ToastUtils.showShort(msg)

                    dismissProgress()

                    //jump to the next activity
                    when(sceneType) {
                        0 -> { PwdSetActivity.startActivity(
                            this@PhoneBindActivity,
                            3,
                            phoneNumber
                        ) }

                        1 -> { PwdSetActivity.startActivity(
                            this@PhoneBindActivity,
                            5,
                            phoneNumber
                        ) }

                        2 -> PwdSetActivity.startActivity(
                            this@PhoneBindActivity,
                            4,
                            phoneNumber
                        )
                    }
                }
            })
    }

    override fun onRegionClick() {
        requestRootFocus()

        // Skips the dialog while the activity is closing, so it is never attached to a finishing
        // window.
        if (!isFinishing) {
            RegionChooseDialog(this)
                .setModelProvider(object : RegionChooseDialog.ViewModelProvider2 {
                    override fun getViewModel(): AuthViewModel {
                        return obtainAuthViewModel()
                    }
                })
                .setPickListener(object : RegionChooseDialog.RegionPickListener {
                    override fun onRegionPicked(region: RegionBean?) {
                        // A null pick stores empty strings for both code and number, and the next
                        // send then uses that empty region code.
                        SPUtil.getInstance().lastUsedPhoneRegionCode = region?.code ?: ""
                        SPUtil.getInstance().lastUsedPhoneRegionNumber = region?.number ?: ""

                        //update the region view
                        phoneInputView.setRegion(String.format("+%s", region?.number))
                    }
                })
                .show()
        }
    }

    /**
     * Request 200 carries a BindInfoBean back from an activity this one started; the early returns
     * leave this screen open and skip the super call when data, extras or the bean is missing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            200 -> {

                if (data == null) return
                val extras = data.extras?: return

                val bindInfoBean = extras.getParcelable<BindInfoBean>("phone_bind_info") ?: return

                //send result back
                val resultData = Intent()
                val bundle = Bundle()
                bundle.putParcelable("phone_bind_info", bindInfoBean)
                resultData.putExtras(bundle)

                // Result code 200, with the same bean under phone_bind_info, reaches whoever
                // launched this screen for scenes 0 and 1, which used request code 200.
                setResult(200, resultData)

                finish()
            }
            else -> {}
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs on the main thread; a PWD_FIND_MSG event closes this screen whatever the scene.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        val type = event.type
        when(type) {
            MessageType.PWD_FIND_MSG -> finish()
            else -> {}
        }
    }

    companion object Launcher {
        /**
         * open the activity for the [sceneType]
         * 0 bind phone number
         * 1 change the bind phone number
         * 2 get the verify code for reset pwd
         */
        fun startActivity(activity: Activity, sceneType: Int) {
            val intent = Intent(activity, PhoneBindActivity::class.java)
            intent.putExtra("scene_type", sceneType)

            when (sceneType) {
                // Only scenes 0 and 1 expect a result; scene 2 and any other value start without
                // one, so a BindInfoBean set as result there reaches no caller.
                0,1 -> activity.startActivityForResult(intent, 200)
                else -> activity.startActivity(intent)
            }
        }
    }

}
