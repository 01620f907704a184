/*
 * Lets the user edit one widget's settings, received as a parcelable WidgetBean, and saves the
 * result. onPreInit reads the bean, builds the preview and, through buildConfigViews, a column of
 * config controls. Their callbacks (the WidgetConfigListener methods) write straight into that
 * same bean and forward the chosen index to the preview container. Saving runs checkAndSave, which
 * gates paid options on a bound phone and resolves the background bitmap: loaded by Glide into
 * ImageSaveTarget, taken from a picked custom image, or none. Then saveWidget and persistWidget
 * store the bean through WidgetViewModel, refresh placed widgets and post an EventBus message
 * before finishing.
 */
package tech.quamerel.judourili.ui.widget

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.StringUtils
import com.google.gson.Gson
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.lzy.imagepicker.view.CropImageView
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.GlideApp
import app.image.KeyboardVisibilityListener
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.model.WidgetDataBean
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.imagepicker.GlideImageLoader
import tech.quamerel.judourili.ui.widget.config.WidgetAlignmentView
import tech.quamerel.judourili.ui.widget.config.WidgetBackgroundAlphaView
import tech.quamerel.judourili.ui.widget.config.WidgetBackgroundView
import tech.quamerel.judourili.ui.widget.config.WidgetColorView
import tech.quamerel.judourili.ui.widget.config.WidgetConfigListener
import tech.quamerel.judourili.ui.widget.config.WidgetElementView
import tech.quamerel.judourili.ui.widget.config.WidgetFontSizeView
import tech.quamerel.judourili.ui.widget.config.WidgetFontView
import tech.quamerel.judourili.ui.widget.config.WidgetNameView
import tech.quamerel.judourili.ui.widget.config.WidgetSelectionView
import tech.quamerel.judourili.ui.widget.config.WidgetThemeView
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.WidgetUtil
import tech.quamerel.judourili.viewmodel.WidgetViewModel
import java.lang.ref.WeakReference
import javax.inject.Inject

class WidgetEditActivity : BaseActivity(), WidgetConfigListener, WidgetCollectionChooseFragment.CollectionChosenListener {

    /**
     * Font index as it was when the screen opened, taken after the HarmonyOS reset. checkAndSave
     * asks for a bound phone only when the font is above 0 and differs from this value.
     */
    private var originalFontIndex: Int = 0

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Lazy, so the lateinit factory is read only on first use; touching this before injection has
     * run throws UninitializedPropertyAccessException.
     */
    private val mWidgetViewModel: WidgetViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(WidgetViewModel::class.java)
    }

    private var rootContainer: ConstraintLayout? = null
    private var titleView: TextView? = null
    private var containerView: WidgetContainerView? = null
    private var configScrollView: ScrollView? = null
    private var configContainer: LinearLayout? = null

    /**
     * A field stays null when buildConfigViews skips that control, which is why every use goes
     * through ?.
     */
    private var nameView: WidgetNameView? = null
    private var fontView: WidgetFontView? = null
    private var elementView: WidgetElementView? = null
    private var fontSizeView: WidgetFontSizeView? = null
    private var horizontalAlignView: WidgetAlignmentView? = null
    private var verticalAlignView: WidgetAlignmentView? = null
    private var themeView: WidgetThemeView? = null
    private var colorView: WidgetColorView? = null
    private var backgroundView: WidgetBackgroundView? = null
    private var backgroundAlphaView: WidgetBackgroundAlphaView? = null
    private var selectionView: WidgetSelectionView? = null

    /**
     * Background index tapped before the image picker opened; the picker result applies it only
     * once a custom image has been made.
     */
    private var pendingBackgroundIndex: Int = 0

    /**
     * Registered in a field initializer because result launchers must be registered before the
     * activity reaches STARTED. Only result code 1004 is handled: the first picked item's file is
     * decoded and converted for the widget size, defaulting to "lg".
     */
    private val imagePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 1004) {
                val images: ArrayList<ImageItem>? = result.data?.getParcelableArrayListExtra("extra_result_items")
                if (!images.isNullOrEmpty()) {
                    val options = BitmapFactory.Options()
                    val bitmap = BitmapFactory.decodeFile(images[0].uri.path, options)
                    widgetBean?.let {
                        it.customImage = WidgetUtil.toWidgetBitmap(bitmap, widgetBean?.size ?: "lg")
                    }
                    // The tapped background is selected and applied only when conversion left a
                    // custom image on the bean; otherwise the previous selection stays.
                    if (widgetBean?.customImage != null) {
                        backgroundView?.selectIndex(pendingBackgroundIndex)
                        onBackgroundAlphaChanged(pendingBackgroundIndex)
                    }
                }
            }
        }

    /**
     * Working copy edited by every config callback and saved as is. It is null when the intent
     * carried no bean, and then checkAndSave and saveWidget return early.
     */
    private var widgetBean: WidgetBean? = null

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)

        widgetBean = intent.getParcelableExtra(EXTRA_WIDGET_DATA)
        // On HarmonyOS the font is forced to the system font, index 0, before originalFontIndex is
        // captured, and buildConfigViews leaves the font control out.
        val isHarmonyOs = WidgetUtil.isHarmonyOs()
        if (isHarmonyOs) {
            widgetBean?.fontName = "System"
            widgetBean?.fontIndex = 0
        }
        originalFontIndex = widgetBean?.fontIndex ?: 0

        setContentView(R.layout.activity_widget_edit)

        val actionBarBack = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val actionBarSetting = findViewById<ActionBarItem>(R.id.view_action_bar_setting)
        val saveButton = findViewById<LinearLayout>(R.id.cl_widget_edit_save_container)
        val saveIcon = findViewById<ImageView>(R.id.iv_widget_edit_save_icon)

        rootContainer = findViewById(R.id.cl_root_container)
        titleView = findViewById(R.id.tv_action_bar_title)
        containerView = findViewById(R.id.v_widget_container)
        configScrollView = findViewById(R.id.sv_widget_edit_config)
        configContainer = findViewById(R.id.ll_widget_edit_config_container)

        titleView?.text = widgetBean?.name ?: ""
        // Large widgets are previewed at 80% scale; every other size at full scale.
        containerView?.scale = if (widgetBean?.size == "lg") 0.8f else 1.0f
        containerView?.widgetBean = widgetBean

        actionBarBack.onClick { finish() }
        actionBarSetting.onClick { openSettings() }
        saveButton.onClick { checkAndSave() }
        // Any unlockMethod other than "free", including null, shows the icon, matching the
        // bound-phone check in checkAndSave.
        if (widgetBean?.unlockMethod != "free") {
            saveIcon.visibility = View.VISIBLE
        } else {
            saveIcon.visibility = View.GONE
        }

        val keyboardVisibilityListener = KeyboardVisibilityListener(this)
        keyboardVisibilityListener.setListener(object : KeyboardVisibilityListener.KeyboardListener {
            override fun onKeyboardOpened(height: Int) {

            }

            // Closing the keyboard pulls focus to the root container.
            override fun onKeyboardClosed(height: Int) {
                rootContainer?.requestFocus()
            }
        })

        // Picker setup reads widgetBean.size, so it must run after the bean is read from the
        // intent.
        setupImagePicker()

        buildConfigViews(isHarmonyOs)
    }


    /**
     * Only called when SDK_INT is at least O, which buildConfigViews checks.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun addFontView(list: ArrayList<View>) {
        fontView = WidgetFontView(this@WidgetEditActivity)
        fontView?.setListener(this@WidgetEditActivity)
        fontView?.setWidgetBean(widgetBean)
        // toList copies the children now, before buildConfigViews detaches them from this view.
        list.addAll(fontView?.children?.toList() ?: listOf())
    }

    /**
     * Each add method follows the same steps: create the control, register this activity as its
     * listener, hand it the shared bean, then collect its children for buildConfigViews.
     */
    private fun addNameView(list: ArrayList<View>) {
        nameView = WidgetNameView(this@WidgetEditActivity)
        nameView?.setListener(this@WidgetEditActivity)
        nameView?.setWidgetBean(widgetBean)
        list.addAll(nameView?.children?.toList() ?: listOf())
    }

    private fun addSelectionView(list: ArrayList<View>) {
        selectionView = WidgetSelectionView(this@WidgetEditActivity)
        selectionView?.setListener(this@WidgetEditActivity)
        selectionView?.setWidgetBean(widgetBean)
        list.addAll(selectionView?.children?.toList() ?: listOf())
    }

    private fun addVerticalAlignView(list: ArrayList<View>) {
        verticalAlignView = WidgetAlignmentView(this@WidgetEditActivity)
        verticalAlignView?.setIsVertical(true)
        verticalAlignView?.setListener(this@WidgetEditActivity)
        verticalAlignView?.setWidgetBean(widgetBean)
        list.addAll(verticalAlignView?.children?.toList() ?: listOf())
    }

    private fun addHorizontalAlignView(list: ArrayList<View>) {
        horizontalAlignView = WidgetAlignmentView(this@WidgetEditActivity)
        horizontalAlignView?.setIsVertical(false)
        horizontalAlignView?.setListener(this@WidgetEditActivity)
        horizontalAlignView?.setWidgetBean(widgetBean)
        list.addAll(horizontalAlignView?.children?.toList() ?: listOf())
    }

    private fun addBackgroundAlphaView(list: ArrayList<View>) {
        backgroundAlphaView = WidgetBackgroundAlphaView(this@WidgetEditActivity)
        backgroundAlphaView?.setListener(this@WidgetEditActivity)
        backgroundAlphaView?.setWidgetBean(widgetBean)
        list.addAll(backgroundAlphaView?.children?.toList() ?: listOf())
    }

    private fun addElementView(list: ArrayList<View>) {
        // Small widgets allow 0 to 1 elements; every other size allows 1 to 3.
        val maxCount = if (widgetBean?.size == "sm") 1 else 3
        val minCount = if (widgetBean?.size == "sm") 0 else 1
        // Templates 7 and 8 turn the like option off.
        val likeEnabled = if (widgetBean?.templateId == 7 || widgetBean?.templateId == 8) false else true
        elementView = WidgetElementView(this@WidgetEditActivity)
        elementView?.setLikeEnabled(likeEnabled)
        elementView?.setMaxCount(maxCount)
        elementView?.setMinCount(minCount)
        elementView?.setListener(this@WidgetEditActivity)
        elementView?.setWidgetBean(widgetBean)
        list.addAll(elementView?.children?.toList() ?: listOf())
    }

    private fun addColorView(list: ArrayList<View>) {
        colorView = WidgetColorView(this@WidgetEditActivity)
        colorView?.setListener(this@WidgetEditActivity)
        colorView?.setWidgetBean(widgetBean)
        list.addAll(colorView?.children?.toList() ?: listOf())
    }

    private fun addBackgroundView(list: ArrayList<View>) {
        backgroundView = WidgetBackgroundView(this@WidgetEditActivity)
        backgroundView?.setListener(this@WidgetEditActivity)
        backgroundView?.setWidgetBean(widgetBean)
        list.addAll(backgroundView?.children?.toList() ?: listOf())
    }

    private fun addFontSizeView(list: ArrayList<View>) {
        fontSizeView = WidgetFontSizeView(this@WidgetEditActivity)
        fontSizeView?.setListener(this@WidgetEditActivity)
        fontSizeView?.setWidgetBean(widgetBean)
        list.addAll(fontSizeView?.children?.toList() ?: listOf())
    }

    private fun addThemeView(list: ArrayList<View>) {
        themeView = WidgetThemeView(this@WidgetEditActivity)
        themeView?.setListener(this@WidgetEditActivity)
        themeView?.setWidgetBean(widgetBean)
        list.addAll(themeView?.children?.toList() ?: listOf())
    }

    /**
     * The order of the add calls is the order of the controls on screen. The name and element
     * controls are always added; the rest depend on the bean's can and enable flags.
     */
    private fun buildConfigViews(isHos: Boolean) {
        val list: ArrayList<View> = arrayListOf()
        addNameView(list)
        // The font control needs API 26 or later and is skipped on HarmonyOS even when the bean
        // allows font changes.
        if (widgetBean?.canChangeFont == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isHos) {
            addFontView(list)
        }
        if (widgetBean?.canChangeFontSize == true) {
            addFontSizeView(list)
        }
        if (widgetBean?.canChangeBackground == true) {
            addBackgroundView(list)
        }
        if (widgetBean?.canChangeTheme == true) {
            addThemeView(list)
        }
        if (widgetBean?.canChangeTextColor == true) {
            addColorView(list)
        }
        addElementView(list)
        if (widgetBean?.enableTransparentMode == true) {
            addBackgroundAlphaView(list)
        }
        if (widgetBean?.canChangeTextAlign == true) {
            addHorizontalAlignView(list)
        }
        if (widgetBean?.canChangeTextVerticalAlign == true) {
            addVerticalAlignView(list)
        }
        // One selection control covers both source and interval, so it is added once if either
        // flag is set.
        if (widgetBean?.canChangeSource == true) {
            addSelectionView(list)
        } else if (widgetBean?.canChangeInterval == true) {
            addSelectionView(list)
        }
        // Move the children of each config view into the shared container
        list.forEach {
            (it.parent as ViewGroup).removeView(it)
            // Removing first is needed because addView throws IllegalStateException for a child
            // that still has a parent.
            configContainer?.addView(it)
        }
    }

    private fun getViewModel(): WidgetViewModel = mWidgetViewModel

    /**
     * The crop frame and the output share the widget's aspect: height = screen width / factor. On
     * a 1080 px wide screen, "md" gives 540, "sm" gives 1080 and any other size gives 1080 / (4/3)
     * = 810.
     */
    private fun setupImagePicker() {
        val widthFactor: Float = when (widgetBean?.size) {
            "md" -> 2f
            "sm" -> 1f
            else -> 4f / 3
        }
        val width = ScreenUtils.getScreenWidth()
        val height = (width / widthFactor).toInt()

        ImagePicker.getInstance().run {
            setMultiMode(false)
            imageLoader = GlideImageLoader()
            isShowCamera = false
            setCrop(true)
            setSaveRectangle(true)
            setSelectLimit(1)
            setStyle(CropImageView.Style.RECTANGLE)
            focusWidth = width
            focusHeight = height
            outPutX = width
            outPutY = height
        }
    }

    /**
     * Checks run in order, and the first failing one stops the save. A missing bean returns
     * quietly. A paid template without a bound phone opens the member page. A changed, non-default
     * font without a bound phone shows the font dialog.
     */
    private fun checkAndSave() {
        if (widgetBean == null) {
            return
        }
        if (widgetBean?.unlockMethod != "free" && !UserSessionUtil.isBindPhone()) {
            JumpRouter.openMember(this@WidgetEditActivity, "widget_template_button")
            return
        }
        // Example: the screen opened with font 0 and the user picks 2; 2 > 0 and 2 != 0, so an
        // unbound user gets the dialog, while switching back to 0 passes.
        if (widgetBean?.fontIndex != null && widgetBean!!.fontIndex!! > 0 && widgetBean?.fontIndex!! != originalFontIndex && !UserSessionUtil.isBindPhone()) {
            showFontTipsDialog()
            return
        }
        // An image background must be downloaded first. Saving then continues asynchronously in
        // ImageSaveTarget.onResourceReady while the progress dialog shows; without a network only
        // a toast is shown.
        if (widgetBean?.backgroundType == "image" && !widgetBean?.backgroundImageUrl.isNullOrEmpty()) {
            if (NetworkUtils2.isNetworkAvailable(this@WidgetEditActivity)) {
                showProgress(R.string.saving)
                val weakRef = WeakReference(this@WidgetEditActivity)
                val beanRef = WeakReference(widgetBean!!)
                GlideApp.with(this@WidgetEditActivity)
                    .asBitmap()
                    .load(widgetBean?.backgroundImageUrl)
                    .into(ImageSaveTarget(weakRef, beanRef))
            } else {
                ToastUtils.showShort(R.string.widget_save_failed)
            }
        } else if (widgetBean?.backgroundType == "custom_image" && widgetBean?.customImage != null) {
            // A custom image was already converted when it was picked, so it is saved directly.
            saveWidget(widgetBean!!.customImage!!)
        } else {
            // Color and gradient backgrounds need no bitmap.
            saveWidget(null)
        }
    }

    /**
     * Called from checkAndSave and from ImageSaveTarget. With no localId (null or 0) it looks the
     * widget up through findWidget and persists the first match; an empty result or a failure only
     * shows a toast. Otherwise it calls insertWidget and, on success, persists the edited bean.
     */
    internal fun saveWidget(b: Bitmap?) {
        if (widgetBean == null) {
            return
        }
        if (widgetBean?.localId == null || widgetBean?.localId == 0) {
            getViewModel().findWidget(widgetBean!!, object : WidgetViewModel.ResultCallback<List<WidgetBean>?> {
                override fun onSuccess(data: List<WidgetBean>?) {
                    if (data.isNullOrEmpty()) {
                        ToastUtils.showShort(R.string.widget_save_failed)
                    } else {
                        persistWidget(data[0], b)
                    }
                }

                override fun onFailure(error: Throwable) {
                    ToastUtils.showShort(R.string.widget_save_failed)
                }
            })
        } else {
            getViewModel().insertWidget(widgetBean!!, object : WidgetViewModel.ResultCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    persistWidget(widgetBean!!, b)
                }

                override fun onFailure(error: Throwable) {
                    ToastUtils.showShort(R.string.widget_save_failed)
                }
            })
        }
    }

    private fun openSettings() {
        JumpRouter.openWidgetSetting(this@WidgetEditActivity)
    }

    /**
     * Stores the background bitmap, if any, under "widget_bg_" plus localId, so localId 12 gives
     * "widget_bg_12". The bean is then serialised to JSON under the key "data" for the EventBus
     * message.
     */
    private fun persistWidget(b: WidgetBean, bitmap: Bitmap?) {
        if (bitmap != null) {
            val imageName = "widget_bg_${b.localId}"
            WidgetUtil.saveBitmap(this@WidgetEditActivity, bitmap, imageName)
        }
        val map = HashMap<String, String>().apply {
            this["data"] = Gson().toJson(b)
        }
        // For an edit, every placed widget linked to this localId is refreshed, then the edit
        // message is posted and the screen closes. A new widget only posts the add message.
        if (b.isEdit) {
            getViewModel().getWidgetDataListById(b.localId, object : WidgetViewModel.ResultCallback<List<WidgetDataBean>?> {
                override fun onSuccess(data: List<WidgetDataBean>?) {
                    if (!data.isNullOrEmpty()) {
                        data.forEach {
                            // Entries with a positive errorCode have the error cleared and are
                            // saved before being redrawn; the rest are redrawn at once. size and
                            // widgetId are asserted non-null here, so a null value throws.
                            if (it.errorCode != null && it.errorCode!! > 0) {
                                it.errorCode = null
                                it.errorMessage = null
                                updateWidgetData(it, b.size!!)
                            } else {
                                WidgetUtil.updateWidget(this@WidgetEditActivity, it.widgetId!!, b.size!!)
                            }
                        }
                    }
                    // Posted and finished even when no placed widgets were found.
                    EventBus.getDefault().post(MessageEvent(MessageType.WIDGET_EDIT_SUCCESS_MSG, map))
                    finish()
                }

                override fun onFailure(error: Throwable) {
                    // Loading the placed widgets failed; the editor stays open
                }
            })
        } else {
            EventBus.getDefault().post(MessageEvent(MessageType.WIDGET_ADD_SUCCESS_MSG, map))
            finish()
        }
    }

    /**
     * Only confirm has a handler, which opens the member page tagged "widget_font_button".
     */
    private fun showFontTipsDialog() {
        if (!isFinishing) {
            AlertViewDialog(this@WidgetEditActivity,
                StringUtils.getString(R.string.tips),
                StringUtils.getString(R.string.widget_font_tips_desc),
                StringUtils.getString(R.string.cancel),
                StringUtils.getString(R.string.confirm)
            ).setListener(object : AlertViewDialog.AlertViewListener {
                override fun onConfirm() {
                    JumpRouter.openMember(this@WidgetEditActivity, "widget_font_button")
                }

            }).show()
        }
    }

    /**
     * The widget is redrawn whether saving its data succeeds or fails.
     */
    private fun updateWidgetData(data: WidgetDataBean, size: String) {
        getViewModel().saveWidgetData(data, object : WidgetViewModel.ResultCallback<Boolean> {
            override fun onSuccess(result: Boolean) {
                WidgetUtil.updateWidget(this@WidgetEditActivity, data.widgetId!!, size)
            }

            override fun onFailure(error: Throwable) {
                WidgetUtil.updateWidget(this@WidgetEditActivity, data.widgetId!!, size)
            }
        })
    }

    /**
     * Cancel releases the preview templates held by the container.
     */
    override fun onCancel() {
        containerView?.releaseTemplates()
    }

    /**
     * Offers six refresh intervals; items 2 to 5 carry the crown suffix and need a bound phone.
     */
    override fun onEdit() {
        if (!isFinishing) {
            val color10Text = " 👑"
            val items = arrayOf(
                StringUtils.getString(R.string.widget_interval_1_day),
                StringUtils.getString(R.string.widget_interval_12_hours),
                StringUtils.getString(R.string.widget_interval_8_hours) + color10Text,
                StringUtils.getString(R.string.widget_interval_6_hours) + color10Text,
                StringUtils.getString(R.string.widget_interval_4_hours) + color10Text,
                StringUtils.getString(R.string.widget_interval_2_hours) + color10Text
            )
            ActionSheetDialog(
                this@WidgetEditActivity, items
            ).setListener(object : ActionSheetDialog.ActionSheetListener {
                override fun onItemSelected(title: String, selectedIndex: Int) {
                    // Update interval in minutes
                    val interval = when (selectedIndex) {
                        // Each index maps to its label in minutes, for example index 3, 6 hours,
                        // gives 360.
                        0 -> 1440
                        1 -> 720
                        2 -> 480
                        3 -> 360
                        4 -> 240
                        5 -> 120
                        else -> null
                    }
                    // Without a bound phone, a gated choice opens the member page and leaves the
                    // interval unchanged.
                    if (selectedIndex in 2..5) {
                        if (!UserSessionUtil.isBindPhone()) {
                            JumpRouter.openMember(this@WidgetEditActivity, "widget_interval_button")
                            return
                        }
                    }
                    if (interval != null) {
                        widgetBean?.interval = interval
                        selectionView?.setWidgetBean(widgetBean)
                    }
                }

            }).show()
        }
    }

    override fun onCollectionChosen(collectionId: Long?) {
        // Null or 0 means nothing was chosen, so the source stays as it was.
        if (collectionId == null || collectionId == 0L) {
            return
        }
        widgetBean?.source = "collection"
        widgetBean?.collectionId = collectionId
        selectionView?.setWidgetBean(widgetBean)
    }

    override fun onPreview() {
        // While previewing, the config scroll view is told not to intercept touches, so the
        // gesture stays with the control; onNext lifts this.
        configScrollView?.requestDisallowInterceptTouchEvent(true)
    }

    override fun onFontSizeChanged(fontSize: Int) {
        widgetBean?.fontSize = fontSize
        containerView?.setTemplatePadding(fontSize)
    }

    /**
     * The argument is used as an index into backgroundOptions. Choosing a background clears the
     * theme (themeIndex -1 and no theme selected), the reverse of onThemeSelected. With no options
     * only the indexes change.
     */
    override fun onBackgroundAlphaChanged(backgroundAlpha: Int) {
        val backgroundOptions = widgetBean?.backgroundOptions
        if (!backgroundOptions.isNullOrEmpty()) {
            val backgroundBean = backgroundOptions[backgroundAlpha]
            widgetBean?.backgroundType = backgroundBean.backgroundType
            widgetBean?.backgroundImageUrl = backgroundBean.backgroundImageUrl
            widgetBean?.backgroundColor = backgroundBean.backgroundColor
            widgetBean?.gradientDirection = backgroundBean.gradientDirection
            widgetBean?.gradientFromColor = backgroundBean.gradientFromColor
            widgetBean?.gradientToColor = backgroundBean.gradientToColor
        }
        widgetBean?.backgroundIndex = backgroundAlpha
        widgetBean?.themeIndex = -1
        themeView?.selectItem(-1)
        containerView?.setTemplateRotation(backgroundAlpha)
    }

    override fun onNext() {
        configScrollView?.requestDisallowInterceptTouchEvent(false)
    }

    override fun onPrevious() {
        if (!isFinishing) {
            AlertViewDialog(
                this@WidgetEditActivity,
                StringUtils.getString(R.string.widget_config_interval),
                StringUtils.getString(R.string.widget_config_interval_help),
                null,
                StringUtils.getString(R.string.widget_confirm)
            ).show()
        }
    }

    /**
     * The argument is a theme index. A theme sets text color and background together, so the
     * separate background and text color choices are cleared to -1 and deselected.
     */
    override fun onThemeSelected(text: Int) {
        val themeOptions = widgetBean?.themeOptions
        if (!themeOptions.isNullOrEmpty()) {
            val themeBean = themeOptions[text]
            widgetBean?.textColor = themeBean.textColor
            widgetBean?.backgroundType = themeBean.backgroundType
            widgetBean?.backgroundImageUrl = themeBean.backgroundImageUrl
            widgetBean?.backgroundColor = themeBean.backgroundColor
            widgetBean?.gradientDirection = themeBean.gradientDirection
            widgetBean?.gradientFromColor = themeBean.gradientFromColor
            widgetBean?.gradientToColor = themeBean.gradientToColor
        }
        widgetBean?.themeIndex = text
        widgetBean?.backgroundIndex = -1
        widgetBean?.textColorIndex = -1
        backgroundView?.selectIndex(-1)
        colorView?.selectColor(-1)
        containerView?.setTemplateElevation(text)
    }

    /**
     * Maps the index to a text alignment through WidgetUtil.getTextAlign and forwards the index to
     * setTemplateAlpha on the preview.
     */
    override fun onColorChanged(text: Int) {
        widgetBean?.textAlign = WidgetUtil.getTextAlign(text)
        containerView?.setTemplateAlpha(text)
    }

    /**
     * Stores the index as fontIndex with the matching font name; checkAndSave compares this with
     * originalFontIndex.
     */
    override fun onTemplateChanged(text: Int) {
        widgetBean?.fontIndex = text
        widgetBean?.fontName = WidgetUtil.getFontName(text)
        containerView?.setTemplateTranslationY(text)
    }

    /**
     * Takes the text color from textColorOptions by index and clears the theme selection, as
     * onBackgroundAlphaChanged does.
     */
    override fun onFontChanged(text: Int) {
        val colorOptions = widgetBean?.textColorOptions
        if (!colorOptions.isNullOrEmpty()) {
            widgetBean?.textColor = colorOptions[text].textColor
        }
        widgetBean?.textColorIndex = text
        widgetBean?.themeIndex = -1
        themeView?.selectItem(-1)
        containerView?.setTemplateTranslationX(text)
    }

    override fun onReset() {
        if (!isFinishing) {
            AlertViewDialog(
                this@WidgetEditActivity,
                StringUtils.getString(R.string.widget_config_source),
                StringUtils.getString(R.string.widget_config_source_help),
                null,
                StringUtils.getString(R.string.widget_confirm)
            ).show()
        }
    }

    override fun onSizeChanged(value: Int) {
        // The value is stored as backgroundAlpha and passed to setTemplateSize.
        widgetBean?.backgroundAlpha = value
        containerView?.setTemplateSize(value)
    }

    override fun onAlphaChanged(value: Int) {
        // Remembers which background was tapped before opening the picker; the result launcher
        // applies it only after an image has been made.
        pendingBackgroundIndex = value
        ImagePicker.getInstance().setSelectLimit(1)
        imagePickerLauncher.launch(Intent(this@WidgetEditActivity, ImageGridActivity::class.java))
    }

    override fun onStyleChanged(type: Int) {
        widgetBean?.textVerticalAlign = WidgetUtil.getTextVerticalAlign(type)
        containerView?.setTemplateCorner(type)
    }

    override fun onTextChanged(text: String) {
        // Renaming also updates the title bar at once.
        widgetBean?.name = text
        titleView?.text = text
    }

    override fun onAuthorChanged(text: String) {
        // Not used on this screen
    }

    /**
     * Official is open to everyone. Collection and favourite first need a valid session, opening
     * login otherwise, and then a bound phone, opening the member page otherwise.
     */
    override fun onDone() {
        if (!isFinishing) {
            val items = arrayOf(
                StringUtils.getString(R.string.widget_source_official),
                StringUtils.getString(R.string.widget_source_collection) + " 👑",
                StringUtils.getString(R.string.widget_source_favourite) + " 👑",
            )
            ActionSheetDialog(
                this@WidgetEditActivity, items
            ).setListener(object : ActionSheetDialog.ActionSheetListener {
                override fun onItemSelected(title: String, selectedIndex: Int) {
                    when (selectedIndex) {
                        0 -> {
                            widgetBean?.source = "official"
                            widgetBean?.collectionId = 0L
                            selectionView?.setWidgetBean(widgetBean)
                        }
                        1 -> {
                            if (!UserSessionUtil.isSessionValid()) {
                                JumpRouter.openLogin(this@WidgetEditActivity)
                                return
                            }
                            if (!UserSessionUtil.isBindPhone()) {
                                JumpRouter.openMember(this@WidgetEditActivity, "widget_source_button")
                                return
                            }
                            // The chooser preselects the current collection only when the source
                            // already is a collection; the pick comes back through
                            // onCollectionChosen.
                            WidgetCollectionChooseFragment().apply {
                                setCategory("sentence")
                                setCollectionChosenListener(this@WidgetEditActivity)
                                if (widgetBean?.source == "collection") {
                                    setSelectedId(widgetBean?.collectionId)
                                }
                            }.show(supportFragmentManager, "WidgetCollectionChooseFragment")
                        }
                        2 -> {
                            if (!UserSessionUtil.isSessionValid()) {
                                JumpRouter.openLogin(this@WidgetEditActivity)
                                return
                            }
                            if (!UserSessionUtil.isBindPhone()) {
                                JumpRouter.openMember(this@WidgetEditActivity, "widget_source_button")
                                return
                            }
                            widgetBean?.source = "favourite"
                            widgetBean?.collectionId = 0L
                            selectionView?.setWidgetBean(widgetBean)
                        }
                    }
                }
            }).show()
        }
    }

    companion object {
        private const val EXTRA_WIDGET_DATA = "widget_data"

        /**
         * Puts the bean under the same key that onPreInit reads, so opening the screen through
         * this method supplies the bean it edits.
         */
        fun startActivity(activity: Activity, widgetBean: WidgetBean) {
            activity.startActivity(Intent(activity, WidgetEditActivity::class.java).apply {
                putExtra(EXTRA_WIDGET_DATA, widgetBean)
            })
        }
    }

}
