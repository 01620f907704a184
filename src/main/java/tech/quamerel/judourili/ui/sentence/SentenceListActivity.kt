/*
 * Shows a two-page sentence list, latest and featured, under a shared collapsible header and tab
 * strip. The pager adapter builds its pages through obtainFragment. Each page's fragment reaches
 * loadPage through the listener; loadPage queries SentenceViewModel and returns results with
 * onDataLoaded. Scroll reports from the current page move the header and tabs, and
 * syncScrollPosition copies that position to the other page before a switch. Taps, long presses
 * and EventBus messages go to favourite, edit, delete, report and reload flows, and currentPage
 * changes only once paging settles idle.
 */
package tech.quamerel.judourili.ui.sentence

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import tech.quamerel.judourili.util.onClick
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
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
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.HeaderBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.search.CustomViewPager
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel
import tech.quamerel.judourili.viewmodel.TagViewModel

class SentenceListActivity : BaseActivity(), SentenceListTabView.TabClickListener,
        ViewPager.OnPageChangeListener, SentenceListCommonFragment.SentenceListListener, SentenceListHeaderView.TagClickListener,
        SentenceListHeaderView.HeightChangeListener {

    companion object {
        /**
         * Starts the list screen with a plain intent that carries no extras.
         */
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, SentenceListActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * Used by the four lazy view model getters below, so it must be injected before any of them is
     * first read.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Overlays the pager, and its translationY always tracks the bottom edge of the header:
     * headerHeight plus headerOffset.
     */
    private lateinit var tabView: SentenceListTabView

    private lateinit var viewPager: CustomViewPager
    private lateinit var headerView: SentenceListHeaderView

    /**
     * Both page fragments are created once by obtainFragment and then reused on later adapter
     * calls; they stay null until the adapter first asks for that page.
     */
    private var latestFragment: SentenceListCommonFragment? = null
    private var featuredFragment: SentenceListCommonFragment? = null

    private var pagerAdapter: SentenceListViewPagerAdapter? = null
    /**
     * Vertical shift of the header. It is 0 when the header is fully shown and is clamped in
     * onHeaderScrolled so it never goes below -headerHeight.
     */
    private var headerOffset: Int = 0
    /**
     * Index of the page the pager has settled on. It changes only in onPageScrollStateChanged on
     * idle, after the adapter's selectedPosition has already moved.
     */
    private var currentPage: Int = 0

    /**
     * Set only by updateHeaderOffset, true when the offset equals exactly -headerHeight; passed to
     * scrollToHeader when syncing pages.
     */
    private var headerCollapsed: Boolean = false

    /**
     * Lazy, so each view model is fetched from the provider on first use instead of during
     * construction, when the injected factory is not yet available.
     */
    private val tagViewModelLazy: Lazy<TagViewModel> = lazy { ViewModelProvider(this, viewModelFactory).get(TagViewModel::class.java) }
    private val sentenceViewModelLazy: Lazy<SentenceViewModel> = lazy { ViewModelProvider(this, viewModelFactory).get(SentenceViewModel::class.java) }
    private val reportViewModelLazy: Lazy<ReportViewModel> = lazy { ViewModelProvider(this, viewModelFactory).get(ReportViewModel::class.java) }
    private val favouriteViewModelLazy: Lazy<FavouriteViewModel> = lazy { ViewModelProvider(this, viewModelFactory).get(FavouriteViewModel::class.java) }

    private val tagViewModel: TagViewModel
        get() = tagViewModelLazy.value

    private val sentenceViewModel: SentenceViewModel
        get() = sentenceViewModelLazy.value

    private val reportViewModel: ReportViewModel
        get() = reportViewModelLazy.value

    private val favouriteViewModel: FavouriteViewModel
        get() = favouriteViewModelLazy.value

    /**
     * One instance is handed to both fragments, so height updates made in onPreInit and
     * onHeightChanged reach both lists at once.
     */
    private val headerBean: HeaderBean= HeaderBean()

    /**
     * Fills the header with featured sentence tags. A failure is ignored, so the header keeps
     * whatever tags it already shows.
     */
    private fun loadFeaturedTags() {
        tagViewModel.loadTags("sentence", "featured", object : ApiCallback<List<TagBean>?> {
            override fun onFailure(e: ApiException) {
            }

            override fun onSuccess(result: List<TagBean>?) {
                headerView.tags = result
            }
        })
    }

    /**
     * Only a load that is both a refresh and a reset also reloads the header tags. Position 0
     * fetches the latest list and 1 the featured list; any other position loads nothing. The
     * has-more flag is read from the view model when the callback runs, after the response has
     * been handled.
     */
    override fun loadPage(position: Int, reset: Boolean, refresh: Boolean) {
        if (refresh && reset) {
            loadFeaturedTags()
        }
        when (position) {
            0 -> {
                sentenceViewModel.loadSentences("latest", refresh, object : ApiCallback<Response<SentenceBean>> {
                    override fun onFailure(e: ApiException) {
                        // Reports failure with null data, so the fragment is told the attempt
                        // ended even though nothing new arrived.
                        latestFragment?.onDataLoaded(refresh, false, null, sentenceViewModel.latestHasMore)
                    }

                    override fun onSuccess(result: Response<SentenceBean>) {
                        latestFragment?.onDataLoaded(refresh, true, result.data, sentenceViewModel.latestHasMore)
                    }
                })
            }
            1 -> {
                sentenceViewModel.loadSentences("featured", refresh, object : ApiCallback<Response<SentenceBean>> {
                    override fun onFailure(e: ApiException) {
                        featuredFragment?.onDataLoaded(refresh, false, null, sentenceViewModel.featuredHasMore)
                    }

                    override fun onSuccess(result: Response<SentenceBean>) {
                        featuredFragment?.onDataLoaded(refresh, true, result.data, sentenceViewModel.featuredHasMore)
                    }
                })
            }
        }
    }

    /**
     * Creates the fragment for the given index on first request, then reapplies category id,
     * auto-load and listener on every call. Only the page matching currentPage auto-loads: at
     * startup currentPage is 0, so getItem(0) gets auto-load true and getItem(1) gets false.
     */
    private fun obtainFragment(index: Int): SentenceListCommonFragment {
        when (index) {
            0 -> {
                if (latestFragment == null) {
                    latestFragment = SentenceListCommonFragment().apply {
                        setHeader(headerBean)
                        setKeepHeaderWhenRefresh(true)
                    }
                }
                // Reapplied on every call, including for an existing instance, so a cached
                // fragment picks up the current auto-load state.
                latestFragment!!.setCategoryId(index)
                latestFragment!!.setAutoLoad(currentPage == index)
                latestFragment!!.setListener(this)
                return latestFragment!!
            }
        }
        // Every index other than 0 belongs to the featured page
        if (featuredFragment == null) {
            featuredFragment = SentenceListCommonFragment().apply {
                setHeader(headerBean)
                setKeepHeaderWhenRefresh(true)
            }
        }
        featuredFragment!!.setCategoryId(index)
        featuredFragment!!.setAutoLoad(currentPage == index)
        featuredFragment!!.setListener(this)
        return featuredFragment!!
    }

    /**
     * Unlike obtainFragment, this never creates a fragment. It returns null for a page not yet
     * built or for any index other than 0 or 1.
     */
    private fun getFragmentByIndex(index: Int): SentenceListCommonFragment? {
        when (index) {
            0 -> {
                return latestFragment
            }
            1 -> {
                return featuredFragment
            }
        }
        return null
    }

    /**
     * Before a page switch, pushes the visible page's scroll offset into the other page, so the
     * header appears in the same place after switching. A missing source fragment counts as offset
     * 0.
     */
    private fun syncScrollPosition() {
        when (currentPage) {
            0 -> {
                val offset = latestFragment?.scrollOffset ?: 0
                featuredFragment?.scrollToHeader(headerCollapsed, offset)
            }
            1 -> {
                val offset = featuredFragment?.scrollOffset ?: 0
                latestFragment?.scrollToHeader(headerCollapsed, offset)
            }
        }
    }

    /**
     * Unchanged offsets are skipped. Example: with headerHeight 300 and offset -120, the header
     * moves up 120 and the tabs sit at 180. At -300 the header counts as collapsed and the tabs
     * sit at 0.
     */
    private fun updateHeaderOffset(offset: Int) {
        if (offset != headerOffset) {
            headerOffset = offset
            headerCollapsed = offset == -headerView.headerHeight
            tabView.translationY = (headerView.headerHeight + headerOffset).toFloat()
            headerView.translationY = headerOffset.toFloat()
        }
    }

    /**
     * Refuses the current tab and any tab while paging is locked. Otherwise it syncs scroll first,
     * so the target page already matches the header, then animates to that page and reports that
     * it switched.
     */
    override fun shouldSelectTab(position: Int): Boolean {
        if (position != currentPage && viewPager.canScroll) {
            syncScrollPosition()
            viewPager.setCurrentItem(position, true)
            return true
        }
        return false
    }

    /**
     * Opts this screen in to the event bus; onEvent below only receives messages because of this.
     */
    override fun usesEventBus(): Boolean {
        return true
    }

    /**
     * Views are looked up only after the content view is set. The header's initial height seeds
     * both the tab position and the shared HeaderBean.
     */
    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)

        setContentView(R.layout.activity_sentence_list)
        tabView = findViewById(R.id.view_sentence_list_tab)
        viewPager = findViewById(R.id.vp_sentence_list)
        headerView = findViewById(R.id.view_sentence_list_header)
        headerView.setClickListener(this)
        headerView.setHeightChangeListener(this)
        val backView = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val searchView = findViewById<ActionBarItem>(R.id.view_action_bar_search)
        backView.onClick { finish() }
        searchView.onClick { openSearch() }

        this.pagerAdapter = SentenceListViewPagerAdapter(supportFragmentManager)
        // Paging starts unlocked; onHeaderScrolled toggles canScroll afterwards.
        viewPager.canScroll = true
        // With a limit of 1 and only two pages, the neighbouring page is kept alive alongside the
        // visible one.
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(this)
        // The same list drives the tab labels and the adapter's titles and count, so index 0 is
        // latest and 1 is featured, matching loadPage and obtainFragment.
        val items = listOf<Int>(R.string.sentence_list_latest, R.string.sentence_list_featured)
        tabView.setTabs(items)
        tabView.setClickListener(this)
        pagerAdapter!!.setItems(items)
        tabView.translationY = headerView.headerHeight.toFloat()

        headerBean.headerHeight = headerView.headerHeight
        // The tab height is a fixed 46dp converted to pixels, stored for the fragments alongside
        // the header height.
        headerBean.tabHeight = SizeUtils.dp2px(46f)

        // First tag load; later, loadPage reloads tags only on a refresh that is also a reset.
        loadFeaturedTags()
    }

    /**
     * When the header resizes, the shared bean is updated and both lists are refreshed so they can
     * re-lay out around the new height. The tabs are then moved to the new header bottom, keeping
     * the current offset.
     */
    override fun onHeightChanged(height: Int) {
        headerBean.headerHeight = height
        latestFragment?.refreshAdapter()
        featuredFragment?.refreshAdapter()
        tabView.translationY = (height + headerOffset).toFloat()
    }

    private fun openSearch() {
        JumpRouter.openSearch(this, 0)
    }

    override fun onTagButtonClick() {
        JumpRouter.openTagList(this)
    }

    /**
     * Ignores a null tag and a tag whose scheme URL is null or empty, since the safe call yields
     * null for both.
     */
    override fun onTagClick(tag: TagBean?) {
        if (tag?.schemeUrl.isNullOrEmpty()) {
            return
        }
        JumpRouter.routeJudouUrl(this, tag!!.schemeUrl!!)
    }

    /**
     * Only scroll reports from the current page move the header, and the offset is clamped at full
     * collapse: headerHeight 300 and offset -450 give -300. A positive offset locks horizontal
     * paging until the offset returns to zero or below.
     */
    override fun onHeaderScrolled(position: Int, offset: Int) {
        if (position == currentPage) {
            updateHeaderOffset(maxOf(-headerView.headerHeight, offset))
            if (offset > 0) {
                viewPager.canScroll = false
            } else {
                viewPager.canScroll = true
            }
        }
    }

    /**
     * Type codes: 0 toggles favourite, 1 opens detail, 2 opens the collection chooser, 3 shares.
     * Codes 0 to 2 send a user without a valid session to login first; sharing needs no session,
     * and other codes do nothing.
     */
    override fun onSentenceClick(sentence: SentenceBean?, type: Int) {
        if (sentence == null) {
            return
        }
        when (type) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                // The favourite result is broadcast by FavouriteCallback. The mark dialog check
                // reads isFavourite right after the request is sent, not inside the callback.
                favouriteViewModel.toggleFavourite(sentence?.uuid, "sentence", FavouriteCallback(sentence!!))
                if (sentence?.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(this, true)
                }
            }
            1 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                JumpRouter.openSentenceDetail(this, sentence?.uuid, sentence)
            }
            2 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                // Falls back to an empty uuid and not-collected when those fields are null.
                JumpRouter.showCollectionChooser(supportFragmentManager, "sentence", sentence?.uuid
                        ?:"", sentence?.isCollected ?: false)
            }
            3 -> {
                JumpRouter.shareSentence(this, sentence!!)
            }
        }
    }

    /**
     * Editable sentences offer edit, copy, errata and delete; others offer report, copy and
     * errata. Because the order differs, the selection is matched by label text rather than by
     * position.
     */
    override fun onSentenceLongClick(sentence: SentenceBean?) {
        if (sentence == null) {
            return
        }
        val array = if (sentence?.isEditable == true) {
            arrayOf<String>(StringUtils.getString(R.string.edit), StringUtils.getString(R.string.copy), StringUtils.getString(R.string.errata), StringUtils.getString(R.string.delete))
        } else {
            arrayOf<String>(StringUtils.getString(R.string.report), StringUtils.getString(R.string.copy), StringUtils.getString(R.string.errata))
        }
        // No sheet is shown once the activity is finishing.
        if (isFinishing) {
            return
        }
        ActionSheetDialog(this, array).setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(text: String, position: Int) {
                if(text == StringUtils.getString(R.string.edit)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@SentenceListActivity)
                        return
                    }
                    // Edit checks run in order: a publish ban shows the configured tip, then a
                    // required account bind shows the bind dialog, and only if neither applies
                    // does the editor open with this sentence.
                    if (ConfigUtil.getInstance().config?.forbiddenPublish == true) {
                        val tips = ConfigUtil.getInstance().config!!.forbiddenPublishTips!!
                        ToastUtils.showShort(tips)
                    } else if (ReviewPromptState.isBindRequired()) {
                        JumpRouter.showBindDialog(this@SentenceListActivity)
                    } else {
                        JumpRouter.openSentenceAddWith(this@SentenceListActivity, sentence)
                    }
                } else if (text == StringUtils.getString(R.string.copy)) {
                    val content = sentence?.copyText
                    // Copies only non-empty text to the clipboard; empty text shows the failure
                    // toast instead.
                    if (content!!.length > 0) {
                        AppUtils.copyToClipboard(this@SentenceListActivity, "sentence", content)
                        ToastUtils.showShort(R.string.copy_success)
                    } else {
                        ToastUtils.showShort(R.string.copy_fail)
                    }
                } else if (text == StringUtils.getString(R.string.errata)) {
                    JumpRouter.openErrataRecords(this@SentenceListActivity, "sentence", sentence?.uuid)
                } else if (text == StringUtils.getString(R.string.delete)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@SentenceListActivity)
                        return
                    }

                    // Deletion asks for confirmation first. On success it flags the mine screen
                    // for refresh and posts the sentence's delete message, which onEvent passes to
                    // both lists. A failure only hides the progress indicator.
                    if (isFinishing) {
                        return
                    }
                    AlertViewDialog(this@SentenceListActivity, getString(R.string.tips),
                            getString(R.string.sentence_delete_tips), getString(R.string.cancel),
                            getString(R.string.confirm)).setListener(object : AlertViewDialog.AlertViewListener {
                        override fun onConfirm() {
                            showProgress(R.string.deleting)
                            sentenceViewModel.delete(sentence?.uuid, object : ApiCallback<BlankBean> {
                                override fun onSuccess(result: BlankBean) {
                                    dismissProgress()
                                    GlobalData.getInstanceLazy().needRefreshMine = true
                                    val data = sentence?.deleteHandleMsg
                                    EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, data))
                                    ToastUtils.showShort(R.string.delete_sentence_success)
                                }

                                override fun onFailure(e: ApiException) {
                                    dismissProgress()
                                }
                            })
                        }
                    }).show()
                } else if (text == StringUtils.getString(R.string.report)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@SentenceListActivity)
                        return
                    }
                    // Local to this selection, it stops a repeated onSuccess for the same request
                    // from opening a second reasons dialog.
                    var hasShow = false
                    showProgress(R.string.loading)
                    reportViewModel.fetchReportReasons("sentence", object : ApiCallback<Response<String>> {
                        override fun onSuccess(result: Response<String>) {
                            dismissProgress()
                            if (hasShow) {
                                return
                            }
                            val reasons = result.data
                            // With no reasons returned, nothing is shown; the progress indicator
                            // was already dismissed above.
                            if (reasons.isNullOrEmpty()) {
                                return
                            }
                            if (isFinishing) {
                                return
                            }
                            hasShow = true
                            ReportReasonDialog(this@SentenceListActivity, reasons!!.toTypedArray()).setListener(object : ReportReasonDialog.ReportReasonListener {
                                override fun onCancel() {

                                }

                                override fun onReasonSelected(reason: String, position: Int) {
                                    // Picking the cancel entry closes the choice without sending a
                                    // report.
                                    if (reason == StringUtils.getString(R.string.report_cancel)) {
                                        return
                                    }
                                    showProgress(R.string.reporting)
                                    reportViewModel.report("sentence", reason, sentence.uuid, object : ApiCallback<BlankBean> {
                                        override fun onSuccess(result: BlankBean) {
                                            dismissProgress()
                                            // The server's reply message is shown only when it is
                                            // non-empty.
                                            val message = result.message
                                            if (!message.isNullOrEmpty()) {
                                                ToastUtils.showShort(message)
                                            }
                                        }

                                        override fun onFailure(e: ApiException) {
                                            dismissProgress()
                                        }
                                    })
                                }
                            }).show()
                        }

                        override fun onFailure(e: ApiException) {
                            dismissProgress()
                        }
                    })
                }
            }
        }).show()
    }

    /**
     * Intentionally empty; the header moves from list scroll reports, not from pager offsets.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Only the indicator and the adapter's selectedPosition move here. currentPage waits for the
     * idle state in onPageScrollStateChanged.
     */
    override fun onPageSelected(position: Int) {
        tabView.updateTabIndicator(position, true)
        pagerAdapter?.selectedPosition = position
    }

    /**
     * When paging settles on a different page, the old fragment is reserved, then currentPage is
     * updated, then the new fragment loads. The update sits between the two calls so each lookup
     * finds the right page. When dragging starts, scroll is synced so the page being revealed
     * shows the header in place.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (currentPage == pagerAdapter!!.selectedPosition) {
                return
            }
            getFragmentByIndex(currentPage)?.onPageReserved()
            currentPage = pagerAdapter!!.selectedPosition
            getFragmentByIndex(currentPage)?.loadInitialData()
        } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            syncScrollPosition()
        }
    }

    /**
     * Forwards a touch release to the header to resolve it as a tap.
     */
    override fun onTouchUp(position: Float, offset: Float) {
        headerView.handleTap(position, offset)
    }

    /**
     * Delivered on the main thread. Login and logout mark both lists for reload. A sentence change
     * is applied to both lists, and when its data carries type add, the latest list is also marked
     * for reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(messageEvent: MessageEvent) {
        when (messageEvent.type) {
            MessageType.LOGIN_MSG,
            MessageType.LOGOUT_MSG -> {
                latestFragment?.setInitialLoadPending(true)
                featuredFragment?.setInitialLoadPending(true)
            }

            MessageType.SENTENCE_HANDLE_MSG -> {
                latestFragment?.handleEventUpdate(messageEvent.getData())
                featuredFragment?.handleEventUpdate(messageEvent.getData())
                if (messageEvent.getData() != null && (messageEvent.getData()!!["type"] ?: "") == "add") {
                    latestFragment?.setInitialLoadPending(true)
                }
            }
            else -> {}
        }
    }

    /**
     * Loads the settled page's initial data each time the screen resumes; onStop reserves that
     * same page.
     */
    override fun onResume() {
        super.onResume()
        getFragmentByIndex(currentPage)?.loadInitialData()
    }

    override fun onStop() {
        super.onStop()
        getFragmentByIndex(currentPage)?.onPageReserved()
    }

    /**
     * Pages come from obtainFragment, so the adapter always hands out the cached fragments. Only
     * the current page's fragment is resumed.
     */
    inner class SentenceListViewPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private var items = ArrayList<Int>()

        var selectedPosition: Int = 0

        /**
         * A null or empty list leaves no items, so getCount returns 0 and no pages are shown.
         */
        fun setItems(items: List<Int>?) {
            this.items.clear()
            if (items != null && items.size > 0) {
                this.items.addAll(items)
            }
            notifyDataSetChanged()
        }

        override fun getItem(position: Int): Fragment {
            return obtainFragment(position)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return StringUtils.getString(items[position])
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, fragment: Any) {
            // Pages are kept alive, so nothing is destroyed here
        }
    }

    /**
     * Reports a favourite toggle outcome. Success flags the mine screen for refresh and posts the
     * sentence's favourite message built with true; failure posts it built with false. Both go to
     * onEvent.
     */
    class FavouriteCallback : ApiCallback<FavouriteBean> {

        private val sentence: SentenceBean

        constructor(sentence: SentenceBean) {
            this.sentence = sentence
        }

        override fun onSuccess(result: FavouriteBean) {
            GlobalData.getInstanceLazy().needRefreshMine = true
            EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG,
                    sentence.getFavouriteHandleMsg(true)))
        }

        override fun onFailure(e: ApiException) {
            EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG,
                    sentence.getFavouriteHandleMsg(false)))
        }
    }
}
