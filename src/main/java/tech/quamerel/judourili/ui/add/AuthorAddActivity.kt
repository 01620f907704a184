/*
 * Builds the screen for creating an author. It fills the name from the launching intent, checks
 * the name and description lengths, and waits for any cover upload that is still pending. It then
 * asks AuthorViewModel to create the author. On success it returns the new AuthorBean under
 * "author" with result code 101 and finishes. The form widgets, cover state and upload helpers
 * come from AddSourceActivity.
 */
package tech.quamerel.judourili.ui.add

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.viewmodel.AuthorViewModel

class AuthorAddActivity : AddSourceActivity() {

    private lateinit var coverAddTextView: TextView

    private val authorViewModel: AuthorViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(AuthorViewModel::class.java) }

    companion object Launcher {
        fun startActivity(activity: Activity, launcher: ActivityResultLauncher<Intent>, inputTitle: String?) {
            // A null inputTitle is stored as it is, and onPreInit then falls back to an empty
            // name.
            launcher.launch(Intent(activity, AuthorAddActivity::class.java).apply { putExtra("input_title", inputTitle) })
            activity.overridePendingTransition(R.anim.anim_activity_present, R.anim.anim_activity_silent)
        }
    }

    override fun getUploadTag(): String {
        return "author"
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        coverAddTextView = findViewById(R.id.tv_source_add_cover)
        // The hint string carries literal MIN and MAX placeholders that are swapped for the
        // current limits, so changing getMinNameLength or getMaxNameLength also updates this text.
        val nameHint = StringUtils.getString(R.string.add_author_name_hint)
            .replace("MIN", getMinNameLength().toString()).replace("MAX", getMaxNameLength().toString())
        val descHint = StringUtils.getString(R.string.add_source_desc_hint).replace("NUM", getMaxDescLength().toString())
        titleTextView.setText(R.string.create_author)
        coverAddTextView.setText(R.string.add_avatar)
        nameEditText.hint = nameHint
        descEditText.hint = descHint
        val title = intent?.getStringExtra("input_title") ?: ""
        nameEditText.setText(title)
    }

    override fun onCoverReady() {
        super.onCoverReady()
        // The name is not trimmed, so leading and trailing spaces count toward the length limits.
        val name = nameEditText.text?.toString() ?: ""
        if (name.length < getMinNameLength() || name.length > getMaxNameLength()) {
            ToastUtils.showShort(StringUtils.getString(R.string.add_author_name_toast).replace("MIN", getMinNameLength().toString()).replace("MAX", getMaxNameLength().toString()))
            return
        }
        val description = descEditText.text?.toString() ?: ""
        // The toast reports how many characters are over the limit: with a limit of 100 and 130
        // characters typed, it shows 30.
        if (description.length > getMaxDescLength()) {
            ToastUtils.showShort(StringUtils.getString(R.string.add_source_desc_toast).replace("NUM", (description.length - getMaxDescLength()).toString()))
            return
        }
        // Authors must have a description, and an empty one is rejected only after the length
        // check has passed.
        if (description.isEmpty()) {
            ToastUtils.showShort(R.string.add_source_desc_empty_toast)
            return
        }
        // The flag is set before the cover check, so it is still set when the method returns early
        // to wait for the upload.
        isWaiting = true
        showProgress(R.string.sending)
        // The cover is still being prepared; sending resumes once its upload is done
        if (uploadImage != null && (uploadImage!!.isCompressing || uploadImage!!.originFile != null && uploadImage!!.imageUrl == null)) {
            // An upload starts only when nothing is compressing or uploading, so a second send
            // while isUploading is true just returns instead of starting another upload.
            if (!uploadImage!!.isCompressing && !uploadImage!!.isUploading) {
                uploadCover()
            }
            return
        }
        // This is null when no cover was chosen, and createAuthor then receives no avatar URL.
        val imageUrl: String? = uploadImage?.imageUrl
        authorViewModel.createAuthor(name, description, imageUrl, object : ApiCallback<AuthorBean?> {
            // Only the progress indicator is dismissed, and the screen stays open with its input
            // intact.
            override fun onFailure(e: ApiException) {
                dismissProgress()
            }

            override fun onSuccess(result: AuthorBean?) {
                dismissProgress()
                ToastUtils.showShort(R.string.create_author_success)
                if (result != null) {
                    val intent = Intent()
                    val bundle = Bundle()
                    bundle.putParcelable("author", result)
                    intent.putExtras(bundle)
                    // A null result sets no result at all, yet the screen still finishes below.
                    setResult(101, intent)
                }
                Handler(Looper.getMainLooper()).postDelayed({ finishWithTransition() }, 250L)
            }
        })
    }
}
