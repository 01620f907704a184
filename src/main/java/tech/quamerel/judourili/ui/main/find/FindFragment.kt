/*
 * Shows a scrolling feed of cards built from server data, a carousel of promos, a channel header,
 * an optional notification-permission card and an optional native ad card. Data flows from
 * FindViewModel.loadFinds through handleFindData into the items list, and refreshList then
 * rebuilds the adapter's list as carousel header, then channel header, then items.
 * MultiTypeAdapter routes each FindBean or HeaderBean to a binder through the two ClassLinker
 * objects at the end. The ad card's native ad is loaded only once the mediation SDK config is
 * ready, is swapped in when rendering succeeds, and is destroyed with the fragment.
 */
package tech.quamerel.judourili.ui.main.find

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.v2.GMDislikeCallback
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.GMSettingConfigCallback
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAd
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAdLoadCallback
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeExpressAdListener
import com.bytedance.msdk.api.v2.ad.nativeAd.GMUnifiedNativeAd
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotNative
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import com.umeng.analytics.MobclickAgent
import tech.quamerel.judourili.util.onClick
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import javax.inject.Inject
import tech.quamerel.judourili.R
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.FindBean
import tech.quamerel.judourili.model.HeaderBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.dialog.ScreenshotGuideDialog
import tech.quamerel.judourili.ui.main.HomeView
import tech.quamerel.judourili.ui.main.MainBaseFragment
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.ADUploadUtil
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.FindViewModel

/**
 * The fragment is the listener for every card and header binder, so card taps come back into the
 * override region below.
 */
class FindFragment : MainBaseFragment(), FindActionListener,
    FindCarouselsBinder.CarouselListener, FindChannelsBinder.ChannelListener {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Lazy, so viewModelFactory must be injected before the first access, which happens on the
     * first loadFindData call.
     */
    private val viewModel: FindViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(FindViewModel::class.java) }

    private var recyclerView: RecyclerView? = null
    private var refreshLayout: CustomRefreshLayout? = null
    private var searchHeaderBg: View? = null

    /**
     * adList, items and the three fixed cards are created on first use by their getters;
     * refreshList reads them to build a fresh list for the adapter.
     */
    private var adapter: MultiTypeAdapter? = null
    private var adList: ArrayList<ADBean>? = null
    private var items: ArrayList<Any>? = null
    private var carouselHeader: HeaderBean? = null
    private var channelHeader: HeaderBean? = null
    private var pushCard: FindBean? = null
    private var adCard: FindBean? = null

    private var nativeAd: GMUnifiedNativeAd? = null
    /**
     * Ensures only the first startPageTracking call starts a load with a loading dialog.
     */
    private var firstLoad = true

    /**
     * Kept in a field so the same instance can be unregistered in onDestroy; it starts the ad load
     * once the SDK config arrives.
     */
    private val configCallback = GMSettingConfigCallback { loadNativeAd() }

    /**
     * Returns one shared ad card with cardType 3, so CardBinderSelector maps it to FindADBinder;
     * the ad callbacks change this same object and then notify the adapter.
     */
    private fun getAdCard(): FindBean {
        if (adCard == null) {
            adCard = FindBean().apply {
                cardType = 3
            }
        }
        return adCard!!
    }

    /**
     * Header with type 0, which HeaderBinderSelector maps to FindCarouselsBinder.
     */
    private fun getCarouselHeader(): HeaderBean {
        if (carouselHeader == null) {
            carouselHeader = HeaderBean().apply {
                type = 0
            }
        }
        return carouselHeader!!
    }

    private fun getAdList(): ArrayList<ADBean> {
        if (adList == null) {
            adList = ArrayList()
        }
        return adList!!
    }

    /**
     * Header with type 1; any type other than 0 maps to FindChannelsBinder.
     */
    private fun getChannelHeader(): HeaderBean {
        if (channelHeader == null) {
            channelHeader = HeaderBean().apply {
                type = 1
            }
        }
        return channelHeader!!
    }

    /**
     * Builds the full adapter list each time, so callers only change items or adList and then call
     * this; isLastPage picks the footer's load-more state.
     */
    private fun refreshList(isLastPage: Boolean) {
        val list = ArrayList<Any>()

        // The carousel header is added only when adList exists and holds at least one entry; the
        // channel header is always added.
        adList?.let {
            if (it.isNotEmpty()) {
                getCarouselHeader().data = getAdList()
                list.add(getCarouselHeader())
            }
        }
        list.add(getChannelHeader())
        list.addAll(getItems())

        // isLastPage true calls startLoadMore, an empty view model calls pauseLoadMore, and any
        // other case calls stopLoadMore.
        when {
            isLastPage -> {
                refreshLayout?.startLoadMore()
            }
            !viewModel.hasData() -> {
                refreshLayout?.pauseLoadMore()
            }
            else -> {
                refreshLayout?.stopLoadMore()
            }
        }
        adapter?.items = list
        adapter?.notifyDataSetChanged()
    }

    private fun initRecycler() {
        recyclerView?.layoutManager = LinearLayoutManager(context)
        // FindBean and HeaderBean each have several binders; the linker objects choose one per
        // item, so every binder class a linker can return must be listed here.
        adapter = MultiTypeAdapter().apply {
            register(FindBean::class.java)
                .to(
                    FindInvalidBinder(this@FindFragment),
                    FindHeaderBinder(),
                    FindPushBinder(this@FindFragment),
                    FindADBinder(),
                    FindSentenceBinder(this@FindFragment),
                    FindPostBinder(this@FindFragment),
                    FindPoemBinder(this@FindFragment),
                    FindSubjectBinder(this@FindFragment),
                    FindBuzzwordBinder(this@FindFragment)
                )
                .withClassLinker(CardBinderSelector)

            register(HeaderBean::class.java)
                .to(
                    FindCarouselsBinder(this@FindFragment),
                    FindChannelsBinder(this@FindFragment)
                )
                .withClassLinker(HeaderBinderSelector)
        }
        // The adapter is wrapped to add header and footer support from the refresh library.
        recyclerView?.adapter = RecyclerAdapterWithHF(adapter)

        refreshLayout?.setFooterEnabled(true)
        refreshLayout?.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                // A pull-to-refresh also asks the host to reload its own data, as onDataReady and
                // onRefreshData do.
                mainCallback?.reloadData()
                loadFindData(true)
            }

            override fun onLoadMore() {
                loadFindData(false)
            }

            override fun onHeaderPositionChanged(top: Int) {
            }
        })
    }

    /**
     * refresh true replaces the feed, and false appends the next page.
     */
    private fun loadFindData(refresh: Boolean) {
        viewModel.loadFinds(refresh, object : ApiCallback<List<FindBean>?> {
            override fun onSuccess(data: List<FindBean>?) {
                dismissProgressHud()
                refreshLayout?.refreshIfIdle()
                handleFindData(refresh, data)
            }

            // On failure the list is rebuilt with isLastPage true, so the footer gets
            // startLoadMore.
            override fun onFailure(exception: ApiException) {
                dismissProgressHud()
                refreshLayout?.refreshIfIdle()
                refreshList(true)
            }
        })
    }

    /**
     * On refresh the old items are dropped before the new page is added; an empty or null page
     * leaves items as they are but still rebuilds the list.
     */
    private fun handleFindData(refresh: Boolean, findList: List<FindBean>?) {
        if (refresh) {
            getItems().clear()
        }
        if (!findList.isNullOrEmpty()) {
            // Anchors the ad card to the second returned card, or to the last one when the page
            // has only one; for example, three cards [a, b, c] give b.
            val channelBean = findList.getOrElse(1) { findList.last() }
            getItems().addAll(findList)

            // The push card is added only on refresh, when system notifications are off or push is
            // closed in settings, and the user has not closed the card.
            if (refresh && (!NotificationManagerCompat.from(BaseApplication.context)
                    .areNotificationsEnabled() || SPUtil.getInstance().isPushClosed)
                && !SPUtil.getInstance().isNotificationCardClosed
            ) {
                // Goes at index 1, after the first card; a refresh has cleared items, so index 1
                // is valid even for a one-card page.
                getItems().add(1, getPushCard())
            }

            // Looked up after the push card is inserted, so the position is still right: [a, push,
            // b, c] gives index 2, and the ad card goes to 3.
            val index = getItems().indexOf(channelBean)
            if (refresh && (ConfigUtil.getInstance().config?.enableIssueAd == true) && !UserSessionUtil.isBindPhone()) {
                getItems().add(index + 1, getAdCard())
                // The native ad can be requested only after the SDK config has loaded; otherwise
                // configCallback starts the load when the config arrives.
                if (GMMediationAdSdk.configLoadSuccess()) {
                    loadNativeAd()
                } else {
                    GMMediationAdSdk.registerConfigCallback(configCallback)
                }
            }
        }
        refreshList(false)
    }

    /**
     * Each call makes a new GMUnifiedNativeAd and overwrites nativeAd; onDestroy destroys only the
     * latest one.
     */
    private fun loadNativeAd() {
        nativeAd = GMUnifiedNativeAd(requireContext(), "YOUR_AD_UNIT_ID")
        val gdtOption = GMAdOptionUtil.getGMAdSlotGDTOption()
        // The requested width is the screen width in dp less 40; a height of 0 is passed with it.
        val width = SizeUtils.px2dp(ScreenUtils.getScreenWidth().toFloat()) - 40
        val gmAdSlotNative = GMAdSlotNative.Builder()
            .setGMAdSlotGDTOption(gdtOption.build())
            .setAdStyleType(1)
            .setImageAdSize(width, 0)
            .setAdCount(1)
            .setBidNotify(false)
            .build()

        nativeAd?.loadAd(gmAdSlotNative, object : GMNativeAdLoadCallback {
            override fun onAdLoaded(nativeAdList: List<GMNativeAd>) {
                if (nativeAdList.isNotEmpty()) {
                    val gmNativeAd: GMNativeAd = nativeAdList.first()
                    try {
                        // dislike callback
                        if (gmNativeAd.hasDislike()) {
                            gmNativeAd.setDislikeCallback(
                                requireActivity(),
                                object : GMDislikeCallback {
                                    override fun onShow() {}

                                    override fun onSelected(
                                        position: Int,
                                        s: String?
                                    ) {
                                        if (UserSessionUtil.isBindPhone()) {
                                            ToastUtils.showShort(R.string.you_are_vip_already)
                                        } else {
                                            JumpRouter.openMember(requireActivity(), "ad_button")
                                        }
                                        getAdCard().gmNativeAd?.destroy()
                                        getAdCard().gmNativeAd = null
                                        adapter?.notifyDataSetChanged()
                                    }

                                    override fun onRefuse() {}

                                    override fun onCancel() {}
                                })
                        }

                        gmNativeAd.setNativeAdListener(object : GMNativeExpressAdListener {
                            override fun onAdShow() {
                            }

                            // A click starts a new ad load, so a fresh ad replaces this one after
                            // its render succeeds.
                            override fun onAdClick() {
                                // reload ad
                                loadNativeAd()
                            }

                            override fun onRenderSuccess(width: Float, height: Float) {
                                val w = width.toInt()
                                val h = height.toInt()
                                val expressView = gmNativeAd.expressView

                                // The express view is detached from any old parent so the ad
                                // binder can add it to its own container.
                                expressView?.let {//feed模板view不为空则获取ad view
                                    val parent = expressView.parent
                                    if (parent is ViewGroup) {
                                        parent.removeView(expressView)
                                    }

                                    // The ad shown before is destroyed before the new one is
                                    // stored on the card.
                                    getAdCard().gmNativeAd?.destroy()
                                    if (w == -1 && h == -2) { // match_parent / wrap_content
                                        getAdCard().adWidth = -1
                                        getAdCard().adHeight = -2
                                    } else {
                                        // Keeps the rendered aspect ratio at the screen width less
                                        // 40 dp; for example, 1080 px less 120 px gives 960, and a
                                        // 600x300 render gives 960*300/600 = 480, using integer
                                        // division.
                                        val screenWidth = ScreenUtils.getScreenWidth()
                                        val adWidth = screenWidth - SizeUtils.dp2px(40f)
                                        val adHeight = adWidth * h / w
                                        getAdCard().adWidth = adWidth
                                        getAdCard().adHeight = adHeight
                                    }
                                    getAdCard().gmNativeAd = gmNativeAd
                                    adapter?.notifyDataSetChanged()
                                }
                            }

                            override fun onRenderFail(view: View?, message: String?, code: Int) {
                            }
                        })
                        // render ad
                        gmNativeAd.render()
                    } catch (e: Exception) {
                    }
                }
            }

            override fun onAdLoadedFail(adError: AdError) {
            }
        })
    }

    private fun openVipPage() {
        JumpRouter.openSearch(requireActivity(), -1)
    }

    private fun getPushCard(): FindBean {
        if (pushCard == null) {
            pushCard = FindBean().apply {
                cardType = 2
            }
        }
        return pushCard!!
    }

    /**
     * Does nothing while the fragment has no activity or the activity is finishing; the dialog
     * shows until it is first dismissed, and the flag set in onDismissed stops it from showing
     * again.
     */
    private fun showScreenshotGuide() {
        if (activity == null || requireActivity().isFinishing) return

        if (SPUtil.getInstance().isScreenshotGuidePopViewShowed) return

        ScreenshotGuideDialog(requireContext()).setListener(object : ScreenshotGuideDialog.ScreenshotGuideListener {
            override fun onConfirmClick() {
                // activity is forced non-null here, so a confirm click after detaching would
                // throw.
                JumpRouter.openScreenshot(activity!!)
            }

            override fun onDismissed() {
                SPUtil.getInstance().isScreenshotGuidePopViewShowed = true
            }

        }).show()
    }

    private fun getItems(): ArrayList<Any> {
        if (items == null) {
            items = ArrayList()
        }
        return items!!
    }

    // region interface override

    override fun onRetry() {
        JumpRouter.openSearch(requireActivity())
    }

    override fun onCarouselClicked(bean: ADBean?) {
        bean?.let {
            JumpRouter.routeJudouUrl(requireActivity(), bean.schemeUrl)
            ADUploadUtil.getInstance().onAdClicked(bean)
        }
    }

    override fun onCarouselSelected(adBean: ADBean?) {
    }

    override fun onSchemeClicked(scheme: String?) {
        if (scheme.isNullOrEmpty()) return
        JumpRouter.routeJudouUrl(requireActivity(), scheme)
    }

    /**
     * Saving the closed flag keeps the push card out of later refreshes, and this call removes it
     * from the current list.
     */
    override fun onAttendClick() {
        SPUtil.getInstance().isNotificationCardClosed = true
        getItems().remove(getPushCard())
        refreshList(false)
    }

    /**
     * Sends the user to system notification settings first, then to the in-app push settings; when
     * both are on, the card is removed and a toast is shown.
     */
    override fun onMoreClick() {
        if (!NotificationManagerCompat.from(BaseApplication.context).areNotificationsEnabled()) {
            JumpRouter.openNotificationSettings(requireActivity())
        } else if (SPUtil.getInstance().isPushClosed) {
            JumpRouter.openPushManage(requireActivity())
        } else {
            getItems().remove(getPushCard())
            refreshList(false)
            ToastUtils.showShort(R.string.find_push_toast)
        }
    }

    override fun onSubjectClick(url: String?) {
        if (url.isNullOrEmpty()) return
        JumpRouter.routeJudouUrl(requireActivity(), url)
    }
    // endregion

    // region method override start
    override fun onDataReady() {
        super.onDataReady()
        // Jumps to the top before the refresh so the new first page is in view.
        recyclerView?.scrollToPosition(0)
        mainCallback?.reloadData()
        loadFindData(true)
    }

    override fun onInitData() {
        super.onInitData()
        // When already at the top, the refresh layout's auto refresh is triggered, otherwise the
        // list only scrolls to the top.
        recyclerView?.let {
            if (it.computeVerticalScrollOffset() == 0) {
                refreshLayout?.autoRefresh(false, 400)
            } else {
                it.smoothScrollToPosition(0)
            }
        }
    }

    override fun onRefreshData() {
        super.onRefreshData()
        recyclerView?.scrollToPosition(0)
        mainCallback?.reloadData()
        loadFindData(true)
    }

    override fun startPageTracking() {
        super.startPageTracking()
        MobclickAgent.onEvent(context, "tab_view", "find")

        // This stops a second load when both the first load and the refresh flag fire on one call.
        // The refresh flag is reset either way.
        var hasRefreshed = false

        if (firstLoad) {
            firstLoad = false
            hasRefreshed = true
            showHud(R.string.loading)
            loadFindData(true)
        }
        // The global flag lets other screens request a reload the next time this tab becomes
        // visible.
        if (GlobalData.instance.needRefreshFind) {
            GlobalData.instance.needRefreshFind = false
            if (!hasRefreshed) {
                recyclerView?.scrollToPosition(0)
                showHud(R.string.loading)
                loadFindData(true)
            }
        }

        showScreenshotGuide()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_find, container, false)

        recyclerView = view.findViewById(R.id.rv_find)
        refreshLayout = view.findViewById(R.id.refresh_layout)
        searchHeaderBg = view.findViewById(R.id.v_find_search_header_bg)

        // Forced non-null, so the layout must contain refresh_layout or this line throws.
        refreshLayout!!.setFooterStyle(1)
        searchHeaderBg?.onClick { openVipPage() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecycler()

        // The carousel promos come from the host; users with a bound phone keep only entries with
        // contentType 1.
        mainCallback?.let {
            val adList = it.getAdList()
            if (!adList.isNullOrEmpty()) {
                if (UserSessionUtil.isBindPhone()) {
                    val content = ArrayList<ADBean>()
                    for (ad in adList) {
                        if (ad.contentType == 1) {
                            content.add(ad)
                        }
                    }
                    getAdList().addAll(content)
                } else {
                    getAdList().addAll(adList)
                }
            }
        }
    }

    /**
     * Releases the rendered ad and the latest loader and unregisters the config callback so it
     * cannot start a load after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        adCard?.let {
            it.gmNativeAd?.destroy()
        }
        nativeAd?.destroy()
        GMMediationAdSdk.unregisterConfigCallback(configCallback)
    }

    override fun onPause() {
        super.onPause()
        adCard?.gmNativeAd?.onPause()
    }

    override fun onResume() {
        super.onResume()
        adCard?.gmNativeAd?.resume()
    }

    // endregion

    var mainCallback: HomeView? = null
    /**
     * Only isVip true replaces adList, using the same contentType 1 rule as onViewCreated; the
     * list is rebuilt in every case.
     */
    fun updateAdList(isVip: Boolean, adList: List<ADBean>?) {
        if (isVip) {
            // When adList is still null nothing is cleared, and getAdList creates it below.
            this.adList?.clear()
            adList?.let {
                if (it.isNotEmpty()) {
                    if (UserSessionUtil.isBindPhone()) {
                        val content = ArrayList<ADBean>()
                        for (ad in adList) {
                            if (ad.contentType == 1) {
                                content.add(ad)
                            }
                        }
                        getAdList().addAll(content)
                    } else {
                        getAdList().addAll(adList)
                    }
                }
            }
        }
        refreshList(false)
    }

    /**
     * Maps each FindBean cardType to its binder; 2 and 3 are the local push and ad cards, and any
     * unlisted type, including other server types, falls back to FindSentenceBinder.
     */
    private object CardBinderSelector : ClassLinker<FindBean> {
        override fun index(position: Int, item: FindBean): Class<out ItemViewBinder<FindBean, *>> {
            return when (item.cardType) {
                0 -> FindInvalidBinder::class.java
                1 -> FindHeaderBinder::class.java
                2 -> FindPushBinder::class.java
                3 -> FindADBinder::class.java
                102 -> FindPostBinder::class.java
                103 -> FindPoemBinder::class.java
                104 -> FindSubjectBinder::class.java
                105 -> FindBuzzwordBinder::class.java
                else -> FindSentenceBinder::class.java
            }
        }
    }

    /**
     * Type 0 selects the carousel binder; 1, null or any other value selects the channel binder.
     */
    private object HeaderBinderSelector : ClassLinker<HeaderBean> {
        override fun index(position: Int, item: HeaderBean): Class<out ItemViewBinder<HeaderBean, *>> {
            return when (item.type?.toInt()) {
                0 -> FindCarouselsBinder::class.java
                else -> FindChannelsBinder::class.java
            }
        }
    }
}
