/*
 * Lets the user create a reference. The form from AddSourceActivity is relabelled and prefilled
 * with a name passed in the intent. It also gets a category row that opens ReferenceCateActivity
 * through cateLauncher, which stores the returned category in selectedCate. onCoverReady checks
 * the name length, the description length and emptiness, and that a category is chosen. It then
 * makes sure any picked cover is uploaded before calling ReferenceViewModel.createReference, and a
 * successful create sends the new ReferenceBean back with result code 102 and closes the screen
 * shortly after.
 */
package tech.quamerel.judourili.ui.add

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.ReferenceCateBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.viewmodel.ReferenceViewModel

class ReferenceAddActivity : AddSourceActivity() {

    companion object Starter {

        /**
         * Opens the screen through the caller's launcher so the result arrives there; the name
         * travels as "input_title" and is read back in onBaseCreate.
         */
        fun startActivity(activity: Activity,
                          launcher: ActivityResultLauncher<Intent>,
                          name: String?) {
            launcher.launch(Intent(activity, ReferenceAddActivity::class.java).apply {
                putExtra("input_title", name)
            })
            activity.overridePendingTransition(R.anim.anim_activity_present, R.anim.anim_activity_silent)
        }

    }

    private val referenceViewModel: ReferenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ReferenceViewModel::class.java)
    }

    private lateinit var categoryContent: ConstraintLayout
    private lateinit var categoryTextView: TextView
    private var selectedCate: ReferenceCateBean? = null
    // Result code 100 is sent back by ReferenceCateActivity with the chosen category
    private val cateLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == 100) {
            result.data?.getParcelableExtra<ReferenceCateBean>("reference_cate")?.let {
                selectedCate = it
                categoryTextView.text = it.name
            }
        }
    }
    /**
     * Passes the current choice along; ReferenceCateActivity treats a non-null one as already
     * chosen and then closes without asking for confirmation.
     */
    private fun openCategoryPicker() {
        JumpRouter.toReferenceCate(this, cateLauncher, selectedCate)
    }
    override fun getUploadTag(): String = "reference"

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        super.onBaseCreate(savedInstanceState)

        categoryContent = findViewById(R.id.cl_add_category_content)
        categoryTextView = findViewById(R.id.tv_add_category)

        categoryContent.visibility = View.VISIBLE
        categoryContent.onClick { openCategoryPicker() }
        // The hint strings hold MIN, MAX and NUM placeholders that are replaced by the length
        // limits; with limits of 2 and 20, MIN becomes "2" and MAX becomes "20".
        val nameHint = StringUtils.getString(R.string.add_source_name_hint).replace("MIN", getMinNameLength().toString())
            .replace("MAX", getMaxNameLength().toString())
        val descHint = StringUtils.getString(R.string.add_source_desc_hint).replace("NUM", getMaxDescLength().toString())
        titleTextView.setText(R.string.create_reference)
        nameEditText.hint = nameHint
        descEditText.hint = descHint

        val name = intent?.getStringExtra("input_title") ?: ""
        nameEditText.setText(name)
    }

    override fun onCoverReady() {
        super.onCoverReady()

        val name = nameEditText.text?.toString() ?: ""
        // Checks run in a fixed order, and each failure shows one toast and returns before
        // anything is sent.
        if (name.length < getMinNameLength() || name.length > getMaxNameLength()) {
            ToastUtils.showShort(StringUtils.getString(R.string.add_source_name_toast).replace("MIN", getMinNameLength().toString())
                .replace("MAX", getMaxNameLength().toString()))
            return
        }

        val desc = descEditText.text?.toString() ?: ""
        if (desc.length > getMaxDescLength()) {
            // The toast reports how many characters are too many: with a limit of 200 and 230
            // typed, NUM becomes "30".
            ToastUtils.showShort(StringUtils.getString(R.string.add_source_desc_toast).replace("NUM", (desc.length - getMaxDescLength()).toString()))
            return
        }
        if (desc.isEmpty()) {
            ToastUtils.showShort(R.string.add_source_desc_empty_toast)
            return
        }
        if (selectedCate == null) {
            ToastUtils.showShort(R.string.add_source_cate_empty_toast)
            return
        }
        // Progress is shown before the cover check, so while the cover is still compressing or
        // uploading the method returns with the progress still visible.
        isWaiting = true
        showProgress(R.string.sending)
        val uploadImage = uploadImage
        if (uploadImage != null) {
            if (uploadImage.isCompressing) {
                return
            }
            // The cover still has to be uploaded before the reference can be created
            if (uploadImage.originFile != null) {
                // A picked file without a URL yet starts an upload unless one is already running;
                // createReference is reached only once imageUrl is set or when no file was picked.
                if (uploadImage.imageUrl == null) {
                    if (!uploadImage.isUploading) { uploadCover() }
                    return
                }
            }
        }

        val imageUrl = uploadImage?.imageUrl
        // A missing or empty category value falls back to "book", so a value of "" is sent as
        // "book".
        val cate = selectedCate?.value.let {
            if (it.isNullOrEmpty()) {
                "book"
            } else {
                it
            }
        }
        referenceViewModel.createReference(name,
            desc,
            imageUrl,
            cate,
            object : ApiCallback<ReferenceBean?> {

                // Only the progress is hidden; the screen stays open with the form as typed.
                override fun onFailure(e: ApiException) {
                    dismissProgress()
                }

                override fun onSuccess(bean: ReferenceBean?) {
                    dismissProgress()
                    ToastUtils.showShort(R.string.create_reference_success)
                    // The created reference goes back under "reference" with result code 102; a
                    // null bean sets no result here.
                    bean?.let { b ->
                        Intent().also { intent ->
                            Bundle().also {
                                it.putParcelable("reference", b)
                                intent.putExtras(it)
                            }
                            setResult(102, intent)
                        }
                    }
                    // Closing waits 250 ms on the main thread after the success toast is shown.
                    Handler(Looper.getMainLooper()).postDelayed({
                        finishWithTransition()
                    }, 250)
                }

            })
    }

}
