/*
 * Shows a bottom-sheet dialog where the user names a new collection, toggles its private and
 * default flags, optionally picks a square cover image, and creates the collection through
 * CollectionViewModel. Picking an image starts Luban compression in the background right away. The
 * compressed file is uploaded through UploadViewModel only after the user confirms. submit is
 * re-entered from the compression and upload callbacks: while isSubmitting is true, each finished
 * step resumes the next one, so a confirm tapped during compression waits and then carries on.
 * isSubmitting is written only by showLoading; it locks the picker, toggles, confirm button and
 * name field during this chain, and every failure path clears it with showLoading(false).
 */
package tech.quamerel.judourili.ui.collection

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.lzy.imagepicker.view.CropImageView
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import dagger.android.support.AndroidSupportInjection
import java.io.File
import javax.inject.Inject
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.model.UploadImageBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.imagepicker.GlideImageLoader
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.viewmodel.CollectionViewModel
import tech.quamerel.judourili.viewmodel.UploadViewModel
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import tech.quamerel.judourili.util.onClick

/**
 * Implements HasAndroidInjector so that fragments nested under this dialog are injected from
 * childInjector.
 */
class CollectionChooseCreateFragment : DialogFragment(), HasAndroidInjector {
    /**
     * Stays null unless setCategory is called; submit then sends an empty string in its place.
     */
    private var category: String? = null
    @Inject
    lateinit var childInjector: DispatchingAndroidInjector<Any>

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Lazy, so the factory is first read after onAttach has injected it; the ViewModel is scoped
     * to this fragment.
     */
    private val collectionViewModel: CollectionViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[CollectionViewModel::class.java]
    }
    private val uploadViewModel: UploadViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[UploadViewModel::class.java]
    }
    private var chooseLayout: LinearLayout? = null
    private var addPrivateView: ImageView? = null
    private var addDefaultView: ImageView? = null
    private var coverView: ImageView? = null
    private var progressBar: ProgressBar? = null
    private var confirmView: TextView? = null
    private var nameEditText: EditText? = null
    /**
     * Holds the cover's progress: compressing, compressed file, uploading and final URL. It stays
     * null until the first compression starts.
     */
    private var uploadImage: UploadImageBean? = null
    private var isPrivate: Boolean = false
    private var isDefault: Boolean = false
    /**
     * Mirrors the name field through the TextWatcher below; it is stored untrimmed, and submit
     * trims it.
     */
    private var name: String = ""
    private var isSubmitting = false
    private var listener: ChooseListener? = null

    interface ChooseListener {
        fun onCollectionCreated(collection: CollectionBean)
        fun onCancel()
    }

    override fun androidInjector(): AndroidInjector<Any> = childInjector

    override fun onAttach(context: Context) {
        // Injection happens before super.onAttach, so the injected fields are set before any later
        // lifecycle code reads them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        val inflater = activity?.layoutInflater
        // Inflated with a null root because AlertDialog.Builder.setView supplies the container.
        val view = inflater?.inflate(R.layout.fragment_collection_choose_create, null)
        chooseLayout = view?.findViewById(R.id.cl_collection_choose)
        addPrivateView = view?.findViewById(R.id.iv_collection_add_private)
        addDefaultView = view?.findViewById(R.id.iv_collection_add_default)
        coverView = view?.findViewById(R.id.iv_collection_cover)
        progressBar = view?.findViewById(R.id.pb_action_bar_loading)
        confirmView = view?.findViewById(R.id.tv_collection_create_confirm)
        nameEditText = view?.findViewById(R.id.et_add_content)
        val addView = view?.findViewById<ImageView>(R.id.iv_collection_add)
        addView?.onClick {
            if (isSubmitting) return@onClick
            openImagePicker()
        }
        val cancelView = view?.findViewById<TextView>(R.id.tv_collection_create_cancel)
        // Cancel is not guarded by isSubmitting. Since onStart calls setCancelable(false), back
        // presses and outside touches do not close the dialog, so this button is the user's way
        // out.
        cancelView?.onClick {
            hideKeyboard()
            chooseLayout?.requestFocus()
            listener?.onCancel()
            dismiss()
        }
        confirmView?.onClick {
            if (isSubmitting) return@onClick
            submit()
        }
        addPrivateView?.onClick {
            if (isSubmitting) return@onClick

            // Only the flag and its icon change here; the value is read when createCollection is
            // called.
            isPrivate = !isPrivate
            if (isPrivate) {
                addPrivateView?.setImageResource(R.drawable.ic_collection_create_checked)
            } else {
                addPrivateView?.setImageResource(R.drawable.ic_collection_create_normal)
            }
        }
        addDefaultView?.onClick {
            if (isSubmitting) return@onClick
            isDefault = !isDefault
            if (isDefault) {
                addDefaultView?.setImageResource(R.drawable.ic_collection_create_checked)
            } else {
                addDefaultView?.setImageResource(R.drawable.ic_collection_create_normal)
            }
        }

        nameEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val str = s.toString()

                //禁止输入
                if (isSubmitting && str != name) {
                    // Setting the text back fires onTextChanged again, this time with str equal to
                    // name. That call passes the check, so the revert does not loop.
                    nameEditText?.setText(name)
                    return
                }

                // Leading and trailing spaces are kept here; validation happens on the trimmed
                // value in submit.
                name = str
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        builder.setView(view)
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // With zero decor padding, MATCH_PARENT width and bottom gravity, the dialog spans the
        // bottom edge of the screen over a 0.2 dim.
        dialog?.window?.decorView?.setPadding(0, 0, 0, 0)
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT)
        val layoutParams = dialog?.window?.attributes
        layoutParams?.dimAmount = 0.2f
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The attributes object is assigned back so that the changed dimAmount takes effect on the
        // window.
        dialog?.window?.attributes = layoutParams
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.window?.setWindowAnimations(R.style.ActionSheetDialogAnimation)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        setCancelable(false)
        if (nameEditText != null) {
            // Focus and the keyboard request are posted 250 ms later, after the dialog window has
            // been shown.
            Handler(Looper.getMainLooper()).postDelayed({
                nameEditText!!.requestFocus()
                val inputManager = nameEditText!!.context.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.showSoftInput(nameEditText!!, 0)
            }, 250)
        }
        // ImagePicker.getInstance() returns one shared instance, so its settings are applied again
        // each time the dialog starts instead of being kept by this fragment.
        configureImagePicker()
    }

    /**
     * Returns false before the dialog has been created.
     */
    private fun isShowing(): Boolean {
        dialog?.let {
            return it.isShowing
        }
        return false
    }

    /**
     * Does nothing unless the dialog exists and is showing, so calls from callbacks arriving after
     * it has closed have no effect.
     */
    override fun dismiss() {
        if (isShowing()) {
            super.dismiss()
        }
    }

    fun setCategory(category: String) {
        this.category = category
    }

    fun setListener(listener: ChooseListener) {
        this.listener = listener
    }

    private fun configureImagePicker() {
        val imagePicker = ImagePicker.getInstance()
        imagePicker.setMultiMode(false)
        imagePicker.setImageLoader(GlideImageLoader())
        imagePicker.setShowCamera(true)
        imagePicker.setCrop(true)
        imagePicker.setSaveRectangle(true)
        imagePicker.setSelectLimit(1)
        imagePicker.setStyle(CropImageView.Style.RECTANGLE)
        // The crop frame is an 800 by 800 square and the output is 1000 by 1000, so every cropped
        // cover comes out square.
        imagePicker.setFocusWidth(800)
        imagePicker.setFocusHeight(800)
        imagePicker.setOutPutX(1000)
        imagePicker.setOutPutY(1000)
    }

    private fun openImagePicker() {
        val imagePicker = ImagePicker.getInstance()
        // The limit is set again just before launching because the picker instance is shared.
        imagePicker.setSelectLimit(1)
        val intent = Intent(requireActivity(), ImageGridActivity::class.java)
        imagePickerLauncher.launch(intent)
    }

    /** Registers a callback to be invoked when an activity returns a result. */
    private val imagePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                // the picker returned the selected items
                1004 -> {
                    // A missing extra or an empty list leaves the current cover state unchanged.
                    val images: ArrayList<ImageItem>? = result.data?.getParcelableArrayListExtra(
                        "extra_result_items")
                    images?.let {
                        if (images.isNotEmpty()) {
                            val image = images[0]
                            val uri = image.uri
                            // The rounded preview (centre-cropped, 5 dp corners) loads only when
                            // coverView exists and a network is available. Compression below runs
                            // in either case.
                            if (coverView != null && NetworkUtils2.isNetworkAvailable(
                                    requireContext())) {
                                val roundCorners =
                                    SizeUtils.dp2px(5f)
                                val requestOptions = RequestOptions()
                                    .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                        RoundedCorners(roundCorners))
                                Glide.with(requireContext())
                                    .load(uri)
                                    .apply(requestOptions)
                                    .into(coverView!!)
                            }
                            // uri?.path may be null; compressImage returns early on a null or
                            // empty path.
                            compressImage(uri?.path)
                        }
                    }
                }
            }
        }

    /**
     * Compresses the picked file with Luban into the app cache directory. ignoreBy(100) is Luban's
     * size threshold below which a file is not compressed. ImageTypeFilter gets the type detected
     * once from the original file, which lets a GIF skip compression. Md5NameGenerator names the
     * output file.
     */
    private fun compressImage(path: String?) {
        if (path.isNullOrEmpty()) return
        val originFile: File? = try {
            File(path)
        } catch (e: Exception) {
            null
        }
        originFile?.let {
            val type = ImageUtils.getImageType(originFile)
            Luban.with(requireContext())
                .load(originFile)
                .ignoreBy(100)
                .setTargetDir(AppUtils.getCacheDirPath(requireContext()))
                .setFocusAlpha(true)
                .filter(ImageTypeFilter(type))
                .setRenameListener(Md5NameGenerator)
                .setCompressListener(object : OnCompressListener {
                    override fun onStart() {
                        // Creates a fresh bean when compression starts, which drops any file or
                        // URL left from an earlier pick. isCompressing makes submit wait until
                        // compression ends.
                        uploadImage = UploadImageBean()
                        uploadImage?.isCompressing = true
                    }

                    override fun onSuccess(file: File?) {
                        uploadImage?.isCompressing = false
                        file?.let {
                            uploadImage?.originFile = file
                            // If the user has already confirmed, the chain goes straight on to the
                            // upload. Otherwise the file is kept until submit runs.
                            if (isSubmitting) {
                                uploadImage()
                            }
                        } ?: run {
                            if (isSubmitting) {
                                ToastUtils.showShort(R.string.compress_fail)
                                showLoading(false)
                            }
                        }

                    }

                    override fun onError(e: Throwable?) {
                        uploadImage?.isCompressing = false
                        if (isSubmitting) {
                            ToastUtils.showShort(R.string.compress_fail)
                            showLoading(false)
                        }
                    }
                }).launch()
        }
    }

    /**
     * Uploads the compressed file and, during a submission, re-enters submit with the URL.
     * Example: a 6,291,456-byte file gives 6,291,456 / 1,048,576 = 6.0 MB, which is over 5, so it
     * is rejected before any request is made.
     */
    private fun uploadImage() {
        uploadImage?.let {

            // Blocks a second upload while one is already in flight.
            if (it.isUploading) return

            // Both callers reach this point only after originFile is set: the compression
            // onSuccess sets it just before calling, and submit checks it for null.
            val file = it.originFile!!
            if (file.length().toDouble() / (1024 * 1024) > 5) {
                if (isSubmitting) {
                    ToastUtils.showShort(R.string.upload_oversize)
                    showLoading(false)
                }
                return
            }

            uploadImage?.isUploading = true
            uploadViewModel.uploadFile(file, "collection",
                object : UploadViewModel.UploadCallback {
                    override fun onSuccess(url: String) {
                        uploadImage?.isUploading = false
                        uploadImage?.imageUrl = url
                        uploadImage?.isUploading = false
                        if (isSubmitting) {
                            // On this second pass, submit finds imageUrl set and goes on to
                            // createCollection.
                            submit()
                        }
                    }

                    override fun onFailure() {
                        uploadImage?.isUploading = false
                        if (isSubmitting) {
                            ToastUtils.showShort(R.string.upload_fail)
                            showLoading(false)
                        }
                    }
                })
        }
    }

    /**
     * Validates the trimmed name and then advances the cover pipeline, or creates the collection.
     * Example: " ab " trims to "ab" (length 2) and passes; "a" only shows the toast and leaves
     * isSubmitting false.
     */
    private fun submit() {
        val str = name.trim()
        val length = str.length
        if (length in 2..15) {
            // Loading is switched on first, so the compression and upload callbacks see
            // isSubmitting and resume this method.
            showLoading(true)

            uploadImage?.let {
                // Returns with loading still on; the compression onSuccess continues the chain.
                if (it.isCompressing) {
                    return
                }

                // The image is compressed but not yet uploaded, so the upload starts here, and its
                // success calls submit again.
                if (it.originFile != null && it.imageUrl == null) {
                    if (!it.isUploading) {
                        uploadImage()
                    }
                    return
                }
            }

            // With no cover picked, or no bean at all, an empty URL is sent.
            val imageUrl = uploadImage?.imageUrl ?: ""
            collectionViewModel.createCollection(str, null, isPrivate,
                isDefault, category ?: "", imageUrl, object : ApiCallback<CollectionBean?> {
                    // Only the loading state is reset, so the dialog stays open for a retry.
                    override fun onFailure(e: ApiException) {
                        showLoading(false)
                    }

                    override fun onSuccess(bean: CollectionBean?) {
                        showLoading(false)
                        hideKeyboard()
                        chooseLayout?.requestFocus()

                        // The listener is told before dismiss; dismiss is a no-op if the dialog
                        // has already closed.
                        listener?.onCollectionCreated(bean!!)
                        dismiss()
                    }
                })
        } else {
            ToastUtils.showShort(R.string.collection_create_name_illegal)
        }
    }

    /**
     * The only writer of isSubmitting. INVISIBLE keeps the confirm button's space in the layout
     * while the progress bar replaces it.
     */
    private fun showLoading(loading: Boolean) {
        isSubmitting = loading
        if (loading) {
            confirmView?.visibility = View.INVISIBLE
            progressBar?.visibility = View.VISIBLE
        } else {
            confirmView?.visibility = View.VISIBLE
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Uses the name field's window token, because that field is what opens the keyboard in
     * onStart.
     */
    private fun hideKeyboard() {
        val inputManager =
            nameEditText?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as
            InputMethodManager
        inputManager.hideSoftInputFromWindow(nameEditText?.windowToken, 0)
    }
}
