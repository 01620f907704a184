/*
 * Runs a tabbed font store in which each tab hosts a FontFragment filtered by a type string
 * derived from the tab's title resource, and the fragments call back into this activity to
 * download, buy or unlock fonts. A paid purchase flows from createOrder to fetchPayInfo, then
 * either to a blocking PayTask on a worker thread or to a WeChat PayReq whose result comes back as
 * a WX_PAY_MSG event, and both routes end in queryPayResult and unlockFont. An ad-based unlock
 * loads a reward video once the mediation SDK config is ready, shows it when cached, and unlocks
 * only if a reward was verified before the ad closed. The flows share selectedFont, payType,
 * orderNumber, wxPaying, adLoading and rewardEarned, while currentType tracks which tab is settled
 * so only that fragment loads.
 */
package tech.quamerel.judourili.ui.share

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.reward.RewardItem
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.GMSettingConfigCallback
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo
import com.flyco.tablayout.SlidingTabLayout
import com.tencent.mm.opensdk.modelpay.PayReq
import javax.inject.Inject
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.FontBean
import tech.quamerel.judourili.model.OrderBean
import tech.quamerel.judourili.model.PayInfoBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.model.WechatPayInfoBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.PayDialog
import tech.quamerel.judourili.ui.member.PayResult
import tech.quamerel.judourili.util.ADUploadUtil
import tech.quamerel.judourili.util.FontUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.ShareUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.FontViewModel
import tech.quamerel.judourili.viewmodel.PayViewModel

/**
 * Serves as both the pager's page-change listener and every FontFragment's action listener; the
 * adapter wires this instance into each fragment it creates or restores.
 */
class FontStoreActivity : BaseActivity(), ViewPager.OnPageChangeListener,
    FontFragment.FontActionListener {
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Starts the store with a bare intent carrying no extras.
     */
    companion object Launcher {
        fun startActivity(context: Activity) {
            val i = Intent(context, FontStoreActivity::class.java)
            context.startActivity(i)
        }
    }

    /**
     * Resolved on first use, so it must not be touched before viewModelFactory is injected,
     * otherwise the lateinit access throws.
     */
    private val fontViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FontViewModel::class.java)
    }
    private val payViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(PayViewModel::class.java)
    }
    private lateinit var tabLayout: SlidingTabLayout
    private lateinit var viewPager: ViewPager
    private var adapter: FontViewPagerAdapter? = null

    /**
     * 是否已拉起微信支付
     */
    private var wxPaying: Boolean = false

    /**
     * 选中的字体
     */
    private var selectedFont: FontBean? = null
    /**
     * Kept so showRewardAd can check readiness and onDestroy can release it.
     */
    private var rewardAd: GMRewardAd? = null
    /**
     * Set while a load is pending so repeated taps do not start a second load; every load callback
     * clears it.
     */
    private var adLoading: Boolean = false
    /**
     * Reset at the start of each ad request and set by onRewardVerify; the close callback reads it
     * to decide whether to unlock.
     */
    private var rewardEarned: Boolean = false
    /**
     * Saved by fetchPayInfo so queryPayResult can confirm the order later, including from the
     * WeChat event handler.
     */
    private var orderNumber: String? = null
    /**
     * Chosen after the order is created and sent unchanged to both getPayInfo and checkPayResult.
     */
    private var payType = "wxpay"
    /**
     * Starts empty, which equals getType's result for the "all" tab, so the first page counts as
     * current before any swipe.
     */
    private var currentType: String = ""

    /**
     * Get font list type.
     */
    private fun getType(@StringRes type: Int?): String {
        // A title id outside these four, such as R.string.font_all, or a null id, yields "", which
        // is also the key that tab's fragment is stored under.
        return when (type) {
            R.string.font_free -> "unlock"
            R.string.font_member -> "member"
            R.string.font_downloaded -> "downloaded"
            R.string.font_paid -> "paid"
            else -> ""
        }
    }

    override fun usesEventBus(): Boolean {
        return true
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_font_store)

        tabLayout = findViewById(R.id.tl_font)
        viewPager = findViewById(R.id.vp_font)
        val actionBarItem = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        actionBarItem.setOnClickListener {
            finish()
        }

        // The adapter is attached before tabLayout.setViewPager, which reads tabs from the pager's
        // adapter.
        adapter = FontViewPagerAdapter(supportFragmentManager)
        // Keeps one page on each side of the current one alive.
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(this)
        tabLayout.setViewPager(viewPager)
        // List order is tab order; the first item maps to type "" and so matches the initial
        // currentType, which makes getItem mark that fragment to load on create.
        adapter?.setItems(
            listOf(
                R.string.font_all, R.string.font_free,
                R.string.font_member, R.string.font_downloaded, R.string.font_paid
            )
        )
        // Redraws the tabs, because setViewPager ran while the adapter still had no items.
        tabLayout.notifyDataSetChanged()
    }

    /**
     * Login is required before the price dialog; for a price of "6" the dialog text is "6 "
     * followed by the currency string, and an empty string stands in when the price is null.
     */
    override fun onDownloadClicked(p: FontBean?) {
        if (p == null) {
            return
        }
        selectedFont = p
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(this)
        } else {
            // Skips the dialog when the activity is already closing.
            if (!isFinishing) {
                val priceText =
                    String.format("%s %s", p.price ?: "", StringUtils.getString(R.string.rmb_yuan))
                val payDialog = PayDialog(this, priceText)
                val listener: PayDialog.PayActionListener = object : PayDialog.PayActionListener {
                    override fun onConfirm(payMethod: Int) {
                        // Reads selectedFont at confirm time rather than the clicked bean;
                        // payMethod 1 later means Alipay and any other value WeChat.
                        purchase(payMethod, selectedFont)
                    }
                }
                payDialog.setListener(listener).show()
            }
        }
    }

    /**
     * Unlocks straight away, with no payment or ad in between.
     */
    override fun onFontSelected(font: FontBean?) {
        if (font == null) {
            return
        }
        unlockFont(font)
    }

    override fun onDownloadedFontClicked(font: FontBean?) {
        if (font == null) {
            return
        }
        // Stores 0 when the id is null, then adds the font to the recent list and closes the store
        // once the server returns a non-empty list.
        SPUtil.getInstance().setLastUsedFontId(font.id ?: 0L)
        refreshDownloadedFonts(font, true)
    }

    override fun onPurchaseClicked(p: FontBean?) {
        if (p == null) {
            return
        }
        selectedFont = p
        // Routes this action to the reward ad; selectedFont is what the ad's close callback will
        // unlock.
        requestRewardAd()
    }

    /**
     * 购买字体
     */
    private fun purchase(payMethod: Int, bean: FontBean?) {
        // Without an id it returns before any progress indicator is shown.
        val fontId = bean?.id ?: return
        showProgress(R.string.loading)
        payViewModel.createOrder("font", fontId, null, object : ApiCallback<OrderBean> {
            override fun onSuccess(data: OrderBean) {
                payType = when (payMethod) {
                    1 -> {
                        "alipay"
                    }
                    else -> "wxpay"
                }
                // The progress indicator stays up through fetching pay info; each later end path
                // dismisses it.
                fetchPayInfo(data)
            }

            override fun onFailure(exception: ApiException) {
                dismissProgress()
            }
        })
    }

    /**
     * 下载字体并加入已下载字体
     */
    private fun unlockFont(bean: FontBean) {
        // An empty url returns early, so no download starts and no ad click is reported.
        val url = bean.url
        if (url.isNullOrEmpty()) {
            return
        }
        // The bean is marked downloadable with state 2 before the download starts, and its task is
        // looked up by url so the list can track it.
        bean.isDownloadable = true
        bean.downloadState = 2
        FontUtil.getInstance().startDownload(url, bean.fileName ?: "")
        bean.downloadTask = FontUtil.getInstance().getTask(url)
        // Only the fragment of the settled tab is refreshed; other tabs see the change on their
        // next load.
        adapter?.fragmentsMap?.get(currentType)?.refreshAdapter()
        // Adds the font to the downloaded list without closing the store.
        refreshDownloadedFonts(bean, false)

        // 上报广告信息
        val adBean = ADBean()
        // The click report carries the bean's unitId and runs after the download has been started.
        adBean.type = "font"
        adBean.unitId = bean.unitId
        ADUploadUtil.getInstance().onAdClicked(adBean)
    }

    /**
     * 将字体写入到“已下载字体”
     */
    private fun refreshDownloadedFonts(font: FontBean, finishAfterLoaded: Boolean) {
        // Returns only when the id is exactly 0; a null id passes, so id 0 is skipped while a
        // missing id is still sent.
        if (font.id != null && font.id == 0L) {
            return
        }
        // Overwrites the caller's bean category before sending it.
        font.category = "free"
        fontViewModel.addRecentFont(font, object : ApiCallback<List<FontBean>> {
            override fun onSuccess(data: List<FontBean>) {
                // An empty result posts nothing and leaves the activity open even when
                // finishAfterLoaded is true.
                if (data.isNotEmpty()) {
                    // 通知字体已加入
                    EventBus.getDefault().post(MessageEvent(MessageType.FONT_INSERT_MSG, null))
                    // Refreshes the downloaded tab only if its fragment has been created.
                    adapter?.fragmentsMap?.get("downloaded")?.setRefreshing(true)
                    if (finishAfterLoaded) {
                        finish()
                    }
                }
            }

            override fun onFailure(exception: ApiException) {
            }
        })
    }

    /**
     * SDK 加载成功后开始加载激励广告，显示进度条
     */
    private fun requestRewardAd() {
        // Clearing rewardEarned here keeps a reward from an earlier ad from unlocking the newly
        // selected font.
        if (isFinishing) return
        if (adLoading) {
            return
        }
        showProgress(R.string.load_loading)
        adLoading = true
        rewardEarned = false
        // 检测 SDK API 是否加载完成
        if (GMMediationAdSdk.configLoadSuccess()) {
            loadRewardAd()
        } else {
            GMMediationAdSdk.registerConfigCallback(configCallback)
        }
    }

    /**
     * SDK 加载完成的回调
     */
    private val configCallback = object : GMSettingConfigCallback {
        // adLoading stays true between registering and this call, so taps in the meantime are
        // ignored.
        override fun configLoad() {
            loadRewardAd()
        }
    }

    /**
     * 加载激励广告
     */
    private fun loadRewardAd() {
        // A fresh ad object is created for every load and replaces the stored reference.
        rewardAd = GMRewardAd(this, "YOUR_REWARD_AD_UNIT_ID")
        // The slot is muted with volume 0, uses a SurfaceView and requests portrait orientation.
        val adSlotRewardVideo = GMAdSlotRewardVideo.Builder()
            .setMuted(true)
            .setVolume(0f)
            .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build())
            .setUseSurfaceView(true).setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .build()
        rewardAd?.loadAd(adSlotRewardVideo, object : GMRewardedAdLoadCallback {
            // Showing happens only from this cached callback; onRewardVideoAdLoad merely clears
            // the flag and leaves the progress indicator up.
            override fun onRewardVideoCached() {
                // 广告缓存成功回调
                adLoading = false
                // 隐藏进度条
                dismissProgress()
                showRewardAd()
            }

            override fun onRewardVideoAdLoad() {
                // 广告数据加载成功回调
                adLoading = false
            }

            override fun onRewardVideoLoadFail(adError: AdError) {
                // 广告加载失败回调
                adLoading = false
                // 隐藏进度条
                dismissProgress()
                ToastUtils.showShort(R.string.load_reward_fail)
            }
        })
    }

    /**
     * 显示激励广告
     */
    private fun showRewardAd() {
        // If the ad is not ready nothing is shown and no message appears.
        if (isFinishing) return
        val ad = rewardAd ?: return
        if (ad.isReady()) {
            // 设置激励监听
            ad.setRewardAdListener(rewardAdInteractionListener)
            ad.showRewardAd(this)
        }
    }

    /**
     * 激励视频的广告监听
     */
    private val rewardAdInteractionListener: GMRewardedAdListener =
        object : GMRewardedAdListener {
            override fun onRewardedAdShow() {
                // 广告展示回调
            }

            override fun onRewardedAdShowFail(error: AdError) {
                // 广告展示失败回调
                ToastUtils.showShort(R.string.load_reward_fail)
            }

            override fun onRewardClick() {
                // 广告点击回调
            }

            override fun onVideoError() {
                // 广告视频播放错误回调
                ToastUtils.showShort(R.string.load_reward_fail)
            }

            // The only place rewardEarned becomes true; onRewardedAdClosed reads it afterwards.
            override fun onRewardVerify(rewardItem: RewardItem) {
                // 奖励校验回调
                rewardEarned = true
            }

            override fun onSkippedVideo() {
                // 广告跳过回调
            }

            override fun onVideoComplete() {
                // 广告视频播放完成
            }

            // Closing without a verified reward unlocks nothing and shows no message.
            override fun onRewardedAdClosed() {
                // 广告关闭回调
                val bean = selectedFont
                if (rewardEarned && bean != null) {
                    // 解锁字体
                    unlockFont(bean)
                    ToastUtils.showShort(R.string.share_unlock_success)
                }
            }
        }

    /**
     * Fetch pay info.
     *
     * @param order Order info.
     */
    private fun fetchPayInfo(order: OrderBean?) {
        // A null order or order number ends the flow by dismissing the progress indicator.
        val orderNumber = order?.orderNumber
        if (orderNumber == null) {
            dismissProgress()
            return
        }
        this.orderNumber = orderNumber
        payViewModel.getPayInfo(orderNumber, payType, object : ApiCallback<PayInfoBean> {
            override fun onSuccess(data: PayInfoBean) {
                // purchase only ever sets "alipay" or "wxpay", so the else branch just dismisses
                // progress.
                when (payType) {
                    "alipay" -> {
                        launchAlipay(data.alipay)
                    }
                    "wxpay" -> {
                        sendWechatPay(data.wxpay)
                    }
                    else -> {
                        dismissProgress()
                    }
                }
            }

            override fun onFailure(exception: ApiException) {
                dismissProgress()
            }
        })
    }

    /**
     * Launch alipay.
     *
     * @param info Alipay pay info string.
     */
    private fun launchAlipay(info: String?) {
        // An empty pay string counts as a failure before any thread is started.
        if (info.isNullOrEmpty()) {
            ToastUtils.showShort(R.string.pay_fail)
            dismissProgress()
            return
        }
        // payV2 blocks until the payment finishes, so it runs on a new thread, and queryPayResult
        // or the failure toast is invoked from that thread; only a resultStatus equal to "9000"
        // counts as paid.
        val payRunnable = Runnable {
            // 调用支付接口，获取支付结果
            val alipay = PayTask(this@FontStoreActivity)
            val result = alipay.payV2(info, true)
            val payResult = PayResult(result)
            val resultStatus: String = payResult.resultStatus
            val result2 = resultStatus == "9000"
            if (result2) {
                queryPayResult()
            } else {
                ToastUtils.showShort(R.string.pay_fail)
                dismissProgress()
            }
        }

        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Send pay request to WeChat.
     */
    private fun sendWechatPay(wechatPayInfo: WechatPayInfoBean?) {
        if (wechatPayInfo == null) {
            ToastUtils.showShort(R.string.pay_fail)
            dismissProgress()
            return
        }
        // Set before the request is sent so onEvent handles WX_PAY_MSG only while this payment is
        // pending; the progress indicator stays up until that event arrives.
        wxPaying = true
        val payReq = PayReq()
        payReq.appId = wechatPayInfo.appId
        payReq.partnerId = wechatPayInfo.partnerId
        payReq.prepayId = wechatPayInfo.prepayId
        payReq.nonceStr = wechatPayInfo.nonceString
        payReq.timeStamp = wechatPayInfo.timestamp
        payReq.packageValue = wechatPayInfo.packageName
        payReq.sign = wechatPayInfo.sign
        ShareUtil.getInstance().getOrCreateWxApi().sendReq(payReq)
    }

    /**
     * 查询订单支付结果
     */
    private fun queryPayResult() {
        // A missing order number is sent as ""; on success the selected font is unlocked, while a
        // failure only dismisses progress with no message.
        payViewModel.checkPayResult(orderNumber ?: "", payType, object : ApiCallback<UserBean?> {
            override fun onSuccess(data: UserBean?) {
                dismissProgress()
                unlockFont(selectedFont!!)
            }

            override fun onFailure(exception: ApiException) {
                dismissProgress()
            }
        })
    }

    /**
     * Unregistering runs even if the callback was never registered; the stored ad, if any, is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        GMMediationAdSdk.unregisterConfigCallback(configCallback)
        if (rewardAd != null) {
            rewardAd!!.destroy()
        }
    }

    /**
     * Delivered on the main thread, so the fragment calls and toasts here run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        val msgType = event.type
        when (msgType) {
            // Every fragment created so far is told to refresh, since login and membership change
            // what each list shows.
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG, MessageType.MEMBERSHIP_STATE_CHANGED_MSG -> {
                adapter?.fragmentsMap?.values?.let {
                    for (value in it) {
                        value.setRefreshing(true)
                    }
                }
            }
            MessageType.WX_PAY_MSG -> {
                // wxPaying is cleared first, so a second result event for the same payment is
                // ignored.
                if (wxPaying) {
                    wxPaying = false
                    val extra = event.extras!!
                    // Only a "result" extra equal to "success" leads to the order check; a missing
                    // value is treated as "" and fails.
                    if ((extra["result"] ?: "") == "success") {
                        queryPayResult()
                    } else {
                        ToastUtils.showShort(R.string.pay_fail)
                        dismissProgress()
                    }
                }
            }
            else -> {
                // Ignore.
            }
        }
    }

    /**
     * Acts only once scrolling settles; for example, after a swipe from the "all" tab to the free
     * tab, fragmentsMap[""] is marked inactive, currentType becomes "unlock" and that fragment
     * loads.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            val type = adapter?.type
            if (currentType != type) {
                adapter?.fragmentsMap?.get(currentType)?.markInactive()
                currentType = adapter?.type ?: ""
                adapter?.fragmentsMap?.get(currentType)?.loadData()
            }
        }
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        // Do nothing.
    }

    /**
     * Only records the new type; the switch of active fragment waits for the idle state above.
     */
    override fun onPageSelected(position: Int) {
        adapter?.type = getType(adapter?.getItemValue(position))
    }

    /**
     * Reloads the settled tab each time the activity resumes.
     */
    override fun onResume() {
        super.onResume()
        adapter?.fragmentsMap?.get(currentType)?.loadData()
    }

    /**
     * Marks the settled tab inactive while the activity is stopped; onResume loads it again.
     */
    override fun onStop() {
        super.onStop()
        adapter?.fragmentsMap?.get(currentType)?.markInactive()
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the current page's fragment reaches the
     * resumed state.
     */
    inner class FontViewPagerAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        // 字体列表类型
        var type: String = ""

        // 保存加载的页面列表的map
        val fragmentsMap: HashMap<String, FontFragment> = HashMap()
        /**
         * Holds the title string resource ids, one per tab, in display order.
         */
        private val items: MutableList<Int> = ArrayList()

        /**
         * Get the specific model item value.
         */
        fun getItemValue(position: Int): Int {
            // Indexes the list directly, so a position outside it throws.
            return items[position]
        }

        /**
         * Set pager items list.
         */
        fun setItems(list: List<Int>?) {
            // A null or empty list leaves the pager with no pages.
            items.clear()
            if (list != null && list.size > 0) {
                items.addAll(list)
            }
            notifyDataSetChanged()
        }

        /**
         * Keep fragments when pager detached.
         */
        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        }

        /**
         * Get the size of models.
         */
        override fun getCount(): Int {
            // Sizes the pager from the title list.
            return items.size
        }

        /**
         * Get fragment.
         */
        override fun getItem(position: Int): Fragment {
            // Runs only when the FragmentManager has no fragment for this page; the fragment loads
            // on create only if its type is the current one.
            val titleStringId = items[position]
            val fontFragment = FontFragment()
            val fragmentType = getType(titleStringId)
            fontFragment.listener = this@FontStoreActivity
            fontFragment.type = fragmentType
            fontFragment.setLoadOnCreate(currentType == fragmentType)
            fragmentsMap[fragmentType] = fontFragment
            return fontFragment
        }

        /**
         * Runs for restored fragments as well, where getItem is skipped, so listener, type and the
         * map entry are set again here.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also {
                val fontFragment = it as FontFragment
                fontFragment.listener = this@FontStoreActivity
                fontFragment.type = getType(items[position])
                fragmentsMap[fontFragment.type] = fontFragment
            }

        /**
         * Get page title.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            // The tab title is the text of the item's string resource.
            return StringUtils.getString(items[position])
        }
    }
}
