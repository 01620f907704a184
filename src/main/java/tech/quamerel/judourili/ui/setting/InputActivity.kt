/*
 * Lets the user edit a nickname handed in by the caller, and hands the edited text back as an
 * activity result. The caller starts it through Launcher.startActivity with an
 * ActivityResultLauncher and puts the current nickname in the "nickname" extra, which onBaseCreate
 * copies into the text field. The tip line above the field gets a highlighted expiry date only
 * while UserSessionUtil reports a membership expiry later than now. Save hides the keyboard,
 * checks the length and opens a confirmation dialog. Its confirm button sets result code 300 with
 * the text under "nickname" and finishes. Closing the keyboard moves focus to the root layout.
 */
package tech.quamerel.judourili.ui.setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import app.image.KeyboardVisibilityListener
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.BasePopDialogBean
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.BasePopDialog
import tech.quamerel.judourili.util.DateUtil
import tech.quamerel.judourili.util.UserSessionUtil

class InputActivity : BaseActivity() {
    companion object Launcher {
        /**
         * The activity is started through the launcher, not startActivity, so the caller's result
         * callback receives code 300 and the "nickname" extra set in onConfirm.
         */
        fun startActivity(activity: Activity, launcher: ActivityResultLauncher<Intent>, nickname: String?) {
            val intent = Intent(activity, InputActivity::class.java)
            intent.putExtra("nickname", nickname)
            launcher.launch(intent)
        }
    }

    lateinit var rootLayout: ConstraintLayout
    lateinit var inputEditText: EditText

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        super.onBaseCreate(savedInstanceState)

        setContentView(R.layout.activity_input)

        val backActionBarItem = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val saveActionBarItem = findViewById<ActionBarItem>(R.id.view_action_bar_save)

        val tipTextView = findViewById<TextView>(R.id.tv_input_tips_time)

        // The expiry is compared in whole seconds, so the milliseconds are divided by 1000; for
        // example, 1_700_000_000_123 ms becomes 1_700_000_000.
        val currentSeconds = System.currentTimeMillis() / 1000
        val userSessionUtil = UserSessionUtil
        if (userSessionUtil.getMemberExpiredAt() > currentSeconds) {
            val part1 = StringUtils.getString(R.string.nickname_modify_tips_prefix_1)
            val part2 = StringUtils.getString(R.string.nickname_modify_tips_prefix_2)
            val part3 = DateUtil.formatDate(userSessionUtil.getMemberExpiredAt())
            val tips = String.format("%s%s%s", part1, part2, part3)
            val spannable = SpannableString(tips)
            // Highlight the date part in red
            val start = part1.length + part2.length
            // The span covers only part3 and its end offset is exclusive; for example, with part1
            // of length 10, part2 of length 5 and part3 of length 10, characters 15 to 24 are
            // colored.
            val end = start + part3.length
            spannable.setSpan(ForegroundColorSpan(Color.parseColor("#F20000")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tipTextView.text = spannable
        } else {
            // With no future expiry, only the first prefix is shown, with no date and no span.
            tipTextView.setText(R.string.nickname_modify_tips_prefix_1)
        }

        rootLayout = findViewById(R.id.cl_root_container)
        inputEditText = findViewById(R.id.et_input_edittext)

        val nickname = intent.getStringExtra("nickname")
        inputEditText.setText(nickname)

        // Closing the keyboard hands focus to the root layout, so the cursor leaves the text
        // field.
        val keyboardVisibilityListener = KeyboardVisibilityListener(this)
        keyboardVisibilityListener.setListener(object : KeyboardVisibilityListener.KeyboardListener {
            override fun onKeyboardClosed(height: Int) {
                onKeyboardDismissed(this@InputActivity)
            }

            override fun onKeyboardOpened(height: Int) {
            }
        })

        ViewClickHelper.setOnClick(backActionBarItem) {
            finish()
        }
        ViewClickHelper.setOnClick(saveActionBarItem) {
            onSaveClicked(this@InputActivity)
        }
    }

    private fun requestRootFocus() {
        rootLayout.requestFocus()
    }

    private fun hideKeyboard() {
        val inputMethodService = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodService.hideSoftInputFromWindow(rootLayout.windowToken, 0)
    }

    private fun submitNickname() {
        hideKeyboard()

        // The length is taken on untrimmed text, so "A" is rejected with a toast while "A "
        // passes; the keyboard is already hidden either way.
        if (inputEditText.text.toString().length < 2) {
            ToastUtils.showShort(R.string.nickname_too_short)
            return
        }
        // This stops a dialog from being shown on an activity that is already closing.
        if (isFinishing) {
            return
        }

        val bean = BasePopDialogBean().also {
            it.title = StringUtils.getString(R.string.nickname_modify_desc)
        }
        // The dialog gets the save label as its title, one body item with the description, and two
        // button labels, cancel then confirm; only onConfirm is overridden here.
        val confirmDialog = BasePopDialog(this@InputActivity, StringUtils.getString(R.string.save), listOf(bean),
            null, listOf(StringUtils.getString(R.string.nickname_modify_cancel),
                StringUtils.getString(R.string.confirm)),null)
        confirmDialog.setListener(object : BasePopDialog.Listener() {
            override fun onConfirm(dialog: BasePopDialog?) {
                // Return the new nickname to the caller
                val intent = Intent()
                val bundle = Bundle()
                // The text is read when confirm is pressed, not when save was tapped.
                bundle.putString("nickname", inputEditText.text.toString())
                intent.putExtras(bundle)
                // The result code is 300 rather than RESULT_OK, so the caller must check for 300
                // to accept the nickname.
                setResult(300, intent)
                finish()
            }

        }).showDialog()
    }

    /**
     * This and onSaveClicked only forward to the given activity's private helpers.
     */
    private fun onKeyboardDismissed(activity: InputActivity) {
        activity.requestRootFocus()
    }

    private fun onSaveClicked(activity: InputActivity) {
        activity.submitNickname()
    }
}
