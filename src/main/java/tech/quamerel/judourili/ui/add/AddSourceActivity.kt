/*
 * Runs a form screen where the user enters a name and description and picks a cover image, which
 * is then compressed and uploaded. The cover flows from the action-sheet dialog into the picker
 * launcher, then through Luban compression into uploadImage, and finally through uploadCover to
 * UploadViewModel. The uploadImage bean and the isWaiting flag are shared by the asynchronous
 * callbacks. When isWaiting is set, each callback carries the flow on to the next step or ends it
 * with a toast and dismissProgress. Subclasses supply the length limits, the upload tag and
 * onCoverReady, which is the hook invoked when the done button is tapped and after an upload
 * succeeds while waiting.
 */
package tech.quamerel.judourili.ui.add

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.lzy.imagepicker.view.CropImageView
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import javax.inject.Inject
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.UploadImageBean
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.imagepicker.GlideImageLoader
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.viewmodel.UploadViewModel
import top.zibin.luban.CompressionPredicate
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import top.zibin.luban.OnRenameListener
import tech.quamerel.judourili.util.ViewClickHelper

open class AddSourceActivity : BaseActivity() {
    
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    
    /**
     * Created lazily so that viewModelFactory has been injected before the first access.
     */
    private val mUploadViewModel: UploadViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(UploadViewModel::class.java)
    }

    private lateinit var mRootLayout: ConstraintLayout
    lateinit var contentScrollView: ScrollView
    lateinit var titleTextView: TextView
    lateinit var nameEditText: EditText
    lateinit var descEditText: EditText
    lateinit var coverImageView: ImageView
    lateinit var deleteImageView: ImageView

    /**
     * Holds the state of the current cover. Compression onStart replaces it with a fresh bean,
     * clearCover sets it to null, and a null bean makes every uploadImage?. write in the pending
     * callbacks a no-op.
     */
    protected var uploadImage: UploadImageBean? = null
    
    /**
     * Only clearCover writes this flag because the setter is private, so once set it is never
     * reset to false, even if another image is picked later.
     */
    protected var isCoverRemoved = false
        private set
    /**
     * Marks that a caller is waiting for the cover. This class only ever sets it to false, on
     * failure paths, where it also dismisses the progress indicator.
     */
    protected var isWaiting = false
    
    /**
     * Overridable form limits; the defaults are a name of 2 to 15 characters and a description of
     * up to 150 characters.
     */
    open fun getMinNameLength() = 2
    open fun getMaxNameLength() = 15
    open fun getMaxDescLength() = 150
    open fun getUploadTag() = ""
    
    override fun onBaseCreate(savedInstanceState: Bundle?) {
        super.onBaseCreate(savedInstanceState)
        setContentView(R.layout.activity_source_add)

        mRootLayout = findViewById(R.id.cl_root_container)
        contentScrollView = findViewById(R.id.sv_add_content)
        titleTextView = findViewById(R.id.tv_action_bar_title)
        nameEditText = findViewById(R.id.et_add_name)
        descEditText = findViewById(R.id.et_add_desc)
        coverImageView = findViewById(R.id.iv_source_add_cover)
        deleteImageView = findViewById(R.id.iv_source_add_delete)

        ViewClickHelper.setOnClick(findViewById<ActionBarItem>(R.id.view_action_bar_close)) {
            hideInputMethod()
            exitWithConfirm()
        }

        ViewClickHelper.setOnClick(findViewById<ActionBarItem>(R.id.view_action_bar_done)) {
            hideInputMethod()
            onCoverReady()
        }

        ViewClickHelper.setOnClick(findViewById<ConstraintLayout>(R.id.cl_source_add_cover)) {
            hideInputMethod()
            showPhotoSourceDialog()
        }

        ViewClickHelper.setOnClick(deleteImageView) {
            hideInputMethod()
            clearCover()
        }

        // 软键盘弹出时抬高内容区域，收起时恢复
        app.image.KeyboardVisibilityListener(this).setListener(object : app.image.KeyboardVisibilityListener.KeyboardListener {
            // Raises the scroll view's bottom margin by the keyboard height so that the fields
            // stay above the keyboard, for example a 700 px keyboard gives a 700 px margin.
            override fun onKeyboardOpened(keyboardHeightInPx: Int) {
                val lp = contentScrollView.layoutParams as ConstraintLayout.LayoutParams
                lp.bottomMargin = keyboardHeightInPx
                contentScrollView.layoutParams = lp
            }

            override fun onKeyboardClosed(keyboardHeightInPx: Int) {
                // Moving focus to the root layout takes it away from the edit texts once the
                // keyboard closes.
                mRootLayout.requestFocus()
                val lp = contentScrollView.layoutParams as ConstraintLayout.LayoutParams
                lp.bottomMargin = 0
                contentScrollView.layoutParams = lp
            }
        })
    }

    private fun hideInputMethod() {
        // 关闭软键盘
        val inputNameMethodManager = nameEditText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Each field is asked to hide the keyboard using its own window token.
        inputNameMethodManager.hideSoftInputFromWindow(nameEditText.windowToken, 0)
        val inputDescMethodManager = descEditText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputDescMethodManager.hideSoftInputFromWindow(descEditText.windowToken, 0)
    }

    /**
     * Sets up single-image mode with the camera shown and a rectangular crop, using an 800x800
     * focus box and a 1000x1000 output.
     */
    private fun configureImagePicker() {
        val mImagePicker = ImagePicker.getInstance()
        mImagePicker.setMultiMode(false)
        mImagePicker.setImageLoader(GlideImageLoader())   // 设置Glide图片加载器
        mImagePicker.setShowCamera(true)
        mImagePicker.setCrop(true)
        mImagePicker.setSaveRectangle(true)
        mImagePicker.setSelectLimit(1)
        mImagePicker.setStyle(CropImageView.Style.RECTANGLE) // 裁剪框的形状
        mImagePicker.setFocusWidth(800)
        mImagePicker.setFocusHeight(800)
        mImagePicker.setOutPutX(1000)
        mImagePicker.setOutPutY(1000)
    }

    override fun onResume() {
        super.onResume()

        // Settings are applied again on every resume so the shared ImagePicker instance carries
        // this screen's settings before ImageGridActivity opens, even if another screen changed
        // them.
        configureImagePicker()
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity is started, as
     * the Activity Result API requires.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
        // Only result code 1004 is handled, and any other result, cancellation included, leaves
        // the current cover untouched.
        if (it.resultCode == 1004) {
            val data = it.data
            if (data != null) {
                val images = data.getParcelableArrayListExtra<ImageItem>("extra_result_items")
                if (!images.isNullOrEmpty()) {
                    coverImageView.visibility = View.VISIBLE
                    deleteImageView.visibility = View.VISIBLE
                    // Only the first picked item is used, which matches the select limit of 1.
                    val item = images[0]
                    val uri = item.uri
                    if (NetworkUtils2.isNetworkAvailable(this)) {
                        val cornerRadius = com.blankj.utilcode.util.SizeUtils.dp2px(2f)
                        val options = RequestOptions()
                                .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), RoundedCorners(cornerRadius))
                        com.bumptech.glide.Glide.with(this)
                                .load(uri)
                                .apply(options)
                                .into(coverImageView)
                    }
                    // Compression starts from the URI's path whether or not the preview was
                    // loaded.
                    compressImage(uri?.path)
                }
            }
        }
    }

    private fun showPhotoSourceDialog() {
        // Showing a dialog on an activity that is finishing is avoided.
        if (isFinishing) return
        val itemArray = arrayOf(getString(R.string.take_photo), getString(R.string.select_from_album))
        ActionSheetDialog(this, itemArray)
                .setListener(object : ActionSheetDialog.ActionSheetListener {
                    override fun onItemSelected(item: String, position: Int) {
                        if (position == 0) {
                            // 拍照
                            val mImagePicker = ImagePicker.getInstance()
                            mImagePicker.setSelectLimit(1)
                            val intent = Intent(this@AddSourceActivity, ImageGridActivity::class.java)
                            // The TAKE extra makes ImageGridActivity open the camera; position 1
                            // launches the same activity without it to browse the album.
                            intent.putExtra("TAKE", true)
                            pickImageLauncher.launch(intent)
                        } else if (position == 1) {
                            // 从相册选择
                            val mImagePicker = ImagePicker.getInstance()
                            mImagePicker.setSelectLimit(1)
                            val intent = Intent(this@AddSourceActivity, ImageGridActivity::class.java)
                            pickImageLauncher.launch(intent)
                        }
                    }
                })
                .show()
    }

    /**
     * Names compressed files by the MD5 of the name Luban passes in, written in base 32.
     * BigInteger(1, hash) treats the 128-bit digest as positive, so the result has at most 26
     * digits from 0-9 and a-v, with no leading zeros.
     */
    private object Md5Renamer : OnRenameListener {
        override fun rename(p0: String?): String {
            // A null name yields an empty string.
            val str = p0 ?: return ""
            val hash = MessageDigest
                    .getInstance("MD5")
                    .digest(str.toByteArray())
            val bi = BigInteger(1, hash)
            return bi.toString(32)
        }
    }

    /**
     * Tells Luban whether to compress a file. A path that is null or empty is refused, and so is
     * any file whose type, determined once from the original picked file, is GIF.
     */
    private class CompressFilter(private val type: ImageUtils.ImageType) : CompressionPredicate {
        override fun apply(p0: String?): Boolean {
            return p0 != null && p0.isNotEmpty() && type != ImageUtils.ImageType.TYPE_GIF
        }
    }

    private fun compressImage(path: String?) {
        // Null or empty paths are ignored, leaving uploadImage unchanged.
        if (path == null || path.isEmpty()) return

        var imageFile: File? = null
        try {
            imageFile = File(path)
        } catch (_: Exception) {}
        if (imageFile == null) return

        val type = ImageUtils.getImageType(imageFile)
        // 压缩图片，GIF 不压缩，文件名取 MD5
        Luban.with(this)
                .load(imageFile)
                .ignoreBy(100)
                .setTargetDir(AppUtils.getCacheDirPath(this))
                .setFocusAlpha(true)
                .filter(CompressFilter(type))
                .setRenameListener(Md5Renamer)
                .setCompressListener(object : OnCompressListener {
                    override fun onStart() {
                        // A new bean replaces any earlier cover state, so a second pick starts
                        // with fresh flags.
                        uploadImage = UploadImageBean()
                        uploadImage?.isCompressing = true
                    }

                    override fun onSuccess(file: File?) {
                        uploadImage?.isCompressing = false
                        if (file != null) {
                            uploadImage?.originFile = file
                            // If a caller is already waiting, the upload starts as soon as the
                            // compressed file exists.
                            if (isWaiting) {
                                uploadCover()
                            }
                        } else {
                            if (isWaiting) {
                                isWaiting = false
                                ToastUtils.showShort(R.string.compress_fail)
                                dismissProgress()
                            }
                        }
                    }

                    override fun onError(e: Throwable?) {
                        // The picked file is uploaded as it is when it cannot be compressed.
                        uploadImage?.isCompressing = false
                        // The original picked file is stored as the upload source.
                        uploadImage?.originFile = imageFile
                        if (isWaiting) {
                            isWaiting = false
                            ToastUtils.showShort(R.string.compress_fail)
                            dismissProgress()
                        }
                    }

                }).launch()
    }

    /**
     * Hides the preview and drops the bean. Compression callbacks still pending then find
     * uploadImage null and change nothing.
     */
    private fun clearCover() {
        isCoverRemoved = true
        uploadImage = null
        deleteImageView.visibility = View.GONE
        coverImageView.visibility = View.GONE
    }

    protected fun finishWithTransition() {
        finish()
        // The transition is overridden right after finish() so that the closing animation replaces
        // the default one.
        overridePendingTransition(R.anim.anim_activity_silent, R.anim.anim_activity_dismiss)
    }

    open fun exitWithConfirm() {
        // The dialog is skipped only when both fields are empty and no cover bean exists.
        if (nameEditText.text.isNullOrEmpty() && descEditText.text.isNullOrEmpty() && uploadImage == null) {
            finishWithTransition()
            return
        }
        if (isFinishing) return
        AlertViewDialog(this, com.blankj.utilcode.util.StringUtils.getString(R.string.tips),
                com.blankj.utilcode.util.StringUtils.getString(R.string.quit_editing_confirm_desc),
                com.blankj.utilcode.util.StringUtils.getString(R.string.cancel), com.blankj.utilcode.util.StringUtils.getString(R.string.confirm))
                .setListener(object : AlertViewDialog.AlertViewListener {
                    // Only confirming finishes the activity; cancelling just closes the dialog.
                    override fun onConfirm() {
                        finishWithTransition()
                    }
                })
                .show()
    }

    /**
     * Empty hook called by the done button and by a successful upload while isWaiting is set;
     * subclasses override it to submit the form.
     */
    open fun onCoverReady() {}

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed here so that it goes through the same confirmation as the close
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitWithConfirm()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Starts an upload only when a bean exists and is not already uploading, because a null bean
     * makes the comparison null == false, which is false. It does not check isCompressing.
     */
    protected fun uploadCover() {
        if (uploadImage?.isUploading == false) {
            val originFile = uploadImage!!.originFile!!
            // Converts the byte count to mebibytes, so 6,291,456 bytes gives 6.0 and is rejected,
            // while exactly 5,242,880 bytes gives 5.0 and passes.
            val fileSize = originFile.length().toDouble() / (1024 * 1024)
            if (fileSize > 5.0) {
                if (isWaiting) {
                    isWaiting = false
                    ToastUtils.showShort(R.string.upload_oversize)
                    dismissProgress()
                }
                return
            }
            // The flag is set before the call so that a second uploadCover during the request does
            // nothing.
            uploadImage?.isUploading = true
            mUploadViewModel.uploadFile(uploadImage!!.originFile!!, getUploadTag(),
                    object : UploadViewModel.UploadCallback {
                        override fun onSuccess(imageUrl: String) {
                            uploadImage?.isUploading = false
                            // On success the stored URL is what the subclass reads once
                            // onCoverReady runs.
                            uploadImage?.imageUrl = imageUrl
                            uploadImage?.isUploading = false
                            if (isWaiting) {
                                onCoverReady()
                            }
                        }

                        override fun onFailure() {
                            // Clearing the flag lets a later uploadCover call retry with the same
                            // file.
                            uploadImage?.isUploading = false
                            if (isWaiting) {
                                isWaiting = false
                                ToastUtils.showShort(R.string.upload_fail)
                                dismissProgress()
                            }
                        }
                    })
        }
    }

    companion object
}
