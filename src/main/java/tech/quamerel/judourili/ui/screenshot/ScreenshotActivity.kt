/*
 * Shows a vertically swiped pager of sentences fetched in batches through tagViewModel, with a
 * slide-up comments panel, a handle bar for favourite, comment and collect actions, a more menu,
 * and one-time onboarding guides. loadSentences appends each batch to dataList and binds the page
 * at currentIndex. The swipe view then reports page changes back through onPageSwiped and
 * onNextPageReady, which keep currentSentence and the comments panel in step. Every bound
 * sentence's uuid goes into viewedUuids, which is sent as an exclusion list on the next load,
 * saved to SPUtil in onDestroy and read back in onPreInit. Results of favourite and collect calls
 * come back as EventBus messages that reconcile the shown state. Guides are serialised through
 * static flags on GuideComponent.
 */
package tech.quamerel.judourili.ui.screenshot

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.gson.Gson
import javax.inject.Inject
import app.image.KeyboardVisibilityListener
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.CollectResultBean
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBar
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.comment.CommentsView
import tech.quamerel.judourili.ui.detail.DetailHandleView
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.guide.GuideComponent
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.TaskUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.viewmodel.CollectionViewModel
import tech.quamerel.judourili.viewmodel.CommentViewModel
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.GlobalViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.TagViewModel

/**
 * Acts as the callback target for three child views, wired in onPreInit: the swipe view through
 * setDataListener, the handle bar through clickListener, and the comments view through
 * setClickListener.
 */
class ScreenshotActivity : BaseActivity(), ScreenshotSwipeView.PageListener, DetailHandleView.OnHandleClickListener, CommentsView.CommentActionListener {
    private var rootContainer: ConstraintLayout? = null
    private var actionBar: ActionBar? = null
    private var moreItem: ActionBarItem? = null
    private var detailHandleView: DetailHandleView? = null
    private var swipeView: ScreenshotSwipeView? = null
    private var randomContainer: ConstraintLayout? = null
    private var commentsView: CommentsView? = null
    /**
     * Flipped on every page tap; animateBars is driven by its new value.
     */
    private var barsHidden: Boolean = false
    /**
     * Whether the handle bar is in its shown position; it starts true, so the first tap hides the
     * bars.
     */
    private var panelVisible: Boolean = true
    /**
     * Position reported by the swipe view; it can run past dataList.size while more sentences are
     * still loading.
     */
    private var currentIndex: Int = 0
    /**
     * Sequence value taken from GDTManager in onPreInit and shared with the swipe and comments
     * views; onResume and onDestroy use it to resume and release ads.
     */
    private var dspIndex: Int = 0
    /**
     * Makes the loading progress appear only on the first height measurement.
     */
    private var firstLoadPending: Boolean = true
    /**
     * Last measured root height; onWindowFocusChanged re-lays out the panels only when this
     * changes.
     */
    private var contentHeight: Int = 0
    /**
     * Running count of received sentences, passed as the first argument of loadTagSentences; after
     * batches of 10 and 8 the next call passes 18.
     */
    private var totalLoaded: Int = 0
    private var rotateAnimation: RotateAnimation? = null
    /**
     * Set only by startRandomAnimation, which goNext calls before loading; loadSentences reads it
     * to tell a user-triggered load from the first one.
     */
    private var randomAnimating: Boolean = false
    private var currentSentence: SentenceBean? = null
    /**
     * Loaded sentences in page order, so an index here matches a swipe position; onNextPageReady
     * may drop ad entries from it.
     */
    private val dataList: ArrayList<SentenceBean> = ArrayList()
    /**
     * Uuids bound since the last successful load, and any restored from the previous session;
     * cleared once they have been sent as exclusions.
     */
    private val viewedUuids: ArrayList<String> = ArrayList()
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Each view model is created on first access, so viewModelFactory must already be injected
     * when any of these is read.
     */
    private val favouriteViewModel: FavouriteViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FavouriteViewModel::class.java)
    }
    internal val commentViewModel: CommentViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(CommentViewModel::class.java)
    }
    private val globalViewModel: GlobalViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(GlobalViewModel::class.java)
    }
    private val reportViewModel: ReportViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ReportViewModel::class.java)
    }
    private val tagViewModel: TagViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(TagViewModel::class.java)
    }
    private val collectionViewModel: CollectionViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(CollectionViewModel::class.java)
    }
    companion object Launcher {
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, ScreenshotActivity::class.java)
            activity.startActivity(intent)
        }
    }
    /**
     * Hands the comment view model to the base class; this first read triggers its lazy creation.
     */
    override fun getViewModel(): CommentViewModel = commentViewModel

    override fun useDarkStatusBarFont(): Boolean {
        return false
    }

    override fun usesEventBus(): Boolean {
        return true
    }

    /**
     * The ad sequence is fetched before the views are configured because both child views receive
     * it. loadSentences runs last, once every listener it relies on is attached.
     */
    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        dspIndex = GDTManager.getInstance().nextSequence()
        setContentView(R.layout.activity_screenshot)
        rootContainer = findViewById(R.id.cl_root_container)
        actionBar = findViewById(R.id.custom_action_bar)
        moreItem = findViewById(R.id.view_action_bar_more)
        detailHandleView = findViewById(R.id.view_detail_handle)
        swipeView = findViewById(R.id.view_screenshot_swipe)
        randomContainer = findViewById(R.id.cl_screenshot_random)
        commentsView = findViewById(R.id.view_screenshot_comments)

        val randomImage = findViewById<ImageView>(R.id.iv_screenshot_random)
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_tab_home_selected, null)
        // Shows a light-tinted copy of the home icon on the random button; the !! throws if the
        // drawable lookup returns null.
        randomImage.setImageDrawable(ImageSaveUtils.tintDrawable(drawable!!, Color.parseColor("#EEEEEE")))
        val closeItem = findViewById<ActionBarItem>(R.id.view_action_bar_close)

        detailHandleView!!.clickListener = this
        swipeView!!.setDSPIndex(dspIndex)
        swipeView!!.setDataListener(this)
        detailHandleView!!.hideShareView()
        detailHandleView!!.applyLightTheme()

        commentsView!!.dSPIndex = dspIndex
        commentsView!!.applyScreenshotStyle()
        commentsView!!.setClickListener(this)
        commentsView!!.setupAdapter()

        // The random button advances to the next loaded page, or fetches a new batch when none is
        // left.
        ViewClickHelper.setOnClick(randomContainer!!) {
            goNext()
        }

        ViewClickHelper.setOnClick(moreItem!!) {
            showMoreMenu()
        }

        // Taps are ignored while the action bar is fully faded, so the hidden close button cannot
        // finish the screen. A missing bar still finishes.
        ViewClickHelper.setOnClick(closeItem) {
            val bar = actionBar
            if (bar == null || bar.alpha != 0.0f) {
                finish()
            }
        }

        // Ids saved by the last onDestroy are split on commas and the stored value is cleared, so
        // they are used once. For example, "a,b" becomes ["a","b"] and is excluded by the first
        // load below.
        val savedUuids = SPUtil.getInstance().lastViewedScreenshotIdsString
        if (!savedUuids.isNullOrEmpty()) {
            val parts = SPUtil.getInstance().lastViewedScreenshotIdsString!!.split(",")
            SPUtil.getInstance().lastViewedScreenshotIdsString = ""
            viewedUuids.addAll(parts)
        }

        // When the keyboard opens, the comment input is lifted by its height. When it closes, the
        // panel is reset, and an empty input drops out of reply mode back to the default hint.
        KeyboardVisibilityListener(this).apply {
            setListener(object : KeyboardVisibilityListener.KeyboardListener {
                override fun onKeyboardClosed(softKeyboardHeight: Int) {
                    commentsView!!.resetTranslation()
                    if (commentsView!!.inputView.getInputText().isNullOrEmpty()) {
                        commentsView!!.inputView.setHint(StringUtils.getString(R.string.say_something))
                        commentsView!!.inputView.setReply(false)
                    }
                    requestRootFocus()
                }

                override fun onKeyboardOpened(keyboardHeight: Int) {
                    commentsView!!.setInputOffset(keyboardHeight)
                }
            })
        }

        loadSentences()
    }

    override fun onPageSwiped(position: Int) {
        // currentIndex is recorded even past the loaded data so that goNext can see there is no
        // next page and load more.
        currentIndex = position
        if (position >= dataList.size) {
            return
        }

        currentSentence = dataList[position]

        // The panel is emptied and the input reset so nothing typed or loaded for the previous
        // sentence carries over to the new one.
        commentsView!!.needRefresh = true
        commentsView!!.clearComments()
        commentsView!!.inputView.setText("")
        commentsView!!.inputView.setHint(StringUtils.getString(R.string.say_something))
        commentsView!!.inputView.setReply(false)

        // Both comment list flags in the view model are reset before the new sentence is bound.
        commentViewModel.setHotInitial(true)
        commentViewModel.setNormalInitial(true)

        bindSentence(currentSentence!!)
        refreshCurrent()
    }

    /**
     * Supplies the page after the current one to the swipe view; also re-run from onEvent when a
     * login message arrives.
     */
    override fun onNextPageReady(position: Int) {
        if (position >= dataList.size) {
            return
        }

        val nextSentence = dataList[position]
        // Removing an entry shifts the following one into the same position, so the recursion
        // checks it next. If positions 3 and 4 are both ads, both are removed and the old
        // position-5 sentence is supplied. The recursion stops when the list runs out.
        if (UserSessionUtil.isBindPhone() && nextSentence.isAD == true) {
            dataList.remove(nextSentence)
            onNextPageReady(position)
            return
        }

        swipeView!!.setNextPage(nextSentence)
    }

    override fun onPageClick() {
        toggleBars()
    }

    override fun onInputSubmitted(content: String?) {
        // The trim predicate drops spaces and control characters, so input such as "  \n" is
        // rejected as empty.
        if (content == null || content.isEmpty() || content.trim { it <= ' ' }.isEmpty()) {
            ToastUtils.showShort(R.string.comment_cant_be_null)
            return
        }

        showProgress(R.string.sending)

        val targetId: String?
        val targetType: String
        // In reply mode the target is the selected comment's id, with 0 standing in for a null id.
        // Otherwise the current sentence's uuid is the target.
        if (commentsView!!.inputView.isReply() && commentsView!!.currentCommentBean != null) {
            targetId = (commentsView!!.currentCommentBean!!.id ?: 0L).toString()
            targetType = "comment"
        } else {
            targetId = currentSentence!!.uuid
            targetType = "sentence"
        }

        commentViewModel.createComment(targetId, targetType, content, object : ApiCallback<CommentBean?> {
            override fun onFailure(t: ApiException) {
                dismissProgress()
            }

            override fun onSuccess(any: CommentBean?) {
                dismissProgress()

                // Captured before setReply(false) below clears the mode, because the reply branch
                // further down needs the original value.
                val wasReply = commentsView!!.inputView.isReply()
                commentsView!!.inputView.setText("")
                commentsView?.inputView?.setHint(StringUtils.getString(R.string.say_something))
                commentsView?.inputView?.setReply(false)

                // The count is increased locally as soon as the call succeeds, even when the
                // response body is null.
                if (currentSentence != null) {
                    currentSentence!!.commentCount = (currentSentence!!.commentCount ?: 0) + 1
                    currentSentence!!.refreshCommentCount()
                    refreshHandleViews(currentSentence!!)
                }

                if (any == null) {
                    TaskUtil.getInstance().handleTask(3)
                    return
                }

                // A response carrying a threadId is treated as a reply. It is appended under the
                // matching root comment in both the hot and the latest lists, and each list is
                // redrawn only if it is the tab on screen.
                if (!any.threadId.isNullOrEmpty()) {
                    if (wasReply && commentsView!!.currentCommentBean != null) {
                        val rootComment = commentsView!!.findCommentById(commentsView!!.hotComments, commentsView!!.currentCommentBean!!.id ?: 0L)
                        if (rootComment != null) {
                            commentsView!!.appendReply(any, rootComment)
                            if (commentsView!!.isHot()) {
                                commentsView!!.refreshList(false)
                            }
                        }

                        val normalRootComment = commentsView!!.findCommentById(commentsView!!.latestComments, commentsView!!.currentCommentBean!!.id ?: 0L)
                        if (normalRootComment != null) {
                            commentsView!!.appendReply(any, normalRootComment)
                            if (!commentsView!!.isHot()) {
                                commentsView!!.refreshList(false)
                            }
                        }
                    }
                } else {
                    // A new top-level comment switches the panel to the latest list and is put at
                    // its head. It takes over the firstItem marker from the old head, so exactly
                    // one entry carries it.
                    commentsView!!.setHotMode(false)
                    any.firstItem = true
                    if (commentsView!!.latestComments.size > 0) {
                        commentsView!!.latestComments[0].firstItem = false
                    }
                    commentsView!!.latestComments.add(0, any)
                    if (!commentsView!!.isHot()) {
                        commentsView!!.refreshList(false)
                    }
                }

                TaskUtil.getInstance().handleTask(3)
            }
        })
    }

    /**
     * Builds the long-press action sheet for a comment. The sheet's items and actions depend on
     * who wrote the comment and whether the viewer owns the sentence.
     */
    override fun onCommentLiked(comment: CommentBean?) {
        if (comment == null) {
            return
        }

        // The collect-state request may finish before the sheet exists, because `dialog` is
        // assigned further down. In that case the null-safe call does nothing and the sheet keeps
        // its default state.
        var dialog: ActionSheetDialog? = null
        if (UserSessionUtil.isSessionValid()) {
            collectionViewModel.fetchCollectState(comment.id!!.toString(), "comment", object : ApiCallback<CollectResultBean> {
                override fun onFailure(e: ApiException) {
                }

                override fun onSuccess(any: CollectResultBean) {
                    dialog?.setCollected(any.isCollected == true)
                }
            })
        }

        val items = ArrayList<String>()
        // Reply and report are offered only for comments written by someone else.
        if (comment.user?.isSelf != true) {
            items.add(StringUtils.getString(R.string.comment))
            items.add(StringUtils.getString(R.string.report))
        }

        items.add(StringUtils.getString(R.string.copy))
        items.add(StringUtils.getString(R.string.collection))

        if (!comment.threadId.isNullOrEmpty()) {
            items.add(StringUtils.getString(R.string.conversation_list))
        }

        // Delete shows for every comment when isLoggedIn() is true, meaning the viewer owns the
        // current sentence; otherwise it shows only on the viewer's own comments.
        if (!isLoggedIn()) {
            if (comment.user?.isSelf == true) {
                items.add(StringUtils.getString(R.string.delete))
            }
        } else {
            items.add(StringUtils.getString(R.string.delete))
        }

        if (!isFinishing) {
            dialog = ActionSheetDialog(this, items.toTypedArray())
            dialog.setListener(object : ActionSheetDialog.ActionSheetListener {
                override fun onItemSelected(text: String, position: Int) {
                    // Items are matched by their label text, not by position, because the list
                    // length changes with the conditions above.
                    if (text == StringUtils.getString(R.string.comment)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@ScreenshotActivity)
                        } else if (ConfigUtil.getInstance().config?.forbiddenComment == true) {
                            ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenCommentTips!!)
                        } else if (ReviewPromptState.isBindRequired()) {
                            JumpRouter.showBindDialog(this@ScreenshotActivity)
                        } else {
                            val nickname = comment.user?.nickname ?: ""
                            commentsView!!.inputView.setHint("${StringUtils.getString(R.string.reply)}$nickname")
                            commentsView!!.currentCommentBean = comment
                            commentsView!!.inputView.showKeyboard()
                            commentsView!!.inputView.setReply(true)
                        }
                    } else if (text == StringUtils.getString(R.string.report)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@ScreenshotActivity)
                        } else {
                            requestCommentReport(comment)
                        }
                    } else if (text == StringUtils.getString(R.string.copy)) {
                        AppUtils.copyToClipboard(this@ScreenshotActivity, "comment", comment.content ?: "")
                        ToastUtils.showShort(R.string.copy_success)
                    } else if (text == StringUtils.getString(R.string.collection)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@ScreenshotActivity)
                        } else {
                            JumpRouter.showCollectionChooser(supportFragmentManager, "comment", (comment.id ?: 0L).toString(), false)
                        }
                    } else if (text == StringUtils.getString(R.string.collection_cancel)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@ScreenshotActivity)
                        } else {
                            JumpRouter.showCollectionChooser(supportFragmentManager, "comment", (comment.id ?: 0L).toString(), true)
                        }
                    } else if (text == StringUtils.getString(R.string.conversation_list)) {
                        JumpRouter.openCommentDetailOrNull(this@ScreenshotActivity, comment.threadId, true, isLoggedIn())
                    } else if (text == StringUtils.getString(R.string.delete)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@ScreenshotActivity)
                        } else {
                            confirmDeleteComment(comment)
                        }
                    }
                }
            })
            dialog.show()
        }
    }

    /**
     * Toggles the favourite on a comment. On failure the same comment is passed back to the
     * comments view's toggleFavourite; on success GlobalData.needRefreshMine is set.
     */
    override fun onReply(comment: CommentBean) {
        favouriteViewModel.toggleFavourite((comment.id ?: 0L).toString(), "comment", object : ApiCallback<FavouriteBean> {
            override fun onFailure(t: ApiException) {
                commentsView?.toggleFavourite(comment)
            }

            override fun onSuccess(any: FavouriteBean) {
                GlobalData.instance.needRefreshMine = true
            }
        })
    }

    /**
     * Comments are never requested for ad pages or before a sentence is bound.
     */
    override fun onLoadRequested(refresh: Boolean) {
        if (currentSentence == null || currentSentence!!.isAD == true) {
            return
        }

        // The uuid is captured so a late response is dropped if the user has swiped away. For
        // example, a request for sentence A that returns while B is shown is ignored.
        val requestUuid = currentSentence!!.uuid
        commentViewModel.listComments(refresh, requestUuid, "sentence", commentsView!!.isHot(), null, object : CommentViewModel.PageCallback<Response<CommentBean>> {
            override fun onSuccess(isHot: Boolean, response: Response<CommentBean>) {
                if (currentSentence!!.uuid != requestUuid) {
                    return
                }

                if (isHot) {
                    // A first page replaces the list and marks its head; later pages are appended.
                    // An empty first page leaves the list cleared.
                    if (response.isFirstPage()) {
                        commentsView!!.hotComments.clear()
                        if (!response.data.isNullOrEmpty()) {
                            commentsView!!.hotComments.addAll(response.data!!)
                            commentsView!!.hotComments[0].firstItem = true
                        }
                    } else if (!response.data.isNullOrEmpty()) {
                        commentsView!!.hotComments.addAll(response.data!!)
                    }
                } else {
                    if (response.isFirstPage()) {
                        commentsView!!.latestComments.clear()
                        if (!response.data.isNullOrEmpty()) {
                            commentsView!!.latestComments.addAll(response.data!!)
                            commentsView!!.latestComments[0].firstItem = true
                        }
                    } else if (!response.data.isNullOrEmpty()) {
                        commentsView!!.latestComments.addAll(response.data!!)
                    }
                }

                // Both tabs' data are stored, but the list is redrawn only when the response's tab
                // is the one on screen.
                if (isHot == commentsView!!.isHot()) {
                    commentsView!!.refreshList(false)
                }
            }

            // On error, the visible tab is redrawn with the error flag set; errors for the hidden
            // tab are ignored.
            override fun onError(isHot: Boolean, throwable: ApiException) {
                if (currentSentence!!.uuid != requestUuid) {
                    return
                }

                if (isHot == commentsView!!.isHot()) {
                    commentsView!!.refreshList(true)
                }
            }
        })
    }

    /**
     * Handles the three handle-bar buttons: 0 favourite, 1 comments, 2 collect. Buttons 0 and 2
     * need a session; button 1 does not.
     */
    override fun onHandleClick(position: Int) {
        if (currentSentence == null || currentSentence!!.isAD == true) {
            return
        }

        when (position) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }

                // The favourite state flips on screen before the request is sent. The outcome is
                // then posted as a SENTENCE_HANDLE_MSG, and handleSentenceMessage reconciles the
                // state when it receives that message.
                currentSentence!!.favouriteStateChanged(currentSentence!!.isFavourite != true)
                refreshHandleViews(currentSentence!!)

                favouriteViewModel.toggleFavourite(currentSentence!!.uuid, "sentence", object : ApiCallback<FavouriteBean> {
                    override fun onFailure(t: ApiException) {
                        val failureMsg = currentSentence?.getFavouriteHandleMsg(false)
                        EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, failureMsg))
                    }

                    override fun onSuccess(any: FavouriteBean) {
                        GlobalData.instance.needRefreshMine = true
                        val successMsg = currentSentence?.getFavouriteHandleMsg(true)
                        EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, successMsg))
                    }
                })

                // Checked after the optimistic flip, so the mark dialog is considered only when
                // the sentence has just been favourited.
                if (currentSentence!!.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(this, true)
                }
            }
            1 -> {
                if (currentSentence!!.isDisabledComment == true) {
                    ToastUtils.showShort(R.string.comment_forbidden)
                    return
                }
                commentsView?.switchToHotTab()
            }
            2 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }

                // A null uuid is sent as an empty string, and a null collected state as false.
                JumpRouter.showCollectionChooser(supportFragmentManager, "sentence", currentSentence!!.uuid ?: "", currentSentence!!.isCollected ?: false)
            }
        }
    }

    /**
     * True only when the session is valid, the current sentence is editable, and the sentence
     * owner's uid equals the value from UserSessionUtil.getLastLoginTime(). Null on either side
     * gives false.
     */
    override fun isLoggedIn(): Boolean {
        if (UserSessionUtil.isSessionValid() && currentSentence != null && currentSentence!!.isEditable == true) {
            val sentenceUid = currentSentence!!.user?.uid
            val sessionUid = UserSessionUtil.getLastLoginTime()
            if (sentenceUid != null && sentenceUid == sessionUid) {
                return true
            }
        }
        return false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            // The next page is re-checked after login because its ad filtering depends on
            // UserSessionUtil.isBindPhone.
            MessageType.LOGIN_MSG -> onNextPageReady(currentIndex + 1)
            MessageType.SENTENCE_HANDLE_MSG -> handleSentenceMessage(event.data)
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // These guide flags are static on GuideComponent, so they are reset here; otherwise a
        // guide left open would block every guide in the next instance of this screen.
        GuideComponent.isTouchOutside = false
        GuideComponent.isDismissOnTouch = false
        GuideComponent.isHideOnScroll = false

        // The ids are saved only when some are pending. Because onPreInit already cleared the
        // stored value, an empty list leaves nothing stored.
        if (viewedUuids.isNotEmpty()) {
            SPUtil.getInstance().lastViewedScreenshotIdsString = viewedUuids.joinToString(",")
        }

        CSJManager.getInstance().clearAds(dspIndex)
        GDTManager.getInstance().releaseAds(dspIndex)
    }

    private fun toggleBars() {
        barsHidden = !barsHidden
        if (barsHidden) {
            animateBars(false)
        } else {
            animateBars(true)
        }
    }

    private fun animateBars(show: Boolean) {
        if (panelVisible == show) {
            return
        }

        panelVisible = show
        // With 64dp at 3x density (192px), hiding slides the bar from 0 to 192px and showing
        // slides it back. At x = 96 the alpha is 0.5, and at x = 192 it is exactly 0.0f, which the
        // alpha == 0 checks in goNext, showMoreMenu and the close button rely on.
        val distance = SizeUtils.dp2px(64f)
        val start = if (panelVisible) distance else 0
        val end = if (panelVisible) 0 else distance

        val animator = ObjectAnimator.ofFloat(ViewWrapper(detailHandleView!!), "translationY", start.toFloat(), end.toFloat())
        animator.duration = 250
        animator.addUpdateListener { animation ->
            val x = animation.animatedValue as Float
            // Fades the surrounding controls in step with the slide of the handle bar
            val alpha = (distance - x) / distance
            swipeView?.setBottomAlpha(alpha)
            randomContainer?.alpha = alpha
            actionBar?.alpha = alpha
        }
        animator.start()
    }

    private fun goNext() {
        val container = randomContainer
        // While the bars are hidden the random button is fully transparent, and taps on it do
        // nothing.
        if (container != null && container.alpha == 0.0f) {
            return
        }

        // For example, with 5 loaded sentences and currentIndex 3, the swipe view slides to page
        // 4. At currentIndex 4 a new batch is fetched while the button spins.
        if (dataList.size > currentIndex + 1) {
            swipeView?.slideToNextPage()
        } else {
            startRandomAnimation()
            loadSentences()
        }
    }

    private fun loadSentences() {
        // The excluded uuids go out comma-joined; an empty list sends an empty string. The second
        // argument is a fixed value.
        val excludedUuids = if (viewedUuids.isNotEmpty()) viewedUuids.joinToString(",") else ""
        tagViewModel.loadTagSentences(totalLoaded, 831L, excludedUuids, object : ApiCallback<List<SentenceBean>> {
            override fun onFailure(t: ApiException) {
                // Also dismisses the progress shown on the first layout pass in
                // onWindowFocusChanged.
                dismissProgress()
                stopRandomAnimation()
            }

            override fun onSuccess(any: List<SentenceBean>) {
                dismissProgress()
                // The ids have now been sent as exclusions, so the list starts over for the next
                // batch.
                viewedUuids.clear()
                if (any.isNotEmpty()) {
                    dataList.addAll(any)
                    totalLoaded += any.size
                }

                // The current page is rebound after every load. On the first load this fills page
                // 0; after goNext it fills the page that was waiting for data.
                if (currentIndex < dataList.size) {
                    currentSentence = dataList[currentIndex]
                    swipeView?.setCurrentPage(currentSentence!!)
                    bindSentence(currentSentence!!)
                    refreshCurrent()
                }

                if (currentIndex + 1 < dataList.size) {
                    swipeView?.setNextPage(dataList[currentIndex + 1])
                }

                // A spinning button means goNext started this load. When past the first page,
                // goNext runs again to advance onto the new data; the flag is still set then, so
                // its startRandomAnimation call returns early.
                if (randomAnimating) {
                    if (currentIndex > 0) {
                        goNext()
                    }
                    stopRandomAnimation()
                }
            }
        })
    }

    /**
     * The more menu opens only while the action bar is visible and the current page is a real
     * sentence.
     */
    private fun showMoreMenu() {
        val bar = actionBar
        if (bar != null && bar.alpha == 0.0f) {
            return
        }

        if (currentSentence == null || currentSentence!!.isAD == true) {
            return
        }

        val items = ArrayList<String>()
        items.add(getString(R.string.report))
        items.add(getString(R.string.screenshot_save_image))
        items.add(getString(R.string.screenshot_copy_text))

        if (!isFinishing) {
            ActionSheetDialog(this, items.toTypedArray()).setListener(object : ActionSheetDialog.ActionSheetListener {
                override fun onItemSelected(text: String, position: Int) {
                    if (text == getString(R.string.report)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@ScreenshotActivity)
                            return
                        }
                        requestSentenceReport(currentSentence)
                    } else if (text == getString(R.string.screenshot_save_image)) {
                        // The image comes from the swipe view's current item; a missing or empty
                        // url closes the menu without saving.
                        val picture = swipeView?.currentItem?.getPictureBean()
                        if (picture?.url.isNullOrEmpty()) {
                            return
                        }
                        confirmSaveImage(picture!!.url!!)
                    } else if (text == getString(R.string.screenshot_copy_text)) {
                        AppUtils.copyToClipboard(this@ScreenshotActivity, "台词", currentSentence!!.copyText)
                        ToastUtils.showShort(R.string.copy_success)
                    }
                }
            }).show()
        }
    }

    private fun confirmSaveImage(url: String) {
        if (!isFinishing) {
            AlertViewDialog(this, getString(R.string.tips), getString(R.string.save_image_tips), getString(R.string.cancel), getString(R.string.confirm))
                .setListener(object : AlertViewDialog.AlertViewListener {
                    override fun onConfirm() {
                        ImageSaveUtils.saveImage(this@ScreenshotActivity, url)
                    }
                }).show()
        }
    }

    /**
     * The comment is removed from the lists only after the server confirms the delete; a failed
     * delete changes nothing on screen.
     */
    private fun confirmDeleteComment(comment: CommentBean?) {
        if (comment == null) {
            return
        }

        if (!isFinishing) {
            AlertViewDialog(this, StringUtils.getString(R.string.tips), StringUtils.getString(R.string.comment_delete_tips), StringUtils.getString(R.string.cancel), StringUtils.getString(R.string.confirm))
                .setListener(object : AlertViewDialog.AlertViewListener {
                    override fun onConfirm() {
                        commentViewModel.deleteComment(comment.id ?: 0L, object : ApiCallback<BlankBean> {
                            override fun onFailure(t: ApiException) {
                            }

                            override fun onSuccess(any: BlankBean) {
                                removeComment(comment)
                            }
                        })
                    }
                }).show()
        }
    }

    /**
     * Removes the comment by id from both the hot and latest lists and re-marks each list's new
     * head. For example, deleting the head of a three-item list marks the old second item as
     * first.
     */
    internal fun removeComment(comment: CommentBean?) {
        if (comment == null) {
            return
        }

        val hotComment = commentsView!!.hotComments.firstOrNull { it.id == comment.id }
        if (hotComment != null) {
            commentsView!!.hotComments.remove(hotComment)
            if (commentsView!!.hotComments.size > 0) {
                commentsView!!.hotComments[0].firstItem = true
            }
        }

        val latestComment = commentsView!!.latestComments.firstOrNull { it.id == comment.id }
        if (latestComment != null) {
            commentsView!!.latestComments.remove(latestComment)
            if (commentsView!!.latestComments.size > 0) {
                commentsView!!.latestComments[0].firstItem = true
            }
        }

        commentsView!!.refreshList(false)

        if (currentSentence != null) {
            // A null count is treated as 0 before the decrement; a count of 3 becomes 2.
            currentSentence!!.commentCount = (currentSentence!!.commentCount ?: 0) - 1
            currentSentence!!.refreshCommentCount()
            refreshHandleViews(currentSentence!!)
        }
    }

    private fun requestCommentReport(comment: CommentBean?) {
        if (comment == null) {
            return
        }

        // Guards the reason sheet so that at most one is shown per request, and none after the
        // activity starts finishing.
        var reasonsShown = false
        showProgress(R.string.loading)
        reportViewModel.fetchReportReasons("comment", object : ApiCallback<Response<String>> {
            override fun onFailure(t: ApiException) {
                dismissProgress()
            }

            override fun onSuccess(any: Response<String>) {
                dismissProgress()
                if (reasonsShown || isFinishing) {
                    return
                }
                reasonsShown = true
                // The server's reasons become the sheet items; a null list gives an empty sheet.
                // The chosen label is sent as the report reason.
                ActionSheetDialog(this@ScreenshotActivity, any.data.orEmpty().toTypedArray()).setListener(object : ActionSheetDialog.ActionSheetListener {
                    override fun onItemSelected(text: String, position: Int) {
                        submitReport("comment", text, (comment.id ?: 0L).toString())
                    }
                }).show()
            }
        })
    }

    /**
     * Works the same way as the comment report, but targets the sentence's uuid, sent as an empty
     * string when null.
     */
    private fun requestSentenceReport(sentence: SentenceBean?) {
        if (sentence == null) {
            return
        }

        var reasonsShown = false
        showProgress(R.string.loading)
        reportViewModel.fetchReportReasons("sentence", object : ApiCallback<Response<String>> {
            override fun onFailure(t: ApiException) {
                dismissProgress()
            }

            override fun onSuccess(any: Response<String>) {
                dismissProgress()
                if (reasonsShown || isFinishing) {
                    return
                }
                reasonsShown = true
                ActionSheetDialog(this@ScreenshotActivity, any.data.orEmpty().toTypedArray()).setListener(object : ActionSheetDialog.ActionSheetListener {
                    override fun onItemSelected(text: String, position: Int) {
                        submitReport("sentence", text, sentence.uuid ?: "")
                    }
                }).show()
            }
        })
    }

    internal fun submitReport(type: String, reason: String, targetId: String?) {
        // The cancel label can appear among the reasons; choosing it sends nothing.
        if (reason == StringUtils.getString(R.string.report_cancel)) {
            return
        }

        showProgress(R.string.reporting)
        reportViewModel.report(type, reason, targetId, object : ApiCallback<BlankBean> {
            override fun onFailure(t: ApiException) {
                dismissProgress()
            }

            override fun onSuccess(any: BlankBean) {
                dismissProgress()
                // The server's message, when present, is shown as the only feedback.
                if (!any.message.isNullOrEmpty()) {
                    ToastUtils.showShort(any.message!!)
                }
            }
        })
    }

    /**
     * Tries the slide, source and more guides in that order. Each guide's onDismissed calls this
     * method again, so the next unseen guide appears after the previous one closes.
     */
    private fun refreshCurrent() {
        if (currentSentence == null || currentSentence!!.isAD == true) {
            return
        }
        showSlideGuideIfNeeded()
        showSourceGuideIfNeeded()
        showActionBarGuide()
    }

    // Only one guide may be on screen at a time
    private fun canShowGuide(): Boolean {
        return !GuideComponent.isTouchOutside && !GuideComponent.isDismissOnTouch && !GuideComponent.isHideOnScroll
    }

    private fun showSlideGuideIfNeeded() {
        // The slide guide applies only to sentences with at least two pictures; null pictures
        // count as zero.
        val pictureCount = currentSentence?.pictures?.size ?: 0
        if (pictureCount < 2) {
            return
        }
        if (!canShowGuide()) {
            return
        }

        if (!SPUtil.getInstance().screenshotSlideGuideShown && rootContainer != null && !GuideComponent.isTouchOutside) {
            // The flag is set before the guide appears, including while it waits for layout, so
            // canShowGuide blocks the other guides in the meantime.
            GuideComponent.isTouchOutside = true
            // A width of 0 means the view has not been laid out yet. The guide then waits for the
            // first layout pass, and the listener removes itself so it fires once.
            if (rootContainer!!.width > 0) {
                showSlideGuide(rootContainer!!)
            } else {
                rootContainer!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        showSlideGuide(rootContainer!!)
                        rootContainer!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
    }

    private fun showSourceGuideIfNeeded() {
        if (!canShowGuide()) {
            return
        }

        // The target is the content view of the swipe view's current item, and it must be visible.
        val sourceView = swipeView?.currentItem?.getContentView()
        if (!SPUtil.getInstance().screenshotSourceGuideShown && sourceView != null && sourceView.visibility == View.VISIBLE && !GuideComponent.isDismissOnTouch) {
            GuideComponent.isDismissOnTouch = true
            if (sourceView.width > 0) {
                showSourceGuide(sourceView)
            } else {
                sourceView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        showSourceGuide(sourceView)
                        sourceView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
    }

    private fun showActionBarGuide() {
        if (!canShowGuide()) {
            return
        }

        // Shown once, as recorded in SPUtil, and anchored on the action bar's more button.
        if (!SPUtil.getInstance().screenshotMoreGuideShown && moreItem != null && !GuideComponent.isHideOnScroll) {
            GuideComponent.isHideOnScroll = true
            if (moreItem!!.width > 0) {
                showMoreGuide(moreItem!!)
            } else {
                moreItem!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        showMoreGuide(moreItem!!)
                        moreItem!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
    }

    /**
     * On dismissal the guide is recorded as shown, its flag is released and refreshCurrent runs to
     * offer the next guide.
     */
    private fun showMoreGuide(target: ViewGroup) {
        GuideComponent(target, this, object : GuideComponent.GuideSpec() {
            override fun getOverlayColor(): Int = 4

            override fun onDismissed() {
                SPUtil.getInstance().screenshotMoreGuideShown = true
                GuideComponent.isHideOnScroll = false
                refreshCurrent()
            }

            override fun getTargetRadius(): Int = 48

            override fun getImageResource(): Int = R.drawable.ic_guide_screenshot_more

            override fun getTargetCorner(): Int = SizeUtils.dp2px(20f)

            override fun getLeftMargin(width: Int, height: Int): Int = SizeUtils.dp2px(36f)

            override fun getTopMargin(width: Int, height: Int): Int = SizeUtils.dp2px(36f)

            override fun getOffsetX(width: Int, height: Int): Int = 39

            override fun getOffsetY(width: Int, height: Int): Int = -40

            override fun getTipsWidth(): Int = SizeUtils.dp2px(121f)

            override fun getTipsHeight(): Int = SizeUtils.dp2px(183f)

            // Each side pads the target to a total span of SizeUtils.dp2px(40f). For example, with that
            // value 120 and a width of 72, each side gets 24.
            override fun getTargetOffsetX(width: Int, height: Int): Int = (SizeUtils.dp2px(40f) - height) / 2

            // The Y offset and the width padding use the width, while the other two use the
            // height; with 120 and a height of 60, the height padding is 30.
            override fun getTargetOffsetY(width: Int, height: Int): Int = (SizeUtils.dp2px(40f) - width) / 2

            override fun getTargetWidthPadding(width: Int, height: Int): Int = (SizeUtils.dp2px(40f) - width) / 2

            override fun getTargetHeightPadding(width: Int, height: Int): Int = (SizeUtils.dp2px(40f) - height) / 2
        })
    }

    /**
     * Its target is the whole root container; a negative padding of half each side shrinks the
     * highlighted area. For example, a width of 1080 gives a width padding of -540.
     */
    private fun showSlideGuide(target: ViewGroup) {
        GuideComponent(target, this, object : GuideComponent.GuideSpec() {
            override fun getOverlayColor(): Int = 2

            override fun onDismissed() {
                SPUtil.getInstance().screenshotSlideGuideShown = true
                GuideComponent.isTouchOutside = false
                refreshCurrent()
            }

            override fun getTargetRadius(): Int = 32

            override fun getImageResource(): Int = R.drawable.ic_guide_screenshot_slide

            override fun getOffsetY(width: Int, height: Int): Int = 98

            override fun getTipsWidth(): Int = SizeUtils.dp2px(196f)

            override fun getTipsHeight(): Int = SizeUtils.dp2px(139f)

            override fun getTargetOffsetX(width: Int, height: Int): Int = -height / 2

            override fun getTargetOffsetY(width: Int, height: Int): Int = -width / 2

            override fun getTargetWidthPadding(width: Int, height: Int): Int = -width / 2

            override fun getTargetHeightPadding(width: Int, height: Int): Int = -height / 2
        })
    }

    /**
     * Anchored on the current item's content view; its vertical offset follows that view's height
     * in dp.
     */
    private fun showSourceGuide(target: ViewGroup) {
        GuideComponent(target, this, object : GuideComponent.GuideSpec() {
            override fun getOverlayColor(): Int = 2

            override fun onDismissed() {
                SPUtil.getInstance().screenshotSourceGuideShown = true
                GuideComponent.isDismissOnTouch = false
                refreshCurrent()
            }

            override fun getTargetRadius(): Int = 16

            override fun getImageResource(): Int = R.drawable.ic_guide_screenshot_source

            override fun getTargetCorner(): Int = SizeUtils.dp2px(4f)

            override fun getBottomMargin(width: Int, height: Int): Int = target.height

            // For example, a 150px target at 3x density gives 50 + 4 = 54.
            override fun getOffsetY(width: Int, height: Int): Int = SizeUtils.px2dp(target.height.toFloat()) + 4

            override fun getTipsWidth(): Int = SizeUtils.dp2px(119f)

            override fun getTipsHeight(): Int = SizeUtils.dp2px(152f)

            override fun getTargetOffsetY(width: Int, height: Int): Int = -SizeUtils.dp2px(16f)

            override fun getTargetWidthPadding(width: Int, height: Int): Int = -SizeUtils.dp2px(20f)
        })
    }

    /**
     * Applies favourite, collect and edit outcomes that arrive as MessageEvent data. Messages need
     * uuid and type keys and must match the current sentence's uuid; anything else is ignored.
     */
    private fun handleSentenceMessage(data: HashMap<String, String>?) {
        if (currentSentence == null || currentSentence!!.isAD == true || data == null || !data.containsKey("uuid")) {
            return
        }

        val uuid = data["uuid"]
        if (!data.containsKey("type")) {
            return
        }

        val type = data["type"]
        // Only the string "true", in any case, counts as success; a missing key gives false.
        val success = if (data.containsKey("success")) data["success"]!!.toBoolean() else false
        if (currentSentence!!.uuid != uuid!!) {
            return
        }

        when (type) {
            "collect" -> {
                // The collected flag is updated only when the call succeeded and the new state is
                // included; a missing or non-"true" value reads as false.
                if (success && data.containsKey("is_collected")) {
                    val isCollected = data["is_collected"].toBoolean()
                    currentSentence!!.isCollected = isCollected
                    refreshHandleViews(currentSentence!!)
                }
            }
            "not_favourite" -> {
                // Success forces favourite off and failure forces it back on; the "favourite"
                // branch does the reverse. Each branch calls favouriteStateChanged only when the
                // state differs, so a repeated message does not flip it twice.
                if (success) {
                    if (currentSentence!!.isFavourite == true) {
                        currentSentence!!.favouriteStateChanged(false)
                        refreshHandleViews(currentSentence!!)
                    }
                } else if (currentSentence!!.isFavourite != true) {
                    currentSentence!!.favouriteStateChanged(true)
                    refreshHandleViews(currentSentence!!)
                }
            }
            "favourite" -> {
                if (success) {
                    if (currentSentence!!.isFavourite != true) {
                        currentSentence!!.favouriteStateChanged(true)
                        refreshHandleViews(currentSentence!!)
                    }
                } else if (currentSentence!!.isFavourite == true) {
                    currentSentence!!.favouriteStateChanged(false)
                    refreshHandleViews(currentSentence!!)
                }
            }
            "edit" -> {
                if (data.containsKey("data")) {
                    // Gson returns null for an empty payload, and then nothing changes. Otherwise
                    // the edited sentence replaces the current one at currentIndex, and the swipe
                    // view redraws that page.
                    val editedSentence = Gson().fromJson(data["data"], SentenceBean::class.java)
                    if (editedSentence != null) {
                        dataList.remove(currentSentence!!)
                        dataList.add(currentIndex, editedSentence)
                        currentSentence = editedSentence
                        swipeView?.setCurrentPage(editedSentence)
                    }
                }
            }
        }
    }

    /**
     * Every caller passes currentSentence, so the uuid recorded below belongs to the sentence
     * being bound. Revisiting a page records its uuid again.
     */
    private fun bindSentence(sentence: SentenceBean) {
        if (sentence.isAD == true) {
            // Ad pages hide the more button and the handle bar, and are never added to
            // viewedUuids.
            moreItem?.visibility = View.GONE
            detailHandleView?.visibility = View.GONE
        } else {
            moreItem?.visibility = View.VISIBLE
            detailHandleView?.visibility = View.VISIBLE
            refreshHandleViews(sentence)

            if (!currentSentence?.uuid.isNullOrEmpty()) {
                viewedUuids.add(currentSentence!!.uuid!!)
            }
        }
    }

    /**
     * Copies the sentence's favourite and comment counts and its favourite and collected flags
     * into the handle bar.
     */
    private fun refreshHandleViews(sentence: SentenceBean) {
        detailHandleView?.setFavouriteCountString(sentence.favouriteCountString)
        detailHandleView?.setCommentCountString(sentence.commentCountString)
        detailHandleView?.setIsFavourite(sentence.isFavourite)
        detailHandleView?.setIsCollected(sentence.isCollected)
    }

    /**
     * Built once and reused: one full turn around the view's centre every 1200 ms, repeating until
     * cleared.
     */
    private fun getRotateAnimation(): RotateAnimation {
        if (rotateAnimation == null) {
            rotateAnimation = RotateAnimation(-180f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotateAnimation!!.interpolator = LinearInterpolator()
            rotateAnimation!!.duration = 1200
            rotateAnimation!!.repeatMode = Animation.RESTART
            rotateAnimation!!.fillAfter = true
            rotateAnimation!!.repeatCount = Animation.INFINITE
        }
        return rotateAnimation!!
    }

    /**
     * Both this method and stopRandomAnimation return early when already in the requested state,
     * so repeated calls are harmless.
     */
    fun startRandomAnimation() {
        if (randomAnimating) {
            return
        }
        randomAnimating = true
        randomContainer?.clearAnimation()
        randomContainer?.startAnimation(getRotateAnimation())
    }

    fun stopRandomAnimation() {
        if (!randomAnimating) {
            return
        }
        randomAnimating = false
        randomContainer?.clearAnimation()
    }

    /**
     * Runs only when the measured height changed. The comments panel's top margin equals the full
     * content height, and its height is content minus SizeUtils.dp2px(120f). The swipe view fills the
     * content height.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (contentHeight != rootContainer?.measuredHeight) {
            contentHeight = rootContainer!!.measuredHeight
            // With a 2000px root at 3x density, the panel gets 2000 - 360 = 1640px. Its top margin
            // of 2000 starts it at the bottom edge of the screen.
            commentsView?.switchToLatestTab()
            val targetHeight = contentHeight - SizeUtils.dp2px(120f)
            commentsView!!.setMaxHeight(targetHeight)

            val commentsParams = commentsView!!.layoutParams as ConstraintLayout.LayoutParams
            commentsParams.topMargin = contentHeight
            commentsParams.height = targetHeight
            commentsView!!.layoutParams = commentsParams

            val swipeParams = swipeView!!.layoutParams as ConstraintLayout.LayoutParams
            swipeParams.height = contentHeight
            swipeView!!.layoutParams = swipeParams

            // The progress is shown here, once, on the first measurement; it is dismissed by
            // either loadSentences callback.
            if (firstLoadPending) {
                firstLoadPending = false
                showProgress(R.string.loading)
            }
        }
    }

    private fun requestRootFocus() {
        rootContainer?.requestFocus()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When the comments view reports position type 0, Back switches it to the latest tab
        // instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && commentsView!!.getPositionType() == 0) {
            commentsView!!.switchToLatestTab()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Resumes the ads registered under this screen's sequence value.
        GDTManager.getInstance().resumeAds(dspIndex)
    }

    // Exposes translationY so ObjectAnimator can drive it by property name
    @Keep
    private inner class ViewWrapper(private val view: ViewGroup) {
        var translationY: Float
            get() = view.translationY
            set(value) {
                view.translationY = value
            }
    }
}
