/*
 * Shows one tag's detail screen: a header with the tag's info, two paged sentence lists (latest
 * and featured) under a tab bar, and an action bar that changes from white to black as the header
 * scrolls away. onPreInit finds the views, builds the pager, shows the tag bean passed in the
 * intent, then reloads it through TagViewModel. The adapter creates each list lazily through
 * obtainFragment, and each list calls back into loadPage for data and onHeaderScrolled for header
 * movement. currentTab, headerOffset, isHeaderCollapsed and the shared headerBean tie the two
 * lists to one header. Favourite, delete and report results are posted on EventBus as
 * SENTENCE_HANDLE_MSG, and onEvent forwards them to both lists.
 */
package tech.quamerel.judourili.ui.tag

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.util.onClick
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
import tech.quamerel.judourili.ui.sentence.SentenceListCommonFragment
import tech.quamerel.judourili.ui.sentence.SentenceListTabView
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel
import tech.quamerel.judourili.viewmodel.TagViewModel
import javax.inject.Inject
import kotlin.math.max

/**
 * 标签
 */
class TagDetailActivity : BaseActivity(),
        SentenceListCommonFragment.SentenceListListener,
        ViewPager.OnPageChangeListener,
        SentenceListTabView.TabClickListener {

    companion object {
        /**
         * id must hold a decimal number, because onPreInit parses it with toLong; when bean is
         * non-null its own id replaces the parsed one.
         */
        fun startActivity(activity: Activity, id: String, bean: TagBean?) {
            val intent = Intent(activity, TagDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("data", bean)
            activity.startActivity(intent)
        }
    }

    private lateinit var mWhiteBackActionBarItem: ActionBarItem
    private lateinit var mBlackActionBar: ConstraintLayout
    private lateinit var mTagTabView: SentenceListTabView
    private lateinit var mTagViewPager: CustomViewPager
    private lateinit var mRefreshProgress: ProgressBar
    private lateinit var mTitleTextView: TextView
    private lateinit var mHeaderView: TagDetailHeaderView

    /**
     * 最近、精选 分页
     */
    private var latestFragment: SentenceListCommonFragment? = null
    /**
     * Both list fields stay null until the adapter asks obtainFragment for that page, so every use
     * goes through a null-safe call.
     */
    private var featuredFragment: SentenceListCommonFragment? = null

    private var pagerAdapter: TagDetailViewPagerAdapter? = null
    /**
     * Stays 0 when the intent carries neither an id nor a bean with an id.
     */
    private var tagId: Long = 0
    private var tagBean: TagBean? = null
    /**
     * 0 means the header is at rest, -headerHeight means fully collapsed, and positive values come
     * from the list being pulled down; onHeaderScrolled never passes anything below -headerHeight.
     */
    private var headerOffset = 0
    /**
     * 0 is the latest list and 1 the featured list; it changes only once the pager settles on a
     * new page, not in onPageSelected.
     */
    private var currentTab = 0
    /**
     * Records which action bar is showing, so the status bar font is re-initialised only when the
     * mode flips and not on every scroll step.
     */
    private var isActionBarBlack = false
    /**
     * True only while headerOffset equals -headerHeight exactly; passed to the other list when
     * scroll positions are synced.
     */
    private var isHeaderCollapsed = false

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * The lazy view models read viewModelFactory on first access, so they must not be touched
     * before injection sets it, or the lateinit read throws.
     */
    private val tagViewModel: TagViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(TagViewModel::class.java)
    }

    private val sentenceViewModel: SentenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SentenceViewModel::class.java)
    }

    private val reportViewModel: ReportViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ReportViewModel::class.java)
    }

    private val favouriteViewModel : FavouriteViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FavouriteViewModel::class.java)
    }

    /**
     * The one instance is handed to both lists through setHeader, so sizes written in onPreInit
     * are seen by both, whichever list is created first.
     */
    private val headerBean = HeaderBean()

    /**
     * 将Fragment同步到指定的滚动位置
     */
    private fun syncFragmentScroll() {
        /**
         * 最近、精选两个tab的滚动状态同步
         */
        if (currentTab == 0) {
            // 从最近滚动到精选
            val scrollY = latestFragment?.scrollOffset ?: 0
            // Runs when a drag starts and when a tab is clicked, before the page changes, so the
            // list being entered gets the collapsed state and the scroll offset of the list being
            // left.
            featuredFragment?.scrollToHeader(isHeaderCollapsed, scrollY)
        } else if (currentTab == 1) {
            // 从精选滚动到最近
            val scrollY = featuredFragment?.scrollOffset ?: 0
            latestFragment?.scrollToHeader(isHeaderCollapsed, scrollY)
        }
    }

    /**
     * 加载标签信息
     */
    private fun loadTag() {
        // The spinner is hidden again in both callbacks, so a failed load leaves the last bound
        // tag on screen.
        mRefreshProgress.visibility = View.VISIBLE
        tagViewModel.loadTagInfo(tagId, object : ApiCallback<TagBean> {
            override fun onSuccess(bean: TagBean) {
                mRefreshProgress.visibility = View.GONE
                bean?.let {
                    // Replaces whatever bean came from the intent and redraws the title and
                    // header.
                    tagBean = it
                    bindTagInfo()
                }
            }

            override fun onFailure(e: ApiException) {
                mRefreshProgress.visibility = View.GONE
            }
        })
    }

    override fun useDarkStatusBarFont(): Boolean = false

    /**
     * onEvent below relies on this opt-in to receive login, logout and sentence messages.
     */
    override fun usesEventBus(): Boolean {
        return true
    }

    override fun onPreInit(bundle: Bundle?) {
        super.onPreInit(bundle)
        // Views must be looked up before the adapter and tabs are wired below, since both read
        // them.
        setContentView(R.layout.activity_tag_detail)
        mTagTabView = findViewById(R.id.view_tag_detail_tab)
        mTagViewPager = findViewById(R.id.vp_tag_detail)
        mHeaderView = findViewById(R.id.view_tag_header)
        mWhiteBackActionBarItem = findViewById(R.id.view_action_bar_back_white)
        mBlackActionBar = findViewById(R.id.cl_action_bar_black)
        mRefreshProgress = findViewById(R.id.pb_action_bar_loading)
        mTitleTextView = findViewById(R.id.tv_action_bar_title)
        val blackBackView = findViewById<ActionBarItem>(R.id.view_action_bar_back_black)
        mWhiteBackActionBarItem.onClick {
            finish()
        }
        blackBackView.onClick {
            finish()
        }
        pagerAdapter = TagDetailViewPagerAdapter(supportFragmentManager).apply {
            // Paging starts enabled; onHeaderScrolled turns it off while the list is pulled down.
            mTagViewPager.canScroll = true
            // A limit of 1 with only two pages keeps both lists attached while either is shown.
            mTagViewPager.offscreenPageLimit = 1
            mTagViewPager.adapter = this
        }
        mTagViewPager.addOnPageChangeListener(this)
        val tabs = listOf(R.string.sentence_list_latest, R.string.sentence_list_featured)
        mTagTabView.setTabs(tabs)
        mTagTabView.setClickListener(this)
        // Passes the same two title resources the tab view got, so the page count (2) matches the
        // tabs.
        pagerAdapter!!.setItems(tabs)
        // The tab bar starts just below the header; updateHeaderOffset moves it up by the same
        // amount the header moves.
        mTagTabView.translationY = mHeaderView.headerHeight.toFloat()
        // A missing id gives 0; a non-numeric one throws NumberFormatException.
        tagId = intent?.getStringExtra("id")?.toLong() ?: 0
        tagBean = intent?.getParcelableExtra<TagBean>("data")
        // A bean passed in the intent wins over the "id" extra, and a null bean id falls back to
        // 0.
        tagBean?.let {
            tagId = it.id ?: 0
        }
        headerBean.apply {
            headerHeight = mHeaderView.headerHeight
            // 46dp is the height of the tab bar, stored next to the header height for the lists to
            // read.
            tabHeight = SizeUtils.dp2px(46f)
        }
        // Shows the intent's bean at once (an empty title if none was passed), then loadTag
        // refreshes it from the network.
        bindTagInfo()
        loadTag()
    }

    override fun onTagButtonClick() {
    }

    /**
     * Only the visible list moves the header. The offset is clamped at -headerHeight: with a 600px
     * header, dy -800 becomes -600 (collapsed), while dy -200 is used as is.
     */
    override fun onHeaderScrolled(index: Int, dy: Int) {
        if (index == currentTab) {
            // 注意滑动距离与ScrollY的关系
            updateHeaderOffset(max(-mHeaderView.headerHeight, dy))
            // 偏移为正时禁止滑动viewpager
            if (dy > 0) {
                // While the list is pulled down, swiping is off; shouldSelectTab also checks
                // canScroll, so tab clicks are ignored too.
                mTagViewPager.canScroll = false
            } else {
                mTagViewPager.canScroll = true
            }
        }
    }

    /**
     * position here is the index of the tapped action button (like, comment, collect, share), not
     * the item's place in the list.
     */
    override fun onSentenceClick(bean: SentenceBean?, position: Int) {
        if (bean == null) {
            return
        }
        when (position) {
            0 -> { // 点击喜欢
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                // The result is not handled here; FavouriteCallback posts it on EventBus and
                // onEvent passes it to both lists.
                favouriteViewModel.toggleFavourite(bean.uuid,
                        "sentence", FavouriteCallback(bean))
                // Reads isFavourite right after the request is sent, before any response arrives.
                if (bean.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(this, true)
                }
            }
            1 -> { // 点击评论
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                JumpRouter.openSentenceDetail(this, bean.uuid, bean)
            }
            2 -> { // 点击收藏
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                val collected = bean.isCollected
                // A null uuid is sent as an empty string and a null collected flag as false.
                JumpRouter.showCollectionChooser(supportFragmentManager, "sentence",
                        bean.uuid ?: "", collected ?: false)
            }
            3 -> { // 点击分享
                JumpRouter.shareSentence(this, bean)
            }
        }
    }

    override fun onSentenceLongClick(b: SentenceBean?) {
        if (b == null) return
        // Editable sentences get edit, copy, errata and delete; all others get report, copy and
        // errata.
        val items: Array<String> = if (b.isEditable == true) {
            arrayOf(StringUtils.getString(R.string.edit), StringUtils.getString(R.string.copy),
                    StringUtils.getString(R.string.errata), StringUtils.getString(R.string.delete))
        } else {
            arrayOf(StringUtils.getString(R.string.report), StringUtils.getString(R.string.copy),
                    StringUtils.getString(R.string.errata))
        }
        // Skips showing a dialog on an activity that is already closing.
        if (isFinishing) {
            return
        }
        ActionSheetDialog(this, items).setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(title: String, index: Int) {
                // Entries are matched by their localized title, not by index, because the two
                // menus put different items at the same positions.
                if (title == StringUtils.getString(R.string.edit)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@TagDetailActivity)
                        return
                    }
                    // Publishing can be switched off by the server config; the tip text is then
                    // forced non-null with !!.
                    if (ConfigUtil.getInstance().config?.forbiddenPublish == true) {
                        ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenPublishTips!!)
                        return
                    }
                    if (ReviewPromptState.isBindRequired()) {
                        JumpRouter.showBindDialog(this@TagDetailActivity)
                        return
                    }
                    JumpRouter.openSentenceAddWith(this@TagDetailActivity, b)
                } else if (title == StringUtils.getString(R.string.copy)) {
                    // 复制
                    val copyText = b.copyText ?: ""
                    // An empty or null copy text shows the failure toast and leaves the clipboard
                    // unchanged.
                    if (copyText.isNotEmpty()) {
                        AppUtils.copyToClipboard(this@TagDetailActivity, "sentence", copyText)
                        ToastUtils.showShort(R.string.copy_success)
                    } else {
                        ToastUtils.showShort(R.string.copy_fail)
                    }
                } else if (title == StringUtils.getString(R.string.errata)) {
                    // 勘误
                    JumpRouter.openErrataRecords(this@TagDetailActivity, "sentence",
                            b.uuid)
                } else if (title == StringUtils.getString(R.string.delete)) {
                    // 删除
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@TagDetailActivity)
                        return
                    }
                    if (isFinishing) {
                        return
                    }
                    // The sentence is deleted only after this confirm dialog returns onConfirm.
                    AlertViewDialog(this@TagDetailActivity, getString(R.string.tips),
                            getString(R.string.sentence_delete_tips),
                            getString(R.string.cancel), getString(R.string.confirm), false, false)
                            .setListener(object : AlertViewDialog.AlertViewListener {
                                override fun onConfirm() {
                                    showProgress(R.string.deleting)
                                    sentenceViewModel.delete(b.uuid, object : ApiCallback<BlankBean> {
                                        override fun onSuccess(any: BlankBean) {
                                            dismissProgress()
                                            // Flags the user's own pages for refresh, then posts
                                            // the bean's delete message so both lists here can
                                            // apply it through onEvent.
                                            GlobalData.instance.needRefreshMine = true
                                            val deleteHandleMsg = b.deleteHandleMsg
                                            EventBus.getDefault().post(MessageEvent(
                                                    MessageType.SENTENCE_HANDLE_MSG, deleteHandleMsg))
                                            ToastUtils.showShort(R.string.delete_sentence_success)
                                        }

                                        override fun onFailure(e: ApiException) {
                                            dismissProgress()
                                        }
                                    })
                                }
                            }).show()
                } else if (title == StringUtils.getString(R.string.report)) {
                    // 举报
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@TagDetailActivity)
                        return
                    }
                    // Makes sure the reasons dialog opens at most once, even if onSuccess is
                    // delivered more than once.
                    var isProcessed = false
                    showProgress(R.string.loading)
                    reportViewModel.fetchReportReasons("sentence",
                            object : ApiCallback<Response<String>> {
                        override fun onSuccess(any: Response<String>) {
                            dismissProgress()
                            val reasons = any.data
                            // No dialog is shown when the server returns no reasons or the screen
                            // is closing; the progress dialog is still dismissed first.
                            if (isProcessed || reasons == null || reasons.isEmpty() || isFinishing) {
                                return
                            }
                            isProcessed = true
                            ReportReasonDialog(this@TagDetailActivity, reasons.toTypedArray())
                                    .setListener(object : ReportReasonDialog.ReportReasonListener {
                                override fun onReasonSelected(s: String, i: Int) {
                                    // The cancel entry in the reasons list is found by its text
                                    // and sends nothing.
                                    if (s == StringUtils.getString(R.string.report_cancel)) {
                                        return
                                    }
                                    showProgress(R.string.reporting)
                                    reportViewModel.report("sentence",
                                            s, b.uuid, object : ApiCallback<BlankBean> {
                                        override fun onSuccess(any: BlankBean) {
                                            dismissProgress()
                                            // A success toast appears only if the server sent a
                                            // non-empty message.
                                            val message = any.message
                                            if (!message.isNullOrEmpty()) {
                                                ToastUtils.showShort(message)
                                            }
                                        }

                                        override fun onFailure(e: ApiException) {
                                            dismissProgress()
                                        }
                                    })
                                }

                                override fun onCancel() {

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

    override fun onTouchUp(x: Float, y: Float) {}

    /**
     * Delivered on the main thread, so the lists can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.LOGIN_MSG,
            MessageType.LOGOUT_MSG -> { // 登录或登出消息
                // After login or logout, both lists are marked to load again the next time they
                // start their initial load.
                latestFragment?.setInitialLoadPending(true)
                featuredFragment?.setInitialLoadPending(true)
            }
            MessageType.SENTENCE_HANDLE_MSG -> { // 例句增删改查消息
                // Each list receives the same payload; handleEventUpdate is called on both,
                // whichever tab is showing.
                latestFragment?.handleEventUpdate(event.data)
                featuredFragment?.handleEventUpdate(event.data)
            }
            else -> {
            }
        }
    }

    /**
     * Creates each list once and reuses it after that. Every call sets the category, listener and
     * auto-load flag again; with currentTab 0, page 0 auto-loads and page 1 waits for
     * loadInitialData when it is entered.
     */
    private fun obtainFragment(position: Int) : SentenceListCommonFragment {
        var fragment: SentenceListCommonFragment
        if (position == 0) {
            if (latestFragment == null) {
                fragment = SentenceListCommonFragment()
                latestFragment = fragment
                fragment.setHeader(headerBean)
            } else {
                fragment = latestFragment!!
            }
        } else {
            if (featuredFragment == null) {
                fragment = SentenceListCommonFragment()
                featuredFragment = fragment
                fragment.setHeader(headerBean)
            } else {
                fragment = featuredFragment!!
            }
        }
        fragment.setCategoryId(position)
        fragment.setAutoLoad(currentTab == position)
        fragment.setListener(this)
        return fragment
    }

    /**
     * Swapping tabs happens only at idle. For a swipe from 0 to 1, onPageSelected first stores 1
     * in the adapter; at idle, list 0 gets onPageReserved, currentTab becomes 1, and list 1 gets
     * loadInitialData.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // 当前停留的tab发生变化
            if (currentTab != pagerAdapter!!.getCurrentPosition()) {
                // 上一个停留的tab执行切出操作
                getFragmentAt(currentTab)?.onPageReserved()
                // 当前tab滑动之后停留
                currentTab = pagerAdapter!!.getCurrentPosition()
                // 当前tab执行切入操作
                getFragmentAt(currentTab)?.loadInitialData()
            }
        } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            // Syncs the list about to be shown as soon as the user starts dragging, so its header
            // position already matches when it comes into view.
            syncFragmentScroll()
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Only moves the indicator and records the page; currentTab waits for the idle state in
     * onPageScrollStateChanged.
     */
    override fun onPageSelected(position: Int) {
        mTagTabView.updateTabIndicator(position, true)
        pagerAdapter?.setCurrentPosition(position)
    }

    override fun onResume() {
        super.onResume()
        // Pairs with onStop: the visible list loads when the screen returns and is reserved when
        // it leaves.
        getFragmentAt(currentTab)?.loadInitialData()
    }

    override fun onStop() {
        super.onStop()
        getFragmentAt(currentTab)?.onPageReserved()
    }

    /**
     * Any position other than 0 loads the featured list. A reset caused by pull-to-refresh also
     * reloads the tag header.
     */
    override fun loadPage(position: Int, isPullingToRefresh: Boolean, reset: Boolean) {
        if (reset && isPullingToRefresh) {
            // 下拉刷新，先重新加载标签
            loadTag()
        }
        if (position == 0) {
            // Each list has its own has-more flag in the view model: isLatestHasMore here,
            // isHotHasMore for the featured list.
            tagViewModel.loadSentences(tagId, "latest", reset, object : ApiCallback<Response<SentenceBean>> {
                override fun onSuccess(any: Response<SentenceBean>) {
                    latestFragment?.onDataLoaded(reset, true,
                            any.data, tagViewModel.isLatestHasMore)
                }

                override fun onFailure(e: ApiException) {
                    // On failure the list gets null data with the success flag false and the
                    // current has-more flag.
                    latestFragment?.onDataLoaded(reset, false,
                            null, tagViewModel.isLatestHasMore)
                }
            })
        } else {
            tagViewModel.loadSentences(tagId, "featured", reset, object : ApiCallback<Response<SentenceBean>> {
                override fun onSuccess(any: Response<SentenceBean>) {
                    featuredFragment?.onDataLoaded(reset, true,
                            any.data, tagViewModel.isHotHasMore)
                }

                override fun onFailure(e: ApiException) {
                    featuredFragment?.onDataLoaded(reset, false,
                            null, tagViewModel.isHotHasMore)
                }
            })
        }
    }

    private fun bindTagInfo() {
        // A null bean gives an empty title, and the header view is handed null as well.
        mTitleTextView.text = tagBean?.name ?: ""
        mHeaderView.setTagBean(tagBean)
    }

    /**
     * 根据头部偏移更新标签栏、头部和导航栏
     */
    private fun updateHeaderOffset(offset: Int) {
        // Nothing happens when the offset is unchanged. With headerHeight 600 and imageViewHeight
        // 300, offset -150 puts the tab bar at 450, shifts the header up by 150 and sets the black
        // bar's alpha to 0.5; offset 20 leaves the header in place, passes 20 to
        // updateScrollOffset and puts the tabs at 620.
        if (offset != headerOffset) {
            headerOffset = offset
            isHeaderCollapsed = headerOffset == -mHeaderView.headerHeight
            mTagTabView.translationY = (mHeaderView.headerHeight + headerOffset).toFloat()
            if (headerOffset >= 0) {
                mHeaderView.updateScrollOffset(headerOffset)
                mHeaderView.translationY = 0f
                if (isActionBarBlack) {
                    isActionBarBlack = false
                    mWhiteBackActionBarItem.visibility = View.VISIBLE
                    mBlackActionBar.visibility = View.GONE
                    // Going back to the white bar restores light status bar text; the dark-text
                    // switch below runs only when the black bar first appears.
                    immersionBar!!.statusBarDarkFont(false, 0.2F).init()
                }
            } else {
                mHeaderView.translationY = headerOffset.toFloat()
                mBlackActionBar.alpha = -headerOffset / mHeaderView.imageViewHeight.toFloat()
                if (!isActionBarBlack) { // 切换到黑色模式
                    isActionBarBlack = true
                    mWhiteBackActionBarItem.visibility = View.GONE
                    mBlackActionBar.visibility = View.VISIBLE
                    immersionBar!!.statusBarDarkFont(true, 0.2F).init()
                }
            }
        }
    }

    override fun shouldSelectTab(index: Int): Boolean {
        // Refuses a click on the tab already shown or while paging is disabled. Otherwise it syncs
        // scroll before starting the animated page change, so the returned flag matches what was
        // done.
        return (index != currentTab && mTagViewPager.canScroll).also {
            if (it) {
                syncFragmentScroll()
                mTagViewPager.setCurrentItem(index, true)
            }
        }
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible list is resumed; items holds
     * string resource ids used as page titles.
     */
    inner class TagDetailViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val items = ArrayList<Int>()
        /**
         * Written by onPageSelected and compared with currentTab when the pager becomes idle.
         */
        private var currentPosition = 0

        fun getCurrentPosition(): Int {
            return currentPosition
        }

        fun setCurrentPosition(currentPosition: Int) {
            this.currentPosition = currentPosition
        }

        fun setItems(list: List<Int>?) {
            items.clear()
            if (list != null && list.isNotEmpty()) {
                items.addAll(list)
            }
            // Called even when the list is cleared, so the pager sees the new count at once.
            notifyDataSetChanged()
        }

        /**
         * Overridden without calling super, so the adapter never removes a page it has created,
         * and the two list fields keep pointing at live fragments.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {}

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Fragment {
            // Page creation goes through obtainFragment so the activity's fields and the adapter
            // share the same instances.
            return obtainFragment(position)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return StringUtils.getString(items[position])
        }
    }

    /**
     * Keeps the tapped bean so the favourite result can be turned into that bean's update message.
     */
    private inner class FavouriteCallback(private val bean: SentenceBean) : ApiCallback<FavouriteBean> {
        override fun onSuccess(any: FavouriteBean) {
            // Success flags the user's own pages for refresh and posts the message built with
            // true.
            GlobalData.instance.needRefreshMine = true
            val favouriteHandleMsg = bean.getFavouriteHandleMsg(true)
            EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, favouriteHandleMsg))
        }

        override fun onFailure(e: ApiException) {
            // Failure posts the message built with false and does not set the refresh flag.
            val favouriteHandleMsg = bean.getFavouriteHandleMsg(false)
            EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, favouriteHandleMsg))
        }
    }

    private fun getFragmentAt(index: Int): SentenceListCommonFragment? {
        // Only 0 and 1 map to lists; any other index gives null, which callers skip with a
        // null-safe call.
        return when(index) {
            0 -> latestFragment
            1 -> featuredFragment
            else -> null
        }
    }
}
