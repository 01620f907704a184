/*
 * Builds the screen that creates a new collection or edits an existing one, chosen by whether a
 * CollectionBean arrived in the "collection_data" extra. onPreInit fills the form and, for an
 * edit, shows the current cover. onCoverReady validates the trimmed text and waits for a pending
 * cover upload. It then picks the cover URL and calls either createCollection or updateCollection
 * on CollectionViewModel. Both paths return the resulting CollectionBean under "collection" with
 * result code 103 and finish after a 250 ms delay.
 */
package tech.quamerel.judourili.ui.add

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.kyleduo.switchbutton.SwitchButton
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.viewmodel.CollectionViewModel

class CollectionAddActivity : AddSourceActivity() {

    /**
     * A non-null value means edit mode. It also supplies the id for the update and the existing
     * cover URL that is kept when no new cover is uploaded.
     */
    private var collectionBean: CollectionBean? = null
    /**
     * Only createCollection receives this value, and it is empty when the launcher passed no type.
     */
    private var collectionType: String = ""

    private lateinit var privateContent: ConstraintLayout
    /**
     * Its checked state becomes the visitPrivate flag that is sent on both create and update.
     */
    private lateinit var privateSwitch: SwitchButton

    private val collectionViewModel: CollectionViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(CollectionViewModel::class.java)
    }

    /**
     * Collections allow at most 100 description characters, and this limit feeds both the hint and
     * the over-length toast.
     */
    override fun getMaxDescLength(): Int {
        return 100
    }

    companion object Launcher {
        /**
         * Both extras default to null: with no bean the create form opens, and with no type
         * collectionType stays empty.
         */
        fun startActivity(activity: Activity, launcher: ActivityResultLauncher<Intent>, type: String? = null, bean: CollectionBean? = null) {
            launcher.launch(Intent(activity, CollectionAddActivity::class.java).apply {
                putExtra("collection_type", type)
                putExtra("collection_data", bean)
            })
            activity.overridePendingTransition(R.anim.anim_activity_present, R.anim.anim_activity_silent)
        }
    }

    override fun getUploadTag(): String {
        return "collection"
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        privateContent = findViewById(R.id.cl_add_private_content)
        privateSwitch = findViewById(R.id.sb_add_private)
        val nameHint = StringUtils.getString(R.string.add_source_name_hint)
            .replace("MIN", getMinNameLength().toString()).replace("MAX", getMaxNameLength().toString())
        val descHint = StringUtils.getString(R.string.add_source_desc_hint).replace("NUM", getMaxDescLength().toString())
        privateContent.visibility = View.VISIBLE
        nameEditText.hint = nameHint
        descEditText.hint = descHint
        collectionBean = intent?.getParcelableExtra("collection_data")
        collectionType = intent?.getStringExtra("collection_type") ?: ""

        if (null == collectionBean) {
            titleTextView.setText(R.string.create_collection)
        } else {
            titleTextView.setText(R.string.edit_collection)
            // The cover and delete views are shown whenever a cover URL exists, but the image is
            // loaded only while a connection is available, so offline they appear without a
            // picture.
            if (!(collectionBean?.coverUrl.isNullOrEmpty())) {
                coverImageView.visibility = View.VISIBLE
                deleteImageView.visibility = View.VISIBLE
                if (NetworkUtils2.isConnected(this)) {
                    val cornerRadius = SizeUtils.dp2px(2f)
                    // The transforms run in order: the image is center-cropped first and then
                    // rounded with a 2 dp radius converted to pixels.
                    val options = RequestOptions().transform(CenterCrop(), RoundedCorners(cornerRadius))
                    val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(collectionBean?.coverUrl, 4)
                    Glide.with(this)
                        .load(thumbnailUrl)
                        .apply(options)
                        .into(coverImageView)
                }
            }
            nameEditText.setText(collectionBean?.name)
            descEditText.setText(collectionBean?.description)
            // A null bean or a null isPrivate leaves the switch off.
            privateSwitch.isChecked = collectionBean?.isPrivate == true
        }
    }

    override fun onCoverReady() {
        super.onCoverReady()
        // Unlike the author screen, the name and description are trimmed before the checks, so
        // surrounding spaces do not count toward the limits.
        val name = nameEditText.text?.toString()?.trim() ?: ""
        if (name.length < getMinNameLength() || name.length > getMaxNameLength()) {
            ToastUtils.showShort(StringUtils.getString(R.string.add_source_name_toast).replace("MIN", getMinNameLength().toString()).replace("MAX", getMaxNameLength().toString()))
            return
        }
        val description = descEditText.text?.toString()?.trim() ?: ""
        // No empty-description check follows, so a collection may be saved with no description.
        // The toast shows the excess: 115 characters against the limit of 100 gives 15.
        if (description.length > getMaxDescLength()) {
            ToastUtils.showShort(StringUtils.getString(R.string.add_source_desc_toast).replace("NUM", (description.length - getMaxDescLength()).toString()))
            return
        }
        isWaiting = true
        showProgress(R.string.sending)
        // The cover is still being prepared; sending resumes once its upload is done
        if (uploadImage != null && (uploadImage!!.isCompressing || uploadImage!!.originFile != null && uploadImage!!.imageUrl == null)) {
            // An upload is started only when none is already compressing or running, which avoids
            // a duplicate upload on a repeated send.
            if (!uploadImage!!.isCompressing && !uploadImage!!.isUploading) {
                uploadCover()
            }
            return
        }
        val visitPrivate = privateSwitch.isChecked
        // When editing without a new cover, keep the existing one unless it was removed
        val imageUrl = if (null == collectionBean) {
            uploadImage?.imageUrl ?: ""
        } else {
            if (uploadImage == null) {
                if (collectionBean?.coverUrl.isNullOrEmpty() || isCoverRemoved) {
                    ""
                } else {
                    collectionBean?.coverUrl!!
                }
            } else {
                uploadImage!!.imageUrl ?: ""
            }
        }
        // This uses the same edit-mode test as onPreInit.
        if (collectionBean == null) {
            collectionViewModel.createCollection(
                name,
                description,
                visitPrivate,
                false,
                collectionType,
                imageUrl,
                object : ApiCallback<CollectionBean?> {
                    override fun onFailure(e: ApiException) {
                        dismissProgress()
                    }

                    override fun onSuccess(result: CollectionBean?) {
                        dismissProgress()
                        ToastUtils.showShort(R.string.create_collection_success)
                        if (result != null) {
                            val intent = Intent()
                            val bundle = Bundle()
                            bundle.putParcelable("collection", result)
                            intent.putExtras(bundle)
                            // Create and edit both use code 103 and the key "collection", so the
                            // caller cannot tell them apart from the result alone.
                            setResult(103, intent)
                        }
                        Handler(Looper.getMainLooper()).postDelayed({ finishWithTransition() }, 250L)
                    }
                })
        } else {
            // The id falls back to 0L if the bean is null, and collectionType is not sent on
            // update.
            collectionViewModel.updateCollection(
                collectionBean?.id ?: 0L,
                name,
                description,
                null,
                visitPrivate,
                imageUrl,
                object : ApiCallback<CollectionBean?> {
                    override fun onFailure(e: ApiException) {
                        dismissProgress()
                    }

                    override fun onSuccess(result: CollectionBean?) {
                        dismissProgress()
                        // Only the toast text differs from the create callback. Storing the result
                        // and the delayed finish work the same way.
                        ToastUtils.showShort(R.string.edit_collection_success)
                        if (result != null) {
                            val intent = Intent()
                            val bundle = Bundle()
                            bundle.putParcelable("collection", result)
                            intent.putExtras(bundle)
                            setResult(103, intent)
                        }
                        Handler(Looper.getMainLooper()).postDelayed({ finishWithTransition() }, 250L)
                    }
                })
        }
    }
}
