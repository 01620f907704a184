/*
 * Hosts the four main tabs in one container, switching pages by hiding and showing fragments that
 * are created on first use and found again by tag after recreation. It also reacts to app-wide
 * EventBus messages by refreshing pages, tab badges, ads, widgets and push registration. Startup
 * work runs once, on the first window focus: the optional phone-state prompt leads into
 * startupChecks, which fetches the user and config (the config callback starts Bugly and its
 * upgrade check) and offers a series of guide pops. The guide, daily-tips, VIP-expired and upgrade
 * dialogs each check ReviewPromptState, set it while showing and clear it on dismiss, so they do
 * not stack. The selected tab lives in a companion field shared by all instances, and the red dots
 * are recomputed from SPUtil and GlobalData whenever counts or the tab change.
 */
package tech.quamerel.judourili.ui.main

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.microquation.linkedme.android.LinkedME
import com.tencent.bugly.beta.Beta
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushAliasCallback
import com.umeng.message.api.UPushTagCallback
import com.umeng.message.common.inter.ITagManager
import tech.quamerel.judourili.event.MessageEvent
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.BasePopDialogBean
import tech.quamerel.judourili.model.ConfigBean
import tech.quamerel.judourili.model.HomeBean
import tech.quamerel.judourili.model.PushConfigBean
import tech.quamerel.judourili.model.UnreadBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.model.WidgetDataBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.receiver.DateChangeReceiver
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.BasePopDialog
import tech.quamerel.judourili.ui.dialog.DailyTipsDialog
import tech.quamerel.judourili.ui.main.find.FindFragment
import tech.quamerel.judourili.ui.main.home.HomeFragment
import tech.quamerel.judourili.ui.main.mine.MineFragment
import tech.quamerel.judourili.ui.main.update.UpdateFragment
import tech.quamerel.judourili.util.ADUploadUtil
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.ExitAppHelper
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.TaskUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.WidgetUtil
import tech.quamerel.judourili.viewmodel.ADViewModel
import tech.quamerel.judourili.viewmodel.AuthViewModel
import tech.quamerel.judourili.viewmodel.GlobalViewModel
import tech.quamerel.judourili.viewmodel.WidgetViewModel

/**
 * 主页
 */
class MainActivity : BaseActivity(), HomeView {

    companion object {

        /** Current tab index (0=home, 1=find, 2=update, 3=mine). */
        private var currentTab = 0

        /**
         * Lets other classes read the last tab that onTabChanged switched to, or 0 after onPreInit
         * has reset it.
         */
        fun getCurrentTab(): Int {
            return currentTab
        }

        /** Launch MainActivity with optional action. */
        fun startActivity(activity: Activity, action: String?) {
            // The action extra, null included, is read back by handleIntentAction from onPreInit
            // or onNewIntent; a null action is treated there like an empty one, so nothing is
            // routed.
            Intent(activity, MainActivity::class.java).run {
                putExtra("action", action)
                activity.startActivity(this)
                activity.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out)
            }
        }
    }

    /**
     * Must be injected before any of the lazy view models below is first touched, because each one
     * builds its ViewModelProvider from this factory on first access.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    private lateinit var tabBar: TabBar
    /**
     * Each page slot stays null until the matching obtain method creates it or onPreInit finds it
     * by tag after recreation. Calls made with ?. on a page that was never opened are skipped
     * without notice.
     */
    private var homeFragment: HomeFragment? = null
    private var findFragment: FindFragment? = null
    private var updateFragment: UpdateFragment? = null
    private var mineFragment: MineFragment? = null

    /**
     * Scoped to this activity's ViewModelProvider, so every access returns the same instance for
     * the activity's lifetime.
     */
    private val globalViewModel: GlobalViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(GlobalViewModel::class.java)
    }
    private val authViewModel: AuthViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(AuthViewModel::class.java)
    }

    private val adViewModel: ADViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ADViewModel::class.java)
    }

    private val widgetViewModel: WidgetViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(WidgetViewModel::class.java)
    }

    /**
     * Registered for ACTION_DATE_CHANGED in onPreInit and unregistered in onDestroy. The two calls
     * must stay paired, because unregisterReceiver throws for a receiver that is not registered.
     */
    private val dateChangeReceiver = DateChangeReceiver()

    /**
     * Created on the first back press and reused after that, so whatever ExitAppHelper keeps
     * between presses carries over from one press to the next.
     */
    private var exitHelper: ExitAppHelper? = null
    /**
     * Set in onPreInit and cleared by the first focus gain, so the startup sequence in
     * onWindowFocusChanged runs once per activity instance rather than on every focus change.
     */
    private var pendingWindowFocus = false

    /**
     * 前置初始化
     *
     * @param savedInstanceState 状态
     */
    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        pendingWindowFocus = true
        // Fragments survive recreation inside the fragment manager while this instance's fields
        // start out null. Looking them up by the same tags the obtain methods use lets the
        // activity reuse them instead of adding second copies. It also reinstalls the callbacks
        // that a recreated fragment no longer holds.
        if (savedInstanceState != null) {
            supportFragmentManager.findFragmentByTag("main_home")?.let {
                homeFragment = it as HomeFragment
                it.setMainCallback(this)
            }
            supportFragmentManager.findFragmentByTag("main_find")?.let {
                findFragment = it as FindFragment
                it.mainCallback = this
            }
            supportFragmentManager.findFragmentByTag("main_update")?.let {
                // The update page takes no callback from this activity, so restoring it only fills
                // the field.
                updateFragment = it as UpdateFragment
            }
            supportFragmentManager.findFragmentByTag("main_mine")?.let {
                mineFragment = it as MineFragment
                it.setMainListener(this)
            }
        }
        setContentView(R.layout.activity_main)
        tabBar = findViewById(R.id.main_custom_tab_bar)
        // Every tab bar tap goes through onTabChanged, which handles both switching tabs and
        // tapping the current tab again.
        tabBar.setOnClickListener(object : TabBar.OnTabSelectedListener {
            override fun onTabSelected(index: Int) {
                onTabChanged(index)
            }
        })
        val dateChangeReceiverIntentFilter = IntentFilter(Intent.ACTION_DATE_CHANGED)
        registerReceiver(dateChangeReceiver, dateChangeReceiverIntentFilter)
        // The companion field outlives the activity, so it is reset here to match the home page
        // shown next, whatever tab an earlier instance left selected.
        MainActivity.currentTab = 0
        showHomeTab(true)
        // The launch action is handled after home is shown, so an action such as show_add_pop can
        // switch to another tab on top of it.
        handleIntentAction(intent)
    }

    /**
     * 重新加载
     */
    override fun reloadData() {
        // Reached through HomeView; only the tab bar's home animation is stopped, and no data is
        // reloaded here.
        tabBar.stopHomeAnimation()
    }

    /**
     * 刷新用户信息
     */
    override fun showLoading() {
        // Delegates to refreshUser, which returns at once when there is no valid session.
        refreshUser()
    }

    /**
     * 刷新广告
     */
    override fun refreshAd() {
        // Passing false only requests the find position again. FindFragment receives a list only
        // through loadFindAds(true), which onEvent runs when an AD_REQUEST_SUCCESS_MSG naming that
        // position arrives.
        loadFindAds(false)
    }

    /**
     * 获取显示的广告
     *
     * @return 广告信息
     */
    override fun getAdList(): MutableList<ADBean> {
        // Only forwards ADViewModel's secondary list; getCachedAdList forwards the primary one.
        return adViewModel.getSecondaryAdsList()
    }

    /**
     * 获取缓存的广告
     *
     * @return 广告信息
     */
    override fun getCachedAdList(): MutableList<ADBean> {
        return adViewModel.getPrimaryAdsList()
    }

    /**
     * 页面 View
     *
     * @return View
     */
    override fun getPageView(i: Int): View {
        // The index follows the 0 to 3 tab order used throughout this class; an index outside that
        // range is left to TabBar.getItem.
        return tabBar.getItem(i)
    }

    /**
     * 设置首页数据
     *
     * @param bean 当前句子对应的主页数据
     */
    override fun setHomeData(bean: HomeBean?) {
        // A missing bean counts as a non-ad item, so the tab bar's ad flag is set on every call.
        if (bean == null) {
            tabBar.setHomeCurrentIsAD(false)
        } else {
            tabBar.setHomeCurrentIsAD(bean.isAD)
        }
    }

    /**
     * 是否需要注册 EventBus
     *
     * @return true 需要注册
     */
    override fun usesEventBus(): Boolean {
        // onEvent below is reached only through the EventBus registration that this answer asks
        // for.
        return true
    }

    /**
     * 释放资源
     */
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registerReceiver call in onPreInit.
        unregisterReceiver(dateChangeReceiver)
    }

    /**
     * 刷新用户信息
     */
    private fun refreshUser() {
        // Without a valid session there is no user to fetch, so no save, pop or MineFragment
        // refresh happens.
        if (!UserSessionUtil.isSessionValid()) {
            return
        }
        val userCallback = object : ApiCallback<UserBean> {
            override fun onSuccess(data: UserBean) {
                // The user is saved before the pop and the page refresh, so anything that reads
                // UserSessionUtil from them sees the new data.
                UserSessionUtil.saveUser(data)
                showVipExpiredPop()
                mineFragment?.refreshView()
            }

            override fun onFailure(e: ApiException) {
                // ignore
            }
        }
        authViewModel.fetchCurrentUser(userCallback)
    }

    /**
     * 加载首页广告
     *
     * @param canGoSencond true 加载并回调；false 仅请求
     */
    private fun loadHomeAds(canGoSencond: Boolean) {
        // With true, loadAds for the home position answers through AdCallback, and the result goes
        // to HomeFragment if the page exists. With false the position is only requested, and
        // HomeFragment is fed later, when onEvent sees AD_REQUEST_SUCCESS_MSG naming 10003.
        if (canGoSencond) {
            adViewModel.loadAds(10003, object : ADViewModel.AdCallback {
                override fun onResult(hasAnyValidAd: Boolean, ads: List<ADBean>?) {
                    homeFragment?.updateAdBeans(hasAnyValidAd, ads)
                }
            })
        } else {
            adViewModel.requestAds(listOf<Int>(10003))
        }
    }

    /**
     * 获取未读数
     */
    private fun fetchUnreadCount() {
        if (!UserSessionUtil.isSessionValid()) {
            return
        }
        // UnreadCountCallback applies the counts and posts MESSAGE_NUM_CHANGE_MSG, which onEvent
        // turns into refreshTabBadges.
        globalViewModel.loadUnread(UnreadCountCallback())
    }

    /**
     * 选择 Tab
     *
     * @param index 位置
     */
    private fun selectTab(index: Int) {
        // Used by event and intent handlers to move to a tab in code; asking for the current tab
        // does nothing here, unlike a tap that reaches onTabChanged.
        if (MainActivity.currentTab != index) {
            tabBar.selectTab(index)
        }
    }

    /**
     * Tab 点击处理
     *
     * @param tab tab 位置
     */
    private fun onTabChanged(tab: Int) {
        // For each index, tapping the tab that is already current only asks its page to run
        // onInitData and returns, which skips the badge handling. A different tab first updates
        // currentTab, then shows that page and hides the others. An index outside 0 to 3 matches
        // no branch and falls through to the badge checks with currentTab unchanged.
        when (tab) {
            0 -> {
                if (MainActivity.currentTab == tab) {
                    showHomeTab(false)
                    return
                } else {
                    MainActivity.currentTab = tab
                    showHomeTab(true)
                }
            }
            1 -> {
                if (MainActivity.currentTab == tab) {
                    showFindTab(false)
                    return
                } else {
                    MainActivity.currentTab = tab
                    showFindTab(true)
                }
            }
            2 -> {
                if (MainActivity.currentTab == tab) {
                    showUpdateTab(false)
                    return
                } else {
                    MainActivity.currentTab = tab
                    showUpdateTab(true)
                }
            }
            3 -> {
                if (MainActivity.currentTab == tab) {
                    showMineTab(false)
                    return
                } else {
                    MainActivity.currentTab = tab
                    showMineTab(true)
                }
            }
        }
        // Opening tab 1 clears its counter and marks the new find feature as seen; opening tab 2
        // clears its own counter. Example: with findTabBadge = 4, switching to tab 1 sets it to 0,
        // and refreshTabBadges then drops the tab 1 dot.
        if (MainActivity.currentTab == 1) {
            val sp = SPUtil.getInstance()
            if (!sp.isFindNewFeatureClicked || GlobalData.instance.findTabBadge > 0) {
                GlobalData.instance.findTabBadge = 0
                sp.setFindNewFeatureClicked(true)
                refreshTabBadges()
            }
        } else if (MainActivity.currentTab == 2) {
            if (GlobalData.instance.updateTabBadge > 0) {
                GlobalData.instance.updateTabBadge = 0
                refreshTabBadges()
            }
        }
    }

    /**
     * 显示首页，或在已选中时通知首页
     *
     * @param switched true 切换到该页；false 重复点击
     */
    private fun showHomeTab(switched: Boolean) {
        // Each hide and show is its own transaction, committed asynchronously. Hiding keeps the
        // other pages and their state in the manager instead of removing them.
        if (switched) {
            findFragment?.let { supportFragmentManager.beginTransaction().hide(it).commit() }
            updateFragment?.let { supportFragmentManager.beginTransaction().hide(it).commit() }
            mineFragment?.let { supportFragmentManager.beginTransaction().hide(it).commit() }
            supportFragmentManager.beginTransaction().show(obtainHomeFragment()).commit()
        } else {
            // Tapping home again re-runs onInitData on it; obtainHomeFragment creates and adds the
            // page first if it is still missing.
            obtainHomeFragment().onInitData()
        }
    }

    /**
     * 显示发现页，或在已选中时通知发现页
     *
     * @param switched true 切换到该页；false 重复点击
     */
    private fun showFindTab(switched: Boolean) {
        // Same pattern as showHomeTab for the find page; only the pages that already exist are
        // hidden.
        if (switched) {
            homeFragment?.let { supportFragmentManager.beginTransaction().hide(it).commit() }
            updateFragment?.let { supportFragmentManager.beginTransaction().hide(it).commit() }
            mineFragment?.let { supportFragmentManager.beginTransaction().hide(it).commit() }
            supportFragmentManager.beginTransaction().show(obtainFindFragment()).commit()
        } else {
            obtainFindFragment().onInitData()
        }
    }

    /**
     * 显示动态页，或在已选中时通知动态页
     *
     * @param switched true 切换到该页；false 重复点击
     */
    private fun showUpdateTab(switched: Boolean) {
        if (switched) {
            homeFragment?.let { supportFragmentManager.beginTransaction().hide(it).commit() }
            findFragment?.let { supportFragmentManager.beginTransaction().hide(it).commit() }
            mineFragment?.let { supportFragmentManager.beginTransaction().hide(it).commit() }
            supportFragmentManager.beginTransaction().show(obtainUpdateFragment()).commit()
        } else {
            obtainUpdateFragment().onInitData()
        }
    }

    /**
     * 显示我的页，或在已选中时通知我的页
     *
     * @param switched true 切换到该页；false 重复点击
     */
    private fun showMineTab(switched: Boolean) {
        if (switched) {
            homeFragment?.let { supportFragmentManager.beginTransaction().hide(it).commit() }
            findFragment?.let { supportFragmentManager.beginTransaction().hide(it).commit() }
            updateFragment?.let { supportFragmentManager.beginTransaction().hide(it).commit() }
            supportFragmentManager.beginTransaction().show(obtainMineFragment()).commit()
        } else {
            obtainMineFragment().onInitData()
        }
    }

    /**
     * 获取首页，不存在时创建并添加
     */
    private fun obtainHomeFragment(): HomeFragment {
        // The tag must match the one onPreInit looks up, or a restored page would be missed and a
        // duplicate added. The callback is set before the add is committed, so the page already
        // has it when it attaches.
        if (homeFragment == null) {
            homeFragment = HomeFragment()
            homeFragment!!.setMainCallback(this)
            supportFragmentManager.beginTransaction()
                    .add(R.id.main_fragment_container, homeFragment!!, "main_home").commit()
        }
        return homeFragment!!
    }

    /**
     * 获取发现页，不存在时创建并添加
     */
    private fun obtainFindFragment(): FindFragment {
        if (findFragment == null) {
            findFragment = FindFragment()
            findFragment!!.mainCallback = this
            supportFragmentManager.beginTransaction()
                    .add(R.id.main_fragment_container, findFragment!!, "main_find").commit()
        }
        return findFragment!!
    }

    /**
     * 获取动态页，不存在时创建并添加
     */
    private fun obtainUpdateFragment(): UpdateFragment {
        // Unlike the other three pages, the update page is created without a callback from this
        // activity.
        if (updateFragment == null) {
            updateFragment = UpdateFragment()
            supportFragmentManager.beginTransaction()
                    .add(R.id.main_fragment_container, updateFragment!!, "main_update").commit()
        }
        return updateFragment!!
    }

    /**
     * 获取我的页，不存在时创建并添加
     */
    private fun obtainMineFragment(): MineFragment {
        if (mineFragment == null) {
            mineFragment = MineFragment()
            mineFragment!!.setMainListener(this)
            supportFragmentManager.beginTransaction()
                    .add(R.id.main_fragment_container, mineFragment!!, "main_mine").commit()
        }
        return mineFragment!!
    }

    /**
     * 按位置获取已创建的 Fragment
     *
     * @param index tab 位置
     */
    private fun currentFragment(index: Int): MainBaseFragment? {
        // Returns null for a page not created yet or for an index outside 0 to 3, and the tracking
        // calls in onPause and onResume then skip it.
        return when (index) {
            0 -> homeFragment
            1 -> findFragment
            2 -> updateFragment
            3 -> mineFragment
            else -> null
        }
    }

    /**
     * EventBus 通知
     *
     * @param message 事件消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(message: MessageEvent) {
        // Delivered on the main thread. Because the subscription is sticky, the most recent sticky
        // MessageEvent is also handed over when the activity registers. That is why the launch and
        // read-message branches remove theirs before acting: it keeps them from being replayed to
        // a later instance.
        when (message.type) {
            MessageType.LOGOUT_MSG -> {
                // On logout, fetchUnreadCount returns early if the session is no longer valid, ads
                // for every position are requested again, and the mine page refreshes.
                fetchUnreadCount()
                refreshAdsAll()
                mineFragment?.onRefreshData()
            }
            MessageType.APP_ENTER_FOREGROUND_MSG -> {
                ADUploadUtil.getInstance().onResume()
                // Home is refreshed on return to the foreground only when
                // BaseApplication.checkNeedRefresh asks for it.
                if (BaseApplication.instance.checkNeedRefresh()) {
                    homeFragment?.onRefreshData()
                }
            }
            MessageType.DATE_CHANGED_MSG -> {
                // A change seen by DateChangeReceiver while on screen; checkNeedRefresh's own ("auto" false) is reloaded by its caller.
                if (message.messageBody?.get("auto") == "true") {
                    homeFragment?.onRefreshData()
                }
            }
            MessageType.APP_FINISH_LAUNCH_MSG -> {
                // Removed first so the sticky launch message is handled once and not again by an
                // activity that registers later.
                EventBus.getDefault().removeStickyEvent(message)
                fetchUnreadCount()
                showVipExpiredPop()
                TaskUtil.getInstance().handleTask(1)
                homeFragment?.onDataReady()
                findFragment?.onDataReady()
                updateFragment?.onDataReady()
                mineFragment?.onDataReady()
                // Push registration is synced again and widgets are redrawn once launch data is
                // ready; LOGIN_MSG repeats the same pair.
                syncPushAlias()
                refreshWidgets()
            }
            MessageType.LOGIN_MSG -> {
                fetchUnreadCount()
                refreshTabBadges()
                homeFragment?.onRefreshData()
                findFragment?.onRefreshData()
                updateFragment?.onDataReady()
                mineFragment?.onRefreshData()
                syncPushAlias()
                refreshWidgets()
            }
            MessageType.GET_UNREAD_MESSAGES -> {
                fetchUnreadCount()
            }
            MessageType.MESSAGE_NUM_CHANGE_MSG -> {
                refreshTabBadges()
            }
            MessageType.MEMBERSHIP_STATE_CHANGED_MSG -> {
                TaskUtil.getInstance().handleTask(1)
                homeFragment?.refreshAll()
            }
            MessageType.SENTENCE_HANDLE_MSG -> {
                // Both pages get the same message body, and each one decides what it means for
                // itself.
                homeFragment?.onSentenceHandleMessage(message.messageBody)
                updateFragment?.refreshSubscription(message.messageBody)
            }
            MessageType.STATUS_HANDLE_MSG -> {
                updateFragment?.refreshSquare(message.messageBody)
                message.messageBody?.let {
                    val type = it["type"] ?: ""
                    // An added status switches to tab 2 and selects the update page's sub-tab 0;
                    // the diary branch below does the same with sub-tab 2.
                    if (type == "add") {
                        selectTab(2)
                        updateFragment?.selectTab(0, true)
                    }
                }
            }
            MessageType.DIARY_HANDLE_MSG -> {
                updateFragment?.refreshDiary(message.messageBody)
                message.messageBody?.let {
                    val type = it["type"] ?: ""
                    if (type == "add") {
                        selectTab(2)
                        updateFragment?.selectTab(2, true)
                    }
                }
            }
            MessageType.PROFILE_CHANGED_MSG -> {
                mineFragment?.refreshView()
            }
            MessageType.AD_REQUEST_SUCCESS_MSG -> {
                message.messageBody?.let {
                    val posCodes = it["posCodes"] ?: ""
                    // A plain substring test on the code string. For example, posCodes
                    // "10003,10005" reloads both home and find ads, while "10000" reloads neither.
                    if (posCodes.contains(10003.toString())) {
                        loadHomeAds(true)
                    }
                    if (posCodes.contains(10005.toString())) {
                        loadFindAds(true)
                    }
                }
            }
            MessageType.NIGHT_MODE_CHANGED_MSG -> {
                applyNightMode(false)
            }
            MessageType.UPDATE_READY_MSG -> {
                message.messageBody?.let {
                    val type = it["type"] ?: ""
                    // silence starts the Bugly download at once without a dialog. auto calls
                    // showUpgradeDialog, which itself steps aside for any prompt already on
                    // screen. Other types are ignored.
                    if (type == "silence") {
                        Beta.startDownload()
                    } else if (type == "auto") {
                        showUpgradeDialog()
                    }
                }
            }
            MessageType.FORBIDDEN_TEMPORARY_MSG -> {
                message.messageBody?.let {
                    val reason = it["reason"] ?: ""
                    // An empty or missing reason shows no dialog at all.
                    if (reason.isNotEmpty()) {
                        showTemporaryForbiddenDialog(reason)
                    }
                }
            }
            MessageType.FORBIDDEN_PERMANENT_MSG -> {
                message.messageBody?.let {
                    val reason = it["reason"] ?: ""
                    if (reason.isNotEmpty()) {
                        showPermanentForbiddenDialog(reason)
                    }
                }
            }
            MessageType.SET_PUSH_ALIAS -> {
                // Goes straight to syncPushTags, without the delete of the stored alias that
                // syncPushAlias does first.
                syncPushTags()
            }
            MessageType.READ_MESSAGE_MSG -> {
                EventBus.getDefault().removeStickyEvent(message)
                message.messageBody?.let {
                    val messageId: String = it["message_id"] ?: ""
                    // The flags arrive as strings. Anything other than a case-insensitive "true"
                    // reads as false, and a missing key defaults to false.
                    if ((it["need_jump"] ?: "false").toBoolean()) {
                        val url: String = it["scheme_url"] ?: ""
                        // In the background case, the package's launch intent is started as a new
                        // task, carrying the URL in the same action extra that handleIntentAction
                        // reads. Otherwise the URL is routed from whatever activity is on top.
                        if ((it["background"] ?: "false").toBoolean()) {
                            val intent = packageManager?.getLaunchIntentForPackage("tech.quamerel.judourili")
                            intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            intent?.putExtra("action", url)
                            startActivity(intent)
                        } else {
                            JumpRouter.routeJudouUrl(ActivityUtils.getTopActivity(), url)
                        }
                    }
                    // The message is loaded only for a non-empty id and a valid session. On
                    // success, handleData updates the counts and MESSAGE_NUM_CHANGE_MSG is posted,
                    // so the badges are recomputed.
                    if (messageId.isNotEmpty() && UserSessionUtil.isSessionValid()) {
                        globalViewModel.loadMessage(null, messageId, object : ApiCallback<UnreadBean> {
                            override fun onSuccess(data: UnreadBean) {
                                data.handleData()
                                EventBus.getDefault().post(MessageEvent(MessageType.MESSAGE_NUM_CHANGE_MSG))
                            }

                            override fun onFailure(e: ApiException) {
                            }
                        })
                    }
                }
            }
            MessageType.INVALID_CONTENT_MSG -> {
                showInvalidContentDialog()
            }
            else -> {}
        }
    }


    /**
     * 非法内容对话框
     */
    private fun showInvalidContentDialog() {
        // Dialogs raised by events are shown on the top activity, which may not be this one. They
        // are skipped when there is no top activity or it is finishing.
        val activity = ActivityUtils.getTopActivity()
        if (activity != null && !activity.isFinishing) {
            val forbiddenContentTips1Bean = BasePopDialogBean().apply {
                title = StringUtils.getString(R.string.invalid_content_desc_tips_1)
            }
            val ruleBean = BasePopDialogBean().apply {
                title = StringUtils.getString(R.string.invalid_content_desc_tips_2)
                clickTitles = listOf(StringUtils.getString(R.string.invalid_content_desc_highlight))
                // The click event string is also the name passed back to onItemClick, where it is
                // compared.
                clickEvents = listOf("judou://contentrule")
            }

            BasePopDialog(activity, StringUtils.getString(R.string.tips), listOf(forbiddenContentTips1Bean, ruleBean),
                    null, listOf(StringUtils.getString(R.string.i_know), StringUtils.getString(R.string.invalid_content_btn_confirm)), null).setListener(object : BasePopDialog.Listener() {
                override fun onItemClick(dialog: BasePopDialog?, name: String?) {
                    if ("judou://contentrule" == name) {
                        val configBean = ConfigUtil.getInstance().config
                        // If the config holds no rule URL, tapping the link does nothing;
                        // ConfigUtil's config is filled by loadConfig.
                        val communityRule = configBean?.communityRule ?: ""
                        if (communityRule.isNotEmpty()) {
                            JumpRouter.openWebViewUrl(activity, communityRule, false)
                        }
                    }
                }

                override fun onConfirm(dialog: BasePopDialog?) {
                    // The second button only shows a toast; no request is sent from here.
                    ToastUtils.showShort(R.string.invalid_content_commit_toast)
                }
            }).showDialog()
        }
    }

    /**
     * 永久封号原因
     */
    private fun showPermanentForbiddenDialog(reason: String) {
        val topActivity = ActivityUtils.getTopActivity()
        if (topActivity != null && !topActivity.isFinishing) {
            val forbiddenPermanentTips1Bean = BasePopDialogBean().apply {
                title = StringUtils.getString(R.string.forbidden_permanent_desc_tips_1)
                clickTitles = listOf(StringUtils.getString(R.string.feedback_mail))
                // The feedback event opens mail to the feedback_mail string, the same text that is
                // shown as the clickable title.
                clickEvents = listOf("judou://feedback")
            }
            val forbiddenPermanentTips2Bean = BasePopDialogBean().apply {
                marginTop = com.blankj.utilcode.util.SizeUtils.dp2px(20f)
                title = StringUtils.getString(R.string.forbidden_permanent_desc_tips_2)
            }
            val ruleBean = BasePopDialogBean().apply {
                title = StringUtils.getString(R.string.forbidden_permanent_desc_rule)
                clickTitles = listOf(StringUtils.getString(R.string.forbidden_permanent_desc_rule))
                clickEvents = listOf("judou://forbiddenrule")
            }

            // The server-given reason is the last item, placed 20 dp lower with type 1; what type
            // 1 changes is up to BasePopDialog.
            val reasonBean = BasePopDialogBean().apply {
                title = reason
                marginTop = com.blankj.utilcode.util.SizeUtils.dp2px(20f)
                type = 1
            }
            BasePopDialog(topActivity, StringUtils.getString(R.string.forbidden_permanent_title), listOf(forbiddenPermanentTips1Bean, forbiddenPermanentTips2Bean, ruleBean, reasonBean),
                    null, listOf(StringUtils.getString(R.string.i_know)), null).setListener(object : BasePopDialog.Listener() {
                override fun onItemClick(dialog: BasePopDialog?, name: String?) {
                    if ("judou://feedback" == name) {
                        JumpRouter.openEmail(topActivity, StringUtils.getString(R.string.feedback_mail))
                    } else if ("judou://forbiddenrule" == name) {
                        val configBean = ConfigUtil.getInstance().config
                        val communityRule = configBean?.communityRule ?: ""
                        if (communityRule.isNotEmpty()) {
                            JumpRouter.openWebViewUrl(topActivity, communityRule, false)
                        }
                    }
                }
            }).showDialog()
        }
    }

    /**
     * 临时封禁原因
     */
    private fun showTemporaryForbiddenDialog(reason: String) {
        val topActivity = ActivityUtils.getTopActivity()
        if (topActivity != null && !topActivity.isFinishing) {
            // In the temporary dialog the reason comes first, then the description and the rule
            // link.
            val reasonBean = BasePopDialogBean().apply {
                title = reason
            }
            val forbiddenTemporaryTipsBean = BasePopDialogBean().apply {
                marginTop = com.blankj.utilcode.util.SizeUtils.dp2px(20f)
                title = StringUtils.getString(R.string.forbidden_temporary_desc)
            }
            val ruleBean = BasePopDialogBean().apply {
                title = StringUtils.getString(R.string.forbidden_temporary_desc_rule)
                clickTitles = listOf(StringUtils.getString(R.string.forbidden_temporary_desc_rule))
                clickEvents = listOf("judou://forbiddenrule")
            }
            BasePopDialog(topActivity, StringUtils.getString(R.string.forbidden_temporary_title), listOf(reasonBean, forbiddenTemporaryTipsBean, ruleBean),
                    null, listOf(StringUtils.getString(R.string.i_know)), null).setListener(object : BasePopDialog.Listener() {
                override fun onItemClick(dialog: BasePopDialog?, name: String?) {
                    if ("judou://forbiddenrule" == name) {
                        val configBean = ConfigUtil.getInstance().config
                        val communityRule = configBean?.communityRule ?: ""
                        if (communityRule.isNotEmpty()) {
                            JumpRouter.openWebViewUrl(topActivity, communityRule, false)
                        }
                    }
                }
            }).showDialog()
        }
    }

    /**
     * 刷新全部广告
     */
    private fun refreshAdsAll() {
        // Requests five positions at once, including 10003 and 10005, the positions that
        // loadHomeAds and loadFindAds use.
        adViewModel.requestAds(
                listOf(10000,
                        10002,
                        10003,
                        10005,
                        10006))
        ADUploadUtil.getInstance().onPause()
    }

    /**
     * 加载发现页广告
     *
     * @param canGoSecond true 加载并回调；false 仅请求
     */
    private fun loadFindAds(canGoSecond: Boolean) {
        // Mirrors loadHomeAds for position 10005, feeding FindFragment when the callback answers.
        if (canGoSecond) {
            adViewModel.loadAds(10005, object : ADViewModel.AdCallback {
                override fun onResult(hasAnyValidAd: Boolean, ads: List<ADBean>?) {
                    findFragment?.updateAdList(hasAnyValidAd, ads)
                }
            })
        } else {
            adViewModel.requestAds(listOf<Int>(10005))
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back never takes the default path. From another tab it jumps to home, and on home it
        // scrolls to the top. In both cases ExitAppHelper.onBackPressed is called and the key is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentTab != 0) {
                tabBar.selectTab(0)
            } else {
                homeFragment?.scrollToTop()
            }
            if (exitHelper == null) {
                exitHelper = ExitAppHelper(this)
            }
            exitHelper!!.onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent to a running instance gets the same action routing as the first launch.
        handleIntentAction(intent)
    }

    override fun onPause() {
        super.onPause()
        // Tracking ends for the visible page here and restarts in onResume, so each visible
        // stretch is counted on the page that was showing.
        currentFragment(currentTab)?.endPageTracking()
    }

    /**
     * 权限处理结果
     *
     * @param requestCode  请求码
     * @param permissions  请求权限
     * @param grantResults 授权结果
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1024 matches the code that requestPhonePermission passes. The startup checks run
        // whatever the user chose, and then home sentences load if none are there yet.
        if (requestCode == 1024) {
            startupChecks()
            homeFragment?.loadSentencesIfEmpty()
        }
    }

    override fun onResume() {
        super.onResume()
        currentFragment(currentTab)?.startPageTracking()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // On the first focus, runs the permission check (which leads into startupChecks), badges,
        // the unread count, home ads with a callback, and a request for every position. Every
        // focus gain, the first one included, also tries the daily tips, which limit themselves to
        // once a day.
        if (hasFocus && pendingWindowFocus) {
            pendingWindowFocus = false
            checkPhonePermission()
            refreshTabBadges()
            fetchUnreadCount()
            loadHomeAds(true)
            refreshAdsAll()
        }
        if (hasFocus) {
            showDailyTips()
        }
    }

    /**
     * 检查电话权限
     */
    private fun checkPhonePermission() {
        val sp = SPUtil.getInstance()
        // The prompt is offered only once, because the stored flag is written before asking; later
        // launches go straight to startupChecks.
        if (!sp.isPrivacyPermissionAsked) {
            sp.setPrivacyPermissionAsked(true)
            val permissionList = mutableListOf<String>()
            // READ_PHONE_STATE is added when it is not granted, or when the system says a
            // rationale should be shown.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE)
            }
            if (permissionList.isNotEmpty()) {
                requestPhonePermission(permissionList)
            } else {
                startupChecks()
            }
        } else {
            startupChecks()
        }
    }

    /**
     * 请求电话权限
     *
     * @param permissionList 权限列表
     */
    private fun requestPhonePermission(permissionList: MutableList<String>) {
        // A finishing activity gets neither the dialog nor the startup checks.
        if (isFinishing) {
            return
        }
        val phonePermissionBean = BasePopDialogBean().apply {
            title = StringUtils.getString(R.string.read_phone_state_permission_desc)
        }
        // Tells a dismissal after confirm apart from cancel or back. Only without agreement does
        // onDismiss run startupChecks; after agreement, the permission result with code 1024 runs
        // them, so they do not run twice.
        var hasAgreed = false
        BasePopDialog(this, StringUtils.getString(R.string.permission_title), listOf(phonePermissionBean), null,
                listOf(StringUtils.getString(R.string.permission_cancel), StringUtils.getString(R.string.permission_confirm)), null).setListener(object : BasePopDialog.Listener() {
            override fun onConfirm(dialog: BasePopDialog?) {
                hasAgreed = true
                ActivityCompat.requestPermissions(this@MainActivity, permissionList.toTypedArray(), 1024)
            }

            override fun onDismiss(dialog: BasePopDialog?) {
                if (!hasAgreed) {
                    startupChecks()
                }
            }
        }).showDialog()
    }

    /**
     * 加载基础配置，首次返回后初始化 Bugly
     */
    private fun loadConfig() {
        // A one-element array holds the flag the callback sets, so Bugly is started only the first
        // time the callback reports, on success or failure. Any further success still updates
        // ConfigUtil and the tab bar's update tab.
        val loaded = booleanArrayOf(false)
        val callback = object : ApiCallback<ConfigBean> {
            override fun onSuccess(data: ConfigBean) {
                ConfigUtil.getInstance().config = data
                if (!loaded[0]) {
                    loaded[0] = true
                    initBugly()
                }
                tabBar.refreshUpdateTab()
            }

            override fun onFailure(e: ApiException) {
                if (!loaded[0]) {
                    loaded[0] = true
                    initBugly()
                }
            }
        }
        globalViewModel.loadConfig(callback)
    }

    /**
     * 应用启动检查
     */
    private fun startupChecks() {
        refreshUser()
        // The user and config requests start before the pops. Among the pops that check
        // ReviewPromptState, the first eligible one in this order takes it, and the later ones
        // return for this run.
        loadConfig()
        showPushOpenPop()
        checkMarkDialog()
        showWechatFollowPop()
        showWeiboFollowPop()
        showWidgetGuidePop()
    }

    /**
     * 显示每日提示
     */
    private fun showDailyTips() {
        // Skipped while another prompt is up, on the first open (totalOpenTimes of 1 or less), and
        // when the last showing falls on today. The time is recorded before showing, so a dialog
        // that is dismissed at once still counts for the day.
        if (ReviewPromptState.isReviewShownState()) {
            return
        }
        val sp = SPUtil.getInstance()
        if (sp.totalOpenTimes <= 1) {
            return
        }
        val lastImp = sp.lastDailyTipsShowTime
        if (DateUtils.isToday(lastImp)) {
            return
        }
        if (isFinishing) {
            return
        }
        ReviewPromptState.setReviewState(true)
        sp.lastDailyTipsShowTime = System.currentTimeMillis()
        DailyTipsDialog(this).setListener(object : DailyTipsDialog.Listener() {
            override fun onDismiss(dialog: DailyTipsDialog?) {
                ReviewPromptState.setReviewState(false)
            }

            override fun onButtonClick(dialog: DailyTipsDialog?) {
                // A bound phone opens the recommend page; otherwise the membership page opens with
                // source recommend_dialog.
                if (UserSessionUtil.isBindPhone()) {
                    JumpRouter.openRecommend(this@MainActivity)
                } else {
                    JumpRouter.openMember(this@MainActivity, "recommend_dialog")
                }
            }
        }).show()
    }

    /**
     * 处理 Intent Action
     *
     * @param intent Intent
     * @return 是否已处理
     */
    private fun handleIntentAction(intent: Intent?): Boolean {
        // Returns true for any non-empty action, whether or not JumpRouter can route it; a null
        // intent or a missing extra gives false.
        val action = intent?.getStringExtra("action") ?: ""
        return if (action.isNotEmpty()) {
            if ("show_add_pop" == action) {
                // Switches to tab 2 and asks the update page to publish; if that page is still
                // null at this point, the publish call is skipped.
                selectTab(2)
                updateFragment?.onPublishClicked()
            } else if ("deep_link" == action) {
                LinkedME.getInstance().setImmediate(true)
            } else {
                JumpRouter.routeJudouUrl(this, action)
            }
            true
        } else {
            false
        }
    }

    /**
     * 初始化 Bugly
     */
    private fun initBugly() {
        // Beta.init uses the application context, and the upgrade check is posted 500 ms later on
        // the main looper. A throwable from init is logged instead of escaping into the config
        // callback.
        val context = applicationContext ?: return
        try {
            Beta.init(context, false)
            Handler(Looper.getMainLooper()).postDelayed({ checkUpgrade() }, 500)
        } catch (e: Throwable) {
            Log.d("bugly初始化失败：", e.message ?: "")
        }
    }

    /**
     * 检查 Bugly 更新
     */
    private fun checkUpgrade() {
        ReviewPromptState.isReviewShownState()
        Beta.checkUpgrade(false, false)
    }

    /**
     * 显示升级对话框
     */
    private fun showUpgradeDialog() {
        if (ReviewPromptState.isReviewShownState()) {
            return
        }
        if (isFinishing) {
            return
        }
        // The upgrade info is read from Bugly at the moment the dialog is built.
        val upgradeInfo = Beta.getUpgradeInfo()
        // 2 为强制升级
        val forceUpgrade = upgradeInfo.upgradeType == 2
        ReviewPromptState.setReviewState(true)
        val title = upgradeInfo.title ?: ""
        val content = upgradeInfo.newFeature ?: ""
        // A forced upgrade gets no cancel text and passes forceUpgrade on, so the dialog is built
        // without a cancel choice; confirm starts the download.
        val cancel = if (forceUpgrade) null else StringUtils.getString(R.string.version_check_cancel)
        AlertViewDialog(this, title, content,
                cancel, StringUtils.getString(R.string.version_check_confirm),
                forceUpgrade).setListener(object : AlertViewDialog.AlertViewListener {
            override fun onConfirm() {
                Beta.startDownload()
            }

            override fun onDismiss() {
                // Clearing the prompt state on dismiss lets later prompts show.
                ReviewPromptState.setReviewState(false)
            }
        }).show()
    }

    /**
     * 刷新 Tab 角标
     */
    private fun refreshTabBadges() {
        // At most one of tabs 1 to 3 carries a dot. An unclicked find feature puts the dot on tab
        // 1 (off while tab 1 is current). Otherwise any positive mine counter puts it on tab 3.
        // Failing that, findTabBadge > 0 marks tab 1, then updateTabBadge > 0 marks tab 2. Example:
        // unreadInformCount = 2 and findTabBadge = 5 gives only the tab 3 dot.
        val sp = SPUtil.getInstance()
        if (!sp.isFindNewFeatureClicked) {
            tabBar.setRedPoint(false, 3)
            tabBar.setRedPoint(false, 2)
            if (currentTab != 1) {
                tabBar.setRedPoint(true, 1)
            } else {
                tabBar.setRedPoint(false, 1)
            }
        } else {
            val globalData = GlobalData.instance
            if (globalData.unreadInformCount > 0 || globalData.unreadFollowCount > 0
                    || globalData.unreadFavouriteCount > 0 || globalData.unreadCommentCount > 0
                    || globalData.unreadCollectionCount > 0) {
                tabBar.setRedPoint(true, 3)
                tabBar.setRedPoint(false, 1)
                tabBar.setRedPoint(false, 2)
            } else {
                tabBar.setRedPoint(false, 3)
                if (currentTab != 1 && globalData.findTabBadge > 0) {
                    tabBar.setRedPoint(true, 1)
                    tabBar.setRedPoint(false, 2)
                } else if (currentTab != 2 && globalData.updateTabBadge > 0) {
                    tabBar.setRedPoint(true, 2)
                    tabBar.setRedPoint(false, 1)
                } else {
                    tabBar.setRedPoint(false, 1)
                    tabBar.setRedPoint(false, 2)
                }
            }
        }
        // MineFragment refreshes after every badge pass, including the passes triggered by tab
        // switches.
        mineFragment?.refreshView()
    }

    /**
     * 同步推送 Alias
     */
    private fun syncPushAlias() {
        // The alias stored by an earlier sync is deleted first; when none is stored, the method
        // goes straight to syncPushTags.
        val pushAgent = PushAgent.getInstance(BaseApplication.context)
        val currentAlias = SPUtil.getInstance().currentPushAlias
        if (currentAlias.isNullOrEmpty()) {
            syncPushTags()
            return
        }
        val deleteCallback = object : UPushAliasCallback {
            override fun onMessage(isSuccess: Boolean, message: String?) {
                // After a failed delete, one more delete is sent without a callback. Either way
                // the stored alias is cleared, and syncPushTags then sets the new one.
                if (!isSuccess) {
                    pushAgent.deleteAlias(SPUtil.getInstance().currentPushAlias, "judou", null)
                }
                SPUtil.getInstance().currentPushAlias = null
                syncPushTags()
            }
        }
        pushAgent.deleteAlias(currentAlias, "judou", deleteCallback)
    }

    /**
     * 同步推送 Alias 与标签
     */
    private fun syncPushTags() {
        val pushAgent = PushAgent.getInstance(BaseApplication.context)
        // The server's push config decides the alias and the tags. On failure nothing is set, and
        // the stored alias stays as syncPushAlias left it.
        authViewModel.loadPushConfig(object : ApiCallback<PushConfigBean> {
            override fun onSuccess(data: PushConfigBean) {
                val aliasCallback = object : UPushAliasCallback {
                    override fun onMessage(isSuccess: Boolean, message: String?) {
                        // A failed set is tried once more without a callback and is not stored.
                        // Only a reported success records the alias, and that stored alias is what
                        // syncPushAlias deletes next time.
                        if (!isSuccess) {
                            pushAgent.setAlias(data.deviceAlias ?: "", "judou", null)
                        } else {
                            SPUtil.getInstance().currentPushAlias = data.deviceAlias ?: ""
                        }
                    }
                }
                pushAgent.setAlias(data.deviceAlias ?: "", "judou", aliasCallback)
                applyPushTags(pushAgent, data.tags)
            }

            override fun onFailure(e: ApiException) {
            }
        })
    }

    /**
     * 应用推送标签
     *
     * @param pushAgent 推送实例
     * @param tags      标签列表
     */
    private fun applyPushTags(pushAgent: PushAgent, tags: List<String>?) {
        val pushTags = ArrayList<String>()
        // Placeholder tags are replaced by live values and all others pass through. Example:
        // ["app_version", "device_model", "vip"] becomes [version name, device model, "vip"]. Null
        // or empty tags give an empty list, which still removes the existing tags in the callback
        // below.
        if (!tags.isNullOrEmpty()) {
            for (tag in tags) {
                when (tag) {
                    "app_version" -> pushTags.add(com.blankj.utilcode.util.AppUtils.getAppVersionName())
                    "device_model" -> pushTags.add(com.blankj.utilcode.util.DeviceUtils.getModel())
                    else -> pushTags.add(tag)
                }
            }
        }
        // The current tags are read first so the callback can delete exactly those before adding
        // the new set.
        pushAgent.tagManager.getTags(PushTagSyncCallback(pushAgent, pushTags))
    }

    /**
     * 显示推送开启引导
     */
    private fun showPushOpenPop() {
        // Shown when system notifications are off or the in-app push switch is closed, and at most
        // once overall, because the shown flag is written on dismiss.
        if (!NotificationManagerCompat.from(BaseApplication.context).areNotificationsEnabled()
                || SPUtil.getInstance().isPushClosed) {
            if (SPUtil.getInstance().isNotificationNewOpenPopShowed) {
                return
            }
            if (ReviewPromptState.isReviewShownState() || isFinishing) {
                return
            }
            ReviewPromptState.setReviewState(true)
            val pushOpenBean = BasePopDialogBean().apply {
                title = StringUtils.getString(R.string.push_open_pop_desc)
            }
            BasePopDialog(this, StringUtils.getString(R.string.push_open_pop_title),
                    listOf(pushOpenBean), R.drawable.img_push_pop,
                    listOf(StringUtils.getString(R.string.push_open_pop_confirm)), null).setListener(object : BasePopDialog.Listener() {
                override fun onDismiss(dialog: BasePopDialog?) {
                    ReviewPromptState.setReviewState(false)
                    SPUtil.getInstance().setNotificationNewOpenPopShowed(true)
                }

                override fun onConfirm(dialog: BasePopDialog?) {
                    // System notification settings come first; only when notifications are allowed
                    // does the in-app push management page open.
                    if (!NotificationManagerCompat.from(BaseApplication.context).areNotificationsEnabled()) {
                        JumpRouter.openNotificationSettings(this@MainActivity)
                    } else if (SPUtil.getInstance().isPushClosed) {
                        JumpRouter.openPushManage(this@MainActivity)
                    }
                }
            }).showDialog()
        }
    }

    /**
     * 显示微信关注引导
     */
    private fun showWechatFollowPop() {
        if (!UserSessionUtil.isSessionValid()) {
            return
        }
        val sp = SPUtil.getInstance()
        // Needs a session, at least 3 opens, more than 15 favourites (16 or more), no earlier
        // showing and no prompt already up.
        if (sp.totalOpenTimes < 3) {
            return
        }
        if (UserSessionUtil.getFavouritesCount() <= 15) {
            return
        }
        if (sp.isWechatFollowPopViewShowed) {
            return
        }
        if (ReviewPromptState.isReviewShownState() || isFinishing) {
            return
        }
        // Setting the state before building the dialog makes the later pops in startupChecks see
        // it and return.
        ReviewPromptState.setReviewState(true)
        val wechatStep1Bean = BasePopDialogBean().apply {
            index = 1
            title = StringUtils.getString(R.string.wechat_follow_desc_tips_1)
        }
        val wechatStep2Bean = BasePopDialogBean().apply {
            index = 2
            title = StringUtils.getString(R.string.wechat_follow_desc_tips_2)
        }
        val wechatStep3Bean = BasePopDialogBean().apply {
            index = 3
            title = StringUtils.getString(R.string.wechat_follow_desc_tips_3)
        }

        val wechatStep4Bean = BasePopDialogBean().apply {
            index = 4
            title = StringUtils.getString(R.string.wechat_follow_desc_tips_4)
        }

        val wechatExtraBean = BasePopDialogBean().apply {
            title = StringUtils.getString(R.string.wechat_follow_extra)
            clickTitles  = listOf(StringUtils.getString(R.string.wechat_follow_extra))
            clickEvents = listOf("judou://codeexchange")
        }

        BasePopDialog(this, StringUtils.getString(R.string.wechat_follow_title), listOf(wechatStep1Bean, wechatStep2Bean, wechatStep3Bean, wechatStep4Bean, wechatExtraBean),
                 R.drawable.img_wechat_follow, listOf(StringUtils.getString(R.string.wechat_follow_cancel), StringUtils.getString(R.string.wechat_follow_confirm)), null).setListener(object : BasePopDialog.Listener() {
            override fun onCancel(dialog: BasePopDialog?) {
            }

            override fun onItemClick(dialog: BasePopDialog?, name: String?) {
                if ("judou://codeexchange" == name) {
                    JumpRouter.openExchange(this@MainActivity)
                }
            }

            override fun onConfirm(dialog: BasePopDialog?) {
                // The account name is copied to the clipboard before WeChat is opened; a false
                // result from openWechat shows the not-installed toast.
                AppUtils.copyToClipboard(this@MainActivity, "wechat", StringUtils.getString(R.string.wechat_name))
                if (!JumpRouter.openWechat(this@MainActivity)) {
                    ToastUtils.showShort(StringUtils.getString(R.string.wechat_not_install))
                }
            }

            override fun onDismiss(dialog: BasePopDialog?) {
                ReviewPromptState.setReviewState(false)
                val sp2 = SPUtil.getInstance()
                sp2.setWechatFollowPopViewShowed(true)
                // Stored in seconds; showWeiboFollowPop measures its wait from this value.
                sp2.setWechatFollowPopViewShowTime(System.currentTimeMillis() / 1000)
            }
        }).showDialog()
    }

    /**
     * 显示微博关注引导
     */
    private fun showWeiboFollowPop() {
        if (!UserSessionUtil.isSessionValid()) {
            return
        }
        val sp = SPUtil.getInstance()
        if (!sp.isWechatFollowPopViewShowed) {
            return
        }
        if (sp.isWeiboFollowPopViewShowed) {
            return
        }
        val wechatFollowPopShowTime = sp.wechatFollowPopViewShowTime
        // The Weibo pop waits more than three days (259200 seconds) after the WeChat pop. Example:
        // with WeChat shown at 1000000 s, it is eligible from 1259201 s, and at 1259200 it still
        // returns.
        if (System.currentTimeMillis() / 1000 - wechatFollowPopShowTime <= 3 * 24 * 60 * 60) {
            return
        }
        if (ReviewPromptState.isReviewShownState() || isFinishing) {
            return
        }
        ReviewPromptState.setReviewState(true)

        val weiboStep1Bean =  BasePopDialogBean().apply {
            index = 1
            title = StringUtils.getString(R.string.weibo_follow_desc_tips_1)
        }
        val weiboStep2Bean = BasePopDialogBean().apply {
            index = 2
            title = StringUtils.getString(R.string.weibo_follow_desc_tips_2)
        }
        val weiboStep3Bean = BasePopDialogBean().apply {
            index = 3
            title = StringUtils.getString(R.string.weibo_follow_desc_tips_3)
        }
        val weiboStep4Bean = BasePopDialogBean().apply {
            index = 4
            title = StringUtils.getString(R.string.weibo_follow_desc_tips_4)
        }

        val weiboExtraBean = BasePopDialogBean().apply {
            title = StringUtils.getString(R.string.wechat_follow_extra)
            clickTitles = listOf(StringUtils.getString(R.string.wechat_follow_extra))
            clickEvents = listOf("judou://codeexchange")
        }

        BasePopDialog(this, StringUtils.getString(R.string.weibo_follow_title),
                listOf(weiboStep1Bean, weiboStep2Bean, weiboStep3Bean, weiboStep4Bean, weiboExtraBean),
                R.drawable.img_weibo_follow, listOf(StringUtils.getString(R.string.wechat_follow_cancel),
                StringUtils.getString(R.string.wechat_follow_confirm)), null).setListener(object : BasePopDialog.Listener() {
            override fun onCancel(dialog: BasePopDialog?) {
            }

            override fun onItemClick(dialog: BasePopDialog?, name: String?) {
                    if ("judou://codeexchange" == name) {
                        JumpRouter.openExchange(this@MainActivity)
                    }
                }

                override fun onConfirm(dialog: BasePopDialog?) {
                    AppUtils.copyToClipboard(this@MainActivity, "weibo",
                            StringUtils.getString(R.string.weibo_name))
                    JumpRouter.openWeiboOrToast(this@MainActivity)
                }

                override fun onDismiss(dialog: BasePopDialog?) {
                    ReviewPromptState.setReviewState(false)
                    SPUtil.getInstance().setWeiboFollowPopViewShowed(true)
                }
            }).showDialog()
    }

    /**
     * 显示桌面组件引导
     */
    private fun showWidgetGuidePop() {
        if (ReviewPromptState.isReviewShownState()) {
            return
        }
        val sp = SPUtil.getInstance()
        if (sp.totalOpenTimes <= 1) {
            return
        }
        if (sp.isWidget461GuideViewShowed) {
            return
        }
        if (isFinishing) {
            return
        }
        // The shown flag is written before the dialog appears, so this guide is offered once even
        // if the dialog never reaches onDismiss.
        sp.setWidget461GuideViewShowed(true)
        ReviewPromptState.setReviewState(true)

        val widget461Bean = BasePopDialogBean().apply {
            title = StringUtils.getString(R.string.widget_guide_pop_desc)
        }
        BasePopDialog(this, StringUtils.getString(R.string.widget_guide_pop_title), listOf(widget461Bean),
                R.drawable.img_widget_guide_461, listOf(StringUtils.getString(R.string.widget_go_and_see)), null).setListener(object : BasePopDialog.Listener() {
            override fun onCancel(dialog: BasePopDialog?) {
            }

            override fun onDismiss(dialog: BasePopDialog?) {
                ReviewPromptState.setReviewState(false)
            }

            override fun onConfirm(dialog: BasePopDialog?) {
                JumpRouter.openWidgetHome(this@MainActivity, false)
            }
        }).showDialog()
    }

    /**
     * 显示签名弹框
     */
    private fun checkMarkDialog() {
        JumpRouter.showMarkDialogIfNeeded(this, false)
    }

    /**
     * 过期提示
     */
    private fun showVipExpiredPop() {
        // Needs no other prompt up, an expired trial according to ReviewPromptState, and a live
        // activity. It is tried after every successful user refresh and on APP_FINISH_LAUNCH_MSG.
        if (!ReviewPromptState.isReviewShownState() && ReviewPromptState.isTrialExpired() && !isFinishing) {
            ReviewPromptState.setReviewState(true)
            val expiredBean = BasePopDialogBean().apply {
                title = StringUtils.getString(R.string.vip_expired_desc)
            }
            BasePopDialog(this, StringUtils.getString(R.string.vip_expired_title), listOf(expiredBean),
                    R.drawable.img_vip_expire, listOf(StringUtils.getString(R.string.i_know), StringUtils.getString(R.string.buy_vip)), null).setListener(object : BasePopDialog.Listener() {
                override fun onDismiss(dialog: BasePopDialog?) {
                    ReviewPromptState.setReviewState(false)
                    SPUtil.getInstance().setVipExpiredPopShowed(true)
                }

                override fun onConfirm(dialog: BasePopDialog?) {
                    JumpRouter.openMember(this@MainActivity, "expired_button")
                }
            }).showDialog()
        }
    }


    /**
     * 刷新所有组件
     */
    private fun refreshWidgets() {
        // The installed widget ids for each size category are read before the async fetch, and
        // every stored widget record is matched against them.
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val widget281 = WidgetUtil.getWidgetComponent(this, "sm")
        val widget461 = WidgetUtil.getWidgetComponent(this, "md")
        val widget441 = WidgetUtil.getWidgetComponent(this, "lg")
        val ids281ByAppWidgetManager = appWidgetManager.getAppWidgetIds(widget281)
        val ids461ByAppWidgetManager = appWidgetManager.getAppWidgetIds(widget461)
        val ids441ByAppWidgetManager = appWidgetManager.getAppWidgetIds(widget441)
        widgetViewModel.getAllWidgetData(object : WidgetViewModel.ResultCallback<List<WidgetDataBean>?> {
            override fun onSuccess(data: List<WidgetDataBean>?) {
                if (data != null) {
                    for (w in data) {
                        // The first matching category wins. A record whose id is in none of the
                        // three lists belongs to a widget no longer placed and is deleted.
                        // Example: with sm ids [12] and lg ids [30], record 12 updates as sm, 30
                        // as lg, and 7 is removed.
                        if (ids281ByAppWidgetManager.contains(w.widgetId!!)) {
                            updateWidget(w, "sm")
                        } else if (ids461ByAppWidgetManager.contains(w.widgetId!!)) {
                            updateWidget(w, "md")
                        } else if (ids441ByAppWidgetManager.contains(w.widgetId!!)) {
                            updateWidget(w, "lg")
                        } else {
                            removeWidget(w)
                        }
                    }
                }
            }

            override fun onFailure(e: Throwable) {
            }

        })
    }

    /**
     * 更新组件
     *
     * @param w    组件
     * @param cate 类别
     */
    private fun updateWidget(w: WidgetDataBean, cate: String) {
        // The error fields and date are cleared before saving, so the saved record carries none
        // from earlier; the widget is redrawn only after the save reports success.
        w.errorCode = null
        w.errorMessage = null
        w.date = null
        widgetViewModel.updateWidgetData(w, object : WidgetViewModel.ResultCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                WidgetUtil.updateWidget(this@MainActivity, w.widgetId!!, cate)
            }

            override fun onFailure(e: Throwable) {
            }

        })
    }

    /**
     * 移除组件
     *
     * @param w 组件
     */
    private fun removeWidget(w: WidgetDataBean) {
        widgetViewModel.deleteCate(w.widgetId, WidgetRefreshCallback())
    }

    /**
     * 组件移除回调
     */
    private class WidgetRefreshCallback : WidgetViewModel.ResultCallback<Boolean> {
        /**
         * Both outcomes of a delete are ignored, and nothing is redrawn afterwards.
         */
        override fun onSuccess(data: Boolean) {
        }

        override fun onFailure(e: Throwable) {
        }
    }

    /**
     * 未读消息回调
     */
    private class UnreadCountCallback : ApiCallback<UnreadBean> {
        /**
         * handleData runs before the post, so the badge refresh that the message triggers comes
         * after the counts are applied.
         */
        override fun onSuccess(data: UnreadBean) {
            data.handleData()
            EventBus.getDefault().post(MessageEvent(MessageType.MESSAGE_NUM_CHANGE_MSG))
        }

        override fun onFailure(e: ApiException) {
        }

    }

    /**
     * 同步标签回调：删除旧标签后添加新标签，失败时重试一次
     */
    private class PushTagSyncCallback internal constructor(private val pushAgent: PushAgent, private val pushTags: ArrayList<String>) : UPushTagCallback<List<String>> {
        /**
         * Nothing happens if reading the current tags fails. The delete's outcome is not checked,
         * so the add follows it either way, using the same tag array.
         */
        override fun onMessage(isSuccess: Boolean, data: List<String>) {
            if (isSuccess) {
                pushAgent.tagManager.deleteTags(object : UPushTagCallback<ITagManager.Result> {
                    override fun onMessage(isSuccess: Boolean, result: ITagManager.Result?) {
                        pushAgent.tagManager.addTags(object : UPushTagCallback<ITagManager.Result> {
                            override fun onMessage(isSuccess: Boolean, result: ITagManager.Result?) {
                                if (!isSuccess) {
                                    pushAgent.tagManager.addTags(null, *pushTags.toTypedArray())
                                }
                            }

                        }, *pushTags.toTypedArray())
                    }
                }, *data.toTypedArray())
            }
        }
    }
}
