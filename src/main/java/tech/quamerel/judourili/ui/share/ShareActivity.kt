/*
 * Drives the screen that turns a sentence, status or poem into a share image: the intent's
 * ShareSourceBean is copied into one ShareConfigureBean that the template container, tool
 * container and preview fragment all read. Tool callbacks edit that shared configuration and set
 * refreshRequired, so the next captured bitmap is saved again; the preview fragment receives the
 * template bitmap and passes share requests on to ShareUtil. Side flows load pictures, fonts,
 * colors and categories through view models. Fonts are bought through Alipay or WeChat after an
 * order is created, and panel options are unlocked by a rewarded video whose SDK config must be
 * ready before the ad loads.
 */
package tech.quamerel.judourili.ui.share

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.StringUtils
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.reward.RewardItem
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.GMSettingConfigCallback
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageCropActivity
import com.lzy.imagepicker.ui.ImageGridActivity
import com.lzy.imagepicker.view.CropImageView
import com.tencent.mm.opensdk.modelpay.PayReq
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.ColorBean
import tech.quamerel.judourili.model.FontBean
import tech.quamerel.judourili.model.OrderBean
import tech.quamerel.judourili.model.PayInfoBean
import tech.quamerel.judourili.model.PicCateBean
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.ShareBean
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.model.ShareSourceBean
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.model.WechatPayInfoBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.PayDialog
import tech.quamerel.judourili.ui.dialog.SharePicsPickDialog
import tech.quamerel.judourili.ui.imagepicker.GlideImageLoader
import tech.quamerel.judourili.ui.member.PayResult
import tech.quamerel.judourili.ui.share.tool.ShareToolDataListener
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.CacheUtil
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.ShareUtil
import tech.quamerel.judourili.util.SystemUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.ADViewModel
import tech.quamerel.judourili.viewmodel.FontViewModel
import tech.quamerel.judourili.viewmodel.PayViewModel
import tech.quamerel.judourili.viewmodel.PictureViewModel
import tech.quamerel.judourili.viewmodel.ShareViewModel
import java.io.File
import java.util.ArrayList
import javax.inject.Inject
import tech.quamerel.judourili.util.ViewClickHelper

// 图片分享
class ShareActivity : BaseActivity(), ShareToolView.ShareToolClickListener,
    ShareToolContainerSuperView.PositionChangeListener,
    ShareTemplateContainerView.TemplateListener, SharePreviewFragment.ShareCallback,
    ShareToolDataListener, ShareToolContainerView.ShareToolContainerClickListener {

    /**
     * Every lazy view model below reads this factory on first access, so none of them may be
     * touched before this field is set.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Lazy view-model fields: each is created on first use and scoped to this activity through
     * ViewModelProvider, so repeated access returns the same instance.
     */
    private val mPictureViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(PictureViewModel::class.java)
    }
    private val mPayViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(PayViewModel::class.java)
    }
    private val mShareViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ShareViewModel::class.java)
    }
    private val mFontViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FontViewModel::class.java)
    }
    private val mADViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ADViewModel::class.java)
    }

    // 分享模板容器View
    private var templateContainer: ShareTemplateContainerView? = null

    // 分享工具容器View
    private var toolContainer: ShareToolContainerView? = null

    // 工具选择view
    private var toolView: ShareToolView? = null

    // 预览面板
    private var previewFragment: SharePreviewFragment? = null

    // 生成的分享图片本地路径
    private var imageLocalPath: String? = null

    // 广告
    private var adBean: ADBean? = null

    // 支付宝/微信支付订单号
    private var orderNumber: String? = null

    // 是否显示了预览面板
    private var previewShown: Boolean = false

    // 分享模板类型
    private var templateType = 0

    // 是否正在读取图片
    private var picturesLoading = false

    // 是否需要刷新分享图
    private var refreshRequired = true

    // 激励视频广告
    private var rewardAd: GMRewardAd? = null
    /**
     * Blocks a second requestRewardAd while a load is in flight; any of the three load callbacks
     * clears it.
     */
    private var rewardLoading = false
    /**
     * Reset at each request and set only by onRewardVerify; onRewardedAdClosed checks it to decide
     * whether the panel is unlocked.
     */
    private var rewardVerified = false

    // 分享解锁当前选中选项
    private var shareUnlocking = false

    /**
     * The single mutable configuration, shared by reference with templateContainer and
     * toolContainer through setConfigureBean; most callbacks change it and then ask a container to
     * redraw.
     */
    private var configureBean = ShareConfigureBean()

    /**
     * Builds the screen from the "share_source" extra; a null extra leaves configureBean at its
     * defaults because applyShareSource returns early.
     */
    override fun onBaseCreate(savedInstanceState: Bundle?) {
        super.onBaseCreate(savedInstanceState)

        val shareSourceBean = intent.getParcelableExtra<ShareSourceBean>("share_source")

        setContentView(R.layout.activity_share)

        templateContainer = findViewById(R.id.cl_share_template_container)
        // The containers are found once here and dereferenced with !! in this method, so the
        // layout must contain these ids.
        templateContainer!!.setOnClickListener(this)

        toolContainer = findViewById(R.id.cl_share_tool_container)
        toolContainer!!.setOnPositionChangeListener(this)
        toolContainer!!.setClickListener(this)
        toolContainer!!.setDataListener(this)

        toolView = findViewById(R.id.view_share_tool)
        toolView!!.setOnClickListener(this)

        val closeActionBarItem = findViewById<ActionBarItem>(R.id.view_action_bar_close)
        val doneActionBarItem = findViewById<ActionBarItem>(R.id.view_action_bar_done)
        val imageActionBarItem = findViewById<ActionBarItem>(R.id.view_action_bar_image)
        ViewClickHelper.setOnClick(closeActionBarItem) { finishActivity() }
        ViewClickHelper.setOnClick(doneActionBarItem) { showSharePreview() }

        // The pick dialog opens only for two or more pictures; a single picture is applied by
        // applyShareSource without asking, and the image action item keeps its layout visibility.
        if (shareSourceBean != null) {
            val pictures = shareSourceBean.pictures
            if (!pictures.isNullOrEmpty()) {
                if (pictures.size > 1) {
                    showPicsPickDialog(pictures)
                    imageActionBarItem.visibility = View.VISIBLE
                    // Re-reads shareSourceBean.pictures at click time; it is non-null because this
                    // branch was only entered with a non-empty list.
                    ViewClickHelper.setOnClick(imageActionBarItem) { showPicsPickDialog(shareSourceBean.pictures!!) }
                }
            }
        }

        if (SystemUtil.isLargeScreen(this)) {
            // Pads both sides by a sixth of ScreenUtils.getAppScreenWidth(), e.g. 1200 gives 200 per side.
            val hPadding = ScreenUtils.getAppScreenWidth() / 6
            templateContainer!!.setPadding(hPadding, 0, hPadding, 0)
        }

        // Caps the tool container at 55% of ScreenUtils.getAppScreenHeight(), truncated, e.g. 2000 gives 1100.
        val maxHeight = (ScreenUtils.getAppScreenHeight() * 0.55).toInt()
        toolContainer!!.setMaxHeight(maxHeight)

        // 配置ImagePicker
        configureImagePicker()

        // 设置分享参数
        applyShareSource(shareSourceBean)

        // 读取字体
        loadFonts(true)

        // 读取广告
        loadAdBanner()
    }

    // 使用了EventBus
    override fun usesEventBus(): Boolean {
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards the result to the ShareUtil singleton first, then lets the base class handle
        // it.
        ShareUtil.getInstance().onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The config callback is registered only when requestRewardAd found the SDK config not
        // ready, but it is unregistered here in every case so a later config load cannot reach
        // loadRewardAd after destruction.
        GMMediationAdSdk.unregisterConfigCallback(configCallback)
        if (rewardAd != null) {
            rewardAd!!.destroy()
        }
    }

    // 读取广告
    private fun loadAdBanner() {
        // Requests ads for slot 10006 and keeps only the first; an empty list sets adBean to null,
        // while a failed response leaves adBean as it was.
        mADViewModel.loadAds(10006, object : ADViewModel.AdCallback {
            override fun onResult(success: Boolean, ads: List<ADBean>?) {
                if (success) {
                    adBean = if (ads.isNullOrEmpty()) {
                        null
                    } else {
                        ads[0]
                    }
                    if (adBean != null) {
                        // If the preview is already showing, the ad goes straight to it; otherwise
                        // showSharePreview hands adBean over when it opens the preview.
                        if (previewShown) {
                            getPreviewFragment().setAdBean(adBean!!)
                        } else {
                            if (!UserSessionUtil.isBindPhone()) {
                                if (adBean!!.contentType == 2) {
                                    adBean!!.getShareAD()
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    // 应用由其他地方传递进来的分享信息
    private fun applyShareSource(shareSource: ShareSourceBean?) {
        // A null source leaves toolView, the templates and the tool container untouched.
        if (shareSource == null) {
            return
        }

        // toolTypes and templateType are read back from configureBean after setShareSource, so
        // this call must come first.
        configureBean.setShareSource(shareSource)
        if (toolView != null) {
            toolView!!.setToolTypes(configureBean.toolTypes!!)
        }
        templateType = configureBean.templateType

        // Only sourceType 0 (sentences and statuses, as buildSourceBean sets it) gets a background
        // picture here; poems, type 1, skip picture setup.
        if (shareSource.sourceType == 0) {
            if (shareSource.pictures.isNullOrEmpty()) {
                if (UserSessionUtil.isSessionValid()) {
                    // The random picture loads asynchronously; its callback updates configureBean
                    // and the templates later, after the containers below are already configured.
                    loadPicture()
                }
            } else {
                // 将picture设置为默认图片
                selectPicture(shareSource.pictures!![0])
            }
        }

        // The containers are configured after templateType is assigned, so setTemplateType
        // receives the template derived from the source.
        if (templateContainer != null) {
            templateContainer!!.setConfigureBean(configureBean)
            templateContainer!!.setTemplateType(templateType)
        }
        if (toolContainer != null) {
            toolContainer!!.setConfigureBean(configureBean)
            toolContainer!!.refreshCurrentTool()
        }
    }

    // 加载默认图片
    private fun loadPicture() {
        // Guards against overlapping random-picture requests, for example onPanelDismissed firing
        // while the startup load is still running; the flag is cleared on both success and
        // failure.
        if (picturesLoading) {
            return
        }

        picturesLoading = true

        mPictureViewModel.loadRandomPicture(object : ApiCallback<PictureBean>{
            override fun onSuccess(any: PictureBean) {
                picturesLoading = false

                // A picture without a URL is ignored and the current background stays.
                if (any.url.isNullOrEmpty()) {
                    return
                }

                // Order matters: configureBean gets the picture first so the template refresh
                // draws it, then selectPicture records it and resets the picture panel.
                configureBean.setPicture(any)
                requestTemplateRefresh()
                selectPicture(any)
            }

            override fun onFailure(e: ApiException) {
                picturesLoading = false
            }
        })
    }

    // 选择图片背景
    private fun selectPicture(pictureBean: PictureBean) {
        // Records the picture in PictureViewModel and resets the tool container's picture list; it
        // does not touch configureBean, which is why loadPicture and the pick dialog call
        // configureBean.setPicture before it.
        mPictureViewModel.recordPicture(pictureBean)
        if (toolContainer != null) {
            toolContainer!!.resetPics()
        }
    }

    // 加载字体数据
    private fun loadFonts(recommend: Boolean) {
        // 加上条件，只有最近有设置字体的用户，才会去读取字体
        if (recommend) {
            // A stored id of 0L means no last-used font, so the startup call returns without a
            // request; the event and refresh paths pass false and always load.
            if (SPUtil.getInstance().lastUsedFontId == 0L) {
                return
            }
        }

        mFontViewModel.loadRecentFonts(object : ApiCallback<List<FontBean>> {
            override fun onSuccess(any: List<FontBean>) {
                if (any.isNotEmpty()) {
                    val newList = mutableListOf<FontBean>()
                    // Keeps only fonts whose id equals the stored last-used id, and the first
                    // match becomes selected; e.g. stored id 12 with loaded ids [3, 12] selects
                    // font 12. With no match the current font stays, but syncRecentFonts still
                    // runs for any non-empty list.
                    val lastFontId = SPUtil.getInstance().lastUsedFontId
                    for (fontBean: FontBean in any) {
                        if (fontBean.id == lastFontId) {
                            newList.add(fontBean)
                        }
                    }
                    if (newList.isNotEmpty()) {
                        configureBean.fontBean = newList[0]
                        configureBean.fontBean!!.selected = true
                        if (toolContainer != null) {
                            toolContainer!!.applyFont(configureBean.fontBean)
                        }
                        if (templateContainer != null) {
                            templateContainer!!.updateFont()
                        }
                    }
                    // 同步最近使用的字体
                    syncRecentFonts()
                }
            }

            override fun onFailure(e: ApiException) {
            }
        })
    }

    // 结束该Activity
    private fun finishActivity() {
        exitWithAnimation()
    }

    private fun exitWithAnimation() {
        // overridePendingTransition after finish pairs a silent enter with the dismiss exit,
        // matching the present/silent pair used by the companion start methods.
        finish()
        overridePendingTransition(R.anim.anim_activity_silent, R.anim.anim_activity_dismiss)
    }

    // 显示分享预览面板
    private fun showSharePreview() {
        // Switches the tool panel to the font tool before the template is captured.
        toolContainer?.showFontTool()

        try {
            // The template is captured before the previewShown check, and a null capture returns
            // with no toast; an exception from the capture or the fragment calls shows
            // share_failed instead.
            val bitmap = templateContainer?.captureBitmap() ?: return
            if (previewShown) {
                return
            }
            // previewShown is set before the transaction, so a second tap during the fade returns
            // at the check above.
            previewShown = true
            if (!isFinishing) {
                // getPreviewFragment may first commit its own replace transaction; that commit is
                // queued before this show on the same manager, so the fragment is added before it
                // is shown.
                beginFadeTransaction().show(getPreviewFragment()).commitAllowingStateLoss()
            }
            // Commits run later, so the bitmap and ad are handed to the fragment object directly,
            // before the transaction has necessarily executed.
            getPreviewFragment().setBitmap(bitmap)
            getPreviewFragment().setAdBean(adBean)
        } catch (e: Exception) {
            ToastUtils.showShort(R.string.share_failed)
        }
    }

    /**
     * The lint warning is suppressed because each caller commits the returned transaction itself.
     */
    @SuppressLint("CommitTransaction")
    private fun beginFadeTransaction(): FragmentTransaction {
        // The initial replace and every show and hide of the preview use these same fade
        // animations.
        return supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.anim_fade_in, R.anim.anim_fade_out)
    }

    // 隐藏分享预览面板
    private fun hidePreview() {
        // Returns when no preview is showing, so onShare and onCancel can call it unconditionally.
        if (!previewShown) {
            return
        }
        previewShown = false
        // While finishing, the commit is skipped but previewShown is still cleared.
        if (!isFinishing) {
            beginFadeTransaction().hide(getPreviewFragment()).commitAllowingStateLoss()
        }
    }

    // 获取预览面板
    private fun getPreviewFragment(): SharePreviewFragment {
        // Creates the fragment only once and attaches it by replace into cl_share_preview; while
        // finishing, the instance is still created and returned but never attached.
        if (previewFragment == null) {
            previewFragment = SharePreviewFragment()
            // The callback is set before attaching, so the fragment's callbacks reach this
            // activity from the start.
            previewFragment!!.callback = this
            if (!isFinishing) {
                beginFadeTransaction()
                    .replace(R.id.cl_share_preview, previewFragment!!)
                    .commitAllowingStateLoss()
            }
        }
        return previewFragment!!
    }

    /**
     * Marks the saved image stale and asks the templates to redraw; every background change goes
     * through here.
     */
    private fun requestTemplateRefresh() {
        refreshRequired = true
        templateContainer?.refreshTemplates()
    }

    // 配置选择图片
    private fun configureImagePicker() {
        // Base setup of the shared ImagePicker singleton: single selection, camera shown and a
        // rectangular 1080 by 1080 crop; pickImage and cropImageFile later override the focus
        // height and output size per template.
        val imagePicker = ImagePicker.getInstance()
        imagePicker.setMultiMode(false)
        imagePicker.setImageLoader(GlideImageLoader())
        imagePicker.setShowCamera(true)
        imagePicker.setCrop(true)
        imagePicker.setSaveRectangle(true)
        imagePicker.setSelectLimit(1)
        imagePicker.setStyle(CropImageView.Style.RECTANGLE)
        imagePicker.setFocusWidth(1080)
        imagePicker.setFocusHeight(1080)
        imagePicker.setOutPutX(1080)
        imagePicker.setOutPutY(1080)
    }

    // 选择图片
    private fun pickImage() {
        // The focus height follows the template: types 1 and 3 give 1080 / 1.0 = 1080, type 5
        // gives 1080 / 1.21 = 892.56, truncated to 892, and any other type gives 1080 / 1.5 = 720.
        // The output size copies the focus size, so the width is always 1080.
        val imagePicker = ImagePicker.getInstance()
        var ratio = 1.0f
        when (templateType) {
            1, 3 -> {
                ratio = 1.0f
            }
            5 -> {
                ratio = 1.21f
            }
            else -> {
                ratio = 1.5f
            }
        }
        imagePicker.setFocusWidth(1080)
        imagePicker.setFocusHeight((1080 / ratio).toInt())
        imagePicker.setSelectLimit(1)
        imagePicker.setOutPutX(imagePicker.getFocusWidth())
        imagePicker.setOutPutY(imagePicker.getFocusHeight())
        val intent = Intent(this, ImageGridActivity::class.java)
        // The settings live on the singleton, so they must be set before launch; the result comes
        // back in imageGridLauncher.
        imageGridLauncher.launch(intent)
    }

    // 从相册选择图片
    private val imageGridLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == 1004) {
            // Only result code 1004 is handled; any other code, a cancel included, leaves the
            // configuration unchanged.
            val data = result.data
            if (data != null) {
                // Reads the picked items from the "extra_result_items" extra and uses only the
                // first, since the selection limit is one.
                val images: ArrayList<ImageItem>? = data.getParcelableArrayListExtra("extra_result_items")
                if (!images.isNullOrEmpty()) {
                    val options = BitmapFactory.Options()
                    // The item's URI path is decoded as a file path, and an empty path returns
                    // without changes.
                    val imagePath = images[0].uri.path
                    if (imagePath.isNullOrEmpty()) {
                        return@registerForActivityResult
                    }
                    val bitmap = BitmapFactory.decodeFile(imagePath, options)
                    // The album bitmap becomes the background, the templates redraw and the
                    // picture panel is reset.
                    configureBean.setAlbum(bitmap)
                    requestTemplateRefresh()
                    toolContainer?.resetPics()
                }
            }
        }
    }

    // 选择背景图后对图片进行裁切
    private fun cropImageFile(file: File) {
        // Uses the same ratio table as pickImage; e.g. template 5 gives a focus of 1080 by 892.
        var ratio = 1.0f
        when (templateType) {
            1, 3 -> {
                ratio = 1.0f
            }
            5 -> {
                ratio = 1.21f
            }
            else -> {
                ratio = 1.5f
            }
        }

        ImagePicker.getInstance().setFocusWidth(1080)
        ImagePicker.getInstance().setFocusHeight((1080 / ratio).toInt())
        ImagePicker.getInstance().setOutPutX(ImagePicker.getInstance().getFocusWidth())
        ImagePicker.getInstance().setOutPutY(ImagePicker.getInstance().getFocusHeight())
        // The file, wrapped in a file URI, becomes the only selected image, so ImageCropActivity
        // crops it directly instead of showing the grid.
        val imageItem = ImageItem()
        imageItem.uri = Uri.fromFile(file)
        ImagePicker.getInstance().clearSelectedImages()
        ImagePicker.getInstance().addSelectedImageItem(0, imageItem, true)
        val intent = Intent(this, ImageCropActivity::class.java)
        // The cropped result comes back in imageCropLauncher.
        imageCropLauncher.launch(intent)
    }

    /**
     * Both launchers are registered as property initialisers, so registration happens before the
     * activity reaches STARTED, as ActivityResultRegistry requires. Only result code 1004 with a
     * non-empty item list is handled here.
     */
    private val imageCropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == 1004) {
            val data = result.data
            if (data != null) {
                val images: ArrayList<ImageItem>? = data.getParcelableArrayListExtra("extra_result_items")
                if (!images.isNullOrEmpty()) {
                    val options = BitmapFactory.Options()
                    val imagePath = images[0].uri.path
                    if (imagePath.isNullOrEmpty()) {
                        return@registerForActivityResult
                    }
                    val bitmap = BitmapFactory.decodeFile(imagePath, options)
                    // The crop result goes into clipImage rather than setAlbum, and the picture
                    // panel is not reset on this path.
                    configureBean.clipImage = bitmap
                    requestTemplateRefresh()
                }
            }
        }
    }

    private fun showPicsPickDialog(pictures: List<PictureBean>) {
        if (isFinishing) {
            return
        }
        // Choosing a picture in the dialog takes the same three steps as the success path of
        // loadPicture.
        val dialog = SharePicsPickDialog(this, pictures)
        dialog.setListener(object : SharePicsPickDialog.PicsPickListener {
            override fun onPictureSelected(pictureBean: PictureBean) {
                configureBean.setPicture(pictureBean)
                requestTemplateRefresh()
                selectPicture(pictureBean)
            }
        })
        dialog.show()
    }

    // 请求解锁
    private fun requestRewardAd() {
        // Nothing happens while finishing or while an earlier load is still running.
        if (isFinishing) {
            return
        }
        if (rewardLoading) {
            return
        }
        // The progress stays up until the ad is cached or fails to load; rewardVerified is cleared
        // so an earlier verification cannot unlock again.
        showProgress(R.string.load_loading)
        rewardLoading = true
        rewardVerified = false

        // The ad can load only once the mediation SDK config is ready; otherwise loading waits for
        // configCallback.
        if (GMMediationAdSdk.configLoadSuccess()) {
            loadRewardAd()
        } else {
            GMMediationAdSdk.registerConfigCallback(configCallback)
        }
    }

    /**
     * Starts loadRewardAd when the SDK config arrives; onDestroy unregisters it.
     */
    private val configCallback = object : GMSettingConfigCallback {
        override fun configLoad() {
            loadRewardAd()
        }
    }

    // 加载激励视频广告
    private fun loadRewardAd() {
        // Each load creates a new GMRewardAd in rewardAd; onDestroy destroys whichever instance
        // the field holds at that time.
        rewardAd = GMRewardAd(this, "YOUR_REWARD_AD_UNIT_ID")
        // The slot is muted at volume 0, plays on a surface view, uses orientation 1 and the
        // default GDT option.
        val gmAdSlotRewardVideo = GMAdSlotRewardVideo.Builder()
            .setMuted(true) //true无声、false有声
            .setVolume(0f)
            .setGMAdSlotGDTOption(
                GMAdOptionUtil.getGMAdSlotGDTOption()
                    .build()
            )
            .setUseSurfaceView(true)
            .setOrientation(1)
            .build()

        rewardAd!!.loadAd(
            gmAdSlotRewardVideo,
            object : GMRewardedAdLoadCallback {
                // A finished load only clears rewardLoading and keeps the progress; the video is
                // shown only once onRewardVideoCached reports it cached.
                override fun onRewardVideoAdLoad() {
                    rewardLoading = false
                }

                override fun onRewardVideoCached() {
                    rewardLoading = false
                    dismissProgress()
                    showRewardVideo()
                }

                // A load failure clears both the loading flag and the progress, so the user can
                // request the ad again.
                override fun onRewardVideoLoadFail(adError: AdError) {
                    rewardLoading = false
                    dismissProgress()
                    ToastUtils.showShort(R.string.load_reward_fail)
                }
            })
    }

    // 显示激励视频广告
    private fun showRewardVideo() {
        if (isFinishing) {
            return
        }

        if (rewardAd == null) {
            return
        }

        // Nothing is shown if the ad is not ready; the listener is attached just before
        // showRewardAd, so each show gets a fresh listener.
        if (rewardAd!!.isReady) {
            rewardAd!!.setRewardAdListener(object : GMRewardedAdListener {
                // 开始播放
                override fun onRewardedAdShow() {}

                // 展示失败
                override fun onRewardedAdShowFail(adError: AdError) {
                    ToastUtils.showShort(R.string.load_reward_fail)
                }

                // 广告视频播放完
                override fun onVideoComplete() {}

                override fun onVideoError() {
                    ToastUtils.showShort(R.string.load_reward_fail)
                }

                override fun onRewardClick() {}

                // 播放完毕并且校验成功
                override fun onRewardVerify(p0: RewardItem) {
                    // Verification and closing are separate events: this only records success, and
                    // onRewardedAdClosed acts on it.
                    rewardVerified = true
                }

                // 跳过
                override fun onSkippedVideo() {}

                // 点击关闭按钮
                override fun onRewardedAdClosed() {
                    // The unlock happens on close, and only if verified, using the option stored
                    // by onElementToggled; a skipped or failed video leaves rewardVerified false.
                    if (rewardVerified) {
                        toolContainer?.updatePanel(shareUnlocking)
                        ToastUtils.showShort(R.string.share_unlock_success)
                    }
                }
            })
            rewardAd!!.showRewardAd(this)
        }
    }

    /**
     * Tool types 0 and 1 map to state 0, types 2 and 4 to state 1, and type 3 to state 2; any
     * other type skips setToolTypeState but is still forwarded to toolContainer.
     */
    override fun onToolClick(toolType: Int) {
        when (toolType) {
            0 -> {
                setToolTypeState(0)
            }
            1 -> {
                setToolTypeState(0)
            }
            2 -> {
                setToolTypeState(1)
            }
            3 -> {
                setToolTypeState(2)
            }
            4 -> {
                setToolTypeState(1)
            }
        }

        if (toolContainer != null) {
            toolContainer!!.setToolType(toolType)
        }
    }

    private fun setToolTypeState(toolType: Int) {
    }

    /**
     * Position 2 collapses the template layout, and every other position expands it.
     */
    override fun onPositionChanged(position: Int) {
        if (position != 2) {
            if (templateContainer != null) {
                templateContainer!!.setLayoutExpanded(true)
            }
        } else {
            if (templateContainer != null) {
                templateContainer!!.setLayoutExpanded(false)
            }
        }
    }

    /**
     * Selecting the current template again does nothing; a new one marks the saved image stale,
     * updates configureBean and scrolls the template view back to 0,0.
     */
    override fun onTemplateSelected(template: Int) {
        if (templateType == template) {
            return
        }
        refreshRequired = true
        templateType = template
        configureBean.setTemplate(template)
        templateContainer?.setTemplateType(templateType)
        templateContainer?.scrollTo(0, 0)
    }

    override fun onFontSelected(fontBean: FontBean) {
        // Buying needs a session; without one the login screen opens and no pay dialog is shown.
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(this)
            return
        }
        if (!isFinishing) {
            // The label is the price followed by the yuan string, e.g. price "6" gives "6 " plus
            // rmb_yuan; a null price leaves only the space and the unit.
            val price = String.format("%s %s", fontBean.price ?: "", StringUtils.getString(R.string.rmb_yuan))
            var dialog = PayDialog(this, price)
            dialog.setListener(object : PayDialog.PayActionListener {
                // The chosen pay type goes to purchaseFont, where 1 selects Alipay and any other
                // value selects WeChat.
                override fun onConfirm(type: Int) {
                    purchaseFont(type, fontBean)
                }
            })
            dialog.show()
        }
    }

    /**
     * With a session, dismissing the panel loads a random picture (skipped while one is already
     * loading); without a session, login opens.
     */
    override fun onPanelDismissed() {
        if (UserSessionUtil.isSessionValid()) {
            loadPicture()
        } else {
            JumpRouter.openLogin(this)
        }
    }

    override fun onConfirm() {
        JumpRouter.openFontStore(this)
    }

    override fun onToolRefresh() {
        toolContainer?.showFontTool()
    }

    override fun onDismiss() {
        JumpRouter.openMember(this, "share_font_button")
    }

    override fun onApply() {
        JumpRouter.openMember(this, "share_template_button")
    }

    override fun onShare(shareType: Int, image: Bitmap?) {
        // The preview is hidden first, then a ShareBean is built from the share source.
        hidePreview()

        // Share types 2 and 3 need the file saved by onShareImageReady; a missing path means no
        // save has finished yet, for example while permissions were being requested, and the share
        // stops with a toast.
        if (shareType == 2 || shareType == 3) {
            if (imageLocalPath.isNullOrEmpty()) {
                ToastUtils.showShort(R.string.save_image_no_permission)
                return
            }
        }

        val data = ShareBean()
        data.image = image
        // shareSourceBean is dereferenced with !!, so this path requires applyShareSource to have
        // run with a non-null source.
        data.title = configureBean.shareSourceBean!!.content ?: ""
        data.desc = configureBean.shareSourceBean!!.content ?: ""
        data.shareUrl = configureBean.shareSourceBean!!.shareUrl ?: ""
        if (!configureBean.shareSourceBean?.authorName.isNullOrEmpty()) {
            // The author is left out when it is empty or equal to the nameless label.
            if (configureBean.shareSourceBean!!.authorName != StringUtils.getString(R.string.nameless)) {
                data.author = configureBean.shareSourceBean!!.authorName!!
            }
        }
        if (!configureBean.shareSourceBean?.referenceName.isNullOrEmpty()) {
            data.reference = configureBean.shareSourceBean!!.referenceName!!
        }
        data.imageLocalPath = imageLocalPath
        ShareUtil.getInstance().shareImage(this, shareType, data)
    }

    override fun onCancel() {
        hidePreview()
    }

    private fun purchaseFont(payType: Int, fontBean: FontBean?) {
        // A null font or id returns before any progress is shown; after that, each failure branch
        // in the order and payment chain calls dismissProgress, and success ends in
        // checkPayResult, which also dismisses it.
        val data = fontBean?.id ?: return
        showProgress(R.string.loading)
        mPayViewModel.createOrder("font", data, null, object : ApiCallback<OrderBean> {
            override fun onSuccess(any: OrderBean) {
                // payType is kept on the activity because createPayOrder and checkPayResult read
                // it later; it is written here, before createPayOrder runs.
                this@ShareActivity.payType = if (payType == 1) {
                    "alipay"
                } else {
                    "wxpay"
                }
                createPayOrder(any)
            }
            override fun onFailure(e: ApiException) {
                dismissProgress()
            }
        })
    }

    /**
     * Set when a WeChat request was sent from this screen; onEvent acts on WX_PAY_MSG only while
     * it is set and clears it when a result arrives.
     */
    private var wxPayPending = false
    /**
     * The payment channel sent to the server, "alipay" or "wxpay"; purchaseFont overwrites it
     * before each order.
     */
    private var payType = "wxpay"

    private fun payWithWechat(wxpay: WechatPayInfoBean?) {
        if (wxpay == null) {
            ToastUtils.showShort(R.string.pay_fail)
            dismissProgress()
            return
        }
        // The flag is set before sendReq so that the result event is accepted.
        wxPayPending = true
        // Copies the server-provided fields into the WeChat PayReq unchanged.
        val req = PayReq()
        req.appId = wxpay.appId
        req.partnerId = wxpay.partnerId
        req.prepayId = wxpay.prepayId
        req.nonceStr = wxpay.nonceString
        req.timeStamp = wxpay.timestamp
        req.packageValue = wxpay.packageName
        req.sign = wxpay.sign
        ShareUtil.getInstance().getOrCreateWxApi().sendReq(req)
    }

    private fun payWithAlipay(content: String?) {
        if (content == null || content.isEmpty()) {
            ToastUtils.showShort(R.string.pay_fail)
            dismissProgress()
            return
        }
        // payV2 blocks until the Alipay flow ends, so it runs on a new Thread; status "9000" leads
        // to the server-side check, and any other status to a failure toast.
        val payRunnable = Runnable {
            val alipay = PayTask(this)
            val result = alipay.payV2(content, true)
            val payResult = PayResult(result)
            val resultStatus = payResult.resultStatus
            if (TextUtils.equals(resultStatus, "9000")) {
                // 查询支付结果
                checkPayResult()
            } else {
                ToastUtils.showShort(R.string.pay_fail)
                dismissProgress()
            }
        }
        Thread(payRunnable).start()
    }

    private fun createPayOrder(orderBean: OrderBean?) {
        // A missing order number ends the chain; otherwise the number is kept in orderNumber for
        // checkPayResult.
        val orderNum = orderBean?.orderNumber
        if (orderNum == null) {
            dismissProgress()
            return
        }
        orderNumber = orderNum
        mPayViewModel.getPayInfo(orderNumber!!, payType, object : ApiCallback<PayInfoBean> {
            override fun onSuccess(any: PayInfoBean) {
                // Sends the payload that matches payType; any other value only dismisses the
                // progress.
                when (payType) {
                    "alipay" -> {
                        payWithAlipay(any.alipay)
                    }
                    "wxpay" -> {
                        payWithWechat(any.wxpay)
                    }
                    else -> {
                        dismissProgress()
                    }
                }
            }
            override fun onFailure(e: ApiException) {
                dismissProgress()
            }
        })
    }

    private fun checkPayResult() {
        // Asks the server for the order's result; on success the font list refreshes so the bought
        // font appears. A null orderNumber is sent as "".
        mPayViewModel.checkPayResult(orderNumber ?: "", payType, object : ApiCallback<UserBean?> {
            override fun onSuccess(any: UserBean?) {
                dismissProgress()
                toolContainer?.updateFontList()
            }
            override fun onFailure(e: ApiException) {
                dismissProgress()
            }
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes the preview if it is showing, with the same steps as hidePreview, and
        // otherwise exits with the animation; the key is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (previewShown) {
                previewShown = false
                if (!isFinishing) {
                    beginFadeTransaction().hide(getPreviewFragment()).commitAllowingStateLoss()
                }
            } else {
                finishActivity()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        // Login, logout and membership changes rebuild the tool container's sub-views; a new font
        // reloads fonts without the last-used-font check.
        when (event.type) {
            MessageType.LOGIN_MSG -> {
                if (toolContainer != null) {
                    toolContainer!!.resetSubViews()
                }
            }
            MessageType.LOGOUT_MSG -> {
                if (toolContainer != null) {
                    toolContainer!!.resetSubViews()
                }
            }
            MessageType.FONT_INSERT_MSG -> {
                loadFonts(false)
            }
            MessageType.MEMBERSHIP_STATE_CHANGED_MSG -> {
                if (toolContainer != null) {
                    toolContainer!!.resetSubViews()
                }
            }
            MessageType.WX_PAY_MSG -> {
                // Results are ignored when no WeChat request from this screen is pending, e.g.
                // once a result has already been handled. event.data must be non-null here, and
                // only "success" continues to checkPayResult.
                if (wxPayPending) {
                    wxPayPending = false
                    val data = event.data!!
                    val result = data["result"] ?: ""
                    if (result == "success") { // 成功
                        checkPayResult()
                    } else {
                        ToastUtils.showShort(R.string.pay_fail)
                        dismissProgress()
                    }
                }
            }
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the font panel on every resume, including the return from the font store or
        // member screen opened by this activity.
        toolContainer?.updateFontPanel()
    }

    override fun onShareImageReady(bitmap: Bitmap?) {
        // Below Android 10 (API 29), missing storage permissions are requested with code 1023, and
        // the method returns without saving; a later call saves once nothing is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val permissions = mutableListOf<String>()
            // A permission is added when it is not granted, or when the system reports that a
            // rationale should be shown.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            if (permissions.isNotEmpty()) {
                ActivityCompat.requestPermissions(this,
                    permissions.toTypedArray(), 1023)
                return
            }
        }

        // Saves only when something changed since the last successful save. imageLocalPath is
        // cleared first so that onShare cannot use a stale file while saving; refreshRequired
        // stays true on failure, so the next ready bitmap tries again.
        if (bitmap != null && refreshRequired) {
            imageLocalPath = null
            ImageSaveUtils.saveBitmap(this, bitmap, false, object : ImageSaveUtils.SaveCallback {
                override fun onSaved(path: String) {
                    refreshRequired = false
                    imageLocalPath = path
                }
                override fun onFailed() {}
            })
        }
    }

    /**
     * Marks the image stale and redraws the template font. Font id 0L is not recorded as recent;
     * any other font is tagged "free" and sent to addRecentFont, and a non-empty returned list is
     * synced into configureBean.
     */
    override fun onFontSelected2(fontBean: FontBean) {
        refreshRequired = true
        templateContainer?.updateFont()
        if (fontBean.id != 0L) {
            fontBean.category = "free"
            mFontViewModel.addRecentFont(fontBean, object : ApiCallback<List<FontBean>> {
                override fun onSuccess(any: List<FontBean>) {
                    if (any.isNotEmpty()) {
                        syncRecentFonts()
                    }
                }
                override fun onFailure(e: ApiException) {
                }
            })
        }
    }

    /**
     * Each text-style change marks the saved image stale before the matching template update, so
     * the next onShareImageReady saves again.
     */
    override fun onFontSizeChanged() {
        refreshRequired = true
        templateContainer?.updateFontSize()
    }

    override fun onLineSpaceChanged() {
        refreshRequired = true
        templateContainer?.updateLineSpace()
    }

    override fun onColorChanged() {
        pickImage()
    }

    override fun onAlignmentChanged() {
        refreshRequired = true
        templateContainer?.updateAlignment()
    }

    override fun onAttributionChanged() {
        refreshRequired = true
        templateContainer?.updateAttribution()
    }

    override fun onBackgroundChanged() {
        requestTemplateRefresh()
    }

    override fun onWatermarkChanged(visible: Boolean) {
        // The visible flag is passed as both arguments to loadRecommendedFonts; with true the
        // recommended list is cleared before new data is appended, and with false new data is
        // added to what is there. A failure still updates the font state, passing false and the
        // view model's hasMore.
        mFontViewModel.loadRecommendedFonts(visible, visible, object : ApiCallback<Response<FontBean>> {
            override fun onFailure(e: ApiException) {
                toolContainer?.updateFontState(false, mFontViewModel.getHasMore())
            }

            override fun onSuccess(any: Response<FontBean>) {
                if (visible) {
                    configureBean.recommendFonts().clear()
                }
                if (!any.data.isNullOrEmpty()) {
                    configureBean.recommendFonts().addAll(any.data!!)
                }
                toolContainer?.updateFontState(true, mFontViewModel.getHasMore())
            }
        })
    }

    override fun onElementToggled(visible: Boolean) {
        // Stores the option being unlocked before the ad starts; onRewardedAdClosed later passes
        // it to updatePanel.
        shareUnlocking = visible
        requestRewardAd()
    }

    // 刷新
    override fun onRefresh() {
        // With no recent fonts cached in the view model, fonts are reloaded; otherwise the cached
        // ones are copied into configureBean.
        if (mFontViewModel.getRecentFonts().isEmpty()) {
            loadFonts(false)
        } else if (mFontViewModel.getRecentFonts().isNotEmpty()) {
            syncRecentFonts()
        }
    }

    // 同步字体数据
    private fun syncRecentFonts() {
        // Replaces rather than merges: both the font list and the id map in configureBean are
        // cleared and refilled from the view model before the tool container resets its font
        // state.
        configureBean.recentFonts().clear()
        configureBean.recentFonts().addAll(mFontViewModel.getRecentFonts())
        configureBean.recentFontIds().clear()
        configureBean.recentFontIds().putAll(mFontViewModel.getRecentIds())
        toolContainer?.resetFontState()
    }

    // 选择了图片分类
    override fun onPictureCategorySelected(refresh: Boolean, picCateBean: PicCateBean) {
        // Category id 0 is filled from recentPics, and every other id loads pages, with refresh
        // passed for both flags. A null id is not equal to 0, so it takes the paged branch and is
        // requested as category 0.
        if (picCateBean.id != 0) {
            mPictureViewModel.loadPicturesByCategory(refresh, refresh, picCateBean.id ?: 0,
                object : ApiCallback<Response<PictureBean>> {
                override fun onSuccess(any: Response<PictureBean>) {
                    onPicturesLoaded(picCateBean, any, mPictureViewModel.getPageState(picCateBean.id ?: 0))
                }

                override fun onFailure(e: ApiException) {
                    toolContainer?.setPicCategory(picCateBean, false, mPictureViewModel.getPageState(picCateBean.id ?: 0))
                }
            })
        } else {
            // Recent pictures are fetched from the server only when the view model has none; both
            // outcomes render whatever recentPics holds at that point.
            if (mPictureViewModel.recentPics.isEmpty()) {
                mPictureViewModel.loadPicturesFromServer(object : ApiCallback<List<PictureBean>> {
                    override fun onSuccess(any: List<PictureBean>) {
                        refreshPictures(picCateBean, mPictureViewModel.recentPics,
                            mPictureViewModel.getPageState(picCateBean.id ?: 0))
                    }

                    override fun onFailure(e: ApiException) {
                        refreshPictures(picCateBean, mPictureViewModel.recentPics,
                            mPictureViewModel.getPageState(picCateBean.id ?: 0))
                    }
                })
            } else {
                refreshPictures(picCateBean, mPictureViewModel.recentPics,
                    mPictureViewModel.getPageState(picCateBean.id ?: 0))
            }
        }
    }

    // 图片列表加载完毕
    private fun onPicturesLoaded(picCateBean: PicCateBean, response: Response<PictureBean>,
                                 pageState: PictureViewModel.PageState?) {
        // Without a page state for the category, the response is dropped and the panel is not
        // updated.
        if (pageState == null) {
            return
        }
        // A first page replaces the list and later pages append; e.g. page one with 20 items and
        // then page two with 20 leaves 40.
        if (response.isFirstPage()) {
            pageState.pictures.clear()
        }
        if (!response.data.isNullOrEmpty()) {
            pageState.pictures.addAll(response.data!!)
        }
        toolContainer?.setPicCategory(picCateBean, true, pageState)
    }

    private fun refreshPictures(picCateBean: PicCateBean, recentPics: List<PictureBean>,
                                pageState: PictureViewModel.PageState?) {
        if (pageState == null) {
            return
        }
        // 只保留前两项，其余替换为最近的图片
        if (pageState.pictures.size > 2) {
            // For five pictures the view covers positions 2 to 4; removeAll deletes every element
            // equal to one in that view, then the recent pictures are appended and the category is
            // shown.
            val sublist = pageState.pictures.subList(2, pageState.pictures.size)
            pageState.pictures.removeAll(sublist)
        }
        pageState.pictures.addAll(recentPics)
        toolContainer?.setPicCategory(picCateBean, true, pageState)
    }

    // 点击了图片，获取本地文件后进行裁切
    override fun onPictureClicked(pictureBean: PictureBean) {
        // Pictures without a URL are ignored.
        val imageUrl = pictureBean.url
        if (imageUrl.isNullOrEmpty()) {
            return
        }

        // A cached file goes straight to cropping. Otherwise, when a network is available, Glide
        // loads the bitmap and the cache is queried again for a file, and the loaded bitmap itself
        // is not used; with no network nothing happens.
        val cachedFile = CacheUtil.getCachedImageFile(imageUrl)
        if (cachedFile == null) {
            if (NetworkUtils2.isNetworkAvailable(this)) {
                tech.quamerel.judourili.GlideApp.with(this)
                    .asBitmap()
                    .load(pictureBean.url!!)
                    .into(object : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                        override fun onLoadCleared(drawable: Drawable?) {}

                        override fun onLoadFailed(drawable: Drawable?) {
                            ToastUtils.showShort(R.string.download_image_fail)
                        }

                        override fun onResourceReady(resource: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                            val file = CacheUtil.getCachedImageFile(pictureBean.url!!)
                            if (file != null) {
                                cropImageFile(file)
                            } else {
                                ToastUtils.showShort(R.string.download_image_fail)
                            }
                        }
                    })
            }
        } else {
            cropImageFile(cachedFile)
        }
    }

    // 预览图片
    override fun onPictureLoaded(pictureBean: PictureBean, anchorView: ImageView) {
        // Opens the viewer on this single picture at index 0 with a thumbnail URL from
        // ImageSaveUtils (argument 1), anchored on the tapped view.
        val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(pictureBean.url, 1)
        JumpRouter.showImageViewer(this, listOf(pictureBean),
            listOf(thumbnailUrl), anchorView, 0)
    }

    // 选择了某一张图片
    override fun onPictureChanged(pictureBean: PictureBean) {
        selectPicture(pictureBean)
    }

    override fun onEditStarted() {
        // Server categories replace the local ones only while configureBean holds exactly one
        // category, so the list is filled once; failures are ignored.
        mPictureViewModel.loadCategories(object : ApiCallback<Response<PicCateBean>> {
            override fun onFailure(e: ApiException) {
            }

            override fun onSuccess(any: Response<PicCateBean>) {
                if (!any.data.isNullOrEmpty()
                    && configureBean.picCateFromServer().size == 1) {
                    configureBean.setPicCateFromServer(any.data)
                    toolContainer?.refreshPics()
                }
            }
        })
    }

    override fun onImageCleared() {
        // Server colors are stored only if configureBean has none yet, after which the tool
        // container refreshes its templates; failures are ignored.
        mShareViewModel.loadColors(object : ApiCallback<Response<ColorBean>> {
            override fun onFailure(e: ApiException) {
            }

            override fun onSuccess(any: Response<ColorBean>) {
                if (!any.data.isNullOrEmpty()) {
                    val colorList = configureBean.colorsFromServer()
                    if (colorList.isNullOrEmpty()) {
                        configureBean.setColorsFromServer(any.data)
                        toolContainer?.refreshTemplates()
                    }
                }
            }
        })
    }

    override fun onSaveRequested() {
        // Marks the image stale before preparing the save, so the next onShareImageReady saves
        // even if nothing else changed.
        refreshRequired = true
        templateContainer?.prepareSave()
    }

    companion object {
        // 来源于名句
        fun startFromSentence(activity: Activity, sentenceBean: SentenceBean) {
            // Sentence text is copied to the clipboard under the label "sentence" when it is
            // non-empty, before the activity starts.
            val copyText = sentenceBean.copyText
            if (copyText.isNotEmpty() ) {
                AppUtils.copyToClipboard(activity, "sentence", copyText)
            }

            val intent = Intent(activity, ShareActivity::class.java)
            val shareSource = buildSourceBean(sentenceBean, null, null)
            intent.putExtra("share_source", shareSource)
            activity.startActivity(intent)
            // The present/silent pair matches the silent/dismiss pair in exitWithAnimation.
            activity.overridePendingTransition(R.anim.anim_activity_present, R.anim.anim_activity_silent)
        }

        // 来源于说说
        fun startFromStatus(activity: Activity, statusBean: StatusBean) {
            // Status text is copied under the label "status" in the same way.
            val copyText = statusBean.copyText
            if (copyText.isNotEmpty() ) {
                AppUtils.copyToClipboard(activity, "status", copyText)
            }

            val intent = Intent(activity, ShareActivity::class.java)
            val shareSource = buildSourceBean(null, statusBean, null)
            intent.putExtra("share_source", shareSource)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.anim_activity_present, R.anim.anim_activity_silent)
        }

        // 来源于诗词
        fun startFromPoem(activity: Activity, poemBean: PoemBean) {
            // Poems are not copied to the clipboard and carry no pictures, so no picture dialog
            // opens for them.
            val intent = Intent(activity, ShareActivity::class.java)
            val shareSource = buildSourceBean(null, null, poemBean)
            intent.putExtra("share_source", shareSource)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.anim_activity_present, R.anim.anim_activity_silent)
        }

        private fun buildSourceBean(sentenceBean: SentenceBean?, statusBean: StatusBean?,
                                    poemBean: PoemBean?): ShareSourceBean {
            // Only the first non-null argument is used, and with all three null the bean keeps its
            // defaults. Sentences and statuses get sourceType 0 and poems get 1, which decides in
            // applyShareSource whether a background picture is set up.
            val shareSource = ShareSourceBean()
            if (sentenceBean != null) {
                shareSource.sourceType = 0
                shareSource.authorName = sentenceBean.author?.name
                shareSource.authorCover = sentenceBean.author?.cover
                shareSource.referenceName = sentenceBean.reference?.name
                shareSource.referenceCover = sentenceBean.reference?.cover
                shareSource.content = sentenceBean.content
                shareSource.pictures = sentenceBean.pictures
                shareSource.shareUrl = sentenceBean.shareUrl
            } else if (statusBean != null) {
                shareSource.sourceType = 0
                // A status has no reference; its author name and cover come from the user's
                // nickname and avatar.
                shareSource.authorName = statusBean.user?.nickname
                shareSource.authorCover = statusBean.user?.avatar
                shareSource.content = statusBean.content
                shareSource.pictures = statusBean.pictures
                shareSource.shareUrl = statusBean.shareUrl
            } else if (poemBean != null) {
                shareSource.sourceType = 1
                // Only poems set alignment, title and dynasty, and they set no pictures or share
                // URL.
                shareSource.contentAlignment = poemBean.getShareAlignment()
                shareSource.title = poemBean.title
                shareSource.content = poemBean.content
                shareSource.authorName = poemBean.author
                shareSource.dynasty = poemBean.dynasty
            }
            return shareSource
        }

    }

}
