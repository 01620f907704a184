/*
 * Shows one reference (a source of sentences) as a collapsible header above two tabbed sentence
 * lists, "hottest" at index 0 and "latest" at index 1. Each list is a SentenceListCommonFragment
 * that reports its scroll through onHeaderScrolled; the activity then moves the header and tab bar
 * by that offset and copies it into the other list before paging. The fragments request data
 * through loadPage, which the activity serves from ReferenceViewModel before handing the results
 * back. Follow, favourite, delete and report requests go through their own view models, and
 * EventBus messages keep both lists in step with changes made elsewhere.
 */
package tech.quamerel.judourili.ui.reference

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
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
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.FollowViewModel
import tech.quamerel.judourili.viewmodel.ReferenceViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel
import java.util.ArrayList
import javax.inject.Inject
import kotlin.math.max

/**
 * Serves as the listener for the tab bar, the pager, both list fragments and the header view, so
 * all of their callbacks meet in this one class and share its scroll and page state.
 */
class ReferenceDetailActivity : BaseActivity(), UserDetailTabView.TabChangeListener,
    ViewPager.OnPageChangeListener, SentenceListCommonFragment.SentenceListListener,
    ReferenceDetailHeaderView.ClickListener, ReferenceDetailHeaderView.HeightChangeListener {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    companion object {
        /**
         * Passes the id as a string together with an optional preloaded bean. When a bean is
         * given, its id replaces the string id in onBaseCreate, so the header can render before
         * the network reply arrives.
         */
        fun startActivity(activity: Activity, id: String, bean: ReferenceBean?) {
            val intent = Intent(activity, ReferenceDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("data", bean)
            activity.startActivity(intent)
        }
    }

    private lateinit var referenceTabView: UserDetailTabView
    private lateinit var referenceViewPager: CustomViewPager
    private lateinit var headerView: ReferenceDetailHeaderView
    private lateinit var titleTextView: TextView
    private lateinit var topLineView: View

    /**
     * Each view model is created lazily on first use, so viewModelFactory must already be injected
     * by then.
     */
    private val referenceViewModel: ReferenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ReferenceViewModel::class.java)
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
     * Built on demand by getOrCreateFragment and then reused, so both the adapter and the activity
     * always talk to the same two instances.
     */
    private var hottestFragment: SentenceListCommonFragment? = null
    private var latestFragment: SentenceListCommonFragment? = null
    private var pagerAdapter: ReferenceDetailViewPagerAdapter? = null
    /**
     * Starts at 0 and is set once in onBaseCreate; every reference and sentence request uses it.
     */
    private var referenceId: Long = 0L
    private var referenceBean: ReferenceBean? = null
    /**
     * A single instance shared by both fragments, so a change to headerHeight or tabHeight here
     * reaches both lists' header rows.
     */
    private val headerBean: HeaderBean = HeaderBean()
    /**
     * Current header offset in pixels, ranging from 0 down to -headerHeight. headerCollapsed is
     * true exactly when it reaches that lower bound.
     */
    private var verticalOffset = 0
    /**
     * Index of the page the activity treats as active. It changes only once a swipe settles (see
     * onPageScrollStateChanged), not as soon as a page is selected.
     */
    private var currentPage = 0
    private var headerCollapsed = false

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        super.onBaseCreate(savedInstanceState)
        setContentView(R.layout.activity_reference_detail)
        referenceTabView = findViewById(R.id.view_reference_detail_tab)
        referenceViewPager = findViewById(R.id.vp_reference_detail)
        headerView = findViewById(R.id.view_reference_header)
        titleTextView = findViewById(R.id.tv_action_bar_title)
        topLineView = findViewById(R.id.view_top_line)
        val backActionBarItem = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val moreActionBarItem = findViewById<ActionBarItem>(R.id.view_action_bar_more)
        backActionBarItem.onClick {
            finish()
        }
        moreActionBarItem.onClick {
            showActionSheet()
        }

        // With offscreenPageLimit 1 and only two pages, both fragments stay attached, so
        // syncFragmentScroll can move the hidden list while the other is shown.
        pagerAdapter = ReferenceDetailViewPagerAdapter(supportFragmentManager)
        referenceViewPager.canScroll = true
        referenceViewPager.offscreenPageLimit = 1
        referenceViewPager.adapter = pagerAdapter
        referenceViewPager.addOnPageChangeListener(this)
        // The same resource ids feed both the tab bar and the adapter, so tab index and page index
        // line up.
        val items = listOf(R.string.hottest, R.string.latest)
        referenceTabView.setTabs(items)
        referenceTabView.setOnClickListener(this)
        pagerAdapter!!.setItems(items)
        headerView.setClickListener(this)
        headerView.setHeightChangeListener(this)
        // A missing id becomes "0". A string that is not a number makes toLong throw
        // NumberFormatException.
        referenceId = (intent?.getStringExtra("id") ?: "0").toLong()
        referenceBean = intent?.getParcelableExtra<ReferenceBean>("data")
        // A parcelled bean takes priority over the id string; a bean whose id is null leaves
        // referenceId at 0.
        if (referenceBean != null) {
            referenceId = referenceBean?.id ?: 0
        }
        // The tab bar height in pixels, stored in the shared header bean so the lists can leave
        // room for it.
        headerBean.tabHeight = SizeUtils.dp2px(44f)
        // Draws whatever bean is already known (possibly null) before loadReference fetches the
        // full data.
        updateHeaderAndTitle()
        loadReference()
    }

    /**
     * Called both at creation and after every successful fetch; a null bean gives an empty title.
     */
    private fun updateHeaderAndTitle() {
        headerView.setReferenceBean(referenceBean)
        titleTextView.text = referenceBean?.name ?: ""
    }

    /**
     * Moves the header up by the offset and keeps the tab bar pinned to its bottom edge. Example:
     * with headerHeight 300 and offset -120, the header sits at -120 and the tab bar at 180. At
     * offset -300 the header is collapsed, the tab bar sits at 0 and the top divider line appears.
     * Repeated equal offsets are skipped.
     */
    private fun updateScrollOffset(offset: Int) {
        if (offset != verticalOffset) {
            verticalOffset = offset
            headerCollapsed = verticalOffset == -headerView.headerHeight

            referenceTabView.translationY = (headerView.headerHeight + verticalOffset).toFloat()
            if (headerCollapsed) {
                topLineView.visibility = View.VISIBLE
            } else {
                topLineView.visibility = View.GONE
            }
            headerView.translationY = verticalOffset.toFloat()
        }
    }

    /**
     * Does nothing until a reference bean is available, since both menu entries need it.
     */
    private fun showActionSheet() {
        if (referenceBean == null) {
            return
        }

        if (isFinishing) {
            return
        }

        val items = arrayOf(getString(R.string.contribute), getString(R.string.errata))
        val dialog = ActionSheetDialog(this@ReferenceDetailActivity, items)
        dialog.setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(title: String, position: Int) {
                // Contributing requires a valid session, no publish ban in the remote config, and
                // no pending bind requirement, checked in that order; each failed check ends the
                // action with its own prompt.
                if (position == 0) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@ReferenceDetailActivity)
                    } else {
                        val config = ConfigUtil.getInstance().config
                        if (config?.forbiddenPublish == true) {
                            ToastUtils.showShort(config!!.forbiddenPublishTips!!)
                            return
                        }
                        if (ReviewPromptState.isBindRequired()) {
                            JumpRouter.showBindDialog(this@ReferenceDetailActivity)
                            return
                        }
                        JumpRouter.openSentenceAddFromSource(
                            this@ReferenceDetailActivity,
                            null,
                            referenceBean
                        )
                    }
                } else if (position == 1) {
                    // Errata records are keyed by the reference id converted to a string.
                    JumpRouter.openErrataRecords(
                        this@ReferenceDetailActivity,
                        "reference",
                        referenceBean!!.id.toString()
                    )
                }
            }
        })
        dialog.show()
    }

    /**
     * Despite the name, this opens a separate "more info" screen for the bean and changes nothing
     * on this screen.
     */
    override fun onDescriptionExpandChanged(bean: ReferenceBean?) {
        if (bean == null) {
            return
        }
        JumpRouter.openReferenceMoreInfo(this, bean)
    }

    /**
     * Needs a contributor uid; when it is missing the tap is ignored.
     */
    override fun onAuthorClicked(bean: ReferenceBean?) {
        if (bean?.contributor?.uid == null) {
            return
        }
        JumpRouter.openUserDetail(this, bean.contributor!!.uid!!.toString())
    }

    /**
     * Optimistic follow: the bean and header flip straight away, before the request is sent.
     */
    override fun onFollowClicked(b: ReferenceBean?) {
        b ?: return
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(this)
            return
        }
        applyFollow(b)
        // The flag sent is the state after the flip, so a bean that was unfollowed sends true. A
        // successful reply marks the mine and follow screens for refresh.
        followViewModel.followUser("reference", b.isFollowed == true, b.id ?: 0, object : ApiCallback<BlankBean> {
            override fun onSuccess(any: BlankBean) {
                GlobalData.instance.needRefreshMine = true
                GlobalData.instance.needRefreshFollow = true
            }

            // Calling applyFollow a second time flips the state back, which undoes the optimistic
            // change.
            override fun onFailure(e: ApiException) {
                applyFollow(b)
            }
        })
    }

    /**
     * Toggles from the current value, where null counts as not followed; each call inverts the
     * state.
     */
    private fun applyFollow(bean: ReferenceBean) {
        bean.subscriptionStateChanged(!(bean.isFollowed == true))
        headerView.refreshFollowInfo()
    }

    /**
     * Refuses a tap on the tab that is already active, and refuses while paging is disabled by a
     * pull-down. Otherwise it aligns the target list's scroll with the current one before
     * animating to it.
     */
    override fun allowTabChange(index: Int): Boolean {
        if (index == currentPage) {
            return false
        }
        if (!referenceViewPager.canScroll) {
            return false
        }
        syncFragmentScroll()
        referenceViewPager.setCurrentItem(index, true)
        return true
    }

    override fun usesEventBus(): Boolean {
        return true
    }

    /**
     * Fetch failures and null results are ignored, so the header keeps showing whatever bean it
     * already had.
     */
    private fun loadReference() {
        referenceViewModel.getReference(referenceId, object : ApiCallback<ReferenceBean?> {
            override fun onSuccess(bean: ReferenceBean?) {
                bean ?: return
                referenceBean = bean
                updateHeaderAndTitle()
            }

            override fun onFailure(e: ApiException) {
            }
        })
    }

    /**
     * Index 0 maps to the hottest fragment and every other index to the latest one. Each fragment
     * is created once, given the shared header bean, and told to keep its header on refresh.
     */
    private fun getOrCreateFragment(position: Int): SentenceListCommonFragment {
        var fragment = if (position != 0) {
            if (latestFragment == null) {
                latestFragment = SentenceListCommonFragment()
                latestFragment!!.setHeader(headerBean)
                latestFragment!!.setKeepHeaderWhenRefresh(true)
            }
            latestFragment
        } else {
            if (hottestFragment == null) {
                hottestFragment = SentenceListCommonFragment()
                hottestFragment!!.setHeader(headerBean)
                hottestFragment!!.setKeepHeaderWhenRefresh(true)
            }
            hottestFragment
        }
        // The category id is the page index, and loadPage and onHeaderScrolled use it to tell the
        // two lists apart.
        fragment!!.setCategoryId(position)
        // Only the fragment for the active page loads by itself; the other one waits for
        // loadInitialData when it becomes active.
        fragment.setAutoLoad(currentPage == position)
        fragment.setListener(this)
        return fragment
    }

    /**
     * Copies the visible list's scroll offset and the collapse state into the hidden list, so the
     * header lines up when the user pages across. A missing source fragment counts as offset 0.
     */
    private fun syncFragmentScroll() {
        if (currentPage == 0) {
            val offset = if (hottestFragment != null) {
                hottestFragment!!.scrollOffset
            } else {
                0
            }
            latestFragment?.scrollToHeader(headerCollapsed, offset)
        } else if (currentPage == 1) {
            val offset = if (latestFragment != null) {
                latestFragment!!.scrollOffset
            } else {
                0
            }
            hottestFragment?.scrollToHeader(headerCollapsed, offset)
        }
    }

    /**
     * Scroll reports from the hidden list are ignored, so only the visible list drives the header.
     */
    override fun onHeaderScrolled(categoryId: Int, verticalOffset: Int) {
        if (categoryId == currentPage) {
            // Clamped so the header never moves further than its own height. Example: with
            // headerHeight 300, a report of -450 is stored as -300.
            updateScrollOffset(max(-headerView.headerHeight, verticalOffset))
            // A positive raw offset, which is a pull past the top, locks horizontal paging until
            // the offset returns to zero or below.
            if (verticalOffset > 0) {
                referenceViewPager.canScroll = false
            } else {
                referenceViewPager.canScroll = true
            }
        }
    }

    /**
     * Action codes from the list: 0 favourite, 1 open detail, 2 add to collection, 3 share. Only
     * sharing works without a login.
     */
    override fun onSentenceClick(bean: SentenceBean?, action: Int) {
        bean ?: return
        when (action) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                // The event posted after the request carries the success or failure message, so
                // both lists can update or revert the sentence row through onEvent.
                favouriteViewModel.toggleFavourite(bean.uuid, "sentence", object : ApiCallback<FavouriteBean> {
                    override fun onSuccess(any: FavouriteBean) {
                        GlobalData.instance.needRefreshMine = true
                        EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, bean.getFavouriteHandleMsg(true)))
                    }

                    override fun onFailure(e: ApiException) {
                        EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, bean.getFavouriteHandleMsg(false)))
                    }
                })
                // Reads isFavourite straight after the request starts, before any callback has
                // run, so the check sees the bean's state as it is at that moment.
                if (bean.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(this, true)
                }
            }
            1 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                } else {
                    JumpRouter.openSentenceDetail(this, bean.uuid, bean)
                }
            }
            2 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                } else {
                    JumpRouter.showCollectionChooser(supportFragmentManager, "sentence", bean.uuid ?: "", bean.isCollected == true)
                }
            }
            3 -> {
                JumpRouter.shareSentence(this, bean)
            }
        }
    }

    /**
     * Editable sentences offer edit, copy, errata and delete; others offer report, copy and
     * errata.
     */
    override fun onSentenceLongClick(b: SentenceBean?) {
        b ?: return

        val items = if (b.isEditable == true) {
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

        // Checked after the items are built and before any dialog is created, so a closing
        // activity shows nothing.
        if (isFinishing) {
            return
        }
        val dialog = ActionSheetDialog(this@ReferenceDetailActivity, items)
        dialog.setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(title: String, index: Int) {
                // The choice is matched by title text, not index, because the same index means
                // different actions in the two menus.
                if (title == StringUtils.getString(R.string.edit)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@ReferenceDetailActivity)
                        return
                    }
                    val config = ConfigUtil.getInstance().config
                    if (config?.forbiddenPublish == true) {
                        ToastUtils.showShort(config!!.forbiddenPublishTips!!)
                        return
                    }
                    if (ReviewPromptState.isBindRequired()) {
                        JumpRouter.showBindDialog(this@ReferenceDetailActivity)
                        return
                    }
                    JumpRouter.openSentenceAddWith(this@ReferenceDetailActivity, b)
                } else if (title == StringUtils.getString(R.string.copy)) {
                    // An empty copy text shows a failure toast instead of writing to the
                    // clipboard.
                    val str = b.copyText
                    if (str.isNotEmpty()) {
                        AppUtils.copyToClipboard(this@ReferenceDetailActivity, "sentence", str)
                        ToastUtils.showShort(R.string.copy_success)
                    } else {
                        ToastUtils.showShort(R.string.copy_fail)
                    }
                } else if (title == StringUtils.getString(R.string.errata)) {
                    JumpRouter.openErrataRecords(this@ReferenceDetailActivity, "sentence", b.uuid)
                } else if (title == StringUtils.getString(R.string.delete)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@ReferenceDetailActivity)
                        return
                    }
                    if (isFinishing) {
                        return
                    }
                    // Deletion asks for confirmation first. On success it marks the mine screen
                    // for refresh and posts the sentence's delete message so both lists can drop
                    // the row.
                    val dialog = AlertViewDialog(this@ReferenceDetailActivity, getString(R.string.tips), getString(R.string.sentence_delete_tips), getString(R.string.cancel), getString(R.string.confirm))
                    dialog.setListener(object : AlertViewDialog.AlertViewListener {
                        override fun onConfirm() {
                            // 点击确认后的处理
                            showProgress(R.string.deleting)
                            sentenceViewModel.delete(b.uuid, object : ApiCallback<BlankBean> {
                                override fun onFailure(e: ApiException) {
                                    dismissProgress()
                                }

                                override fun onSuccess(any: BlankBean) {
                                    dismissProgress()
                                    GlobalData.instance.needRefreshMine = true
                                    EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, b.deleteHandleMsg))
                                    ToastUtils.showShort(R.string.delete_sentence_success)
                                }
                            })
                        }
                    })
                    dialog.show()
                } else if (title == StringUtils.getString(R.string.report)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@ReferenceDetailActivity)
                        return
                    }
                    // Set once the reason dialog has been shown, so a further success callback
                    // from the same fetch cannot open a second dialog.
                    var reported = false
                    showProgress(R.string.loading)
                    reportViewModel.fetchReportReasons("sentence", object : ApiCallback<Response<String>> {
                        override fun onSuccess(any: Response<String>) {
                            dismissProgress()
                            if (reported) {
                                return
                            }
                            val list = any.data
                            // An empty or missing reason list ends the report with no message to
                            // the user.
                            if (list.isNullOrEmpty()) {
                                return
                            }
                            if (isFinishing) {
                                return
                            }
                            reported = true
                            val reasonDialog = ReportReasonDialog(this@ReferenceDetailActivity, list.toTypedArray())
                            reasonDialog.setListener(object : ReportReasonDialog.ReportReasonListener {
                                override fun onReasonSelected(reason: String, index: Int) {
                                    // Selecting the cancel entry closes the dialog without sending
                                    // a report.
                                    if (reason == StringUtils.getString(R.string.report_cancel)) {
                                        return
                                    }
                                    showProgress(R.string.reporting)
                                    reportViewModel.report("sentence", reason, b.uuid, object : ApiCallback<BlankBean> {
                                        override fun onSuccess(any: BlankBean) {
                                            dismissProgress()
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

                                override fun onCancel() {}
                            })
                            reasonDialog.show()
                        }
                        override fun onFailure(e: ApiException) {
                            dismissProgress()
                        }
                    })
                }
            }
        })
        dialog.show()
    }

    override fun onTouchUp(startY: Float, translation: Float) {
    }

    /**
     * Runs on the main thread, which it must because it touches the fragments.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            // A login or logout marks both lists to reload the next time they become active, since
            // their contents may depend on the user.
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG -> {
                hottestFragment?.setInitialLoadPending(true)
                latestFragment?.setInitialLoadPending(true)
            }
            // Each list applies the change to its own rows. When the message type is "add", only
            // the latest list is also marked for a full reload.
            MessageType.SENTENCE_HANDLE_MSG -> {
                hottestFragment?.handleEventUpdate(event.data)
                latestFragment?.handleEventUpdate(event.data)
                if (event.data != null) {
                    val map = event.data
                    val type = map!!["type"] ?: ""
                    if (type == "add") {
                        latestFragment?.setInitialLoadPending(true)
                    }
                }
            }
            else -> {}
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Once the pager is idle, a changed selection pauses the old page and loads the new one,
        // in that order. A drag start first syncs the hidden list's scroll.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // 页面选择结束
            if (currentPage != pagerAdapter!!.selectedPosition) {
                getFragmentAt(currentPage)?.onPageReserved()
                currentPage = pagerAdapter!!.selectedPosition
                getFragmentAt(currentPage)?.loadInitialData()
            }
        } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            // 页面开始滚动
            syncFragmentScroll()
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Updates the tab highlight right away, but only stores the position; currentPage follows when
     * the scroll settles.
     */
    override fun onPageSelected(position: Int) {
        referenceTabView.setIndex(position)
        pagerAdapter?.selectedPosition = position
    }

    /**
     * Any index other than 0 or 1 gives null.
     */
    private fun getFragmentAt(index: Int): SentenceListCommonFragment? {
        return when (index) {
            0 -> hottestFragment
            1 -> latestFragment
            else -> null
        }
    }

    /**
     * Resumes only the active list, so the hidden list does not reload.
     */
    override fun onResume() {
        super.onResume()
        getFragmentAt(currentPage)?.loadInitialData()
    }

    /**
     * Pauses the active list; onResume restarts it.
     */
    override fun onStop() {
        super.onStop()
        getFragmentAt(currentPage)?.onPageReserved()
    }

    /**
     * The header reports its measured height. The tab bar moves below it, the shared bean records
     * the height, and both lists redraw so their header rows match. This positioning does not take
     * the current scroll offset into account.
     */
    override fun onHeightChanged(height: Int) {
        referenceTabView.translationY = height.toFloat()
        headerBean.headerHeight = height
        hottestFragment?.refreshAdapter()
        latestFragment?.refreshAdapter()
    }

    /**
     * A server load with reload set also refreshes the reference header. A server load without
     * reload shows a progress dialog instead. Every reply dismisses the progress dialog whether or
     * not one was shown.
     */
    override fun loadPage(category: Int, reload: Boolean, loadFromServer: Boolean) {
        if (loadFromServer) {
            if (reload) {
                loadReference()
            } else {
                showProgress(R.string.loading)
            }
        }
        // Category 0 asks the view model for the hot order (true) and category 1 for the latest;
        // any other category makes no request. Failures pass null data but still report the view
        // model's hasMore flag.
        if (category == 0) {
            referenceViewModel.getSentences(referenceId, true, loadFromServer, object : ApiCallback<Response<SentenceBean>> {
                override fun onSuccess(any: Response<SentenceBean>) {
                    dismissProgress()
                    hottestFragment?.onDataLoaded(loadFromServer, true, any.data, referenceViewModel.hotHasMore)
                }
                override fun onFailure(e: ApiException) {
                    dismissProgress()
                    hottestFragment?.onDataLoaded(loadFromServer, false, null, referenceViewModel.hotHasMore)
                }
            })
        } else if (category == 1) {
            referenceViewModel.getSentences(referenceId, false, loadFromServer, object : ApiCallback<Response<SentenceBean>> {
                override fun onSuccess(any: Response<SentenceBean>) {
                    dismissProgress()
                    latestFragment?.onDataLoaded(loadFromServer, true, any.data, referenceViewModel.latestHasMore)
                }
                override fun onFailure(e: ApiException) {
                    dismissProgress()
                    latestFragment?.onDataLoaded(loadFromServer, false, null, referenceViewModel.latestHasMore)
                }
            })
        }
    }

    /**
     * Only the current page's fragment is resumed. Fragment instances come from the activity's two
     * fields, not from the adapter.
     */
    inner class ReferenceDetailViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val items: MutableList<Int> = ArrayList()
        /**
         * Written by onPageSelected and read by the activity when the pager goes idle.
         */
        var selectedPosition = 0

        /**
         * Copies the given titles; a null or empty list leaves zero pages.
         */
        fun setItems(it: List<Int>?) {
            items.clear()
            if (it != null && it.size > 0) {
                items.addAll(it)
            }
            notifyDataSetChanged()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return StringUtils.getString(items[position])
        }

        // Fragments are kept alive, so nothing is destroyed here
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {

        }

        override fun getCount(): Int {
            return items.size
        }

        /**
         * Asking for the same position twice returns the same fragment, reconfigured for the
         * current page.
         */
        override fun getItem(position: Int): Fragment {
            return getOrCreateFragment(position)
        }
    }
}
