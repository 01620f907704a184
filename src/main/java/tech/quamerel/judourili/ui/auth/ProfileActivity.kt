/*
 * Lets the user edit their avatar, banner, nickname, gender, birthday and description as rows of
 * SettingBean in a RecyclerView. Each value is read from UserSessionUtil when the screen is
 * created and copied into an "original" field, so that saveProfile sends only changed fields and
 * passes null for the rest. A picked image goes from avatarLauncher to applyImagePath, then to
 * compressImage (Luban), then to uploadAvatar or uploadBanner. These steps run asynchronously.
 * While the saving flag is set, each step that finishes calls the next one or calls saveProfile
 * again, and saveProfile returns early until no image is still compressing or waiting for upload.
 * pickingAvatar tells the shared launcher which image a result belongs to, so it must be set
 * before the picker is launched.
 */
package tech.quamerel.judourili.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.lzy.imagepicker.view.CropImageView
import tech.quamerel.judourili.util.ViewClickHelper
import app.image.KeyboardVisibilityListener
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.ui.auth.DateSelectListener
import java.io.File
import java.util.Calendar
import javax.inject.Inject
import me.drakeet.multitype.MultiTypeAdapter
import org.greenrobot.eventbus.EventBus
import top.zibin.luban.CompressionPredicate
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.SettingBean
import tech.quamerel.judourili.model.UploadImageBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.datepicker.AlertView
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.imagepicker.GlideImageLoader
import tech.quamerel.judourili.ui.setting.InputActivity
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.DateUtil
import tech.quamerel.judourili.util.HomeDateUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.AuthViewModel
import tech.quamerel.judourili.viewmodel.UploadViewModel

class ProfileActivity : BaseActivity(), ProfileItemBinder.ProfileItemClickListener, DateSelectListener {

    private lateinit var rootLayout: ConstraintLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var saveActionBarItem: ActionBarItem

    private lateinit var adapter: MultiTypeAdapter
    private lateinit var totalItems: ArrayList<SettingBean>

    private lateinit var avatarBean: SettingBean
    private lateinit var bannerBean: SettingBean
    private lateinit var nicknameBean: SettingBean
    private lateinit var genderBean: SettingBean
    private lateinit var birthdayBean: SettingBean
    private lateinit var descriptionBean: SettingBean

    /**
     * Created only when compression starts, so null means no new image was picked on this screen;
     * it tracks compression, the compressed file, the upload and the resulting URL.
     */
    private var avatarUpload: UploadImageBean? = null
    private var bannerUpload: UploadImageBean? = null

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    private val uploadViewModel: UploadViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(UploadViewModel::class.java)
    }

    private val authViewModel: AuthViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(AuthViewModel::class.java)
    }

    /**
     * True from the moment saving is accepted until it fails; async completions check it to decide
     * whether to continue the save chain or just store their result.
     */
    private var saving: Boolean = false
    /**
     * Set by showImageSourceDialog and read when the picker result arrives, because avatar and
     * banner share one launcher.
     */
    private var pickingAvatar: Boolean = false

    /**
     * Month is 1-based here, unlike Calendar, and the three values always hold a full date after
     * loadBirthday.
     */
    private var birthYear: Int = 0
    private var birthMonth: Int = 0
    private var birthDay: Int = 0

    private val avatarLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == 1004) {
            val items = result.data?.getParcelableArrayListExtra<ImageItem>("extra_result_items")
            if (!items.isNullOrEmpty()) {
                val path = items[0].uri?.path
                applyImagePath(pickingAvatar, path)
            }
        }
    }

    private val nicknameLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == 300) {
            val bundle = result.data?.extras
            if (bundle != null) {
                val nickname = bundle.getString("nickname", "")
                if (nickname != null) {
                    nicknameBean.subtitle = nickname
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    // 原始昵称
    private var originalNickname: String? = ""
    // 原始生日
    private var originalBirthday: String? = ""
    // 原始性别
    private var originalGender: String? = ""
    // 原始个性签名
    private var originalDescription: String? = ""
    // 原始头像
    private var originalAvatarUrl: String? = ""
    // 原始背景图
    private var originalBannerUrl: String? = ""

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        super.onBaseCreate(savedInstanceState)

        setContentView(R.layout.activity_profile)

        rootLayout = this.findViewById(R.id.cl_root_container)

        recyclerView = this.findViewById(R.id.rv_profile)
        this.saveActionBarItem = this.findViewById(R.id.view_action_bar_save)

        recyclerView.layoutManager = LinearLayoutManager(this)
        ViewClickHelper.setOnClick(this.findViewById<ActionBarItem>(R.id.view_action_bar_back), {
            this.finish()
        })
        ViewClickHelper.setOnClick(this.saveActionBarItem, {
            saveProfile()
        })

        KeyboardVisibilityListener(this)
            .setListener(object : KeyboardVisibilityListener.KeyboardListener {
            override fun onKeyboardClosed(keyboardHeight: Int) {
                focusRoot()
            }

            override fun onKeyboardOpened(keyboardHeight: Int) {

            }
        })

        // initSettingItems must run first because setupAdapter hands totalItems to the adapter.
        initSettingItems()
        setupAdapter()
    }


    private fun setupAdapter() {
        this.adapter = MultiTypeAdapter()
        // One item class is bound to two binders, and ProfileTypeSelector chooses between them for
        // each item by its type.
        this.adapter.register(SettingBean::class.java)
            .to(ProfileItemBinder(this), ProfileDescriptionBinder())
            .withClassLinker(ProfileTypeSelector)

        this.adapter.items = totalItems
        this.adapter.notifyDataSetChanged()
        this.recyclerView.adapter = adapter
    }

    private fun initSettingItems() {
        totalItems = ArrayList()

        // Type 1 rows use ProfileItemBinder; the description row alone is type 2 and uses
        // ProfileDescriptionBinder.
        avatarBean = SettingBean(1, R.string.avatar, null, true, true, false)
        bannerBean = SettingBean(1, R.string.profile_banner, null, true, false, false)
        nicknameBean = SettingBean(1, R.string.nickname, null, true, false, false)
        genderBean = SettingBean(1, R.string.gender, null, true, false, false)
        birthdayBean = SettingBean(1, R.string.birthday, null, true, false, false)
        descriptionBean = SettingBean(2, R.string.personal_description, null, false, false, true)

        totalItems.add(avatarBean)
        totalItems.add(bannerBean)
        totalItems.add(nicknameBean)
        totalItems.add(genderBean)
        totalItems.add(birthdayBean)
        totalItems.add(descriptionBean)

        // These need the beans created above, and each one also records the value later compared
        // by saveProfile.
        loadAvatarUrl()
        loadBannerUrl()
        loadNickname()
        loadGender()
        loadBirthday()
        loadDescription()

        configureImagePicker()
    }

    /**
     * Sets the picker's defaults to a single image with an 800×800 rectangle crop; the banner
     * branch of onItemClick overwrites the size, and the avatar branch restores it.
     */
    private fun configureImagePicker() {
        val imagePicker = ImagePicker.getInstance()
        imagePicker.isMultiMode = false
        imagePicker.imageLoader = GlideImageLoader()
        imagePicker.isShowCamera = true
        imagePicker.isCrop = true
        imagePicker.isSaveRectangle = true
        imagePicker.selectLimit = 1
        imagePicker.style = CropImageView.Style.RECTANGLE
        imagePicker.focusWidth = 800
        imagePicker.focusHeight = 800
        imagePicker.outPutX = 800
        imagePicker.outPutY = 800
    }

    private fun loadAvatarUrl() {
        avatarBean.imageUrl = UserSessionUtil.getAvatar()
        originalAvatarUrl = UserSessionUtil.getAvatar()
    }

    private fun loadBannerUrl() {
        bannerBean.imageUrl = UserSessionUtil.getProfileBanner()
        originalBannerUrl = UserSessionUtil.getProfileBanner()
    }

    /**
     * Parse errors are swallowed, and the zero check below then falls back to today's date. For
     * example, a stored "1990-03-07" gives 1990, 3 (Calendar's 2 + 1) and 7, and both the subtitle
     * and originalBirthday become "1990-03-07".
     */
    private fun loadBirthday() {
        if (UserSessionUtil.getBirthday().isNotEmpty()) {
            try {
                val date = DateUtil.parseDate(UserSessionUtil.getBirthday())
                val calendar = Calendar.getInstance()
                calendar.setTime(date)
                birthYear = calendar.get(Calendar.YEAR)
                birthMonth = calendar.get(Calendar.MONTH) + 1
                birthDay = calendar.get(Calendar.DAY_OF_MONTH)
            } catch (e: Exception) {
            }
        }
        // Fall back to today's date when no valid birthday is stored
        if (birthYear == 0 || birthMonth == 0 || birthDay == 0) {
            birthYear = HomeDateUtil.getInstance().year
            birthMonth = HomeDateUtil.getInstance().month
            birthDay = HomeDateUtil.getInstance().day
        }
        // The same zero-padded format is rebuilt in saveProfile, so the string comparison there
        // detects an edit.
        val birthday = String.format("%04d-%02d-%02d", birthYear, birthMonth, birthDay)
        birthdayBean.subtitle = birthday

        originalBirthday = birthday
    }

    private fun loadDescription() {
        descriptionBean.description = UserSessionUtil.getDescription()
        originalDescription = UserSessionUtil.getDescription()
    }

    private fun loadGender() {
        // Several stored spellings are folded into one localized label, and that label is what the
        // gender row shows and edits.
        val gender = UserSessionUtil.getGender()

        genderBean.subtitle = when (gender) {
            "male", "m", "男", "1" -> {
                StringUtils.getString(R.string.male)
            }
            "female", "f", "女", "0" -> {
                StringUtils.getString(R.string.female)
            }
            else -> {
                StringUtils.getString(R.string.gender_unknown)
            }
        }

        originalGender = genderBean.subtitle
    }

    private fun loadNickname() {
        nicknameBean.subtitle = UserSessionUtil.getNickname()

        originalNickname = UserSessionUtil.getNickname()
    }

    /**
     * Dispatches on the row's title resource, so each title must stay unique among the rows.
     */
    override fun onItemClick(item: SettingBean) {
        hideKeyboard()
        when (item.title) {
            R.string.avatar -> {
                ImagePicker.getInstance().focusWidth = 800
                ImagePicker.getInstance().focusHeight = 800
                ImagePicker.getInstance().outPutX = 800
                ImagePicker.getInstance().outPutY = 800
                showImageSourceDialog(true)
            }
            R.string.profile_banner -> {
                val width = 1080
                // 464.4 is truncated to 464, so the banner is cropped to 1080×464.
                val height = 464.4f.toInt()
                ImagePicker.getInstance().focusWidth = width
                ImagePicker.getInstance().focusHeight = height
                ImagePicker.getInstance().outPutX = width
                ImagePicker.getInstance().outPutY = height
                showImageSourceDialog(false)
            }
            R.string.nickname -> {
                InputActivity.startActivity(this, nicknameLauncher, nicknameBean.subtitle)
            }
            R.string.gender -> {
                // These indices follow the order of the action sheet's options below, not the
                // "1"/"0" codes read in loadGender.
                val selected = when (genderBean.subtitle) {
                    getString(R.string.male) -> {
                        0
                    }
                    getString(R.string.female) -> {
                        1
                    }
                    else -> {
                        2
                    }
                }
                if (!this.isFinishing) {
                    ActionSheetDialog(this, arrayOf(getString(R.string.male),
                        getString(R.string.female),
                        getString(R.string.gender_unknown)), selected)
                        .setListener(object : ActionSheetDialog.ActionSheetListener {
                            override fun onItemSelected(title: String, index: Int) {
                                when (index) {
                                    0 -> {
                                        genderBean.subtitle = getString(R.string.male)
                                        adapter.notifyDataSetChanged()
                                    }
                                    1 -> {
                                        genderBean.subtitle = getString(R.string.female)
                                        adapter.notifyDataSetChanged()
                                    }
                                    else -> {
                                        genderBean.subtitle = getString(R.string.gender_unknown)
                                        adapter.notifyDataSetChanged()
                                    }
                                }
                            }
                        }).show()
                }
            }
            R.string.birthday -> {
                if (!this.isFinishing) {
                    // Allows years 1800 to 2100, opens on the current birth fields and reports the
                    // result to onDateSet through this activity.
                    AlertView(StringUtils.getString(R.string.date_choose), this,
                        1800, 2100, birthYear, birthMonth, birthDay, this).show()
                }
            }
        }
    }

    /**
     * A null part keeps its previous value. For example, "2001", "4" and "9" give "2001-04-09". A
     * non-numeric string would throw in toInt.
     */
    override fun onDateSet(year: String?, month: String?, day: String?) {
        year?.let { this.birthYear = it.toInt() }
        month?.let { this.birthMonth = it.toInt() }
        day?.let { this.birthDay = it.toInt() }
        this.birthdayBean.subtitle = String.format("%04d-%02d-%02d", birthYear, birthMonth, birthDay)
        this.adapter.notifyDataSetChanged()
    }

    private fun focusRoot() {
        rootLayout.requestFocus()
    }

    /**
     * Uses the root layout's window token, so it works whichever child has focus.
     */
    private fun hideKeyboard() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(rootLayout.windowToken,0)
    }

    private fun showImageSourceDialog(isAvatar: Boolean) {
        pickingAvatar = isAvatar
        if (!this.isFinishing) {
            val options = arrayOf(getString(R.string.take_photo), getString(R.string.select_from_album))
            ActionSheetDialog(this, options)
                .setListener(object : ActionSheetDialog.ActionSheetListener {
                    override fun onItemSelected(title: String, index: Int) {
                        // Both options open the same grid activity through the same launcher; the
                        // "TAKE" extra is the only difference.
                        if (index == 0) {
                            ImagePicker.getInstance().selectLimit = 1
                            val intent = Intent(this@ProfileActivity, ImageGridActivity::class.java)
                            intent.putExtra("TAKE", true)
                            avatarLauncher.launch(intent)
                        } else if (index == 1) {
                            ImagePicker.getInstance().selectLimit = 1
                            val intent = Intent(this@ProfileActivity, ImageGridActivity::class.java)
                            avatarLauncher.launch(intent)
                        }
                    }
                }).show()
        }
    }

    /**
     * The local path is shown at once as a preview, while compression and upload continue in the
     * background.
     */
    private fun applyImagePath(isAvatar: Boolean, path: String?) {
        if (path.isNullOrEmpty()) {
            return
        }
        if (isAvatar) {
            avatarBean.localPath = path
        } else {
            bannerBean.localPath = path
        }
        adapter.notifyDataSetChanged()
        compressImage(isAvatar, path)
    }

    private fun compressImage(isAvatar: Boolean, path: String?) {
        if (path.isNullOrEmpty()) {
            return
        }
        // Android's File constructor does not check that the file exists; a missing file shows up
        // later in Luban.
        val file: File? = try {
            File(path)
        } catch (e: Exception) {
            null
        }
        if (file == null) {
            return
        }
        // The type is read once from the original file, so the filter below judges every path by
        // this one result.
        val imageType = ImageUtils.getImageType(file)
        Luban.with(this)
            .load(file)
            .ignoreBy(100)
            .setTargetDir(AppUtils.getCacheDirPath(this))
            .setFocusAlpha(true)
            // GIF images are left uncompressed
            .filter(CompressionPredicate { filePath ->
                if (!filePath.isNullOrEmpty()) {
                    imageType != ImageUtils.ImageType.TYPE_GIF
                } else false
            })
            .setRenameListener(Md5NameGenerator)
            .setCompressListener(object : OnCompressListener {
                // Replaces any earlier upload state for this image, so a new pick discards an
                // earlier uploaded URL.
                override fun onStart() {
                    if (isAvatar) {
                        avatarUpload = UploadImageBean()
                        avatarUpload!!.isCompressing = true
                    } else {
                        bannerUpload = UploadImageBean()
                        bannerUpload!!.isCompressing = true
                    }
                }

                // If a save is waiting, the chain goes on to upload. Otherwise the compressed file
                // is kept until saveProfile starts the upload.
                override fun onSuccess(file: File?) {
                    if (isAvatar) {
                        avatarUpload!!.isCompressing = false
                        if (file != null) {
                            avatarUpload!!.originFile = file
                            if (saving) {
                                uploadAvatar()
                            }
                        } else {
                            if (saving) {
                                saving = false
                                ToastUtils.showShort(R.string.compress_fail)
                                dismissProgress()
                            }
                        }
                    } else {
                        bannerUpload!!.isCompressing = false
                        if (file != null) {
                            bannerUpload!!.originFile = file
                            if (saving) {
                                uploadBanner()
                            }
                        } else {
                            if (saving) {
                                saving = false
                                ToastUtils.showShort(R.string.compress_fail)
                                dismissProgress()
                            }
                        }
                    }
                }

                // Clears the compressing flag so a later save isn't stuck; outside a save, the
                // error is otherwise silent.
                override fun onError(e: Throwable?) {
                    if (isAvatar) {
                        avatarUpload!!.isCompressing = false
                    } else {
                        bannerUpload!!.isCompressing = false
                    }
                    if (saving) {
                        saving = false
                        ToastUtils.showShort(R.string.compress_fail)
                        dismissProgress()
                    }
                }
            }).launch()
    }

    /**
     * May run several times for one tap: it returns early while an image is pending and is called
     * again by the upload callbacks, so every step before the first return must be safe to repeat.
     */
    private fun saveProfile() {
        val nickname = nicknameBean.subtitle ?: ""
        // Accepts 2 to 16 characters inclusive, so "A" is rejected and a 16-character name is
        // accepted.
        if (nickname.length < 2 || nickname.length > 16) {
            ToastUtils.showShort(R.string.nickname_invalid_tips)
            return
        }
        val birthdayValue = String.format("%04d-%02d-%02d", birthYear, birthMonth, birthDay)
        // A null date means "unchanged"; TimeUtils parses the padded string as local midnight.
        val birthdayDate = if (originalBirthday == birthdayValue) {
            null
        } else {
            TimeUtils.string2Date(String.format("%04d-%02d-%02d 00:00:00", birthYear, birthMonth, birthDay))
        }

        // Set before the pending checks, so that compression and upload callbacks resume the save
        // after the early returns below.
        saving = true
        this.showProgress(R.string.saving)

        // Pending compression or upload finishes first and calls saveProfile again
        var avatarUrl: String? = null
        val avatarPending = avatarUpload
        if (avatarPending != null) {
            // Returning here leaves saving true, and the compress onSuccess then starts the
            // upload.
            if (avatarPending.isCompressing) {
                return
            }
            // A compressed file without a URL still needs uploading; the upload's onSuccess calls
            // saveProfile again.
            if (avatarPending.originFile != null && avatarPending.imageUrl == null) {
                if (!avatarPending.isUploading) {
                    uploadAvatar()
                }
                return
            }
        }

        avatarUrl = avatarBean.imageUrl
        val pendingAvatar = avatarUpload
        // A freshly uploaded URL takes precedence over the bean's current URL, and equality with
        // the original then turns the value into null.
        if (pendingAvatar != null && pendingAvatar.imageUrl != null) {
            avatarUrl = pendingAvatar.imageUrl
        }
        if (originalAvatarUrl == avatarUrl) {
            avatarUrl = null
        }

        var bannerUrl: String? = null
        val bannerPending = bannerUpload
        if (bannerPending != null) {
            if (bannerPending.isCompressing) {
                return
            }
            if (bannerPending.originFile != null && bannerPending.imageUrl == null) {
                if (!bannerPending.isUploading) {
                    uploadBanner()
                }
                return
            }
        }

        bannerUrl = bannerBean.imageUrl
        val pendingBanner = bannerUpload
        if (pendingBanner != null && pendingBanner.imageUrl != null) {
            bannerUrl = pendingBanner.imageUrl
        }
        if (originalBannerUrl == bannerUrl) {
            bannerUrl = null
        }

        val genderText = genderBean.subtitle ?: ""
        // Converts the localized label back to a plain value; any label other than male or female
        // becomes "unknown".
        var gender: String? = when (genderText) {
            StringUtils.getString(R.string.male) -> "male"
            StringUtils.getString(R.string.female) -> "female"
            else -> "unknown"
        }
        if (originalGender == gender) {
            gender = null
        }

        var nicknameResult: String? = nickname
        if (originalNickname == nicknameResult) {
            nicknameResult = null
        }

        val descriptionResult = if (originalDescription == descriptionBean.description) {
            null
        } else {
            descriptionBean.description
        }

        // Each null argument means that field is left unchanged.
        authViewModel.updateProfile(avatarUrl,
            bannerUrl,
            nicknameResult,
            descriptionResult,
            gender,
            birthdayDate,
            object : ApiCallback<UserBean> {
            override fun onSuccess(data: UserBean) {
                UserSessionUtil.saveUser(data)
                ToastUtils.showShort(getString(R.string.modify_success))
                EventBus.getDefault().post(MessageEvent(MessageType.PROFILE_CHANGED_MSG))
                // Waits 350 ms before closing so the success toast can be seen.
                Handler(Looper.getMainLooper()).postDelayed({
                    dismissProgress()
                    finish()
                }, 350)
            }

            // Only resets state here; no toast is shown in this branch.
            override fun onFailure(ex: ApiException) {
                saving = false
                dismissProgress()
            }
        })
    }

    /**
     * Runs at most one upload at a time through isUploading; originFile is set by compressImage's
     * onSuccess before any call that reaches it.
     */
    private fun uploadAvatar() {
        val upload = avatarUpload ?: return
        if (upload.isUploading) {
            return
        }
        // Images larger than 5 MB are rejected
        if (upload.originFile!!.length().toDouble() / 1048576 > 5f) {
            if (saving) {
                saving = false
                ToastUtils.showShort(R.string.upload_oversize)
                dismissProgress()
            }
            return
        }
        upload.isUploading = true
        // The avatar is uploaded under "avatar"; the stored URL then lets saveProfile get past the
        // avatar checks.
        uploadViewModel.uploadFile(upload.originFile!!,
            "avatar",
            object : UploadViewModel.UploadCallback {
                override fun onSuccess(url: String) {
                    avatarUpload?.isUploading = false
                    avatarUpload?.imageUrl = url
                    avatarUpload?.isUploading = false
                    if (saving) {
                        saveProfile()
                    }
                }

                override fun onFailure() {
                    avatarUpload?.isUploading = false
                    if (saving) {
                        saving = false
                        ToastUtils.showShort(R.string.upload_fail)
                        dismissProgress()
                    }
                }
            })
    }

    /**
     * Mirrors uploadAvatar for the banner, uploading under "profile" and resuming the save on
     * success.
     */
    private fun uploadBanner() {
        val upload = bannerUpload ?: return
        if (upload.isUploading) {
            return
        }
        // Images larger than 5 MB are rejected
        if (upload.originFile!!.length().toDouble() / 1048576 > 5f) {
            if (saving) {
                saving = false
                ToastUtils.showShort(R.string.upload_oversize)
                dismissProgress()
            }
            return
        }
        upload.isUploading = true
        uploadViewModel.uploadFile(upload.originFile!!,
            "profile",
            object : UploadViewModel.UploadCallback {
                override fun onSuccess(url: String) {
                    bannerUpload?.isUploading = false
                    bannerUpload?.imageUrl = url
                    bannerUpload?.isUploading = false
                    if (saving) {
                        saveProfile()
                    }
                }

                override fun onFailure() {
                    bannerUpload?.isUploading = false
                    if (saving) {
                        saving = false
                        ToastUtils.showShort(R.string.upload_fail)
                        dismissProgress()
                    }
                }
            })
    }

    /**
     * Opens the screen without extras; every value shown comes from UserSessionUtil.
     */
    companion object Navigator {
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, ProfileActivity::class.java)
            activity.startActivity(intent)
        }
    }

}
