/*
 * Application class that wires up dependency injection, per-process SDK setup and app visibility
 * state. onCreate fills the static context holder, registers visibility tracking, sets the WebView
 * data suffix and pre-initialises push and analytics. The full per-process init in initProcess
 * runs at once only if the privacy alert was already shown; otherwise it runs later through
 * initSdk. The visibility callbacks keep isBackground and backgroundTimestamp current, and
 * checkNeedRefresh reads that timestamp together with the day change to set refresh flags on
 * GlobalData. Push clicks, upgrade results and day changes go out as MessageEvents over EventBus.
 */
package tech.quamerel.judourili.app

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.multidex.MultiDex
import com.blankj.utilcode.util.RomUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.AppUtils
import com.google.gson.Gson
import com.microquation.linkedme.android.LinkedME
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.tencent.bugly.beta.upgrade.UpgradeListener
import com.tencent.bugly.beta.upgrade.UpgradeStateListener
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebView
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.api.UPushRegisterCallback
import com.umeng.message.entity.UMessage
import dagger.android.AndroidInjector
import dagger.android.DaggerApplication
import app.repository.LocalRepository
import app.di.DaggerAppComponent
import tech.quamerel.judourili.event.MessageEvent
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.mezu.MeizuRegister
import org.android.agoo.oppo.OppoRegister
import org.android.agoo.vivo.VivoRegister
import org.android.agoo.xiaomi.MiPushRegistar
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.PushMessageBean
import tech.quamerel.judourili.ui.ad.AdSdkInitializer
import tech.quamerel.judourili.ui.linkedme.MiddleActivity
import tech.quamerel.judourili.ui.main.MainActivity
import tech.quamerel.judourili.util.HomeDateUtil
import tech.quamerel.judourili.util.ProcessNameUtil
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.TaskUtil

class BaseApplication : DaggerApplication() {

    /**
     * Filled in by the Dagger component built in applicationInjector; used to clear the cache
     * after a version upgrade.
     */
    @Inject
    lateinit var appDBHelper: LocalRepository

    /**
     * Starts true and turns false on the first launch or foreground transition; copied as
     * "background" into the extras of a push click.
     */
    var isBackground = true
    var isPrivacyAgreed = false
    /**
     * Seconds since the epoch when the app last went to the background or was last checked by
     * checkNeedRefresh; 0 means no time is known yet, which turns off the time-based refresh
     * rules.
     */
    private var backgroundTimestamp: Long = 0

    override fun applicationInjector(): AndroidInjector<out DaggerApplication> {
        return DaggerAppComponent.factory().create(this)
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Installed while the base context is attached, before onCreate, so classes in secondary
        // dex files can load during the rest of startup.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so the static instance and context getters work for all the init code below.
        appContext = applicationContext
        application = this

        // Every init step below branches on this name: the main process and the ":channel" process
        // get different SDK sets.
        val processName = ProcessNameUtil.getCurrentProcessName(applicationContext)

        registerAppStateCallbacks(processName)
        setWebViewDataSuffix(processName)
        // Only a pre-init here. The full init in initProcess runs when the privacy alert was
        // already shown, or later through initSdk.
        preInitUMeng(processName)

        if (SPUtil.getInstance().isPrivacyAlertShowed) {
            initProcess(processName)
        }
    }

    /**
     * Deferred init path: runs the same upgrade check and handleTask(1) that onLaunch runs when
     * the alert was already shown, then the per-process init.
     */
    fun initSdk() {
        checkVersionUpgrade()
        TaskUtil.getInstance().handleTask(1)

        val processName = ProcessNameUtil.getCurrentProcessName(applicationContext)
        initProcess(processName)
    }

    /**
     * 根据不同的进程初始化不同的资源
     *
     * @param processName 进程名称
     */
    private fun initProcess(processName: String) {
        // Main process: UMeng and the ad SDK start on the calling thread. Push, X5, LinkedME and
        // Bugly start in that order on one new thread, so they may still be running when onCreate
        // returns. Any other process name skips all of this.
        if (processName == "tech.quamerel.judourili") {
            initUMeng()
            initAdSdk()
            // 在子线程中初始化
            Thread(Runnable {
                initUPush()
                initX5()
                initLinkedMe()
                initBugly()
            }).start()
        } else if (processName == "tech.quamerel.judourili:channel") {
            initUMeng()
            initUPush()
        }
    }

    private fun initAdSdk() {
        // 初始化广告SDK
        AdSdkInitializer.initialize(this)
    }

    /** 注册应用可见性监听 */
    private fun registerAppStateCallbacks(processName: String) {
        // Only the main process tracks visibility, so isBackground and backgroundTimestamp keep
        // their initial values in other processes.
        if (processName == "tech.quamerel.judourili") {
            AppStateTracker.registerCallbacks(
                this,
                object : AppStateTracker.AppVisibilityListener {
                    override fun onLaunch(activity: Activity?) {
                        isBackground = false
                        // Before the privacy alert has been shown the upgrade check waits; initSdk
                        // runs it later.
                        if (SPUtil.getInstance().isPrivacyAlertShowed) {
                            checkVersionUpgrade()
                            TaskUtil.getInstance().handleTask(1)
                        }
                    }

                    override fun onForeground(activity: Activity?) {
                        isBackground = false
                    }

                    override fun onBackground(activity: Activity?) {
                        // Stored in seconds to match checkNeedRefresh, which compares it with
                        // currentTimeMillis() / 1000.
                        backgroundTimestamp = System.currentTimeMillis() / 1000
                        isBackground = true
                    }
                })
        }
    }

    /**
     * 设置后台开始时间
     *
     * @param value 后台开始时间。单位秒
     */
    fun setBackgroundTimestamp(value: Long) {
        // The value must be in seconds to match checkNeedRefresh; 0 turns its time rules off until
        // the next background move or check.
        backgroundTimestamp = value
    }

    /**
     * 检测版本升级，并更新打开次数
     */
    private fun checkVersionUpgrade() {
        // Example: a cached 0 marks a fresh install with both counters at 1. A cached 5 with an
        // actual 6 is an upgrade: the total goes up by 1, the per-version count restarts at 1 and
        // the cache is cleared. A cached 6 with an actual 6 bumps both counters. A cached code
        // above the actual one also lands in the last branch.
        val cachedVersionCode = SPUtil.getInstance().currentVersionCode
        val actualVersionCode = AppUtils.getAppVersionCode()

        if (cachedVersionCode == 0) {
            // 初次安装
            SPUtil.getInstance().isNewbie = true
            SPUtil.getInstance().currentVersionCode = actualVersionCode
            SPUtil.getInstance().totalOpenTimes = 1
            SPUtil.getInstance().newVersionOpenTimes = 1
        } else if (cachedVersionCode < actualVersionCode) {
            // 升级新版本
            ReviewPromptState.reset()
            SPUtil.getInstance().currentVersionCode = actualVersionCode
            SPUtil.getInstance().totalOpenTimes = SPUtil.getInstance().totalOpenTimes + 1
            SPUtil.getInstance().newVersionOpenTimes = 1
            // 每次迭代是否关闭了不需要再显示
            SPUtil.getInstance().setNotificationCardClosed(false)

            // Runs off the main thread, and its result is handed to DbInitObserver.
            clearCacheInBackground()
        } else {
            SPUtil.getInstance().totalOpenTimes = SPUtil.getInstance().totalOpenTimes + 1
            SPUtil.getInstance().newVersionOpenTimes = SPUtil.getInstance().newVersionOpenTimes + 1
        }
    }

    private fun clearCacheInBackground() {
        // A failing clearCache emits no value but still completes, so the observer never receives
        // onError.
        Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
            try {
                appDBHelper.clearCache()
                emitter.onNext(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            emitter.onComplete()
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(DbInitObserver())
    }

    /**
     * 初始化友盟Push
     */
    private fun initUPush() {
        PushAgent.DEBUG = false
        val pushAgent = PushAgent.getInstance(applicationContext)
        // The enable/disable state and the alias event are applied only after a successful
        // registration; a failure is dropped.
        pushAgent.register(object : UPushRegisterCallback {
            override fun onSuccess(deviceToken: String?) {
                // Applies the saved push preference to the agent: closed means disable, otherwise
                // enable.
                updatePushState(pushAgent)
                // 设置友盟推送别名
                EventBus.getDefault().postSticky(MessageEvent(MessageType.SET_PUSH_ALIAS))
            }

            override fun onFailure(errCode: String?, errDesc: String?) {
            }
        })

        // 自定义通知点击事件回调
        pushAgent.notificationClickHandler = object : UmengNotificationClickHandler() {
            override fun dealWithCustomAction(context: Context?, msg: UMessage?) {
                super.dealWithCustomAction(context, msg)
                try {
                    // A null message is parsed as an empty string; any parse or field failure
                    // lands in the catch below, so nothing is posted.
                    val messageBean = Gson().fromJson(msg?.custom ?: "", PushMessageBean::class.java)
                    val url = messageBean.schemeUrl
                    // Only messages with a scheme URL are forwarded. Example: messageId 42 with a
                    // URL set gives scheme_url, message_id "42", background "true" or "false" and
                    // need_jump "true"; a null id gives an empty message_id.
                    if (!url.isNullOrEmpty()) {
                        val extra = HashMap<String, String>()
                        extra["scheme_url"] = url
                        extra["message_id"] = messageBean.messageId?.toString() ?: ""
                        extra["background"] = isBackground.toString()
                        extra["need_jump"] = "true"
                        // Sticky, so a subscriber that registers after the click still receives
                        // it.
                        EventBus.getDefault().postSticky(MessageEvent(MessageType.READ_MESSAGE_MSG, extra))
                    }
                } catch (e: Exception) {
                    // 忽略消息解析异常
                }
            }
        }

        registerVendorPush()
    }

    /** 注册厂商推送通道 */
    private fun registerVendorPush() {
        // The checks run in order, so the first matching ROM wins and at most one vendor channel
        // is registered; other ROMs get none.
        if (RomUtils.isXiaomi()) {
            // 初始化小米推送
            MiPushRegistar.register(this, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY")
        } else if (RomUtils.isHuawei()) {
            // 初始化华为推送
            HuaWeiRegister.register(this)
        } else if (RomUtils.isMeizu()) {
            // 初始化魅族推送
            MeizuRegister.register(this, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY")
        } else if (RomUtils.isOppo()) {
            // 初始化 Oppo 推送
            OppoRegister.register(
                this,
                "YOUR_OPPO_APP_KEY",
                "YOUR_OPPO_APP_SECRET"
            )
        } else if (RomUtils.isVivo()) {
            // 初始化VIVO推送
            VivoRegister.register(this)
        }
    }

    private fun updatePushState(pushAgent: PushAgent) {
        if (!SPUtil.getInstance().isPushClosed) {
            pushAgent.enable(null)
        } else {
            pushAgent.disable(null)
        }
    }

    /**
     * 初始化友盟统计
     */
    private fun initUMeng() {
        // 初始化友盟统计
        val appKey = "YOUR_UMENG_APP_KEY"
        // The same GlobalData channel name is also passed to preInit in setupUMeng.
        val channelName = GlobalData.getInstanceLazy().channelName
        val messageSecret = "YOUR_UMENG_MESSAGE_SECRET"
        UMConfigure.init(applicationContext, appKey, channelName, UMConfigure.DEVICE_TYPE_PHONE, messageSecret)
        // Page views are collected in manual mode instead of automatically.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
    }

    /** 主进程和推送进程中预初始化友盟 */
    private fun preInitUMeng(processName: String) {
        if (processName == "tech.quamerel.judourili" || processName == "tech.quamerel.judourili:channel") {
            setupUMeng()
        }
    }

    /**
     * Registers the push agent and pre-initialises analytics with the same key and GlobalData
     * channel name that initUMeng later passes to UMConfigure.init.
     */
    private fun setupUMeng() {
        UMConfigure.setLogEnabled(false)
        PushAgent.setup(applicationContext, "YOUR_UMENG_APP_KEY", "YOUR_UMENG_MESSAGE_SECRET")
        UMConfigure.preInit(applicationContext, "YOUR_UMENG_APP_KEY", GlobalData.getInstanceLazy().channelName)
    }

    /**
     * 初始化X5内核
     */
    private fun initX5() {
        val map = HashMap<String, Any>()
        //  在调用TBS初始化、创建WebView之前进行如下配置
        map["use_speedy_classloader"] = true
        map["use_dexloader_service"] = true
        QbSdk.initTbsSettings(map)

        //  x5内核初始化接口
        val callback = X5InitCallback()
        // Completion is only logged, by X5InitCallback.
        QbSdk.initX5Environment(applicationContext, callback)
    }

    /**
     * 初始化LinkedME
     */
    private fun initLinkedMe() {
        // Created with the key here, before the no-argument getInstance calls below.
        LinkedME.getInstance(this, "YOUR_LINKEDME_KEY")
        // 关闭剪贴板监听
        LinkedME.getInstance().setClipboardSwitch(false)
        LinkedME.getInstance().setImmediate(false)
        // 同步隐私政策同意状态
        LinkedME.getInstance().setPrivacyStatus(SPUtil.getInstance().isPrivacyAlertShowed)
        // Incoming links are handled by MiddleActivity.
        LinkedME.getInstance().setHandleActivity(MiddleActivity::class.java.name)
    }

    /**
     * 初始化Bugly
     */
    private fun initBugly() {
        // 关闭自动初始化、自动检查升级和Wi-Fi下自动下载
        Beta.autoInit = false
        Beta.autoCheckUpgrade = false
        Beta.autoDownloadOnWifi = false
        Beta.initDelay = 0
        // Shared by both listeners: the upgrade listener records whether the strategy is silent,
        // and onUpgradeSuccess reads it.
        var isSilenceDownload = false
        Beta.upgradeListener = UpgradeListener { ret, strategy, isManual, isSilence ->
            isSilenceDownload = isSilence
        }

        Beta.upgradeStateListener = object : UpgradeStateListener {
            override fun onUpgradeSuccess(isManual: Boolean) {
                val extra = hashMapOf<String, String>()
                // Silence takes precedence over manual, which takes precedence over auto.
                extra["type"] = if (isSilenceDownload) {
                    "silence"
                } else if (isManual) {
                    "manual"
                } else {
                    "auto"
                }
                EventBus.getDefault().post(
                    MessageEvent(MessageType.UPDATE_READY_MSG, extra)
                )
            }

            override fun onUpgradeFailed(isManual: Boolean) {

            }

            override fun onUpgradeNoVersion(isManual: Boolean) {
                // Only a manual check shows the latest-version toast; automatic checks stay
                // silent.
                if (isManual) {
                    ToastUtils.showShort(Beta.strToastYourAreTheLatestVersion)
                }
            }

            override fun onUpgrading(isManual: Boolean) {

            }

            override fun onDownloadCompleted(isManual: Boolean) {

            }
        }

        // Called last, after all Beta flags and listeners are set.
        Bugly.init(this, "YOUR_BUGLY_APP_ID", false)
    }

    /**
     * Decides whether the home page should refresh and sets GlobalData refresh flags on the way.
     * Each call resets backgroundTimestamp to now, so the time rules measure from the previous
     * call or background move.
     */
    fun checkNeedRefresh(): Boolean {
        var isHomeFragmentRefresh = false
        // A new day forces a refresh, and findTabBadge is set to 10 unless tab 1 is current.
        if (HomeDateUtil.getInstance().updateDate()) {
            // 日期变化
            val extra = HashMap<String, String>()
            extra["auto"] = "false"
            EventBus.getDefault().post(MessageEvent(MessageType.DATE_CHANGED_MSG, extra))
            if (MainActivity.getCurrentTab() != 1) {
                GlobalData.getInstanceLazy().findTabBadge = 10
            }
            isHomeFragmentRefresh = true
        }

        // Example: background at 1000 s and now 1200 s gives 200 > 180, so the home page
        // refreshes, but 200 ≤ 1800, so the tabs are not marked. With now 3000 s, 2000 > 1800 also
        // marks every tab pending. With backgroundTimestamp 0 neither rule applies.
        val current = System.currentTimeMillis() / 1000

        if (!isHomeFragmentRefresh) {
            // 进入后台超过30分钟
            if (backgroundTimestamp > 0 && (current - backgroundTimestamp) > 1800) {
                GlobalData.getInstanceLazy().isTabRefreshPending = true
            }
        } else {
            GlobalData.getInstanceLazy().isTabRefreshPending = true
        }

        // 是否需要刷新首页
        val needRefresh: Boolean = if (isHomeFragmentRefresh) {
            true
        } else {
            backgroundTimestamp > 0 && (current - backgroundTimestamp) > 180
        }

        // Reset here, so a second call soon after returns false unless the day changed.
        backgroundTimestamp = current

        // Also consumes a pending flag set elsewhere before this call and turns it into refresh
        // flags for all four tabs.
        if (GlobalData.getInstanceLazy().isTabRefreshPending) {
            GlobalData.getInstanceLazy().isTabRefreshPending = false
            GlobalData.getInstanceLazy().needRefreshHome = true
            GlobalData.getInstanceLazy().needRefreshFind = true
            GlobalData.getInstanceLazy().needRefreshUpdate = true
            GlobalData.getInstanceLazy().needRefreshMine = true
            if (MainActivity.getCurrentTab() != 2) {
                GlobalData.getInstanceLazy().updateTabBadge = 10
            }
        }
        // Consumed once, so task 9 runs once per time ratingTaskPending is set.
        if (GlobalData.getInstanceLazy().ratingTaskPending) {
            GlobalData.getInstanceLazy().ratingTaskPending = false
            TaskUtil.getInstance().handleTask(9)
        }
        return needRefresh
    }

    /**
     * Static access to the application; both getters throw NullPointerException if used before
     * onCreate has set them.
     */
    companion object AppContextHolder {
        private var appContext: Context? = null

        private var application: BaseApplication? = null

        val instance: BaseApplication
            get() = application!!

        val context: Context
            get() = appContext!!
    }

    /**
     * 非主进程设置WebView数据目录后缀
     */
    private fun setWebViewDataSuffix(processName: String) {
        // From API 28 each non-main process uses its own process name as the suffix, while the
        // main process keeps the default; this runs in onCreate before any SDK init.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (processName != "tech.quamerel.judourili") {
                WebView.setDataDirectorySuffix(processName)
            }
        }
    }
}
