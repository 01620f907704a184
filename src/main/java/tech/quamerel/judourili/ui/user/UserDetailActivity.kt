/*
 * Shows one user's profile as a collapsible header above a three-page pager, where every page is a
 * UserDetailListBaseFragment reporting scroll, paging and item taps back to this activity.
 * onBaseCreate wires the views, the pager and the tabs, reads the "uid" extra and calls loadUser,
 * whose result decides whether the pager unlocks and which fragment loads its first page.
 * Fragments ask loadPage for later pages; the activity routes each request to a view model by
 * content type and returns the result through onDataLoaded. Scroll offsets from the active
 * fragment move the header and tab strip and swap the white and black action bars, and
 * syncFragmentScroll aligns the hidden fragments before a page change. Deletes and favourites post
 * EventBus messages that return through onEvent to the matching fragment.
 */
package tech.quamerel.judourili.ui.user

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
import tech.quamerel.judourili.util.ViewClickHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import javax.inject.Inject
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.PlaceholderBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.guide.GuideComponent
import tech.quamerel.judourili.ui.search.CustomViewPager
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.CollectionViewModel
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.FollowViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel
import tech.quamerel.judourili.viewmodel.StatusViewModel
import tech.quamerel.judourili.viewmodel.UserViewModel

/**
 * One activity serves as the listener for the header, the tab view, the pager and every list
 * fragment. All scroll, paging and item callbacks therefore meet here and share the fields below.
 * The header offset, the active page and the loaded user live in this class and are pushed out to
 * the views and fragments rather than kept by each fragment.
 */
class UserDetailActivity :
    BaseActivity(),
    ViewPager.OnPageChangeListener,
    UserDetailListBaseFragment.UserDetailListener,
    UserDetailTabView.TabChangeListener,
    UserDetailHeaderView.HeightChangeListener,
    UserDetailHeaderView.ClickListener {
    private lateinit var rootConstraintLayout: ConstraintLayout
    /**
     * The white back and more items show while the header is at or below its rest position;
     * updateScrollOffset hides them and shows blackActionBar once the header moves up, and back
     * again on the way down.
     */
    private lateinit var whiteBackActionBarItem: ActionBarItem
    private lateinit var blackActionBar: ConstraintLayout
    private lateinit var userTabView: UserDetailTabView
    private lateinit var userViewPager: CustomViewPager
    /**
     * Visible only while a loadUser request is pending; both of its callbacks hide it again.
     */
    private lateinit var refreshProgress: ProgressBar
    /**
     * Holds the nickname, written by refreshHeader; empty while no user is loaded.
     */
    private lateinit var titleTextView: TextView
    private lateinit var headerView: UserDetailHeaderView
    private lateinit var whiteMoreItem: ActionBarItem
    private lateinit var blackMoreItem: ActionBarItem
    /**
     * Each fragment field stays null until the pager asks getTabFragment for that page, and is
     * then reused on every later request. Every use elsewhere goes through ?. or a null check,
     * because callbacks and events can arrive before the pager has built a page.
     */
    private var dynamicFragment: UserDetailListBaseFragment? = null
    private var sentenceFragment: UserDetailListBaseFragment? = null
    private var collectionFragment: UserDetailListBaseFragment? = null
    /**
     * Created once in onBaseCreate; the !! uses in onPageScrollStateChanged rely on that having
     * run first.
     */
    private var viewPagerAdapter: UserDetailViewPagerAdapter? = null
    /**
     * Must be injected before any view model below is first read, otherwise Kotlin throws
     * UninitializedPropertyAccessException at that read.
     */
    @Inject lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Each view model is built on first use from the injected factory with this activity as owner,
     * so repeated reads return the same instance for the activity's lifetime.
     */
    private val userViewModel by lazy { ViewModelProvider(this, viewModelFactory)[UserViewModel::class.java] }
    private val sentenceViewModel by lazy { ViewModelProvider(this, viewModelFactory)[SentenceViewModel::class.java] }
    private val statusViewModel by lazy { ViewModelProvider(this, viewModelFactory)[StatusViewModel::class.java] }
    private val reportViewModel by lazy { ViewModelProvider(this, viewModelFactory)[ReportViewModel::class.java] }
    private val followViewModel by lazy { ViewModelProvider(this, viewModelFactory)[FollowViewModel::class.java] }
    private val collectionViewModel by lazy { ViewModelProvider(this, viewModelFactory)[CollectionViewModel::class.java] }
    private val favouriteViewModel by lazy { ViewModelProvider(this, viewModelFactory)[FavouriteViewModel::class.java] }
    /**
     * Vertical offset of the header in pixels, taken from the active fragment and clamped below at
     * -headerHeight. Zero or positive means the header is fully shown and the value goes to
     * setCoverOffset; a negative value pushes the header up by that amount.
     */
    private var scrollOffset: Int = 0
    /**
     * Position in tabTypes of the fragment that currently drives the header and receives lifecycle
     * loads. It changes only when the pager settles idle on a new page, not in onPageSelected, so
     * mid-swipe callbacks still see the old page.
     */
    private var currentIndex: Int = 0
    /**
     * True exactly when the header is pushed fully up (scrollOffset == -headerHeight);
     * syncFragmentScroll passes it to the hidden fragments.
     */
    private var headerCollapsed: Boolean = false
    /**
     * Records which action bar set is showing, so the visibility swap and status bar font change
     * run only when the header crosses zero and not on every scroll step.
     */
    private var blackBarShown: Boolean = false
    /**
     * Parsed from the "uid" extra in onBaseCreate; a missing extra gives 0. It is used for every
     * request on this screen, including follow requests.
     */
    private var userId: Long = 0L
    /**
     * Null until the first loadUser success with a non-null bean; a banned or closed user is
     * stored only after its fields are blanked.
     */
    private var user: UserBean? = null
    /**
     * Set by the fragment through onCateChanged and read only when the next collection page is
     * requested; storing it does not reload anything.
     */
    private var category: String = ""
    /**
     * String resource ids doubling as tab labels and as content type keys. Their order fixes the
     * pager positions 0, 1 and 2, and getFragmentAt, syncFragmentScroll and getTabFragment all
     * switch on these ids.
     */
    private lateinit var tabTypes: List<Int>

    /**
     * Entry point for other screens; the uid travels as a String extra.
     */
    companion object COMPANION {
        fun startActivity(
            activity: Activity,
            uid: String?,
        ) {
            // onBaseCreate parses this extra with toLong, so a uid that is not a number throws
            // NumberFormatException there. A null uid reads back as null and falls back to "0".
            val lIntent = Intent(activity, UserDetailActivity::class.java)
            lIntent.putExtra("uid", uid)
            activity.startActivity(lIntent)
        }
    }

    /**
     * The views must be looked up before the listeners are wired, and the tabs and adapter items
     * set before the header is refreshed and loadUser starts. Both loadUser callbacks touch
     * refreshProgress, the pager and the tab view, so those must already exist.
     */
    override fun onBaseCreate(savedInstanceState: Bundle?) {
        super.onBaseCreate(savedInstanceState)

        // setContentView has to run before any findViewById below, or each lookup returns null and
        // the lateinit assignment fails.
        setContentView(R.layout.activity_user_detail)
        rootConstraintLayout = findViewById(R.id.cl_root_container)
        whiteBackActionBarItem = findViewById(R.id.view_action_bar_back_white)
        blackActionBar = findViewById(R.id.cl_action_bar_black)
        userTabView = findViewById(R.id.view_user_detail_tab)
        userViewPager = findViewById(R.id.vp_user_detail)
        refreshProgress = findViewById(R.id.pb_action_bar_loading)
        titleTextView = findViewById(R.id.tv_action_bar_title)
        headerView = findViewById(R.id.view_user_header)
        whiteMoreItem = findViewById(R.id.view_action_bar_more_white)
        blackMoreItem = findViewById(R.id.view_action_bar_more_black)
        val blackBackActionBarItem =
            findViewById<ActionBarItem>(R.id.view_action_bar_back_black)

        // Both back items finish the screen and both more items open the same menu, so the two
        // bars behave alike whichever one updateScrollOffset is showing.
        ViewClickHelper.setOnClick(whiteBackActionBarItem) {
            finish()
        }
        ViewClickHelper.setOnClick(whiteMoreItem) {
            showMoreMenu()
        }
        ViewClickHelper.setOnClick(blackMoreItem) {
            showMoreMenu()
        }
        ViewClickHelper.setOnClick(blackBackActionBarItem) {
            finish()
        }

        // Header height changes and follower, following and badge taps come back through the
        // HeightChangeListener and ClickListener methods of this class.
        headerView.setHeightChangeListener(this)
        headerView.setClickListener(this)

        viewPagerAdapter = UserDetailViewPagerAdapter(supportFragmentManager)
        // The pager starts locked against swipes. onScrollChanged and loadUser unlock it only once
        // a user is loaded who is not banned.
        userViewPager.canScroll = false
        // A limit of 2 with three pages keeps every page's fragment attached, so switching pages
        // never rebuilds a list or loses its scroll position.
        userViewPager.setOffscreenPageLimit(2)
        userViewPager.setAdapter(viewPagerAdapter)
        userViewPager.addOnPageChangeListener(this)

        // Position 0 is R.string.dynamic, 1 is R.string.sentence and 2 is
        // R.string.user_collection.
        tabTypes = listOf(R.string.dynamic, R.string.sentence, R.string.user_collection)
        userTabView.setTabs(tabTypes)
        // The tab view calls back into allowTabChange below, which can refuse a tap while the
        // pager is locked.
        userTabView.setOnClickListener(this)
        // Gives the adapter its three pages; getCount returns 0 until this line runs.
        viewPagerAdapter!!.setItems(tabTypes)

        // With scrollOffset still 0, the tab strip sits directly below the full header, the same
        // position updateScrollOffset computes at offset 0.
        userTabView.translationY = headerView.headerHeight.toFloat()

        // A missing intent or extra both fall back to "0", so userId is 0 rather than failing.
        val lIntent = intent ?: null
        val lUid = lIntent?.getStringExtra("uid") ?: "0"
        this.userId = lUid.toLong()

        // With user still null this clears the title and leaves both more items visible until the
        // request in loadUser returns.
        refreshHeader()
        // Refresh user data from network
        loadUser()
    }

    /**
     * Pushes the new header height to every fragment so that list padding matches it, then places
     * the tab strip with the current offset applied. For example, a height of 600 with
     * scrollOffset -200 puts the tab strip at 400.
     */
    override fun onHeightChanged(height: Int) {
        dynamicFragment?.updateHeaderHeight(height)
        sentenceFragment?.updateHeaderHeight(height)
        collectionFragment?.updateHeaderHeight(height)
        userTabView.translationY = (height + scrollOffset).toFloat()
    }

    /**
     * Passes the activity's userId together with the header's bean, which may be null before the
     * first load.
     */
    override fun onFollowingsClick(user: UserBean?) {
        JumpRouter.openFollowing(this, userId, user)
    }

    override fun onFollowersClick(user: UserBean?) {
        JumpRouter.openFollowers(this, userId, user)
    }

    /**
     * Returns true only for a different page while the pager is unlocked; otherwise the tab view
     * is told the change was refused. The hidden fragments are aligned while currentIndex still
     * names the old page, so they copy the offset of the page being left.
     */
    override fun allowTabChange(index: Int): Boolean {
        if (index != currentIndex && userViewPager.canScroll) {
            syncFragmentScroll()
            userViewPager.setCurrentItem(index, true)
            return true
        }
        return false
    }

    /**
     * Only the fragment at currentIndex moves the header; scroll reports from the hidden pages are
     * ignored. A content type missing from tabTypes gives indexOf -1, which never matches. For
     * example, with headerHeight 600 a scrollY of -750 is clamped to -600 and collapses the
     * header.
     */
    override fun onScrollChanged(
        contentType: Int,
        scrollY: Int,
    ) {
        val lIndex = tabTypes.indexOf(contentType)
        if (lIndex == currentIndex) {
            val lHeight = maxOf(-headerView.headerHeight, scrollY)
            updateScrollOffset(lHeight)
            // Swiping between pages is allowed only while the list is not pulled past its top
            // (scrollY of 0 or less), a user is loaded and that user is not banned.
            if (scrollY > 0 || user == null || user?.isBaned == true) {
                userViewPager.canScroll = false
            } else {
                userViewPager.canScroll = true
            }
        }
    }

    /**
     * Only stored here; the next loadPage for the collection tab sends it.
     */
    override fun onCateChanged(cate: String) {
        category = cate
    }

    /**
     * The menu depends on isEditable: edit, copy, errata and delete for the sentence's owner,
     * otherwise report, copy and errata. The listener matches the chosen label text against the
     * same string resources, so the labels must stay distinct from one another.
     */
    override fun onSentenceClick(b: SentenceBean?) {
        val bean = b ?: return
        val lItems =
            if (bean.isEditable == true) {
                arrayOf(
                    StringUtils.getString(R.string.edit),
                    StringUtils.getString(R.string.copy),
                    StringUtils.getString(R.string.errata),
                    StringUtils.getString(R.string.delete),
                )
            } else {
                arrayOf(
                    StringUtils.getString(R.string.report),
                    StringUtils.getString(R.string.copy),
                    StringUtils.getString(R.string.errata),
                )
            }
        // No dialog is created once the activity is finishing, since its window is about to go.
        if (!isFinishing) {
            ActionSheetDialog(this, lItems)
                .setListener(
                    object : ActionSheetDialog.ActionSheetListener {
                        override fun onItemSelected(
                            content: String,
                            position: Int,
                        ) {
                            if (content == StringUtils.getString(R.string.edit)) {
                                // Editing needs a valid session, then a publish switch that is off
                                // in the remote config, then no pending bind requirement, in that
                                // order. Each failed check shows its own prompt instead of the
                                // editor.
                                if (UserSessionUtil.isSessionValid()) {
                                    val lConfig = ConfigUtil.Companion.getInstance().config
                                    if (lConfig?.forbiddenPublish == true) {
                                        ToastUtils.showShort(lConfig.forbiddenPublishTips!!)
                                    } else if (ReviewPromptState.Companion.isBindRequired()) {
                                        JumpRouter.showBindDialog(this@UserDetailActivity)
                                    } else {
                                        JumpRouter.openSentenceAddWith(this@UserDetailActivity, bean)
                                    }
                                } else {
                                    JumpRouter.openLogin(this@UserDetailActivity)
                                }
                            } else if (content == StringUtils.getString(R.string.copy)) {
                                // An empty copyText shows the copy_fail toast and leaves the
                                // clipboard untouched.
                                val lCopyText = bean.copyText
                                if (lCopyText.isNotEmpty()) {
                                    AppUtils.copyToClipboard(this@UserDetailActivity, "sentence", lCopyText)
                                    ToastUtils.showShort(R.string.copy_success)
                                } else {
                                    ToastUtils.showShort(R.string.copy_fail)
                                }
                            } else if (content == StringUtils.getString(R.string.errata)) {
                                JumpRouter.openErrataRecords(this@UserDetailActivity, "sentence", bean.uuid)
                            } else if (content == StringUtils.getString(R.string.delete)) {
                                if (UserSessionUtil.isSessionValid()) {
                                    if (!isFinishing) {
                                        // Deletion asks for confirmation first. On success
                                        // needRefreshMine is set and SENTENCE_HANDLE_MSG is posted
                                        // with bean.deleteHandleMsg, which onEvent passes to
                                        // sentenceFragment so the list can update. A failure only
                                        // removes the progress dialog.
                                        AlertViewDialog(
                                            this@UserDetailActivity,
                                            getString(R.string.tips),
                                            getString(R.string.sentence_delete_tips),
                                            getString(R.string.cancel),
                                            getString(R.string.confirm),
                                        )
                                            .setListener(
                                                object : AlertViewDialog.AlertViewListener {
                                                    override fun onConfirm() {
                                                        showProgress(R.string.deleting)
                                                        sentenceViewModel.delete(
                                                            bean.uuid,
                                                            object : ApiCallback<BlankBean> {
                                                                override fun onFailure(e: ApiException) {
                                                                    dismissProgress()
                                                                }

                                                                override fun onSuccess(any: BlankBean) {
                                                                    dismissProgress()
                                                                    GlobalData.instance.needRefreshMine = true
                                                                    val lMsg = bean.deleteHandleMsg
                                                                    EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, lMsg))
                                                                    ToastUtils.showShort(R.string.delete_sentence_success)
                                                                }
                                                            },
                                                        )
                                                    }
                                                },
                                            ).show()
                                    }
                                } else {
                                    JumpRouter.openLogin(this@UserDetailActivity)
                                }
                            } else if (content == StringUtils.getString(R.string.report)) {
                                if (UserSessionUtil.isSessionValid()) {
                                    // Shared by the callback below so that the reason dialog
                                    // appears at most once per tap even if onSuccess runs again.
                                    // It turns true only after a dialog is shown, so a response
                                    // with no reasons leaves it false.
                                    var lHasHandledResp = false
                                    showProgress(R.string.loading)
                                    reportViewModel.fetchReportReasons(
                                        "sentence",
                                        object : ApiCallback<tech.quamerel.judourili.model.Response<String>> {
                                            override fun onFailure(e: ApiException) {
                                                dismissProgress()
                                            }

                                            override fun onSuccess(any: tech.quamerel.judourili.model.Response<String>) {
                                                dismissProgress()
                                                if (!lHasHandledResp) {
                                                    val lReasons = any.data
                                                    // Null or empty reasons, or a finishing activity,
                                                    // end the flow silently after the progress dialog is
                                                    // dismissed.
                                                    if (lReasons?.isNotEmpty() == true && !isFinishing) {
                                                        ReportReasonDialog(this@UserDetailActivity, lReasons.toTypedArray())
                                                            .setListener(
                                                                object : ReportReasonDialog.ReportReasonListener {
                                                                    override fun onReasonSelected(
                                                                        reason: String,
                                                                        index: Int,
                                                                    ) {
                                                                        // Choosing the cancel label closes the flow without
                                                                        // sending a report.
                                                                        if (reason == StringUtils.getString(R.string.report_cancel)) {
                                                                            return
                                                                        }
                                                                        showProgress(R.string.reporting)
                                                                        reportViewModel.report(
                                                                            "sentence",
                                                                            reason,
                                                                            bean.uuid,
                                                                            object : ApiCallback<BlankBean> {
                                                                                override fun onFailure(e: ApiException) {
                                                                                    dismissProgress()
                                                                                }

                                                                                override fun onSuccess(any: BlankBean) {
                                                                                    dismissProgress()
                                                                                    // The server's message is shown only when it is
                                                                                    // non-empty; otherwise a successful report gives no
                                                                                    // feedback.
                                                                                    val lMessage = any.message
                                                                                    if (!lMessage.isNullOrEmpty()) {
                                                                                        ToastUtils.showShort(lMessage)
                                                                                    }
                                                                                }
                                                                            },
                                                                        )
                                                                    }

                                                                    override fun onCancel() {
                                                                    }
                                                                },
                                                            ).show()
                                                        lHasHandledResp = true
                                                    }
                                                }
                                            }
                                        },
                                    )
                                } else {
                                    JumpRouter.openLogin(this@UserDetailActivity)
                                }
                            }
                        }
                    },
                ).show()
        }
    }

    /**
     * Action codes: 0 favourite, 1 comment, 2 collection, 3 share; any other value does nothing.
     * Every code except share sends a user without a valid session to login.
     */
    override fun onSentenceAction(
        b: SentenceBean?,
        action: Int,
    ) {
        val bean = b ?: return
        when (action) {
            // favourite
            0 -> {
                if (UserSessionUtil.isSessionValid()) {
                    // Both outcomes post SENTENCE_HANDLE_MSG, with getFavouriteHandleMsg(true) on
                    // success and (false) on failure, so sentenceFragment hears about it either
                    // way through onEvent. Only success sets needRefreshMine.
                    favouriteViewModel.toggleFavourite(
                        bean.uuid,
                        "sentence",
                        object : ApiCallback<FavouriteBean> {
                            override fun onFailure(e: ApiException) {
                                val lMsg = bean.getFavouriteHandleMsg(false)
                                EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, lMsg))
                            }

                            override fun onSuccess(any: FavouriteBean) {
                                GlobalData.instance.needRefreshMine = true
                                val lMsg = bean.getFavouriteHandleMsg(true)
                                EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, lMsg))
                            }
                        },
                    )
                    // Read right after the request is issued and before its callback runs, so it
                    // reflects the bean's state at that moment.
                    if (bean.isFavourite == true) {
                        JumpRouter.showMarkDialogIfNeeded(this, true)
                    }
                } else {
                    JumpRouter.openLogin(this)
                }
            }
            // comment
            1 -> {
                if (UserSessionUtil.isSessionValid()) {
                    JumpRouter.openSentenceDetail(this, bean.uuid, bean)
                } else {
                    JumpRouter.openLogin(this)
                }
            }
            // collection
            2 -> {
                if (UserSessionUtil.isSessionValid()) {
                    // A null uuid is sent as an empty string; isCollected decides the chooser's
                    // initial state.
                    JumpRouter.showCollectionChooser(
                        supportFragmentManager,
                        "sentence",
                        bean.uuid ?: "",
                        bean.isCollected == true,
                    )
                } else {
                    JumpRouter.openLogin(this)
                }
            }
            // share
            3 -> {
                // Sharing is the one action that needs no session.
                JumpRouter.shareSentence(this, bean)
            }
        }
    }

    /**
     * Acts when the user is neither banned nor closed, or is already followed, so a follow on such
     * an account can still be undone. For the viewer's own profile it opens the profile screen
     * instead of following.
     */
    override fun onFollowClick(b: UserBean?) {
        val bean = b ?: return
        if ((bean.isBaned != true && bean.isClosed != true) || bean.isFollowed == true) {
            if (bean.isSelf == true) {
                JumpRouter.openProfile(this)
            } else {
                if (UserSessionUtil.isSessionValid()) {
                    // The change is optimistic: the bean flips first and lIsFollow reads the new
                    // state. Starting from not followed, the bean becomes followed and true is
                    // sent; a failure calls toggleFollow again, which puts the bean and header
                    // back to not followed.
                    toggleFollow(bean)
                    val lIsFollow = bean.isFollowed == true
                    // The request names the activity's userId rather than an id read from the
                    // bean.
                    followViewModel.followUser(
                        "user",
                        lIsFollow,
                        userId,
                        object : ApiCallback<BlankBean> {
                            override fun onFailure(e: ApiException) {
                                toggleFollow(bean)
                            }

                            override fun onSuccess(any: BlankBean) {
                            }
                        },
                    )
                } else {
                    JumpRouter.openLogin(this)
                }
            }
        }
    }

    /**
     * Same flow as onSentenceClick but without edit or errata. A status is identified by its
     * numeric id as a string, and a null id is sent as "0".
     */
    override fun onStatusClick(b: StatusBean?) {
        val bean = b ?: return
        val lItems =
            if (bean.isEditable == true) {
                arrayOf(
                    StringUtils.getString(R.string.copy),
                    StringUtils.getString(R.string.delete),
                )
            } else {
                arrayOf(
                    StringUtils.getString(R.string.report),
                    StringUtils.getString(R.string.copy),
                )
            }
        if (!isFinishing) {
            ActionSheetDialog(this, lItems)
                .setListener(
                    object : ActionSheetDialog.ActionSheetListener {
                        override fun onItemSelected(
                            content: String,
                            position: Int,
                        ) {
                            if (content == StringUtils.getString(R.string.copy)) {
                                val lCopyText = bean.copyText
                                if (lCopyText.isNotEmpty()) {
                                    AppUtils.copyToClipboard(this@UserDetailActivity, "status", lCopyText)
                                    ToastUtils.showShort(R.string.copy_success)
                                } else {
                                    ToastUtils.showShort(R.string.copy_fail)
                                }
                            } else if (content == StringUtils.getString(R.string.delete)) {
                                if (UserSessionUtil.isSessionValid()) {
                                    if (!isFinishing) {
                                        AlertViewDialog(
                                            this@UserDetailActivity,
                                            getString(R.string.tips),
                                            getString(R.string.status_delete_tips),
                                            getString(R.string.cancel),
                                            getString(R.string.confirm),
                                        )
                                            .setListener(
                                                object : AlertViewDialog.AlertViewListener {
                                                    override fun onConfirm() {
                                                        showProgress(R.string.deleting)
                                                        // Success posts STATUS_HANDLE_MSG, which onEvent
                                                        // routes to dynamicFragment, and sets
                                                        // needRefreshMine; a failure only removes the
                                                        // progress dialog.
                                                        statusViewModel.delete(
                                                            (bean.id ?: 0L).toString(),
                                                            object : ApiCallback<BlankBean> {
                                                                override fun onFailure(e: ApiException) {
                                                                    dismissProgress()
                                                                }

                                                                override fun onSuccess(any: BlankBean) {
                                                                    dismissProgress()
                                                                    GlobalData.instance.needRefreshMine = true
                                                                    val lMsg = bean.deleteHandleMsg
                                                                    EventBus.getDefault().post(MessageEvent(MessageType.STATUS_HANDLE_MSG, lMsg))
                                                                    ToastUtils.showShort(R.string.delete_status_success)
                                                                }
                                                            },
                                                        )
                                                    }
                                                },
                                            ).show()
                                    }
                                } else {
                                    JumpRouter.openLogin(this@UserDetailActivity)
                                }
                            } else if (content == StringUtils.getString(R.string.report)) {
                                if (UserSessionUtil.isSessionValid()) {
                                    // Same single-dialog guard as the sentence report flow, here
                                    // with the "status" type and the status id.
                                    var lHasHandledResp = false
                                    showProgress(R.string.loading)
                                    reportViewModel.fetchReportReasons(
                                        "status",
                                        object : ApiCallback<tech.quamerel.judourili.model.Response<String>> {
                                            override fun onFailure(e: ApiException) {
                                                dismissProgress()
                                            }

                                            override fun onSuccess(any: tech.quamerel.judourili.model.Response<String>) {
                                                dismissProgress()
                                                if (!lHasHandledResp) {
                                                    val lReasons = any.data
                                                    if (lReasons?.isNotEmpty() == true && !isFinishing) {
                                                        ReportReasonDialog(this@UserDetailActivity, lReasons.toTypedArray())
                                                            .setListener(
                                                                object : ReportReasonDialog.ReportReasonListener {
                                                                    override fun onReasonSelected(
                                                                        reason: String,
                                                                        index: Int,
                                                                    ) {
                                                                        if (reason == StringUtils.getString(R.string.report_cancel)) {
                                                                            return
                                                                        }
                                                                        showProgress(R.string.reporting)
                                                                        reportViewModel.report(
                                                                            "status",
                                                                            reason,
                                                                            (bean.id ?: 0L).toString(),
                                                                            object : ApiCallback<BlankBean> {
                                                                                override fun onFailure(e: ApiException) {
                                                                                    dismissProgress()
                                                                                }

                                                                                override fun onSuccess(any: BlankBean) {
                                                                                    dismissProgress()
                                                                                    val lMessage = any.message
                                                                                    if (!lMessage.isNullOrEmpty()) {
                                                                                        ToastUtils.showShort(lMessage)
                                                                                    }
                                                                                }
                                                                            },
                                                                        )
                                                                    }

                                                                    override fun onCancel() {
                                                                    }
                                                                },
                                                            ).show()
                                                        lHasHandledResp = true
                                                    }
                                                }
                                            }
                                        },
                                    )
                                } else {
                                    JumpRouter.openLogin(this@UserDetailActivity)
                                }
                            }
                        }
                    },
                ).show()
        }
    }

    /**
     * Opens the member page only when UserSessionUtil.isBindPhone() is false; otherwise the tap
     * does nothing.
     */
    override fun onBadgeClick() {
        if (!UserSessionUtil.isBindPhone()) {
            JumpRouter.openMember(this, "profile_button")
        }
    }

    /**
     * Codes 0 favourite, 1 comment and 3 share; there is no collection case for statuses, so 2 and
     * any other value do nothing.
     */
    override fun onStatusAction(
        b: StatusBean?,
        action: Int,
    ) {
        val bean = b ?: return
        when (action) {
            // favourite
            0 -> {
                if (UserSessionUtil.isSessionValid()) {
                    // Both outcomes post STATUS_HANDLE_MSG so dynamicFragment can update the item;
                    // only success sets needRefreshMine.
                    favouriteViewModel.toggleFavourite(
                        (bean.id ?: 0L).toString(),
                        "status",
                        object : ApiCallback<FavouriteBean> {
                            override fun onFailure(e: ApiException) {
                                val lMsg = bean.getFavouriteHandleMsg(false)
                                EventBus.getDefault().post(MessageEvent(MessageType.STATUS_HANDLE_MSG, lMsg))
                            }

                            override fun onSuccess(any: FavouriteBean) {
                                GlobalData.instance.needRefreshMine = true
                                val lMsg = bean.getFavouriteHandleMsg(true)
                                EventBus.getDefault().post(MessageEvent(MessageType.STATUS_HANDLE_MSG, lMsg))
                            }
                        },
                    )
                    if (bean.isFavourite == true) {
                        JumpRouter.showMarkDialogIfNeeded(this, true)
                    }
                } else {
                    JumpRouter.openLogin(this)
                }
            }
            // comment
            1 -> {
                if (UserSessionUtil.isSessionValid()) {
                    // A null id opens detail with "0".
                    JumpRouter.openStatusDetail(this, (bean.id ?: 0L).toString(), bean)
                } else {
                    JumpRouter.openLogin(this)
                }
            }
            // share
            3 -> {
                JumpRouter.shareStatus(this, bean)
            }
        }
    }

    /**
     * onEvent below is an EventBus subscriber on the main thread.
     */
    override fun usesEventBus(): Boolean = true

    /**
     * Light status bar text matches the white bar shown at rest; updateScrollOffset switches to
     * dark text once the black bar appears.
     */
    override fun useDarkStatusBarFont(): Boolean = false

    /**
     * With no user loaded both more items stay visible. They are hidden only for a banned or
     * closed user the viewer does not follow, the same accounts onFollowClick ignores.
     */
    private fun updateMoreItemVisibility() {
        val user = this.user
        if (user == null) {
            whiteMoreItem.visibility = View.VISIBLE
            blackMoreItem.visibility = View.VISIBLE
            return
        }
        if (user.isBaned == true || user.isClosed == true) {
            if (user.isFollowed != true) {
                whiteMoreItem.visibility = View.GONE
                blackMoreItem.visibility = View.GONE
                return
            }
        }
        whiteMoreItem.visibility = View.VISIBLE
        blackMoreItem.visibility = View.VISIBLE
    }

    /**
     * Called before loading with a null user and after every successful load, so the title, header
     * and more items always reflect the same bean.
     */
    private fun refreshHeader() {
        val user = this.user
        titleTextView.text = user?.nickname ?: ""
        headerView.setUserBean(user)
        updateMoreItemVisibility()
    }

    /**
     * Unchanged offsets return at once, so repeated scroll reports cost nothing. For example, with
     * headerHeight 600 and imageViewHeight 300 an offset of -150 moves the header up 150, puts the
     * tab strip at 450 and sets the black bar's alpha to 0.5.
     */
    private fun updateScrollOffset(scrollOffset: Int) {
        if (scrollOffset != this.scrollOffset) {
            this.scrollOffset = scrollOffset
            headerCollapsed = scrollOffset == -headerView.headerHeight
            userTabView.translationY = (headerView.headerHeight + this.scrollOffset).toFloat()
            // At zero or above the header stays in place and the value goes to setCoverOffset. The
            // bar swap runs only on the transition, guarded by blackBarShown.
            if (this.scrollOffset >= 0) {
                headerView.setCoverOffset(this.scrollOffset)
                headerView.translationY = 0f
                if (blackBarShown) {
                    blackBarShown = false
                    whiteBackActionBarItem.visibility = View.VISIBLE
                    whiteMoreItem.visibility = View.VISIBLE
                    blackActionBar.visibility = View.GONE
                    immersionBar!!.statusBarDarkFont(false, 0.2f).init()
                }
            } else {
                // Below zero the header slides up with the list, and the black bar fades in as the
                // header image scrolls away.
                headerView.translationY = this.scrollOffset.toFloat()
                blackActionBar.alpha = -this.scrollOffset.toFloat() / headerView.imageViewHeight
                if (!blackBarShown) {
                    blackBarShown = true
                    whiteBackActionBarItem.visibility = View.GONE
                    whiteMoreItem.visibility = View.GONE
                    blackActionBar.visibility = View.VISIBLE
                    immersionBar!!.statusBarDarkFont(true, 0.2f).init()
                }
            }
        }
    }

    /**
     * Tells the active page to load its first page on every resume; only the page at currentIndex
     * is asked.
     */
    override fun onResume() {
        super.onResume()
        getFragmentAt(currentIndex)?.loadFirstPage()
    }

    /**
     * Only the active page receives emptyHook when the screen stops.
     */
    override fun onStop() {
        super.onStop()
        getFragmentAt(currentIndex)?.emptyHook()
    }

    /**
     * Clears both GuideComponent flags that showSelfGuide and showHeaderGuide set, so neither
     * stays set after this screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        GuideComponent.Companion.setGuideCompleted(false)
        GuideComponent.Companion.setHighlightEnabled(false)
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int,
    ) {
    }

    /**
     * Only records the target page. Lifecycle calls wait until onPageScrollStateChanged sees the
     * pager idle.
     */
    override fun onPageSelected(position: Int) {
        userTabView.setIndex(position)
        viewPagerAdapter?.setSelectedIndex(position)
    }

    /**
     * When the pager settles on a new page, the old page gets emptyHook, currentIndex moves and
     * the new page loads its first page, in that order. When a drag starts, the hidden pages are
     * aligned to the current header offset first.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (currentIndex != viewPagerAdapter!!.getSelectedIndex()) {
                getFragmentAt(currentIndex)?.emptyHook()
                currentIndex = viewPagerAdapter!!.getSelectedIndex()
                getFragmentAt(currentIndex)?.loadFirstPage()
            }
        } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            syncFragmentScroll()
        }
    }

    /**
     * A fragment asks for data here by its content type.
     */
    override fun loadPage(
        contentType: Int,
        isFirstPage: Boolean,
        isRefresh: Boolean,
    ) {
        // Refresh user data when user pulls to refresh
        if (isRefresh && isFirstPage) {
            loadUser()
        }
        // Only later pages are fetched here, and only once a user is loaded who is not banned. A
        // first-page request that is not a refresh does nothing in this method.
        if (!isFirstPage && user != null && user?.isBaned != true) {
            when (contentType) {
                R.string.dynamic -> {
                    // Each callback hands the fragment a success flag, the data (null on failure)
                    // and the view model's hasMore flag as it stands when the callback runs. A
                    // fragment that is still null drops the result.
                    userViewModel.loadStatusById(
                        userId,
                        isRefresh,
                        object : ApiCallback<tech.quamerel.judourili.model.Response<StatusBean>> {
                            override fun onFailure(e: ApiException) {
                                dismissProgress()
                                if (dynamicFragment != null) {
                                    dynamicFragment!!.onDataLoaded(
                                        isRefresh,
                                        false,
                                        null,
                                        userViewModel.hasMoreStatus,
                                    )
                                }
                            }

                            override fun onSuccess(any: tech.quamerel.judourili.model.Response<StatusBean>) {
                                dismissProgress()
                                if (dynamicFragment != null) {
                                    dynamicFragment!!.onDataLoaded(
                                        isRefresh,
                                        true,
                                        any.data,
                                        userViewModel.hasMoreStatus,
                                    )
                                }
                            }
                        },
                    )
                }
                R.string.sentence -> {
                    userViewModel.loadSentencesById(
                        userId,
                        isRefresh,
                        object : ApiCallback<tech.quamerel.judourili.model.Response<SentenceBean>> {
                            override fun onFailure(e: ApiException) {
                                dismissProgress()
                                if (sentenceFragment != null) {
                                    sentenceFragment!!.onDataLoaded(
                                        isRefresh,
                                        false,
                                        null,
                                        userViewModel.hasMoreSentence,
                                    )
                                }
                            }

                            override fun onSuccess(any: tech.quamerel.judourili.model.Response<SentenceBean>) {
                                dismissProgress()
                                if (sentenceFragment != null) {
                                    sentenceFragment!!.onDataLoaded(
                                        isRefresh,
                                        true,
                                        any.data,
                                        userViewModel.hasMoreSentence,
                                    )
                                }
                            }
                        },
                    )
                }
                R.string.user_collection -> {
                    // Sends the category last stored by onCateChanged, which may still be empty.
                    collectionViewModel.loadCollections(
                        isRefresh,
                        userId,
                        category,
                        object : ApiCallback<tech.quamerel.judourili.model.Response<CollectionBean>> {
                            override fun onFailure(e: ApiException) {
                                dismissProgress()
                                if (collectionFragment != null) {
                                    collectionFragment!!.onDataLoaded(
                                        isRefresh,
                                        false,
                                        null,
                                        collectionViewModel.hasMore,
                                    )
                                }
                            }

                            override fun onSuccess(any: tech.quamerel.judourili.model.Response<CollectionBean>) {
                                dismissProgress()
                                if (collectionFragment != null) {
                                    collectionFragment!!.onDataLoaded(
                                        isRefresh,
                                        true,
                                        any.data,
                                        collectionViewModel.hasMore,
                                    )
                                }
                            }
                        },
                    )
                }
            }
        }
    }

    /**
     * Shows at most once per install, tracked by the SP flag, and not while another highlight is
     * active. The flag is set before the guide is built, so a second call during display returns
     * early; onDismissed records the guide as shown and clears the flag.
     */
    private fun showHeaderGuide() {
        if (SPUtil.getInstance().isUserEditGuideShowed()) {
            return
        }
        if (GuideComponent.Companion.isHighlightEnabled()) {
            return
        }
        GuideComponent.Companion.setHighlightEnabled(true)
        val lParams =
            object : GuideComponent.GuideSpec() {
                override fun getTargetCorner(): Int = 48

                override fun getTargetWidthPadding(
                    targetWidth: Int,
                    tipsWidth: Int,
                ): Int {
                    // This centres the tips inside a box of width SizeUtils.dp2px(40f). If that box is 120
                    // and tipsWidth is 80, the padding is 20.
                    return (SizeUtils.dp2px(40f) - tipsWidth) / 2
                }

                override fun getTargetHeightPadding(
                    targetHeight: Int,
                    tipsHeight: Int,
                ): Int {
                    // Centres the tips vertically in the same SizeUtils.dp2px(40f) box: with a box
                    // of 120 and tipsHeight 80 the padding is 20.
                    return (SizeUtils.dp2px(40f) - tipsHeight) / 2
                }

                override fun getTargetOffsetX(
                    tipsWidth: Int,
                    tipsHeight: Int,
                ): Int {
                    return (SizeUtils.dp2px(40f) - tipsHeight) / 2
                }

                override fun getTargetOffsetY(
                    targetHeight: Int,
                    tipsHeight: Int,
                ): Int {
                    return (SizeUtils.dp2px(40f) - tipsHeight) / 2
                }

                override fun getRightMargin(
                    targetWidth: Int,
                    tipsWidth: Int,
                ): Int {
                    // This is the target width plus the box's spare width, minus a small SizeUtils.dp2px(4f)
                    // inset. With targetWidth 300, a box of 120, tips of 80 and an inset of 12, it
                    // gives 328.
                    return targetWidth + (SizeUtils.dp2px(40f) - tipsWidth) -
                        SizeUtils.dp2px(4f)
                }

                override fun getOffsetY(
                    targetHeight: Int,
                    tipsHeight: Int,
                ): Int {
                    return -37
                }

                override fun getTipsHeight(): Int {
                    return SizeUtils.dp2px(98f)
                }

                override fun getTipsWidth(): Int {
                    return SizeUtils.dp2px(200f)
                }

                override fun getTargetRadius(): Int {
                    return SizeUtils.dp2px(20f)
                }

                override fun getOverlayColor(): Int = 4

                override fun getImageResource(): Int {
                    return R.drawable.ic_guide_user_edit
                }

                override fun onDismissed() {
                    SPUtil.getInstance().setUserEditGuideShowed(true)
                    GuideComponent.Companion.setHighlightEnabled(false)
                }
            }
        // The highlight is anchored to the header's follow button.
        GuideComponent(headerView.getFollowButton(), this, lParams)
    }

    /**
     * Runs only when userId equals UserSessionUtil.getLastLoginTime(). Once the info guide has
     * been shown it moves straight on to showHeaderGuide. Otherwise guideCompleted blocks a second
     * copy while this guide is up.
     */
    private fun showSelfGuide() {
        if (userId != UserSessionUtil.getLastLoginTime()) {
            return
        }
        if (SPUtil.getInstance().isUserInfoGuideShowed()) {
            showHeaderGuide()
            return
        }
        if (GuideComponent.Companion.isGuideCompleted()) {
            return
        }
        GuideComponent.Companion.setGuideCompleted(true)
        val lParams =
            object : GuideComponent.GuideSpec() {
                override fun getTargetCorner(): Int = 32

                override fun getTargetOffsetX(
                    tipsWidth: Int,
                    tipsHeight: Int,
                ): Int {
                    // Shifts the target left by half the tips width; tips 600 wide give -300.
                    return -tipsWidth / 2
                }

                override fun getTargetOffsetY(
                    targetHeight: Int,
                    tipsHeight: Int,
                ): Int {
                    return -targetHeight / 2
                }

                override fun getTargetWidthPadding(
                    targetWidth: Int,
                    tipsWidth: Int,
                ): Int {
                    return -tipsWidth / 2
                }

                override fun getTargetHeightPadding(
                    targetHeight: Int,
                    tipsHeight: Int,
                ): Int {
                    return -tipsHeight / 2
                }

                override fun getOffsetY(
                    targetHeight: Int,
                    tipsHeight: Int,
                ): Int {
                    return 79
                }

                override fun getTipsHeight(): Int {
                    return SizeUtils.dp2px(158f)
                }

                override fun getTipsWidth(): Int {
                    return SizeUtils.dp2px(236f)
                }

                override fun getOverlayColor(): Int = 2

                override fun getImageResource(): Int {
                    return R.drawable.ic_guide_user_info
                }

                // Dismissal records the guide as shown, clears guideCompleted and chains straight
                // to the header guide.
                override fun onDismissed() {
                    SPUtil.getInstance().setUserInfoGuideShowed(true)
                    GuideComponent.Companion.setGuideCompleted(false)
                    showHeaderGuide()
                }
            }
        // The info guide is attached to the whole root layout rather than to a single view.
        GuideComponent(rootConstraintLayout, this, lParams)
    }

    /**
     * Runs on every focus change, gaining or losing; the SP flags and the GuideComponent flags
     * stop the guides from stacking up.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        showSelfGuide()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        // A profile change reloads the user. Status and sentence messages, including the ones this
        // screen posts after deletes and favourites, go to the fragment of the matching type.
        // Login and logout mark only the first two fragments for a fresh first load; the
        // collection fragment is left as it is.
        when (event.type) {
            MessageType.PROFILE_CHANGED_MSG -> loadUser()
            MessageType.STATUS_HANDLE_MSG -> dynamicFragment?.handleStatusEvent(event.data)
            MessageType.SENTENCE_HANDLE_MSG -> sentenceFragment?.handleSentenceEvent(event.data)
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG -> {
                dynamicFragment?.setFirstLoad(true)
                sentenceFragment?.setFirstLoad(true)
            }
            else -> {
            }
        }
    }

    /**
     * Reads the active page's scroll offset and applies it, with headerCollapsed, to the other two
     * pages so they line up with the shared header when they come into view. A page that is still
     * null contributes an offset of 0.
     */
    private fun syncFragmentScroll() {
        when (tabTypes[currentIndex]) {
            R.string.dynamic -> {
                var lOffset = 0
                if (dynamicFragment != null) {
                    lOffset = dynamicFragment!!.currentScrollOffset()
                }
                sentenceFragment?.scrollToHeader(headerCollapsed, lOffset)
                collectionFragment?.scrollToHeader(headerCollapsed, lOffset)
            }
            R.string.sentence -> {
                var lOffset = 0
                if (sentenceFragment != null) {
                    lOffset = sentenceFragment!!.currentScrollOffset()
                }
                dynamicFragment?.scrollToHeader(headerCollapsed, lOffset)
                collectionFragment?.scrollToHeader(headerCollapsed, lOffset)
            }
            R.string.user_collection -> {
                var lOffset = 0
                if (collectionFragment != null) {
                    lOffset = collectionFragment!!.currentScrollOffset()
                }
                dynamicFragment?.scrollToHeader(headerCollapsed, lOffset)
                sentenceFragment?.scrollToHeader(headerCollapsed, lOffset)
            }
        }
    }

    /**
     * Maps a pager position to its fragment through tabTypes; an unknown content type gives null,
     * and a position outside tabTypes throws.
     */
    private fun getFragmentAt(position: Int): UserDetailListBaseFragment? =
        when (tabTypes[position]) {
            R.string.dynamic -> dynamicFragment
            R.string.sentence -> sentenceFragment
            R.string.user_collection -> collectionFragment
            else -> null
        }

    /**
     * Flips the follow state, then refreshes the more items and the header counts from the same
     * bean; calling it twice restores the original state.
     */
    private fun toggleFollow(bean: UserBean) {
        bean.followStateChanged(bean.isFollowed != true)
        updateMoreItemVisibility()
        headerView.updateUserStats()
    }

    /**
     * Shows the spinner and hides the white more item while waiting. A failure only hides the
     * spinner and leaves the previous user in place, and a null bean on success likewise changes
     * nothing else.
     */
    private fun loadUser() {
        refreshProgress.visibility = View.VISIBLE
        whiteMoreItem.visibility = View.GONE
        userViewModel.loadUserInfo(
            userId,
            object : ApiCallback<UserBean?> {
                override fun onFailure(e: ApiException) {
                    refreshProgress.visibility = View.GONE
                }

                override fun onSuccess(bean: UserBean?) {
                    refreshProgress.visibility = View.GONE
                    if (bean != null) {
                        user = bean
                        // 禁用或注销用户清空个人信息
                        if (user?.isBaned == true || user?.isClosed == true) {
                            user?.isMember = false
                            user?.isYearMember = false
                            user?.gender = null
                            user?.profileBanner = null
                            user?.avatar = null
                            user?.isSelf = false
                            user?.likesCount = 0
                            user?.followersCount = 0
                            user?.followingsCount = 0
                            user?.description = StringUtils.getString(R.string.user_default_desc)
                        }
                        // 被禁用用户处理
                        if (user?.isBaned == true) {
                            user?.nickname = StringUtils.getString(R.string.user_nickname_baned)
                            val lPlaceholder = PlaceholderBean()
                            lPlaceholder.icon = R.drawable.ic_user_baned
                            lPlaceholder.title = StringUtils.getString(R.string.user_baned_title)
                            lPlaceholder.tips = StringUtils.getString(R.string.user_baned_tips)
                            val lPlaceholders = ArrayList<PlaceholderBean>()
                            lPlaceholders.add(lPlaceholder)
                            dynamicFragment?.onDataLoaded(true, true, lPlaceholders, false)
                        } else {
                            // For any other user the pager unlocks, all three fragments are marked
                            // for a first load, and only the page at currentIndex actually loads
                            // now; the others load when they become active.
                            userViewPager.canScroll = true
                            userTabView.visibility = View.VISIBLE
                            when (tabTypes[currentIndex]) {
                                R.string.dynamic -> {
                                    dynamicFragment?.setFirstLoad(true)
                                    dynamicFragment?.loadFirstPage()
                                    sentenceFragment?.setFirstLoad(true)
                                    collectionFragment?.setFirstLoad(true)
                                }
                                R.string.sentence -> {
                                    dynamicFragment?.setFirstLoad(true)
                                    sentenceFragment?.setFirstLoad(true)
                                    sentenceFragment?.loadFirstPage()
                                    collectionFragment?.setFirstLoad(true)
                                }
                                R.string.user_collection -> {
                                    dynamicFragment?.setFirstLoad(true)
                                    sentenceFragment?.setFirstLoad(true)
                                    collectionFragment?.setFirstLoad(true)
                                    collectionFragment?.loadFirstPage()
                                }
                            }
                        }
                        // Runs for banned and normal users alike, so every fragment and the header
                        // work from the same bean.
                        dynamicFragment?.updateUser(user)
                        sentenceFragment?.updateUser(user)
                        collectionFragment?.updateUser(user)
                        refreshHeader()
                    }
                }
            },
        )
    }

    /**
     * Nothing opens until a user is loaded. The menu has exactly one entry: edit for the viewer's
     * own profile, unfollow when already followed, otherwise follow.
     */
    private fun showMoreMenu() {
        val user = this.user ?: return
        if (!isFinishing) {
            val menuItems =
                if (user.isSelf == true) {
                    arrayOf(StringUtils.getString(R.string.profileEdit))
                } else if (user.isFollowed == true) {
                    arrayOf(StringUtils.getString(R.string.unfollowUser))
                } else {
                    arrayOf(StringUtils.getString(R.string.followUser))
                }
            ActionSheetDialog(this, menuItems)
                .setListener(
                    object : ActionSheetDialog.ActionSheetListener {
                        override fun onItemSelected(
                            content: String,
                            position: Int,
                        ) {
                            // Every entry that acts goes through onFollowClick: for the viewer's
                            // own profile it opens the profile screen, otherwise it toggles the
                            // follow state.
                            if (content == StringUtils.getString(R.string.profileEdit)) {
                                onFollowClick(this@UserDetailActivity.user)
                            } else if (content == StringUtils.getString(R.string.report) ||
                                content == StringUtils.getString(R.string.blackList)
                            ) {
                            } else if (content == StringUtils.getString(R.string.unfollowUser)) {
                                onFollowClick(this@UserDetailActivity.user)
                            } else if (content == StringUtils.getString(R.string.followUser)) {
                                onFollowClick(this@UserDetailActivity.user)
                            }
                        }
                    },
                ).show()
        }
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment reaches RESUMED;
     * the others stop at STARTED.
     */
    inner class UserDetailViewPagerAdapter :
        FragmentPagerAdapter {
        private val items = ArrayList<Int>()
        /**
         * Mirrors the pager's selection from onPageSelected; onPageScrollStateChanged compares it
         * with currentIndex.
         */
        private var selectedIndex: Int = 0

        constructor(fm: FragmentManager) : super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)

        /**
         * A null or empty list leaves zero pages; the pager is notified either way.
         */
        fun setItems(items: List<Int>?) {
            this.items.clear()
            if (!items.isNullOrEmpty()) {
                this.items.addAll(items)
            }
            notifyDataSetChanged()
        }

        fun getSelectedIndex(): Int = selectedIndex

        fun setSelectedIndex(selectedIndex: Int) {
            this.selectedIndex = selectedIndex
        }

        /**
         * Overridden with no body, so the base class never removes a page's fragment and every
         * page stays attached once built.
         */
        override fun destroyItem(
            container: ViewGroup,
            position: Int,
            `object`: Any,
        ) {
        }

        /**
         * Delegates to getTabFragment, so the pager and the activity share the same fragment
         * instances.
         */
        override fun getItem(position: Int): Fragment = getTabFragment(position)

        override fun getCount(): Int = items.size

        /**
         * The title is the text of the page's string resource id.
         */
        override fun getPageTitle(position: Int): CharSequence? = StringUtils.getString(items[position])
    }

    /**
     * Reuses the cached fragment for the content type or creates and caches it. Any content type
     * other than the first two lands in the collection slot.
     */
    private fun getTabFragment(position: Int): UserDetailListBaseFragment {
        val lContentType = tabTypes[position]
        var lDetailFragment: UserDetailListBaseFragment?
        when (lContentType) {
            R.string.dynamic -> {
                lDetailFragment = dynamicFragment
                if (lDetailFragment == null) {
                    lDetailFragment = UserDetailListBaseFragment()
                    dynamicFragment = lDetailFragment
                }
            }
            R.string.sentence -> {
                lDetailFragment = sentenceFragment
                if (lDetailFragment == null) {
                    lDetailFragment = UserDetailListBaseFragment()
                    sentenceFragment = lDetailFragment
                }
            }
            else -> {
                lDetailFragment = collectionFragment
                if (lDetailFragment == null) {
                    lDetailFragment = UserDetailListBaseFragment()
                    collectionFragment = lDetailFragment
                }
            }
        }
        // Configuration runs on every call, not only on creation, so a reused fragment receives
        // the current user id, header height and listener again.
        lDetailFragment!!.setContentType(tabTypes[position])
        lDetailFragment.setUserId(userId)
        lDetailFragment.setHeaderHeight(headerView.headerHeight)
        lDetailFragment.setListener(this)
        // For a banned user the fragment gets the banned placeholder. Otherwise only position 0
        // starts loading here, and only once a user is loaded; before that, loadUser starts the
        // load when it succeeds.
        if (user?.isBaned == true) {
            user!!.nickname = StringUtils.getString(R.string.user_nickname_baned)
            val lPlaceholder = PlaceholderBean()
            lPlaceholder.icon = R.drawable.ic_user_baned
            lPlaceholder.title = StringUtils.getString(R.string.user_baned_title)
            lPlaceholder.tips = StringUtils.getString(R.string.user_baned_tips)
            lDetailFragment.setPlaceholder(lPlaceholder)
        } else if (user != null && position == 0) {
            lDetailFragment.loadFirstPage()
        }
        // Both flags come from the current user and are false while no user is loaded.
        lDetailFragment.setBanned(user?.isBaned == true)
        lDetailFragment.setClosed(user?.isClosed == true)
        return lDetailFragment
    }
}
