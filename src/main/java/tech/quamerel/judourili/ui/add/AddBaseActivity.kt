/*
 * A base screen for composing a post from text and at most one cover image, which subclasses
 * extend through its open hooks. Tapping the cover opens a camera or album picker. The picked
 * image is previewed, rotated upright by its EXIF value if needed, copied to a file, compressed
 * with Luban, and then uploaded, so that `uploadImage` ends up holding the remote URL. Sending
 * runs `checkPublishable`, which checks membership (offering an invite-code path that reloads the
 * user) and a minimum text length. The shared `isProcessing` flag decides whether compression and
 * upload callbacks report failures and whether a finished upload runs the publish check again.
 */
package tech.quamerel.judourili.ui.add

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.lzy.imagepicker.view.CropImageView

import tech.quamerel.judourili.util.ViewClickHelper
import app.image.KeyboardVisibilityListener

import java.io.File
import java.math.BigInteger
import java.security.MessageDigest

import javax.inject.Inject

import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.UploadImageBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.InputDialog
import tech.quamerel.judourili.ui.imagepicker.GlideImageLoader
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ImageUtil
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.UploadViewModel
import tech.quamerel.judourili.viewmodel.UserViewModel

/**
 * Subclasses supply the upload type, the minimum length, the draft saving and the pre-publish step
 * by overriding the open methods.
 */
open class AddBaseActivity: BaseActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Lazy, so the factory is read only on first use, after injection has filled
     * `viewModelFactory`.
     */
    private val mUserViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(UserViewModel::class.java) }

    lateinit var titleTextView: TextView
    lateinit var contentScrollView: ScrollView
    lateinit var contentEditText: EditText
    lateinit var coverImageView: ImageView
    lateinit var deleteImageView: ImageView

    private lateinit var mRootLayout: ConstraintLayout

    /**
     * While true, a failure in compression or upload shows a toast, dismisses progress and clears
     * this flag, and a finished upload re-runs `checkPublishable`; while false, those callbacks
     * stay silent.
     */
    protected var isProcessing = false
    /**
     * Set only by `clearCover` and never reset here; read through `isCoverDeleted`.
     */
    private var coverDeleted = false

    /**
     * Null means no cover. A fresh bean is made when compression starts, and `imageUrl` is set
     * only after a successful upload.
     */
    protected var uploadImage: UploadImageBean? = null

    /**
     * Chooses which confirmation `tryClose` shows: a quit-editing prompt when true, a save-draft
     * prompt when false.
     */
    protected var isEdited = false

    private val mUploadViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(UploadViewModel::class.java) }

    /**
     * Passed unchanged as the type argument of `uploadFile`.
     */
    open fun getUploadType(): String {
        return ""
    }

    /**
     * With 1 the empty-content toast is shown; any larger value builds a prefix, number and suffix
     * message in `checkPublishable`.
     */
    open fun getMinLength(): Int {
        return 1
    }

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        super.onBaseCreate(savedInstanceState)
        // The layout must be set before the `findViewById` calls below, or they would find
        // nothing.
        setContentView(R.layout.activity_base_add)

        mRootLayout = findViewById(R.id.cl_root_container)
        contentScrollView = findViewById(R.id.sv_add_content)
        titleTextView = findViewById(R.id.tv_action_bar_title)
        contentEditText = findViewById(R.id.et_add_content)
        coverImageView = findViewById(R.id.iv_add_cover)
        deleteImageView = findViewById(R.id.iv_add_cover_delete)

        val closeItem = findViewById<ActionBarItem>(R.id.view_action_bar_close)
        val sendItem = findViewById<ActionBarItem>(R.id.view_action_bar_send)

        // Every handler hides the soft keyboard first, so a dialog or picker doesn't open behind
        // it.
        ViewClickHelper.setOnClick(closeItem) {
            hideKeyboard()
            tryClose()
        }
        ViewClickHelper.setOnClick(sendItem) {
            hideKeyboard()
            checkPublishable()
        }
        ViewClickHelper.setOnClick(coverImageView) {
            hideKeyboard()
            showImageSourceDialog()
        }
        ViewClickHelper.setOnClick(deleteImageView) {
            hideKeyboard()
            clearCover()
        }
        // Sets the scroll view's bottom margin to the reported value while the keyboard is open,
        // keeping the content above it. On close it resets the margin to 0 and moves focus to the
        // root layout.
        KeyboardVisibilityListener(this).setListener(object: KeyboardVisibilityListener.KeyboardListener {
            override fun onKeyboardOpened(bottomMargin: Int) {
                val layoutParams = contentScrollView.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.bottomMargin = bottomMargin
                contentScrollView.layoutParams = layoutParams
            }

            override fun onKeyboardClosed(height: Int) {
                mRootLayout.requestFocus()
                val layoutParams = contentScrollView.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.bottomMargin = 0
                contentScrollView.layoutParams = layoutParams
            }

        })
    }

    /**
     * `onPrePublish` runs first so a subclass can sync its state. An image that is picked but not
     * yet uploaded has no `imageUrl`, so with empty text it still counts as empty and the screen
     * closes at once.
     */
    open fun tryClose() {
        onPrePublish()
        val content = contentEditText.text?.toString()
        if (content.isNullOrEmpty() &&
                (uploadImage?.imageUrl == null || uploadImage?.imageUrl?.length == 0)) {
            finishWithAnimation()
        } else {
            // In draft mode the confirm callback only closes, while the cancel callback saves a
            // draft and then closes.
            if (isEdited) {
                // 编辑模式, 保存更改?
                if (!isFinishing) {
                    AlertViewDialog(
                        this,
                        StringUtils.getString(R.string.tips),
                        StringUtils.getString(R.string.quit_editing_confirm_desc),
                        StringUtils.getString(R.string.cancel),
                        StringUtils.getString(R.string.confirm)
                    )
                        .setListener(object : AlertViewDialog.AlertViewListener {
                            override fun onConfirm() {
                                finishWithAnimation()
                            }
                        }).show()
                }
            } else {
                // 正常发布模式, 保存草稿?
                if (!isFinishing) {
                    AlertViewDialog(
                        this,
                        StringUtils.getString(R.string.tips),
                        StringUtils.getString(R.string.draft_tips),
                        StringUtils.getString(R.string.draft_cancel),
                        StringUtils.getString(R.string.draft_confirm)
                    )
                        .setListener(object : AlertViewDialog.AlertViewListener {
                            override fun onConfirm() {
                                finishWithAnimation()
                            }

                            override fun onCancel() {
                                saveDraft()
                                finishWithAnimation()
                            }
                        }).show()
                }
            }
        }
    }

    open fun onPrePublish() {}

    /**
     * Returns true only for a member whose text meets the minimum length. A non-member sees a
     * dialog whose confirm opens the invite-code input, and false is returned straight away.
     */
    open fun checkPublishable(): Boolean {
        onPrePublish()
        return if (!UserSessionUtil.isMember()) {
            if (!isFinishing) {
                AlertViewDialog(
                    this,
                    StringUtils.getString(R.string.tips),
                    StringUtils.getString(R.string.publish_invite_code_alert_tips),
                    StringUtils.getString(R.string.i_know),
                    StringUtils.getString(R.string.i_have_invite_code)
                )
                    .setListener(object : AlertViewDialog.AlertViewListener {
                        override fun onConfirm() {
                            showInviteCodeDialog()
                        }
                    }).show()
            }
            false
        } else {
            // Null text becomes an empty string, so its length of 0 fails any minimum.
            val content = contentEditText.text?.toString() ?: ""
            if (content.length < getMinLength()) {
                if (getMinLength() == 1) {
                    ToastUtils.showShort(R.string.please_input_content)
                } else {
                    // For example, with a minimum of 10 the toast reads the prefix string, then
                    // 10, then the suffix string.
                    val toast = String.format(
                        "%s%d%s", StringUtils.getString(
                            R.string.publish_min_length_prefix),
                            getMinLength(),
                            StringUtils.getString(R.string.publish_min_length_suffix))
                    ToastUtils.showShort(toast)
                }
                false
            } else {
                true
            }
        }

    }

    /**
     * Does nothing here, so in draft mode the cancel path only closes unless a subclass overrides
     * this.
     */
    open fun saveDraft() {

    }

    private fun showInviteCodeDialog() {
        if (!isFinishing) {
            InputDialog(this, StringUtils.getString(R.string.publish_invite_code_title),
                    StringUtils.getString(R.string.cancel),
                    StringUtils.getString(R.string.confirm))
                    .setListener(object : InputDialog.InputDialogListener {
                        override fun onConfirm(text: String?) {
                            // A null input is sent as an empty string.
                            sendPost(text ?: "")
                        }
                    }).show()
        }
    }

    /**
     * The entered code is passed as the name to `loadUserByName`. On success the returned user is
     * stored as the session user and the mine page is flagged for refresh. A failure only
     * dismisses the progress indicator.
     */
    private fun sendPost(code: String) {
        showProgress(R.string.sending)
        mUserViewModel.loadUserByName(code, object : ApiCallback<UserBean> {
            override fun onSuccess(any: UserBean) {
                UserSessionUtil.saveUser(any)
                GlobalData.instance.needRefreshMine = true
                dismissProgress()
                if (!isFinishing) {
                    AlertViewDialog(
                        this@AddBaseActivity,
                        StringUtils.getString(R.string.publish_verify_title),
                        StringUtils.getString(R.string.publish_verify_tips),
                        null,
                        StringUtils.getString(R.string.i_know)
                    )
                        .setListener(object : AlertViewDialog.AlertViewListener {
                            // Clears isProcessing so the repeated check starts fresh; the user was
                            // saved just above, so the membership test can now pass.
                            override fun onConfirm() {
                                isProcessing = false
                                this@AddBaseActivity.checkPublishable()
                            }
                        }).show()
                }
            }

            override fun onFailure(e: ApiException) {
                dismissProgress()
            }
        })
    }

    private fun hideKeyboard() {
        // Uses the edit text's window token, so it works whichever view has focus in this window.
        val manager: InputMethodManager = contentEditText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(contentEditText.windowToken, 0)
    }

    private fun showImageSourceDialog() {
        if (!isFinishing) {
            // The item order sets the meaning of `position` below: 0 opens the camera and 1 opens
            // the album.
            val items = arrayOf(getString(R.string.take_photo), getString(R.string.select_from_album))
            ActionSheetDialog(this, items)
                    .setListener(object : ActionSheetDialog.ActionSheetListener {
                        override fun onItemSelected(text: String, position: Int) {
                            val imagePicker = ImagePicker.getInstance()
                            if (position == 0) {
                                imagePicker.setSelectLimit(1)
                                val intent = Intent(this@AddBaseActivity, ImageGridActivity::class.java)
                                // 直接拍照
                                intent.putExtra("TAKE", true)
                                // Both branches reuse the same launcher, so one result handler
                                // deals with camera and album picks alike.
                                launcher.launch(intent)
                            } else if (position == 1) {
                                imagePicker.setSelectLimit(1)
                                val intent = Intent(this@AddBaseActivity, ImageGridActivity::class.java)
                                launcher.launch(intent)
                            }
                        }
                    }).show()
        }
    }

    /**
     * Configures the shared `ImagePicker` singleton for single selection with a limit of 1.
     * Because it is called from `onResume`, these settings are applied again each time the screen
     * returns to the foreground.
     */
    private fun initImagePicker() {
        val imagePicker = ImagePicker.getInstance()
        imagePicker.setMultiMode(false)
        imagePicker.setImageLoader(GlideImageLoader())
        imagePicker.setShowCamera(true)
        imagePicker.setCrop(false)
        imagePicker.setSaveRectangle(true)
        imagePicker.setSelectLimit(1)
        imagePicker.setStyle(CropImageView.Style.RECTANGLE)
        imagePicker.setFocusWidth(800)
        imagePicker.setFocusHeight(800)
        imagePicker.setOutPutX(1000)
        imagePicker.setOutPutY(1000)
    }

    /**
     * Registered as a field initializer, which satisfies the rule that `registerForActivityResult`
     * be called before the activity is started.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        result: ActivityResult ->
        // 1004: 图片选择器返回了选中的图片
        if (result.resultCode == 1004) {
            val data = result.data
            if (data != null) {
                val images = data.getParcelableArrayListExtra<ImageItem>("extra_result_items")
                // Only the first returned item is used, and the delete icon is shown as soon as an
                // image is picked.
                if (images != null && images.isNotEmpty()) {
                    deleteImageView.visibility = View.VISIBLE
                    val imageUrl = images[0].uri
                    // The Glide preview is loaded only when the network is connected, but
                    // compression and upload start either way.
                    if (NetworkUtils2.isConnected(this)) {
                        val options = RequestOptions()
                                .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), RoundedCorners(SizeUtils.dp2px(2f)))
                        Glide.with(this)
                                .load(imageUrl)
                                .apply(options)
                                .into(coverImageView)
                    }
                    compressImage(imageUrl)
                }
            }
        }
    }

    /**
     * Returns early when the URI or its path is null or empty. Otherwise it produces a local file
     * (rotated or copied) and hands it to Luban, whose callbacks chain into `uploadImage()`.
     */
    private fun compressImage(imageUrl: Uri?) {
        var file: File? = null
        val originImage = imageUrl?.path
        if (imageUrl == null || originImage.isNullOrEmpty()) {
            return
        }
        // Rotation is read from the EXIF data of the URI's path. Only a positive value triggers
        // decoding, rotating and saving a new bitmap.
        val rotation = mUploadViewModel.getExifRotation(originImage)
        if (rotation > 0) {
            // 图片被横了过来, 转一下
            val name = System.currentTimeMillis().toString()
            // Saved under the current time in milliseconds. If `rotateBitmap` or `saveBitmap`
            // returns null, `file` stays null and the copy below is used instead.
            val origin = BitmapFactory.decodeStream(baseContext.contentResolver.openInputStream(imageUrl))
            val bitmap = mUploadViewModel.rotateBitmap(origin, rotation)
            if (bitmap != null) {
                val adjustedFile = ImageUtil.saveBitmap(name, bitmap)
                // 无论生成成功失败, 都把位图释放调, 不可能会一直用的
                bitmap.recycle()
                if (adjustedFile != null) {
                    // 生成成功, 当成原始文件, 否则, 按原路径继续压缩
                    file = adjustedFile
                }
            }
        }
        // 如果调整文件未生成, 等价于原始文件
        if (file == null) {
            // Copies the picked URI into a local file named by the current time in milliseconds,
            // so Luban gets a `File` to read.
            val name = System.currentTimeMillis().toString()
            file = ImageUtil.copyUriToFile(this, name, imageUrl)
        }
        // The type is read once from the source file and fixed into the filter, so the GIF check
        // never depends on Luban's path argument.
        val type = ImageUtils.getImageType(file)
        // `ignoreBy(100)` leaves files under 100 KB uncompressed. Output goes to the app cache
        // directory under names from `Md5NameHasher`, and `setFocusAlpha(true)` keeps
        // transparency.
        top.zibin.luban.Luban.with(this)
                .load(file)
                .ignoreBy(100)
                .setTargetDir(AppUtils.getCacheDirPath(this))
                .setFocusAlpha(true)
                .filter(NonGifFilter(type))
                .setRenameListener(Md5NameHasher.instance)
                .setCompressListener(object : top.zibin.luban.OnCompressListener {
                    override fun onStart() {
                        // Replaces any earlier bean, so a previously uploaded `imageUrl` is
                        // dropped once a new image starts compressing.
                        uploadImage = UploadImageBean()
                        uploadImage?.isCompressing = true
                    }

                    override fun onSuccess(compressedFile: File?) {
                        uploadImage?.isCompressing = false
                        if (compressedFile != null) {
                            // 上传压缩后的文件
                            uploadImage?.originFile = compressedFile
                            // Starts the upload directly after compression succeeds.
                            this@AddBaseActivity.uploadImage()
                        } else {
                            // 压缩失败
                            if (isProcessing) {
                                isProcessing = false
                                ToastUtils.showShort(R.string.compress_fail)
                                dismissProgress()
                            }
                        }

                    }

                    override fun onError(error: Throwable?) {
                        // The picked file is uploaded as it is when it cannot be compressed.
                        uploadImage?.isCompressing = false
                        // Stores the uncompressed source file, but `uploadImage()` isn't called
                        // here.
                        uploadImage?.originFile = file
                        if (isProcessing) {
                            isProcessing = false
                            ToastUtils.showShort(R.string.compress_fail)
                            dismissProgress()
                        }
                    }

                }).launch()
    }

    /**
     * Returns false for a null or empty path or a GIF source, and Luban then leaves the file
     * uncompressed.
     */
    private class NonGifFilter(private val type: ImageUtils.ImageType) : top.zibin.luban.CompressionPredicate {
        override fun apply(path: String?): Boolean {
            return !(path == null || path.isEmpty()) && type != ImageUtils.ImageType.TYPE_GIF
        }
    }

    /**
     * Names outputs by the MD5 of the path, so the same path always gives the same name. The
     * 128-bit digest is read as a positive number and printed in base 32, giving at most 26
     * characters.
     */
    private class Md5NameHasher: top.zibin.luban.OnRenameListener {
        companion object {
            val instance by lazy { Md5NameHasher() }
        }
        override fun rename(path: String?): String {
            if (path == null) {
                return ""
            }
            val md5 = MessageDigest.getInstance("MD5")

            val result = md5.digest(path.toByteArray(Charsets.UTF_8))
            val bigInteger = BigInteger(1, result)
            return bigInteger.toString(32) // 32进制
        }
    }

    /**
     * Drops the pending or uploaded image and restores the placeholder. It doesn't stop a
     * compression or upload already running.
     */
    private fun clearCover() {
        coverDeleted = true
        uploadImage = null
        deleteImageView.visibility = View.GONE
        coverImageView.setImageResource(R.drawable.ic_pic_add)
    }

    /**
     * Does nothing when there is no image or one is already uploading. `originFile!!` throws if
     * compression hasn't set a file yet.
     */
    protected fun uploadImage() {
        uploadImage?.let { image ->
            if (image.isUploading) {
                return
            }
            val originFile = image.originFile!!
            val fileSize = originFile.length().toDouble()
            val fileSizeInMB = fileSize / (1024*1024)
            // Rejects files over 5 MB. For example, 6,291,456 bytes / 1,048,576 = 6.0, which is
            // too large, while 5,242,880 bytes is exactly 5.0 and passes.
            if (fileSizeInMB > 5) {
                if (isProcessing) {
                    isProcessing = false
                    ToastUtils.showShort(R.string.upload_oversize)
                    dismissProgress()
                }
                return
            }
            uploadImage?.isUploading = true
            mUploadViewModel.uploadFile(image.originFile!!, getUploadType(),  object : UploadViewModel.UploadCallback {
                override fun onFailure() {
                    uploadImage?.isUploading = false
                    if (isProcessing) {
                        isProcessing = false
                        ToastUtils.showShort(R.string.upload_fail)
                        dismissProgress()
                    }
                }

                // When `isProcessing` is set, the flag is cleared and the publish check runs again
                // with the new `imageUrl` in place.
                override fun onSuccess(remoteUrl: String) {
                    uploadImage?.isUploading = false
                    uploadImage?.imageUrl = remoteUrl
                    uploadImage?.isUploading = false
                    if (isProcessing) {
                        isProcessing = false
                        checkPublishable()
                    }
                }

            })
        }
    }

    protected fun finishWithAnimation() {
        finish()
        // Called right after `finish()` so the custom exit animation replaces the default one.
        overridePendingTransition(R.anim.anim_activity_silent, R.anim.anim_activity_dismiss)
    }

    protected fun isCoverDeleted(): Boolean {
        return coverDeleted
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the picker settings each time the screen resumes.
        initImagePicker()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed and routed through `tryClose`, so it shows the same
        // confirmations as the close item.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            tryClose()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

}
