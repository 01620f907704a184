/*
 * Runs a credits center screen: a header with the user's point balance sits above a three-page
 * pager of exchange records, daily tasks and newbie tasks. onPreInit wires the views and builds
 * the pages, then asks TaskViewModel for credits, tasks and the first page of exchange records;
 * the callbacks push the results into the page views and end their refresh state. Each page
 * reports its scroll offset back, so the header slides up and the other pages copy the active
 * page's scroll distance. Login, logout and task-completion events reload the data, and a rewarded
 * video ad, loaded on demand, reports task 5 once a reward is verified and the ad closes.
 * currentTab is the index that the pager listener, the switch view and the page callbacks all read
 * and update.
 */
package tech.quamerel.judourili.ui.task

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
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
import javax.inject.Inject
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.CreditsBean
import tech.quamerel.judourili.model.ExchangeBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.TasksBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.search.CustomViewPager
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.TaskUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.TaskViewModel

/**
 * 积分中心页面
 */
class TaskActivity : BaseActivity(), TaskSwitchView.SwitchViewListener,
    TaskCenterBaseView.OffsetListener, TaskCenterBaseView.Listener {
    companion object {
        /**
         * JvmField exposes launcher as a plain static field, so Java callers can reach it as
         * TaskActivity.launcher.
         */
        @JvmField
        val launcher = Launcher()
    }

    class Launcher {
        fun startActivity(
            activity: Activity
        ) {
            // The intent carries no extras, because the screen loads all of its data itself.
            val intent = Intent(activity, TaskActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun usesEventBus(): Boolean {
        return true
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    private lateinit var creditsTextView: TextView
    private lateinit var creditsSwitchView: TaskSwitchView
    private lateinit var viewPager: CustomViewPager
    private lateinit var headerView: ConstraintLayout

    private lateinit var adapter: TaskPagerAdapter

    /**
     * These three are null until setupViewPager creates them, which is why every callback reaches
     * them with ?. calls.
     */
    private var exchangeView: TaskCenterBaseView? = null
    private var dailyView: TaskCenterBaseView? = null
    private var newbieView: TaskCenterBaseView? = null

    /**
     * rewardAd holds only the latest ad request, and onDestroy releases it.
     */
    private var rewardAd: GMRewardAd? = null
    /**
     * isLoadingAd blocks duplicate ad requests until a load callback clears it. isRewardEarned is
     * reset for each request, set on verify and read when the ad closes.
     */
    private var isLoadingAd: Boolean = false
    private var isRewardEarned: Boolean = false

    /**
     * headerOffset is the header's current translationY in pixels: 0 when fully shown,
     * -headerHeight when collapsed.
     */
    private var headerOffset: Int = 0
    private var currentTab = 0
    private var isHeaderCollapsed: Boolean = false

    /**
     * The list index, the page's type and the tab index all match.
     */
    private var pages = ArrayList<TaskCenterBaseView>()

    /**
     * One pixel value serves as each page's threshold and as the lowest offset the header may
     * take.
     */
    private val headerHeight = SizeUtils.dp2px(166f)

    /**
     * This is lazy because viewModelFactory is lateinit, so building the provider during
     * construction would fail on the uninitialized factory.
     */
    private val viewModel: TaskViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[TaskViewModel::class.java]
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)

        setContentView(R.layout.activity_task)

        creditsTextView = findViewById(R.id.tv_task_center_credits)
        creditsSwitchView = findViewById(R.id.view_task_center_switch)
        headerView = findViewById(R.id.cl_task_center_header)
        viewPager = findViewById(R.id.vp_task_center)
        // With this listener set, taps on the switch go through canSwitchTo.
        creditsSwitchView.taskCenterSwitchViewListener = this

        // Swiping starts enabled, and onOffsetChanged switches it off while the active page
        // reports a positive offset.
        viewPager.canScroll = true

        val backActionBarItem: ActionBarItem = findViewById(R.id.view_action_bar_back)
        val creditsActionBarItem: ActionBarItem =
            findViewById(R.id.view_action_bar_credits_detail)
        val creditsRuleContainer: ConstraintLayout = findViewById(R.id.cl_task_center_credits_desc)

        backActionBarItem.setOnClickListener {
            finish()
        }
        creditsActionBarItem.setOnClickListener {
            openCreditsDetailPage()
        }
        creditsRuleContainer.setOnClickListener {
            openCreditRulePage()
        }

        // The callbacks of loadExchangeRecords dismiss this progress on both success and failure.
        showProgress(R.string.loading)

        // This shows the cached balance, or "0" when there is no session, before any network
        // reply.
        updateCreditsText()
        // setupViewPager must run before the loads; otherwise the page views are still null and
        // the callbacks would skip them.
        setupViewPager()
        loadCredits()
        loadTasks()
        loadExchangeRecords(true)
    }

    /** Passes the current tab's scroll distance to the other tabs. */
    private fun refreshTabData() {
        // Example: on tab 1 with a scroll distance of 120, the exchange and newbie pages get
        // setScrollable(isHeaderCollapsed, 120). Any other value of currentTab does nothing.
        when (currentTab) {
            0 -> {
                val distance = exchangeView?.getScrollDistance() ?: 0
                dailyView?.setScrollable(isHeaderCollapsed, distance)
                newbieView?.setScrollable(isHeaderCollapsed, distance)
            }

            1 -> {
                val distance = dailyView?.getScrollDistance() ?: 0
                exchangeView?.setScrollable(isHeaderCollapsed, distance)
                newbieView?.setScrollable(isHeaderCollapsed, distance)
            }

            2 -> {
                val distance = newbieView?.getScrollDistance() ?: 0
                exchangeView?.setScrollable(isHeaderCollapsed, distance)
                dailyView?.setScrollable(isHeaderCollapsed, distance)
            }
        }
    }

    private fun setupViewPager() {
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // For swipes, this keeps currentTab and the switch indicator in step. Taps set
                // currentTab themselves in canSwitchTo.
                currentTab = position
                creditsSwitchView.setIndex(currentTab)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // State 1 is ViewPager.SCROLL_STATE_DRAGGING, so the scroll sync runs only when a
                // drag starts, before the next page comes into view.
                if (state != 1) {
                    return
                }
                refreshTabData()
            }
        })
        // This order must match the type values 0, 1 and 2 and the currentTab indexes used in
        // refreshTabData and onRefresh.
        pages.add(createExchangeView())
        pages.add(createDailyView())
        pages.add(createNewbieView())
        adapter = TaskPagerAdapter(supportFragmentManager).apply {
            setViewList(pages)
        }
        viewPager.adapter = adapter
        // A limit equal to the page count keeps all three pages alive, so callbacks and scroll
        // sync can reach the pages that are off screen.
        viewPager.offscreenPageLimit = pages.size
    }

    private fun createDailyView(): TaskCenterBaseView {
        // A page is built once and reused on later calls. Its type tags it with its tab index, and
        // this activity receives both its offsets and its actions.
        if (dailyView == null) {
            dailyView = TaskCenterBaseView().apply {
                this.setType(1)
                this.setThreshold(headerHeight)
                this.setOffsetListener(this@TaskActivity)
                this.setListener(this@TaskActivity)
            }
        }
        return dailyView!!
    }

    private fun createExchangeView(): TaskCenterBaseView {
        if (exchangeView == null) {
            exchangeView = TaskCenterBaseView().apply {
                this.setType(0)
                this.setThreshold(headerHeight)
                this.setOffsetListener(this@TaskActivity)
                this.setListener(this@TaskActivity)
            }
        }
        return exchangeView!!
    }

    private fun createNewbieView(): TaskCenterBaseView {
        if (newbieView == null) {
            newbieView = TaskCenterBaseView().apply {
                this.setType(2)
                this.setThreshold(headerHeight)
                this.setOffsetListener(this@TaskActivity)
                this.setListener(this@TaskActivity)
            }
        }
        return newbieView!!
    }

    private fun loadTasks() {
        viewModel.getTasks(object : ApiCallback<TasksBean> {
            override fun onSuccess(response: TasksBean) {
                // Done tasks are skipped. For unfinished newbie tasks 7 and 8, the button label
                // becomes the exchange string once the matching follow task has been tapped.
                response.newbie?.let {
                    for (task in it) {
                        if (task.isDone == true) {
                            continue
                        }
                        when (task.id) {
                            7 -> {
                                if (GlobalData.instance.weiboFollowTaskTapped) {
                                    task.btnName = StringUtils.getString(R.string.exchange)
                                }
                            }

                            8 -> {
                                if (GlobalData.instance.wechatFollowTaskTapped) {
                                    task.btnName = StringUtils.getString(R.string.exchange)
                                }
                            }

                            else -> {

                            }
                        }
                    }
                    // The size check keeps last() from throwing NoSuchElementException on an empty
                    // list. lastItem marks the final row of each list.
                    if (it.size > 0) {
                        it.last().lastItem = true
                    }
                }
                response.daily?.let {
                    if (it.size > 0) {
                        it.last().lastItem = true
                    }
                }
                // A null list is passed on to the pages unchanged.
                dailyView?.setDailyTasks(response.daily)
                newbieView?.setNewbieTasks(response.newbie)
                dailyView?.finishRefresh()
                newbieView?.finishRefresh()
            }

            // On failure the lists stay as they were, and only the refresh indicators stop.
            override fun onFailure(error: ApiException) {
                dailyView?.finishRefresh()
                newbieView?.finishRefresh()
            }

        })
    }

    private fun loadCredits() {
        // With no valid session no request is made, and updateCreditsText shows "0".
        if (!UserSessionUtil.isSessionValid()) {
            updateCreditsText()
            return
        }

        viewModel.getCredits(object : ApiCallback<CreditsBean> {
            override fun onSuccess(response: CreditsBean) {
                // A null balance is stored as 0. updateCreditsText reads the value back from
                // SPUtil rather than from the response.
                SPUtil.getInstance().setPoints(response.points ?: 0)
                updateCreditsText()
            }

            // On failure the balance shown stays as it was.
            override fun onFailure(error: ApiException) {

            }

        })
    }

    private fun loadExchangeRecords(refresh: Boolean) {
        // refresh true asks for the list from the start; false asks for the next page. Whether
        // more pages exist comes from viewModel.isHasMore.
        viewModel.getCreditsExchanges(refresh, object : ApiCallback<Response<ExchangeBean>> {
            override fun onSuccess(response: Response<ExchangeBean>) {
                dismissProgress()
                exchangeView?.setHasMore(viewModel.isHasMore())
                exchangeView?.setCreditsExchanges(response.data)
                // The flag given to onLoadComplete is false on success and true on failure.
                exchangeView?.onLoadComplete(false)
                exchangeView?.finishRefresh()
            }

            override fun onFailure(error: ApiException) {
                dismissProgress()
                exchangeView?.setHasMore(viewModel.isHasMore())
                exchangeView?.onLoadComplete(true)
                exchangeView?.finishRefresh()
            }

        })
    }

    private fun loadRewardAd() {
        rewardAd = GMRewardAd(this, "YOUR_REWARD_AD_UNIT_ID")
        // The video plays muted at zero volume, in portrait, on a SurfaceView.
        val adSlot = GMAdSlotRewardVideo.Builder()
            .setMuted(true)
            .setVolume(0f)
            .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build())
            .setUseSurfaceView(true)
            .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .build()
        rewardAd?.loadAd(adSlot, object : GMRewardedAdLoadCallback {
            // A load alone does not show the ad; showing waits for onRewardVideoCached.
            override fun onRewardVideoAdLoad() {
                isLoadingAd = false
            }

            override fun onRewardVideoCached() {
                isLoadingAd = false
                dismissProgress()
                showRewardAd()
            }

            // Clearing the flag lets the user request the ad again.
            override fun onRewardVideoLoadFail(adError: AdError?) {
                isLoadingAd = false
                dismissProgress()
                ToastUtils.showShort(R.string.load_reward_fail)
            }
        })
    }

    private fun requestRewardAd() {
        // A finishing activity does not start an ad request.
        if (isFinishing) return

        // A tap while an ad is still loading is ignored.
        if (isLoadingAd) {
            return
        }
        showProgress(R.string.load_loading)
        isLoadingAd = true
        // The reset keeps a reward from an earlier ad from being counted again.
        isRewardEarned = false
        // If the mediation SDK's config has not loaded yet, the ad loads later from
        // configCallback.
        if (GMMediationAdSdk.configLoadSuccess()) {
            loadRewardAd()
        } else {
            GMMediationAdSdk.registerConfigCallback(configCallback)
        }
    }

    /**
     * This is held in a property so that onDestroy can unregister the same instance.
     */
    private val configCallback =
        GMSettingConfigCallback {
            loadRewardAd()
        }

    private fun openCreditRulePage() {
        JumpRouter.openWebViewUrl(this, "https://app.example/credit_rule", false)
    }

    private fun openCreditsDetailPage() {
        // Without a valid session, the login page opens instead of the credits detail.
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(this)
        } else {
            JumpRouter.openCreditsDetail(this)
        }
    }

    private fun updateCreditsText() {
        if (UserSessionUtil.isSessionValid()) {
            creditsTextView.text = String.format("%d", SPUtil.getInstance().points)
        } else {
            creditsTextView.text = "0"
        }
    }

    private fun updateHeaderOffset(offset: Int) {
        // Example: with headerHeight 498, an offset of -498 collapses the header, while -200 moves
        // it up 200 pixels and leaves it expanded. The caller clamps lower offsets to -498.
        if (offset == headerOffset) {
            return
        }
        headerOffset = offset
        isHeaderCollapsed = headerOffset == -headerHeight
        headerView.translationY = headerOffset.toFloat()
    }

    private fun showRewardAd() {
        if (isFinishing) return
        val ad = rewardAd ?: return
        // If the ad is not ready, nothing is shown and no message appears.
        if (ad.isReady) {
            ad.setRewardAdListener(object : GMRewardedAdListener {
                override fun onRewardedAdShow() {

                }

                override fun onRewardedAdShowFail(adError: AdError?) {
                    ToastUtils.showShort(R.string.load_reward_fail)
                }

                override fun onRewardClick() {

                }

                override fun onRewardVerify(rewardItem: RewardItem) {
                    isRewardEarned = true
                }

                override fun onSkippedVideo() {
                }

                override fun onVideoComplete() {
                }

                // Task 5 is reported only if onRewardVerify fired before the ad closed.
                override fun onRewardedAdClosed() {
                    if (isRewardEarned) {
                        TaskUtil.getInstance().handleTask(5)
                    }
                }

                override fun onVideoError() {
                    ToastUtils.showShort(R.string.load_reward_fail)
                }
            })
            ad.showRewardAd(this)
        }
    }

    override fun onExchangeConfirmed(exchangeBean: ExchangeBean) {
        showProgress(R.string.exchanging)
        // A null id is sent as 0.
        viewModel.exchangeCredits(exchangeBean.id?.toLong() ?: 0L, object : ApiCallback<BlankBean> {
            override fun onSuccess(res: BlankBean) {
                dismissProgress()

                if (!res.message.isNullOrEmpty()) {
                    ToastUtils.showShort(res.message)
                }
                // The balance is reloaded after every successful exchange.
                loadCredits()

                // Only type 0 exchanges change membership: they mark the mine page for refresh,
                // store the member flag and post a membership-changed event.
                if (exchangeBean.type == 0) {
                    GlobalData.instance.needRefreshMine = true
                    SPUtil.getInstance().member = true
                    EventBus.getDefault().post(MessageEvent(MessageType.MEMBERSHIP_STATE_CHANGED_MSG))
                }
            }

            override fun onFailure(error: ApiException) {
                dismissProgress()
            }
        })
    }

    override fun onInviteRequested() {
        // An invite request starts the rewarded ad flow.
        requestRewardAd()
    }

    override fun onRechargeRequested() {
        // Scroll positions are synced before the jump to the daily tab, and onPageSelected then
        // updates currentTab.
        refreshTabData()
        viewPager.setCurrentItem(1, true)
    }

    override fun onOffsetChanged(i: Int, offset: Int) {
        // Offsets from pages that are not the current tab are ignored. The offset is clamped at
        // -headerHeight before it moves the header.
        if (i == currentTab) {
            updateHeaderOffset(Math.max(-headerHeight, offset))
            if (offset > 0) {
                viewPager.canScroll = false
            } else {
                viewPager.canScroll = true
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops a config callback that arrives late from loading an ad for a
        // destroyed activity.
        GMMediationAdSdk.unregisterConfigCallback(configCallback)
        rewardAd?.destroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        // Login and logout reload all three data sets. A task-success event reloads only credits
        // and tasks.
        when (event.type) {
            MessageType.LOGIN_MSG -> {
                loadCredits()
                loadTasks()
                loadExchangeRecords(true)
            }

            MessageType.LOGOUT_MSG -> {
                loadCredits()
                loadTasks()
                loadExchangeRecords(true)
            }

            MessageType.TASK_HANDLE_SUCCESS_MSG -> {
                loadCredits()
                loadTasks()
            }

            else -> {

            }
        }
    }

    override fun onRefresh(view: TaskCenterBaseView) {
        // Pull-to-refresh reloads only the current tab's data. Tabs 1 and 2 both call loadTasks,
        // which refreshes both task pages.
        when (currentTab) {
            0 -> {
                loadExchangeRecords(true)
            }

            1 -> {
                loadTasks()
            }

            2 -> {
                loadTasks()
            }
        }
        // update credits
        loadCredits()
    }

    override fun onLoadMore(view: TaskCenterBaseView) {
        // Only the exchange list pages, so any load-more request appends its next page.
        loadExchangeRecords(false)
    }

    override fun canSwitchTo(i: Int): Boolean {
        // This returns false for the tab already shown or while swiping is locked. Otherwise it
        // syncs scroll positions, sets currentTab and animates the pager to the new tab.
        if (i == currentTab) {
            return false
        }
        if (viewPager.canScroll) {
            refreshTabData()
            currentTab = i
            viewPager.setCurrentItem(currentTab, true)
            return true
        }
        return false
    }
}
