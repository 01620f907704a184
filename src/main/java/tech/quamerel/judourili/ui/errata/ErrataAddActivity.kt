/*
 * Lets the user write one errata entry and submit it, then hands the created record back to the
 * screen that opened it. startActivity launches it through the caller's ActivityResultLauncher
 * with type and host id extras, and onPreInit reads those back, inflates the layout and wires the
 * back and commit buttons. submitErrata checks the text, blocks double sends with the submitting
 * flag, and on success returns the ErrataBean under "errata_data" with result code 100 before
 * finishing.
 */
package tech.quamerel.judourili.ui.errata

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ToastUtils
import javax.inject.Inject
import app.image.KeyboardVisibilityListener
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.ErrataBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.viewmodel.ErrataViewModel

class ErrataAddActivity : BaseActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    private lateinit var rootLayout: ConstraintLayout
    private lateinit var contentEditText: EditText
    private var errataType: String? = null
    private var hostId: String? = null
    /**
     * Set when a request is sent and cleared only on failure; on success the activity finishes, so
     * extra taps after a successful send are ignored.
     */
    private var submitting = false

    /**
     * Created on first use in submitErrata, so viewModelFactory must already be injected then; as
     * a lateinit it would throw if read earlier.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ErrataViewModel::class.java)
    }

    private fun requestRootFocus() {
        rootLayout.requestFocus()
    }

    private fun submitErrata() {
        // Focus leaves the EditText before validation, whatever the outcome.
        requestRootFocus()
        // Whitespace-only input such as "   " trims to empty and only shows a toast; the
        // submitting flag is left untouched.
        if (contentEditText.text == null || contentEditText.text.toString().trim().isEmpty()) {
            ToastUtils.showShort(R.string.please_input_content)
            return
        }
        // Checked after validation, so a second tap while a request is pending does nothing.
        if (submitting) {
            return
        }
        submitting = true
        showProgress(R.string.sending)
        // The untrimmed text is sent; the result arrives in the callback below.
        viewModel.addErrata(errataType,
            hostId,
            contentEditText.text.toString(),
            object : ApiCallback<ErrataBean> {
                override fun onSuccess(bean: ErrataBean) {
                    ToastUtils.showShort(R.string.errata_add_success)
                    // The progress stays up for 350 ms while the success toast shows, then the
                    // result is set and the activity closes.
                    Handler(Looper.getMainLooper()).postDelayed({
                        dismissProgress()
                        val resultIntent = Intent()
                        var bundle = Bundle()
                        bundle.putParcelable("errata_data", bean)
                        resultIntent.putExtras(bundle)
                        // ErrataRecordsActivity accepts only result code 100 and reads the bean
                        // back from "errata_data".
                        setResult(100, resultIntent)
                        finish()
                    }, 350)
                }

                override fun onFailure(e: ApiException) {
                    // Resetting the flag lets the user tap commit again; no message is shown here.
                    dismissProgress()
                    submitting = false
                }
            })
    }

    override fun onPreInit(bundle: Bundle?) {
        super.onPreInit(bundle)
        errataType = intent.getStringExtra("errata_type")
        hostId = intent.getStringExtra("host_id")

        setContentView(R.layout.activity_errata_add)
        rootLayout = findViewById(R.id.cl_root_container)
        contentEditText = findViewById(R.id.et_errata_add)

        val backView = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val commitView = findViewById<ActionBarItem>(R.id.view_action_bar_commit)
        backView.setOnClickListener { finish() }
        commitView.setOnClickListener { submitErrata() }

        // Closing the keyboard moves focus back to the root layout; opening it needs no action.
        KeyboardVisibilityListener(this).setListener(object : KeyboardVisibilityListener.KeyboardListener {
            override fun onKeyboardOpened(keyboardHeightInPx: Int) {

            }
            override fun onKeyboardClosed(keyboardHeightInPx: Int) {
                requestRootFocus()
            }
        })
    }

    companion object {

        /**
         * The launcher must be registered by the caller so the result code 100 and the bean reach
         * its callback.
         */
        fun startActivity(activity: Activity, launcher: ActivityResultLauncher<Intent>, errataType: String?,
                          hostId: String?) {
            val intent = Intent(activity, ErrataAddActivity::class.java)
            intent.putExtra("errata_type", errataType)
            intent.putExtra("host_id", hostId)
            launcher.launch(intent)
        }
    }
}
