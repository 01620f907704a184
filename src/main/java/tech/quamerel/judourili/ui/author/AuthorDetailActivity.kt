/*
 * Shows one author's profile header above a two-page pager of that author's sentences: page 0
 * lists the latest, page 1 the recommended. onPreInit binds the views, reads the author from the
 * intent and builds the pager; its adapter lazily creates two SentenceListCommonFragment instances
 * that share one HeaderBean. The fragments call back into loadPage, which fetches through
 * AuthorViewModel and hands results to onDataLoaded. Scroll reports from the current page's
 * fragment move the header and tab bar and swap the white and black action bars, and the other
 * page is synced before any switch. MessageEvent posts from this screen and elsewhere are fanned
 * out to both lists.
 */
package tech.quamerel.judourili.ui.author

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

import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils

import javax.inject.Inject

import tech.quamerel.judourili.util.onClick

import tech.quamerel.judourili.event.MessageEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.HeaderBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.detail.DetailRoundView
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.search.CustomViewPager
import tech.quamerel.judourili.ui.sentence.SentenceListCommonFragment
import tech.quamerel.judourili.ui.user.UserDetailTabView
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.AuthorViewModel
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.FollowViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel

// 作者详情页

class AuthorDetailActivity : BaseActivity(), UserDetailTabView.TabChangeListener, ViewPager.OnPageChangeListener, SentenceListCommonFragment.SentenceListListener, AuthorDetailHeaderView.AuthorClickListener, AuthorDetailHeaderView.HeightChangeListener {

    /**
     * Each lazy view model below reads this factory when it is first used, so injection must
     * finish before any of them is touched.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Obtained through a ViewModelProvider owned by this activity, so the same instance is
     * returned for the activity's lifetime, including across configuration changes.
     */
    private val authorViewModel: AuthorViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(AuthorViewModel::class.java)
    }
    private val sentenceViewModel: SentenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SentenceViewModel::class.java)
    }
    private val reportViewModel: ReportViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ReportViewModel::class.java)
    }
    private val followViewModel: FollowViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FollowViewModel::class.java)
    }
    private val favouriteViewModel: FavouriteViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FavouriteViewModel::class.java)
    }

    /**
     * Bound in onPreInit; reading any of these before then throws because they are lateinit.
     */
    private lateinit var authorTabView: UserDetailTabView
    private lateinit var whiteBackActionBarItem: ActionBarItem
    private lateinit var whiteMoreActionBarItem: ActionBarItem
    private lateinit var blackActionBar: ConstraintLayout
    private lateinit var authorViewPager: CustomViewPager
    private lateinit var headerView: AuthorDetailHeaderView
    private lateinit var refreshProgress: ProgressBar
    private lateinit var titleTextView: TextView
    private lateinit var contributeView: DetailRoundView

    /**
     * Stay null until getOrCreateFragment builds them for the pager; getFragment only reads them
     * and never creates.
     */
    private var firstFragment: SentenceListCommonFragment? = null
    private var secondFragment: SentenceListCommonFragment? = null

    /**
     * One instance is handed to both fragments through setHeader, so height changes written here
     * reach both lists after refreshAdapter.
     */
    private val headerBean = HeaderBean()
    /**
     * Last applied header scroll: 0 when the header is fully shown, negative as it scrolls away,
     * never below -headerHeight after clamping in onHeaderScrolled.
     */
    private var headerOffset = 0
    /**
     * Page whose fragment drives the header; it only changes once the pager settles, in
     * onPageScrollStateChanged.
     */
    private var currentPage = 0
    private var headerCollapsed = false
    /**
     * Remembers which action-bar set is showing so visibility and status-bar font are switched
     * only on transitions, not on every scroll step.
     */
    private var blackBarShown = false

    private var pagerAdapter: AuthorDetailViewPagerAdapter? = null
    private var authorId = 0L
    private var authorBean: AuthorBean? = null

    /**
     * The white action-bar items are shown first, so status-bar text starts light;
     * updateHeaderOffset flips it when the black bar appears.
     */
    override fun useDarkStatusBarFont(): Boolean = false

    /**
     * Returning true marks this activity as an EventBus user; onEvent is its subscriber.
     */
    override fun usesEventBus(): Boolean = true

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_author_detail)

        authorTabView = findViewById(R.id.view_author_detail_tab)
        whiteBackActionBarItem = findViewById(R.id.view_action_bar_back_white)
        whiteMoreActionBarItem = findViewById(R.id.view_action_bar_more_white)
        blackActionBar = findViewById(R.id.cl_action_bar_black)
        authorViewPager = findViewById(R.id.vp_author_detail)
        headerView = findViewById(R.id.view_author_header)
        refreshProgress = findViewById(R.id.pb_action_bar_loading)
        titleTextView = findViewById(R.id.tv_action_bar_title)
        contributeView = findViewById(R.id.view_author_contribute)

        val blackBackActionBarItem: ActionBarItem = findViewById(R.id.view_action_bar_back_black)
        val blackMoreActionBarItem: ActionBarItem = findViewById(R.id.view_action_bar_more_black)

        whiteBackActionBarItem.onClick { finish() }
        whiteMoreActionBarItem.onClick { showMoreMenu() }
        contributeView.onClick { startContribute() }
        blackBackActionBarItem.onClick { finish() }
        blackMoreActionBarItem.onClick { showMoreMenu() }
        headerView.setHeightChangeListener(this)
        headerView.setClickListener(this)

        pagerAdapter = AuthorDetailViewPagerAdapter(supportFragmentManager)
        // Swiping starts enabled; onHeaderScrolled turns it off while the list reports a positive
        // offset.
        authorViewPager.canScroll = true
        // With only two pages, a limit of 1 keeps the neighbouring page alive.
        authorViewPager.setOffscreenPageLimit(1)
        authorViewPager.setAdapter(pagerAdapter)
        authorViewPager.addOnPageChangeListener(this)

        // String resource ids double as tab labels and adapter items; their order fixes index 0 as
        // latest and 1 as recommend, matching the branches in loadPage.
        val pageNames = listOf(
            R.string.latest,
            R.string.recommend
        )

        authorTabView.setTabs(pageNames)
        // The activity is registered as the tab listener; allowTabChange decides whether a tapped
        // tab actually moves the pager.
        authorTabView.setOnClickListener(this)
        pagerAdapter!!.setItems(pageNames)

        // The tab bar starts directly under the full-height header.
        authorTabView.translationY = headerView.headerHeight.toFloat()
        // A missing extra becomes "0" and so id 0; a non-numeric string makes toLong throw
        // NumberFormatException.
        authorId = (intent?.getStringExtra("id") ?: "0").toLong()
        authorBean = intent?.getParcelableExtra("data")
        // A parcelled bean overrides the string id; if its id is null the id becomes 0.
        if (authorBean != null) {
            authorId = authorBean!!.id ?: 0L
        }
        // Copied into the shared bean before the pager creates any fragment, so the first list
        // layout already leaves room for the header.
        headerBean.headerHeight = headerView.headerHeight

        // 44 dp in pixels, e.g. 132 px on a density-3.0 screen.
        headerBean.tabHeight = SizeUtils.dp2px(44.0f)

        // Shows whatever bean came with the intent at once, then refreshes it from the network.
        bindAuthorInfo()
        loadAuthor()
    }

    /**
     * Index 0 maps to the first fragment and every other index to the second; each is created once
     * and then reused. Every call reconfigures it, and only the current page gets auto-load; e.g.
     * at start currentPage is 0, so getItem(1) returns the second fragment with auto-load off.
     */
    private fun getOrCreateFragment(i: Int): SentenceListCommonFragment {
        var fragment: SentenceListCommonFragment

        if (i != 0) {
            if (secondFragment == null) {
                fragment = SentenceListCommonFragment()
                secondFragment = fragment
                secondFragment!!.setHeader(headerBean)
            }

            fragment = secondFragment!!
        } else {
            if (firstFragment == null) {
                fragment = SentenceListCommonFragment()
                firstFragment = fragment
                firstFragment!!.setHeader(headerBean)
            }

            fragment = firstFragment!!
        }

        fragment.setCategoryId(i)
        fragment.setAutoLoad(currentPage == i)
        fragment.setListener(this)

        return fragment
    }

    /**
     * Returns the cached fragment for 0 or 1 and null for any other index, without creating
     * anything.
     */
    private fun getFragment(i: Int): SentenceListCommonFragment? {
        if (i != 0) {
            if (i == 1) {
                return secondFragment
            }
            return null
        }
        return firstFragment
    }

    /**
     * Checks run in order: author known, session valid, publishing allowed, binding not required;
     * the first that fails stops the flow with its own prompt.
     */
    private fun startContribute() {
        if (authorBean == null) {
            return
        }
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(this)
            return
        }
        if (ConfigUtil.getInstance().config?.forbiddenPublish == true) {
            ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenPublishTips!!)
            return
        }
        if (ReviewPromptState.isBindRequired()) {
            JumpRouter.showBindDialog(this)
            return
        }
        JumpRouter.openSentenceAddFromSource(this, authorBean, null)
    }

    /**
     * Item 0 repeats the contribute checks; item 1 opens the errata records for this author's id.
     */
    private fun showMoreMenu() {
        if (authorBean == null) {
            return
        }
        if (isFinishing) {
            return
        }
        ActionSheetDialog(this, arrayOf(getString(R.string.contribute), getString(R.string.errata))).setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(title: String, i: Int) {
                if (i == 0) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@AuthorDetailActivity)
                        return
                    }
                    if (ConfigUtil.getInstance().config?.forbiddenPublish == true) {
                        ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenPublishTips!!)
                        return
                    }
                    if (ReviewPromptState.isBindRequired()) {
                        JumpRouter.showBindDialog(this@AuthorDetailActivity)
                        return
                    }
                    JumpRouter.openSentenceAddFromSource(this@AuthorDetailActivity, authorBean, null)
                } else if (i == 1) {
                    JumpRouter.openErrataRecords(this@AuthorDetailActivity, "author", authorBean!!.id.toString())
                }
            }
        }).show()
    }

    /**
     * A null bean leaves the title empty and is still passed to the header.
     */
    private fun bindAuthorInfo() {
        titleTextView.text = authorBean?.name ?: ""
        headerView.setAuthorBean(authorBean)
    }

    /**
     * The more button is hidden while the request runs. Failure restores it; success with a
     * non-null bean restores it and replaces the displayed author.
     */
    private fun loadAuthor() {
        refreshProgress.visibility = View.VISIBLE
        whiteMoreActionBarItem.visibility = View.GONE

        authorViewModel.getAuthorDetail(authorId, object : ApiCallback<AuthorBean?> {
            override fun onFailure(e: ApiException) {
                refreshProgress.visibility = View.GONE
                whiteMoreActionBarItem.visibility = View.VISIBLE
            }

            override fun onSuccess(data: AuthorBean?) {
                if (data != null) {
                    refreshProgress.visibility = View.GONE
                    whiteMoreActionBarItem.visibility = View.VISIBLE

                    authorBean = data
                    bindAuthorInfo()
                }
            }
        })
    }

    /**
     * Worked example with headerHeight 600 and imageViewHeight 300: offset -150 moves the header
     * up 150, puts the tab bar at 450 and sets black-bar alpha 0.5; offset -600 marks the header
     * collapsed with the tab bar at 0. Offsets of 0 or more leave the header in place and pass the
     * value to applyScrollOffset.
     */
    private fun updateHeaderOffset(i: Int) {
        if (i == headerOffset) {
            return
        }
        headerOffset = i
        // Collapsed only when the offset equals exactly minus the header height, which the clamp
        // in onHeaderScrolled makes reachable.
        headerCollapsed = headerOffset == -headerView.headerHeight
        authorTabView.translationY = (headerOffset + headerView.headerHeight).toFloat()

        if (headerOffset >= 0) {
            headerView.applyScrollOffset(headerOffset)
            headerView.translationY = 0.0f

            if (blackBarShown) {
                blackBarShown = false
                whiteBackActionBarItem.visibility = View.VISIBLE
                whiteMoreActionBarItem.visibility = View.VISIBLE
                blackActionBar.visibility = View.GONE
                immersionBar!!.statusBarDarkFont(false, 0.2f).init()
            }
        } else {
            headerView.translationY = headerOffset.toFloat()
            blackActionBar.alpha = (-headerOffset).toFloat() / headerView.imageViewHeight.toFloat()

            if (!blackBarShown) {
                blackBarShown = true
                whiteBackActionBarItem.visibility = View.GONE
                whiteMoreActionBarItem.visibility = View.GONE
                blackActionBar.visibility = View.VISIBLE
                immersionBar!!.statusBarDarkFont(true, 0.2f).init()
            }
        }
    }

    /**
     * Flips the follow state locally and redraws the header; onFollowClick uses it both for the
     * optimistic update and to roll back.
     */
    private fun toggleFollow(bean: AuthorBean) {
        bean.subscriptionStateChanged(!(bean.isFollowed == true))
        headerView.updateFollowInfo()
    }

    /**
     * Gives the page about to appear the visible page's scroll offset and collapsed state, so its
     * list lines up with the header; e.g. on page 0 with offset 200, the second fragment receives
     * scrollToHeader(collapsed, 200).
     */
    private fun syncFragmentScroll() {
        when (currentPage) {
            0 -> secondFragment?.scrollToHeader(headerCollapsed, firstFragment?.scrollOffset ?: 0)
            1 -> firstFragment?.scrollToHeader(headerCollapsed, secondFragment?.scrollOffset ?: 0)
            else -> {
            }
        }
    }

    /**
     * i is the reporting page and i2 its offset; reports from the off-screen page are ignored. The
     * offset is clamped, so with headerHeight 600 a report of -800 becomes -600. A positive offset
     * disables swiping between pages.
     */
    override fun onHeaderScrolled(i: Int, i2: Int) {
        if (i == currentPage) {
            updateHeaderOffset(maxOf(-headerView.headerHeight, i2))
            if (i2 > 0) {
                authorViewPager.canScroll = false
            } else {
                authorViewPager.canScroll = true
            }
        }
    }

    /**
     * Tapping the current tab or tapping while swiping is disabled returns false and changes
     * nothing; otherwise the target page is synced before the pager moves.
     */
    override fun allowTabChange(i: Int): Boolean {
        if (i == currentPage) {
            return false
        }

        if (authorViewPager.canScroll) {
            syncFragmentScroll()
            authorViewPager.setCurrentItem(i, true)
            return true
        }

        return false
    }

    /**
     * i selects the action: 0 favourite, 1 open detail, 2 add to a collection, 3 share. Share is
     * the only one that needs no session.
     */
    override fun onSentenceClick(bean: SentenceBean?, i: Int) {
        if (bean == null) {
            return
        }
        when (i) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                favouriteViewModel.toggleFavourite(
                    bean.uuid,
                    "sentence",
                    object : ApiCallback<FavouriteBean> {
                        override fun onFailure(e: ApiException) {
                            // Failure and success both post SENTENCE_HANDLE_MSG, differing only in
                            // the flag; onEvent routes it back to both lists.
                            val messageEvent = MessageEvent(MessageType.SENTENCE_HANDLE_MSG, bean.getFavouriteHandleMsg(false))
                            EventBus.getDefault().post(messageEvent)
                        }
                        override fun onSuccess(data: FavouriteBean) {
                            GlobalData.instance.needRefreshMine = true
                            val messageEvent = MessageEvent(MessageType.SENTENCE_HANDLE_MSG, bean.getFavouriteHandleMsg(true))
                            EventBus.getDefault().post(messageEvent)
                        }
                    }
                )
                // Read right after the request is issued, not inside its callback.
                if (bean.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(this, true)
                }
            }
            1 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                JumpRouter.openSentenceDetail(this, bean.uuid, bean)
            }
            2 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                // A missing uuid is passed as an empty string and a missing collected flag as
                // false.
                JumpRouter.showCollectionChooser(
                    supportFragmentManager,
                    "sentence",
                    bean.uuid ?: "",
                    bean.isCollected ?: false
                )
            }
            3 -> JumpRouter.shareSentence(this, bean)
        }
    }

    /**
     * Editable sentences get edit, copy, errata and delete; others get report, copy and errata.
     * Because the two lists differ in order, the choice is matched by its localized title rather
     * than its index.
     */
    override fun onSentenceLongClick(sentence: SentenceBean?) {
        if (sentence == null) {
            return
        }
        val items = if (sentence.isEditable == true) {
            arrayOf(
                StringUtils.getString(R.string.edit),
                StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.errata),
                StringUtils.getString(R.string.delete)
            )
        } else {
            arrayOf(
                StringUtils.getString(R.string.report),
                StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.errata)
            )
        }

        if (isFinishing) {
            return
        }
        ActionSheetDialog(this, items).setListener(object : ActionSheetDialog.ActionSheetListener {

            override fun onItemSelected(title: String, i: Int) {
                val isEdit = title == StringUtils.getString(R.string.edit)
                if (isEdit) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@AuthorDetailActivity)
                        return
                    }
                    if (ConfigUtil.getInstance().config?.forbiddenPublish == true) {
                        ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenPublishTips!!)
                        return
                    }
                    if (ReviewPromptState.isBindRequired()) {
                        JumpRouter.showBindDialog(this@AuthorDetailActivity)
                        return
                    }
                    JumpRouter.openSentenceAddWith(this@AuthorDetailActivity, sentence)
                } else if (title == StringUtils.getString(R.string.copy)) {
                    val content = sentence.copyText
                    // An empty copy text copies nothing and shows the failure toast.
                    if (content.isNotEmpty()) {
                        AppUtils.copyToClipboard(this@AuthorDetailActivity, "sentence", content)
                        ToastUtils.showShort(R.string.copy_success)
                    } else {
                        ToastUtils.showShort(R.string.copy_fail)
                    }
                } else if (title == StringUtils.getString(R.string.errata)) {
                    JumpRouter.openErrataRecords(this@AuthorDetailActivity, "sentence", sentence.uuid)
                } else if (title == StringUtils.getString(R.string.delete)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@AuthorDetailActivity)
                        return
                    }
                    if (isFinishing) {
                        return
                    }
                    // Only onConfirm acts; cancelling the dialog deletes nothing.
                    AlertViewDialog(
                        this@AuthorDetailActivity,
                        getString(R.string.tips),
                        getString(R.string.sentence_delete_tips),
                        getString(R.string.cancel),
                        getString(R.string.confirm)
                    ).setListener(object : AlertViewDialog.AlertViewListener {
                        override fun onConfirm() {
                            showProgress(R.string.deleting)
                            sentenceViewModel.delete(sentence.uuid, object : ApiCallback<BlankBean> {
                                override fun onFailure(e: ApiException) {
                                    dismissProgress()
                                }

                                // Success marks the user's own pages for refresh and posts the
                                // delete message, which onEvent forwards to both lists.
                                override fun onSuccess(data: BlankBean) {
                                    dismissProgress()
                                    GlobalData.instance.needRefreshMine = true
                                    val messageEvent = MessageEvent(MessageType.SENTENCE_HANDLE_MSG, sentence.deleteHandleMsg)
                                    EventBus.getDefault().post(messageEvent)
                                    ToastUtils.showShort(R.string.delete_sentence_success)
                                }
                            })
                        }
                    }).show()
                } else if (title == StringUtils.getString(R.string.report)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@AuthorDetailActivity)
                        return
                    }
                    // Local to this menu choice; it stops the reason dialog from opening a second
                    // time if onSuccess runs again.
                    var reported = false
                    showProgress(R.string.loading)
                    reportViewModel.fetchReportReasons("sentence", object : ApiCallback<Response<String>> {
                        override fun onFailure(e: ApiException) {
                            dismissProgress()
                        }

                        override fun onSuccess(data: Response<String>) {
                            dismissProgress()
                            // The null-safe comparison is true when the reason list is null or
                            // empty, so no dialog opens in either case, nor once the activity is
                            // finishing.
                            if (reported || data.data?.isEmpty() != false || isFinishing) {
                                return
                            }
                            reported = true

                            ReportReasonDialog(this@AuthorDetailActivity, data.data!!.toTypedArray()).setListener(object : ReportReasonDialog.ReportReasonListener {
                                override fun onCancel() {
                                }

                                override fun onReasonSelected(s: String, i: Int) {
                                    // Picking the reason that equals the report_cancel string
                                    // sends nothing.
                                    if (s != StringUtils.getString(R.string.report_cancel)) {
                                        showProgress(R.string.reporting)
                                        reportViewModel.report("sentence", s, sentence.uuid, object : ApiCallback<BlankBean> {
                                            override fun onFailure(e : ApiException) {
                                                dismissProgress()
                                            }

                                            override fun onSuccess(data: BlankBean) {
                                                dismissProgress()
                                                // The server's message is shown only when it is
                                                // present and non-empty.
                                                if (data.message?.isNotEmpty() == true) {
                                                    ToastUtils.showShort(data.message!!)
                                                }
                                            }
                                        })
                                    }
                                }
                            }).show()
                        }
                    })
                }
            }
        }).show()
    }

    override fun onCreatorClick(bean: AuthorBean?) {
        // Requires a contributor with a uid; otherwise the click does nothing.
        if (bean?.contributor?.uid == null) {
            return
        }
        JumpRouter.openUserDetail(this, bean.contributor!!.uid.toString())
    }

    override fun onFollowersClick(bean: AuthorBean?) {
    }

    override fun onDescriptionToggle(bean: AuthorBean?) {
        if (bean == null) {
            return
        }
        JumpRouter.openAuthorMoreInfo(this, bean)
    }

    override fun onTouchUp(x: Float, y: Float) {
    }

    /**
     * Runs on the main thread. Login or logout marks both lists to reload; a sentence message goes
     * to both lists, and an "add" message also marks the latest list to reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.LOGIN_MSG,
            MessageType.LOGOUT_MSG -> {
                firstFragment?.setInitialLoadPending(true)
                secondFragment?.setInitialLoadPending(true)
            }
            MessageType.SENTENCE_HANDLE_MSG -> {
                firstFragment?.handleEventUpdate(event.data)
                secondFragment?.handleEventUpdate(event.data)
                // A payload without a "type" key is treated as an empty type and triggers no
                // reload.
                if (event.data != null && ((event.data!!["type"] ?: "") == "add")) {
                    firstFragment?.setInitialLoadPending(true)
                }
            }
            else -> {
            }
        }
    }

    /**
     * State 0 is idle and state 1 is dragging. Swiping from page 0 to 1: onPageSelected stores 1;
     * at idle currentPage 0 differs, so the first fragment is reserved, currentPage becomes 1 and
     * the second loads its initial data. Dragging syncs the hidden page first.
     */
    override fun onPageScrollStateChanged(i: Int) {
        if (i == 0) {
            if (currentPage != pagerAdapter!!.selectedIndex) {
                getFragment(currentPage)?.onPageReserved()
                currentPage = pagerAdapter!!.selectedIndex
                getFragment(currentPage)?.loadInitialData()
            }
        } else if (i == 1) {
            syncFragmentScroll()
        }
    }

    override fun onPageScrolled(i: Int, f: Float, i2: Int) {
    }

    /**
     * Only records the selection; currentPage waits until the pager is idle.
     */
    override fun onPageSelected(i: Int) {
        authorTabView.setIndex(i)
        pagerAdapter?.selectedIndex = i
    }

    /**
     * Lifecycle changes are forwarded to the current page's fragment only.
     */
    override fun onResume() {
        super.onResume()
        getFragment(currentPage)?.loadInitialData()
    }

    override fun onStop() {
        super.onStop()
        getFragment(currentPage)?.onPageReserved()
    }

    override fun loadPage(i: Int, withHeader: Boolean, refresh: Boolean) {
        // The double negation reduces to refresh && withHeader: only a header-level refresh also
        // reloads the author.
        if (!(!refresh || !withHeader)) {
            loadAuthor()
        }

        // Page 0 requests latest sentences and page 1 hot ones. The has-more flag is read from the
        // view model when the response arrives, and a failure passes a null list with success
        // false.
        when (i) {
            0 -> {
                authorViewModel.loadSentences(authorId, false, refresh, object : ApiCallback<Response<SentenceBean>> {
                    override fun onFailure(e: ApiException) {
                        firstFragment?.onDataLoaded(refresh, false, null, authorViewModel.latestHasMore)
                    }

                    override fun onSuccess(data: Response<SentenceBean>) {
                        firstFragment?.onDataLoaded(refresh, true, data.data, authorViewModel.latestHasMore)
                    }
                })
            }
            1 -> {
                authorViewModel.loadSentences(authorId, true, refresh, object : ApiCallback<Response<SentenceBean>> {
                    override fun onFailure(e: ApiException) {
                        secondFragment?.onDataLoaded(refresh, false, null, authorViewModel.hotHasMore)
                    }

                    override fun onSuccess(data: Response<SentenceBean>) {
                        secondFragment?.onDataLoaded(refresh, true, data.data, authorViewModel.hotHasMore)
                    }
                })
            }
        }
    }

    /**
     * Called when the header's height changes. Example: new height 620 with offset -100 puts the
     * tab bar at 520.
     */
    override fun onHeightChanged(i: Int) {
        headerBean.headerHeight = i
        firstFragment?.refreshAdapter()
        secondFragment?.refreshAdapter()
        authorTabView.translationY = (i + headerOffset).toFloat()
    }

    /**
     * Optimistic update: the state flips before the request, the request carries the new state,
     * and failure flips it back; e.g. not followed becomes followed, followUser gets true, and an
     * error restores not followed.
     */
    override fun onFollowClick(bean: AuthorBean?) {
        if (bean == null) {
            return
        }
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(this)
            return
        }
        toggleFollow(bean)
        // A null author id is sent as 0.
        followViewModel.followUser("author", bean.isFollowed == true, bean.id ?: 0L, object : ApiCallback<BlankBean> {
            override fun onFailure(e: ApiException) {
                toggleFollow(bean)
            }

            override fun onSuccess(data: BlankBean) {
                GlobalData.instance.needRefreshMine = true
                GlobalData.instance.needRefreshFollow = true
            }
        })
    }

    /**
     * Only the current page's fragment is resumed. destroyItem does nothing, so pages leaving the
     * offscreen window are not detached.
     */
    inner class AuthorDetailViewPagerAdapter(
        fragmentManager: FragmentManager
    ) : FragmentPagerAdapter(
        fragmentManager,
        FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
        private var items: ArrayList<Int> = ArrayList()
        /**
         * Written by onPageSelected and read by onPageScrollStateChanged to detect a settled page
         * change.
         */
        var selectedIndex = 0

        override fun destroyItem(viewGroup: ViewGroup, i: Int, any: Any) {}

        /**
         * A null or empty list leaves the pager with zero pages.
         */
        fun setItems(list: List<Int>?) {
            items.clear()
            if (list != null && list.size > 0) {
                items.addAll(list)
            }
            notifyDataSetChanged()
        }

        override fun getCount(): Int = items.size

        /**
         * Delegates to the activity so that both pages use the cached fragment fields.
         */
        override fun getItem(i: Int): Fragment = getOrCreateFragment(i)

        /**
         * Items are string resource ids, resolved to text here.
         */
        override fun getPageTitle(i: Int): CharSequence? = StringUtils.getString(items[i])
    }

    companion object Launcher {

        /**
         * The id is passed as a string to match the parsing in onPreInit; a non-null bean takes
         * precedence over it there.
         */
        fun startActivity(activity: Activity, id: String, bean: AuthorBean?) {
            val intent = Intent(activity, AuthorDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("data", bean)
            activity.startActivity(intent)
        }
    }
}
