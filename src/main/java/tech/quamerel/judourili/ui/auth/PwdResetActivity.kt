/*
 * Screen for changing the password: three PwdInputView fields for the old, new and confirmed
 * password feed submitPwdChange. That method validates locally and then calls
 * AuthViewModel.changePassword while a progress indicator is shown. A keyboard-visibility listener
 * tracks the soft keyboard in keyboardVisible and, once the keyboard closes and stays closed,
 * moves focus to the root layout. onPreInit must run first because it inflates the layout and
 * assigns every lateinit view that the listeners and the submit path read. The back control
 * finishes the activity, and the confirm control triggers submission.
 */
package tech.quamerel.judourili.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ToastUtils
import tech.quamerel.judourili.util.onClick
import javax.inject.Inject
import app.image.KeyboardVisibilityListener
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.util.StringPatternChecker
import tech.quamerel.judourili.viewmodel.AuthViewModel

class PwdResetActivity : BaseActivity() {
    companion object {
        /**
         * Starts this screen with no extras; nothing in the activity reads intent data.
         */
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, PwdResetActivity::class.java)
            activity.startActivity(intent)
        }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Created lazily on first access in submitPwdChange, so viewModelFactory must be set before
     * the first submission.
     */
    private val mAuthViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(AuthViewModel::class.java)
    }
    private lateinit var mRootLayout: ConstraintLayout
    private lateinit var mPwdOldInputView: PwdInputView
    private lateinit var mPwdNewInputView: PwdInputView
    private lateinit var mPwdConfirmInputView: PwdInputView
    /**
     * Shared between the keyboard callbacks and the delayed check in onKeyboardClosed.
     */
    private var keyboardVisible = false

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)

        setContentView(R.layout.activity_pwd_reset)

        mRootLayout = findViewById(R.id.cl_root_container)
        mPwdOldInputView = findViewById(R.id.view_auth_pwd_old)
        mPwdNewInputView = findViewById(R.id.view_auth_pwd_new)
        mPwdConfirmInputView = findViewById(R.id.view_auth_pwd_confirm)
        KeyboardVisibilityListener(this).setListener(object : KeyboardVisibilityListener.KeyboardListener {
            override fun onKeyboardOpened(keyboardHeightInPx: Int) {
                keyboardVisible = true
            }

            override fun onKeyboardClosed(keyboardHeightInPx: Int) {
                keyboardVisible = false

                // If the keyboard reopens within 250 ms, keyboardVisible is true again and the
                // check skips the focus change. Focus moves to the root layout only when the
                // keyboard stays closed for the whole 250 ms.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!keyboardVisible) {
                        focusRootLayout()
                    }
                }, 250)
            }

        })

        findViewById<View>(R.id.view_action_bar_back).onClick {
            finish()
        }
        findViewById<View>(R.id.tv_auth_confirm).onClick {
            submitPwdChange()
        }
    }

    private fun focusRootLayout() {
        mRootLayout.requestFocus()
    }

    private fun hideKeyboard() {
        val inputMethod = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the root layout's window token, so it works whichever field currently holds focus.
        inputMethod.hideSoftInputFromWindow(mRootLayout.windowToken, 0)
    }

    private fun submitPwdChange() {
        // Runs first, so the keyboard is dismissed even when a check below fails and returns
        // early.
        hideKeyboard()
        // The checks run in order and stop at the first failure with a single toast; the network
        // call is reached only when all three pass.
        if (!StringPatternChecker.isValidPassword(mPwdOldInputView.getText())) {
            ToastUtils.showShort(R.string.invalid_old_pwd_tips)
            return
        }
        if (!StringPatternChecker.isValidPassword(mPwdNewInputView.getText())) {
            ToastUtils.showShort(R.string.invalid_new_pwd_tips)
            return
        }
        // Compares the two strings by value. With new "abc12345" and confirm "abc1234", the
        // mismatch toast is shown and nothing is sent.
        if (mPwdNewInputView.getText() != mPwdConfirmInputView.getText()) {
            ToastUtils.showShort(R.string.pwd_not_equal_tips)
            return
        }
        showProgress(R.string.loading)
        mAuthViewModel.changePassword(mPwdOldInputView.getText(), mPwdNewInputView.getText(), null, null, null, object: ApiCallback<BlankBean> {
            // Only the progress indicator is dismissed; the screen stays open with the entered
            // values.
            override fun onFailure(e: ApiException) {
                dismissProgress()
            }

            override fun onSuccess(any: BlankBean) {
                // A non-empty server message takes precedence over the default success text.
                if (any.message.isNullOrEmpty()) {
                    ToastUtils.showShort(R.string.pwd_set_success)
                } else {
                    ToastUtils.showShort(any.message!!)
                }
                // The progress indicator stays up for 350 ms after the toast, and then the screen
                // closes. Posting to the main looper keeps this view work on the UI thread.
                Handler(Looper.getMainLooper()).postDelayed({
                    dismissProgress()
                    finish()
                }, 350)
            }

        })

    }
}
