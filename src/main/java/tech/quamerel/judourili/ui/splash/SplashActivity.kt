/*
 * Runs the launch screen and decides when and where the app leaves it. On a first run it shows a
 * consent dialog, and only confirming it initializes the SDK and opens the main screen. Otherwise
 * it reads a target action from the intent or a push message into the shared pendingAction,
 * requests an ad list through ADViewModel, and hands the first entry to dispatchAd. dispatchAd
 * shows a downloaded image cover, a third-party splash ad through SplashAdManager, or goes
 * straight on. Most exits funnel into navigateToMain, which the navigated flag limits to one run,
 * and ad clicks are tracked across onPause and onResume.
 */
package tech.quamerel.judourili.ui.splash

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import tech.quamerel.judourili.event.MessageEvent

import tech.quamerel.judourili.util.ViewClickHelper

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdListener
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdLoadCallback
import com.google.gson.Gson
import com.umeng.message.UTrack
import com.umeng.message.UmengNotifyClick
import com.umeng.message.entity.UMessage

import dagger.Lazy

import javax.inject.Inject

import kotlin.math.min

import org.greenrobot.eventbus.EventBus

import tech.quamerel.judourili.R
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.PushMessageBean
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.PrivacyAlertDialog
import tech.quamerel.judourili.util.ADUploadUtil
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.ScreenScaleHelper
import tech.quamerel.judourili.util.SystemUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.WidgetUtil
import tech.quamerel.judourili.viewmodel.ADViewModel

/**
 * Works only after onPreInit has called setContentView, because every later step finds its views
 * through ViewStubs in that layout.
 */
class SplashActivity : BaseActivity() {
    companion object {
        /**
         * Lives in the companion object, so it outlives a single activity instance; navigateToMain
         * passes it to the main screen and then clears it.
         */
        private var pendingAction: String? = null

        /**
         * Used by the member link and the image action button to set the target right before they
         * call navigateToMain.
         */
        fun openScheme(scheme: String?) {
            pendingAction = scheme
        }
    }

    /**
     * Wrapped in Lazy so the factory is resolved only when getAdViewModel first needs it.
     */
    @Inject
    lateinit var viewModelFactory: Lazy<ViewModelProviderFactory>

    private var splashAd: SplashAdManager? = null
    private var agreementDialog: PrivacyAlertDialog? = null
    private var showAgreementPending = false
    private var resumeFromAd = false        // 是否点击广告后从广告返回
    private var adClicked = false           // 是否点击广告
    private var navigated = false           // 是否已执行跳转（防重跳）
    private var needJump = false            // 未经闪屏跳转即结束时置为 true，随推送消息上报
    private var skipView: TextView? = null  // 跳过按钮
    private var bottomLogoLayout: ConstraintLayout? = null
    private var dspContainer: FrameLayout? = null
    private var coverView: ImageView? = null
    private var adViewModel: ADViewModel? = null
    private var splashAdListener: GMSplashAdListener? = null
    private var countDown: SkipCountDown? = null
    private var adBean: ADBean? = null
    private var adRequested = false

    /**
     * Lazy, so the push click handler is built only when the consent flag is already stored: in
     * onPreInit, or in onNewIntent.
     */
    private val baseNotifyClick: UmengNotifyClick by lazy {
        object : UmengNotifyClick() {
            override fun onMessage(message: UMessage?) {
                handlePushMessage(message)
            }
        }
    }

    /**
     * Called only from the load-success callback once SplashAdManager holds an ad. With no bottom
     * logo, bottomLogoHeight stays 0 and both the ad container and the cover fill the screen.
     */
    private fun showDSPSplash() {
        var bottomLogoHeight = 0
        val shapeType = adBean!!.shapeType
        // A "half" ad on a normal screen gives the lower part to the logo bar: with screenHeight
        // 2000, coverHeight is 1620 and the bar is 380 pixels tall.
        if (shapeType == "half" && !SystemUtil.isLargeScreen(this)) {
            findViewById<ViewStub>(R.id.viewStub_splash_bottom_logo).inflate()
            bottomLogoLayout = findViewById(R.id.cl_splash_bottom_logo)
            val memberLayout = findViewById<LinearLayout>(R.id.ll_splash_bottom_member)
            val coverHeight =
                (GlobalData.getInstanceLazy().screenHeight * 0.81).toInt()
            bottomLogoHeight = GlobalData.getInstanceLazy().screenHeight - coverHeight
            val bottomLogoParams = bottomLogoLayout!!.layoutParams
            bottomLogoParams.height = bottomLogoHeight
            bottomLogoLayout!!.layoutParams = bottomLogoParams
            ViewClickHelper.setOnClick(memberLayout) {
                openScheme("judou://member?utm_medium=splash_button")
                navigateToMain()
            }
        }
        // A ViewStub can be inflated only once, so this method and showCustomSplash must never
        // both run for one dispatch.
        findViewById<ViewStub>(R.id.viewStub_splash_cover).inflate()
        coverView = findViewById(R.id.iv_splash_cover)
        findViewById<ViewStub>(R.id.viewStub_splash_dsp_content).inflate()
        dspContainer = findViewById(R.id.fl_splash_dsp_content)
        val dspConstraintParams = dspContainer!!.layoutParams as ConstraintLayout.LayoutParams
        dspConstraintParams.bottomMargin = bottomLogoHeight
        dspContainer!!.layoutParams = dspConstraintParams
        val coverViewConstraintParams = coverView!!.layoutParams as ConstraintLayout.LayoutParams
        coverViewConstraintParams.bottomMargin = bottomLogoHeight
        coverView!!.layoutParams = coverViewConstraintParams
        splashAd?.ad?.showAd(dspContainer)
        // The white cover sits under the ad; navigateToMain later paints a snapshot of the ad into
        // it.
        coverView?.setBackgroundColor(Color.WHITE)
        bottomLogoLayout?.visibility = View.VISIBLE
    }

    /**
     * First-run consent. Cancelling opens the second dialog from showPrivacyDialogFinish instead
     * of closing the app.
     */
    private fun showPrivacyDialog() {
        // Avoids attaching a dialog to an activity that is already finishing.
        if (isFinishing) {
            return
        }
        agreementDialog = PrivacyAlertDialog(this, 0)
            .setListener(object : PrivacyAlertDialog.PrivacyDialogListener {
                override fun onAgreementClick() {
                    JumpRouter.openPrivacy(
                        this@SplashActivity,
                        "https://app.example/user_agreement.html"
                    )
                }

                override fun onPrivacyClick() {
                    JumpRouter.openPrivacy(
                        this@SplashActivity,
                        "https://app.example/privacy_agreement.html"
                    )
                }

                override fun onSdkListClick() {
                    JumpRouter.openPrivacy(
                        this@SplashActivity,
                        "https://app.example/sdkdoc.html"
                    )
                }

                override fun onCancel() {
                    showPrivacyDialogFinish()
                }

                override fun onConfirm() {
                    // Stored before the SDK starts, so the next launch takes the non-consent
                    // branch of onPreInit.
                    SPUtil.getInstance().isPrivacyAlertShowed = true
                    WidgetUtil.refreshWidgets(this@SplashActivity)
                    BaseApplication.instance.initSdk()
                    reportAppStart()
                    navigateToMain()
                }
            })
        agreementDialog!!.show()
    }

    /**
     * Second consent dialog: confirming does the same as the first, but cancelling here finishes
     * the activity without opening the main screen.
     */
    private fun showPrivacyDialogFinish() {
        if (isFinishing) {
            return
        }
        agreementDialog = PrivacyAlertDialog(this, 1)
            .setListener(object : PrivacyAlertDialog.PrivacyDialogListener {
                override fun onAgreementClick() {
                    JumpRouter.openPrivacy(
                        this@SplashActivity,
                        "https://app.example/user_agreement.html"
                    )
                }

                override fun onPrivacyClick() {
                    JumpRouter.openPrivacy(
                        this@SplashActivity,
                        "https://app.example/privacy_agreement.html"
                    )
                }

                override fun onSdkListClick() {
                    JumpRouter.openPrivacy(
                        this@SplashActivity,
                        "https://app.example/sdkdoc.html"
                    )
                }

                override fun onCancel() {
                    finish()
                }

                override fun onConfirm() {
                    SPUtil.getInstance().isPrivacyAlertShowed = true
                    WidgetUtil.refreshWidgets(this@SplashActivity)
                    BaseApplication.instance.initSdk()
                    reportAppStart()
                    navigateToMain()
                }
            })
        agreementDialog!!.show()
    }

    /**
     * Caches the ViewModel in a field that onDestroy clears.
     */
    private fun getAdViewModel(): ADViewModel {
        if (adViewModel == null) {
            adViewModel = ViewModelProvider(this, viewModelFactory.get())[ADViewModel::class.java]
        }
        return adViewModel!!
    }

    /**
     * A non-empty "action" extra wins. Without it, a URI with the "judou" scheme records only the
     * marker "deep_link", not the URI itself, and any other intent leaves pendingAction unchanged.
     */
    private fun parseIntentAction(intent: Intent?) {
        val action = intent?.getStringExtra("action")
        if (!action.isNullOrEmpty()) {
            pendingAction = action
        } else {
            val scheme = intent?.data?.scheme
            if (scheme == "judou") {
                pendingAction = "deep_link"
            }
        }
    }

    /**
     * Only the first ad in the list is used. A failed request or an empty list reaches dispatchAd
     * as null, which goes straight to the main screen.
     */
    private fun requestSplashAd() {
        adRequested = true
        getAdViewModel().loadAds(10000,
            object : ADViewModel.AdCallback {
                override fun onResult(success: Boolean, adList: List<ADBean>?) {
                    dispatchAd(if (success && !adList.isNullOrEmpty()) adList[0] else null)
                }
            })
    }

    /**
     * Every exit calls this, often more than once: a skip tap, timer end and ad dismissal can
     * overlap. The navigated flag makes the later calls no-ops.
     */
    private fun navigateToMain() {
        if (navigated) {
            return
        }
        navigated = true
        // The snapshot goes into the cover before the ad views are removed, so the last ad frame
        // stays on screen during the exit animation.
        dspContainer?.let { container ->
            val snapshot = captureView(container)
            coverView?.setImageBitmap(snapshot)
        }
        JumpRouter.openMain(this, pendingAction)
        dspContainer?.removeAllViews()
        // Cleared after openMain has read it, so a later launch does not reuse a stale target.
        pendingAction = null
        finish()
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_splash_out)
    }

    /**
     * If the view has not been laid out, its zero width makes createBitmap throw; the exception is
     * caught and null is returned, which leaves the cover without an image.
     */
    private fun captureView(view: View): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Routes by contentType. For example, type 0 with a bound phone goes to main, and type 0 with
     * no bound phone and a cover shows the image. Type 2 with no bound phone loads the third-party
     * ad. Type 1 needs only a cover, and any other type goes to main.
     */
    private fun dispatchAd(ad: ADBean?) {
        adBean = ad
        if (adBean != null) {
            when (adBean!!.contentType) {
                0 -> {
                    if (UserSessionUtil.isBindPhone() || adBean!!.cover.isNullOrEmpty()) {
                        navigateToMain()
                    } else {
                        showCustomSplash()
                    }
                }

                2 -> {
                    if (UserSessionUtil.isBindPhone()) {
                        navigateToMain()
                    } else {
                        // The listener must exist before loadSplashAd, because SplashAdManager
                        // receives splashAdListener when it is constructed.
                        createAdListener()
                        loadSplashAd()
                        showLoadedAd()
                    }
                }

                1 -> {
                    if (adBean!!.cover.isNullOrEmpty()) {
                        navigateToMain()
                    } else {
                        showCustomSplash()
                    }
                }

                else -> navigateToMain()
            }
        } else {
            navigateToMain()
        }
    }

    /**
     * Shows the layout and requests an ad only when the application flag is set. Otherwise it
     * marks needJump for the push report and finishes without opening the main screen.
     */
    private fun checkLoginAndStart() {
        if (BaseApplication.instance.isPrivacyAgreed) {
            setContentView(R.layout.activity_splash)
            requestSplashAd()
        } else {
            needJump = true
            finish()
        }
    }

    override fun getStatusBarColorRes() = R.color.colorNavigation

    override fun shouldSyncNightMode(): Boolean = false

    override fun beforeCreate() {
        super.beforeCreate()
        // Drops the window background so only the layout's own views draw.
        window.setBackgroundDrawable(null)
    }

    /**
     * Every branch calls setContentView before anything that looks up views. The consent dialog is
     * only flagged here and opens when the window gains focus.
     */
    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        BaseApplication.instance.isPrivacyAgreed = false
        parseIntentAction(intent)
        if (!SPUtil.getInstance().isPrivacyAlertShowed) {
            setContentView(R.layout.activity_splash)
            showAgreementPending = true
        } else {
            // May call handlePushMessage, which can replace pendingAction before the widget and
            // brought-to-front checks below read it.
            baseNotifyClick.onCreate(this, intent)
            // Launches whose action contains "from=widget" skip the ad and go straight to the main
            // screen.
            if (pendingAction != null && pendingAction!!.contains("from=widget")) {
                setContentView(R.layout.activity_splash)
                navigateToMain()
                return
            }
            // An existing task brought forward with no pending action skips the branch below and
            // takes the privacy-flag check instead.
            if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 && pendingAction.isNullOrEmpty()) {
                checkLoginAndStart()
                return
            }
            setContentView(R.layout.activity_splash)
            requestSplashAd()
        }
    }

    /**
     * A timeout, a load failure or a success without an ad all end in navigateToMain.
     */
    private fun loadSplashAd() {
        splashAd = SplashAdManager(this, object : GMSplashAdLoadCallback {
            override fun onAdLoadTimeout() {
                onAdFailed()
            }

            override fun onSplashAdLoadFail(error: AdError) {
                onAdFailed()
            }

            override fun onSplashAdLoadSuccess() {
                if (splashAd?.ad != null) {
                    showDSPSplash()
                } else {
                    onAdFailed()
                }
            }
        }, splashAdListener)
    }

    /**
     * Dismiss and skip share onAdDismissed, so a skip tapped while the user is away in the ad's
     * page does not navigate early.
     */
    private fun createAdListener() {
        splashAdListener = object : GMSplashAdListener {
            override fun onAdShow() {
                reportAdShown(adBean)
            }

            override fun onAdDismiss() = onAdDismissed()
            override fun onAdSkip() = onAdDismissed()
            override fun onAdShowFail(error: AdError) = onAdFailed()
            override fun onAdClicked() = recordAdClick(adBean)
        }
    }

    /**
     * Starts the request on the manager built in loadSplashAd; results arrive through that load
     * callback.
     */
    private fun showLoadedAd() {
        splashAd?.loadAd()
    }

    /**
     * The flag is turned into resumeFromAd in onPause when the ad opens another screen.
     */
    private fun recordAdClick(adBean: ADBean?) {
        if (adBean == null) return
        adClicked = true
        ADUploadUtil.getInstance().onAdClicked(adBean)
    }

    /**
     * Records the click, then reads the custom payload as a PushMessageBean; a null message or a
     * payload that parses to null stops here.
     */
    private fun handlePushMessage(umessage: UMessage?) {
        umessage ?: return
        UTrack.getInstance().trackMfrPushMsgClick(umessage)
        val msg = Gson().fromJson(
            umessage.custom ?: "", PushMessageBean::class.java
        ) ?: return
        // Only messages with a scheme URL change the target and post a read event; a missing
        // message id is sent as an empty string.
        if (!msg.schemeUrl.isNullOrEmpty()) {
            pendingAction = msg.schemeUrl
            val map = HashMap<String, String>()
            map["scheme_url"] = msg.schemeUrl!!
            map["message_id"] = msg.messageId?.toString() ?: ""
            map["background"] = true.toString()
            map["need_jump"] = needJump.toString()
            EventBus.getDefault().post(MessageEvent(MessageType.READ_MESSAGE_MSG, map))
        }
    }

    private fun onAdFailed() {
        navigateToMain()
    }

    /**
     * While the user is in the ad's target page, onResume navigates instead.
     */
    private fun onAdDismissed() {
        if (!resumeFromAd) navigateToMain()
    }

    private fun reportAdShown(adBean: ADBean?) {
        if (adBean == null) return
        ADUploadUtil.getInstance().onAdShown(adBean)
    }

    /**
     * No ad or a countdown of 0 runs a hidden 3-second timer with no skip button. Otherwise the
     * visible timer is capped at 9 seconds: 15 gives 9, and 5 gives 5.
     */
    private fun showCountDown() {
        var show = true
        var skipSecond: Int
        if (adBean == null || adBean!!.countdown == 0) {
            show = false
            skipSecond = 3
        } else {
            skipSecond = min(9, adBean!!.countdown ?: 0)
        }
        if (show) {
            findViewById<ViewStub>(R.id.viewStub_splash_skip).inflate()
            skipView = findViewById(R.id.tv_splash_skip)
            ViewClickHelper.setOnClick(skipView!!) {
                navigateToMain()
            }
        }
        // Ticks once per second; for 5 seconds that is 5000 ms total.
        countDown = SkipCountDown(skipSecond * 1000L, 1000L, show)
        countDown!!.start()
    }

    /**
     * Builds the image splash. The action button exists only when the ad has a scheme URL, and it
     * stays hidden until the image is ready.
     */
    private fun showCustomSplash() {
        findViewById<ViewStub>(R.id.viewStub_splash_cover).inflate()
        val coverView = findViewById<ImageView>(R.id.iv_splash_cover)
        var actionButtonView: TextView? = null
        if (!adBean!!.schemeUrl.isNullOrEmpty()) {
            findViewById<ViewStub>(R.id.viewStub_splash_action_button).inflate()
            actionButtonView = findViewById<TextView>(R.id.tv_splash_action_button)
            actionButtonView.visibility = View.GONE
            if (!adBean!!.content.isNullOrEmpty()) {
                actionButtonView.text = adBean!!.content
            }
        }
        val screenWidth = GlobalData.getInstanceLazy().screenWidth
        val screenHeight = GlobalData.getInstanceLazy().screenHeight
        var coverHeight = screenHeight
        // The cover height comes from the width times ScreenScaleHelper.screenScale, and the logo
        // bar takes the rest. For example, width 1080 at scale 1.5 gives 1620, so on a 2000-pixel
        // screen the bar is 380.
        if (adBean!!.shapeType == "half") {
            findViewById<ViewStub>(R.id.viewStub_splash_bottom_logo).inflate()
            val scaledCoverHeight =
                (screenWidth * ScreenScaleHelper.screenScale).toInt()
            bottomLogoLayout = findViewById(R.id.cl_splash_bottom_logo)
            val memberLayout = findViewById<LinearLayout>(R.id.ll_splash_bottom_member)
            val bottomLogoHeight = screenHeight - scaledCoverHeight
            val bottomLogoParams = bottomLogoLayout!!.layoutParams
            bottomLogoParams.height = bottomLogoHeight
            bottomLogoLayout!!.layoutParams = bottomLogoParams
            val coverViewConstraintParams =
                coverView.layoutParams as ConstraintLayout.LayoutParams
            coverViewConstraintParams.bottomMargin = bottomLogoHeight
            coverView.layoutParams = coverViewConstraintParams
            actionButtonView?.let {
                val actionButtonViewParams =
                    it.layoutParams as ConstraintLayout.LayoutParams
                // Keeps the action button 40dp above the logo bar.
                actionButtonViewParams.bottomMargin = bottomLogoHeight + SizeUtils.dp2px(40f)
                it.layoutParams = actionButtonViewParams
            }
            // Type 1 ads hide the member link; the other type that reaches here opens the member
            // page from it.
            if (adBean!!.contentType == 1) {
                memberLayout.visibility = View.GONE
            } else {
                ViewClickHelper.setOnClick(memberLayout) {
                    openScheme("judou://member?utm_medium=splash_button")
                    navigateToMain()
                }
            }
            coverHeight = scaledCoverHeight
        }
        // With no network the image is not requested and the splash ends at once.
        if (NetworkUtils2.isNetworkAvailable(this)) {
            val url = ImageSaveUtils.getThumbnailUrl(adBean?.cover, 0)
            // Requests the image at the exact cover size, so a "half" cover is decoded at its
            // reduced height.
            Glide.with(this).load(url).override(screenWidth, coverHeight)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        onAdFailed()
                        // Returning true from either callback stops Glide from setting the target
                        // itself; the success path sets the drawable by hand.
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        if (resource == null) {
                            onAdFailed()
                        } else {
                            // The countdown and impression report start only once the image is
                            // shown, so a slow download does not eat the skip time.
                            reportAdShown(adBean)
                            showCountDown()
                            coverView.setImageDrawable(resource)
                            bottomLogoLayout?.visibility = View.VISIBLE
                            actionButtonView?.visibility = View.VISIBLE
                        }
                        return true
                    }
                }).into(coverView)
        } else {
            onAdFailed()
        }
        actionButtonView?.let {
            // Reads adBean when tapped. The tap makes the ad's scheme the target, reports the
            // click, then leaves.
            ViewClickHelper.setOnClick(it) {
                adBean ?: return@setOnClick
                openScheme(adBean!!.schemeUrl)
                ADUploadUtil.getInstance().onAdClicked(adBean!!)
                navigateToMain()
            }
        }
    }

    /**
     * Consumes the back key, so back cannot close the splash; other keys go to the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return (keyCode == KeyEvent.KEYCODE_BACK) || super.onKeyDown(keyCode, event)
    }

    /**
     * setIntent makes later reads of intent see the new one; pushes are handled only after consent
     * is stored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (SPUtil.getInstance().isPrivacyAlertShowed) {
            this.baseNotifyClick.onNewIntent(intent)
        }
    }

    /**
     * A click followed by a pause means the ad opened another screen; the flag is moved to
     * resumeFromAd.
     */
    override fun onPause() {
        super.onPause()
        if (adClicked) {
            adClicked = false
            resumeFromAd = true
        }
    }

    /**
     * Returning from the ad's screen leaves the splash instead of showing the ad again.
     */
    override fun onResume() {
        super.onResume()
        if (resumeFromAd) {
            resumeFromAd = false
            navigateToMain()
        }
    }

    /**
     * The consent dialog waits for window focus; the flag is cleared first so it opens only once.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && showAgreementPending) {
            showAgreementPending = false
            showPrivacyDialog()
        }
    }

    /**
     * Releases the ad, stops the timer so it cannot navigate after destruction, and closes any
     * open dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        splashAd?.destroy()
        countDown?.cancel()
        agreementDialog?.dismiss()
        splashAdListener = null
        adViewModel = null
    }

    /**
     * When show is false the timer still runs and ends the splash, but it updates no text.
     */
    inner class SkipCountDown(millis: Long, interval: Long, private val show: Boolean) :
        CountdownTicker(millis, interval) {
        override fun onTick(second: Int) {
            if (show) {
                skipView?.let {
                    // The skip label is the localized skip string followed by the seconds left.
                    it.text = String.format("%s%d", StringUtils.getString(R.string.skip), second)
                }
            }
        }

        /**
         * Skipped while the user is in the ad's page; onResume navigates when they return.
         */
        override fun onFinish() {
            if (!resumeFromAd) {
                navigateToMain()
            }
        }
    }
}
