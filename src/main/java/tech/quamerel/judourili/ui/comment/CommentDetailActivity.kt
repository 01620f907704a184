/*
 * Shows either one comment with its replies or a whole conversation thread in a paged list, with a
 * reply box that sits above the keyboard. The launch extras decide which of the two it shows.
 * onPreInit reads the extras, wires the views and the adapter, then starts the first load.
 * loadComments passes each page to applyLoadedComments, which rebuilds mItems, and
 * refreshItemsState then sets the footer's paging state and redraws. Row callbacks from the
 * binders lead to login, member, profile or an action sheet, and mItems and mMultiAdapter are
 * shared by every path, so setupRecyclerView has to run before any load or callback.
 */
package tech.quamerel.judourili.ui.comment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.KeyboardVisibilityListener
import app.image.Reloadable
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.StringUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import tech.quamerel.judourili.event.MessageEvent
import javax.inject.Inject
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.CollectResultBean
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.ad.CommentDSPItemBinder
import tech.quamerel.judourili.ui.ad.DspCloseListener
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.TaskUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.viewmodel.CollectionViewModel
import tech.quamerel.judourili.viewmodel.CommentViewModel
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.GlobalViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel

class CommentDetailActivity : BaseActivity(), Reloadable, CommentActionListener,
    CommentInputView.OnSendListener, DspCloseListener {

    /**
     * Must be injected before any of the lazy view models below is first read, since each one
     * builds its provider from this factory.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Lists, creates and deletes comments, and reports whether the normal list has more pages;
     * that paging state drives the footer in refreshItemsState and decides whether a sent reply is
     * appended locally.
     */
    private val commentViewModel : CommentViewModel by lazy {
        ViewModelProvider(this, this.viewModelFactory).get(CommentViewModel::class.java)
    }
    private val reportViewModel : ReportViewModel by lazy {
        ViewModelProvider(this, this.viewModelFactory).get(ReportViewModel::class.java)
    }
    private val globalViewModel : GlobalViewModel by lazy {
        ViewModelProvider(this, this.viewModelFactory).get(GlobalViewModel::class.java)
    }
    private val favouriteViewModel : FavouriteViewModel by lazy {
        ViewModelProvider(this, this.viewModelFactory).get(FavouriteViewModel::class.java)
    }
    private val collectionViewModel : CollectionViewModel by lazy {
        ViewModelProvider(this, this.viewModelFactory).get(CollectionViewModel::class.java)
    }

    /**
     * Read from the intent in onPreInit. After a successful delete, true keeps the screen open and
     * removes the row; false closes the screen.
     */
    private var isConversation: Boolean = false
    /**
     * true when launched from a detail screen, so a text action closes this screen instead of
     * routing the text.
     */
    private var fromDetail: Boolean = false
    /**
     * Query key for a single-comment launch; it stays empty for a conversation launch because
     * launchConversation never sets it.
     */
    private var commentId: String = ""
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Backing list for the adapter: CommentBean rows, or the single EmptyBean placeholder when
     * nothing is loaded.
     */
    private lateinit var mItems: ArrayList<Any>
    private lateinit var mMultiAdapter: MultiTypeAdapter
    /**
     * Set only by the action sheet's comment choice; until then onSend returns without sending.
     */
    private var replyToComment: CommentBean? = null
    private lateinit var mCommentInputView: CommentInputView
    private var emptyBean: EmptyBean? = null
    /**
     * Starts from the intent, then is replaced by the thread id of each reply sent, so later loads
     * query that thread.
     */
    private var conversationId: String = ""
    /**
     * Lets the action sheet offer delete on any comment, not only on the user's own.
     */
    private var canDeleteComment: Boolean = false
    /**
     * Ad slot key taken from GDTManager. The ad binder, onResume and onDestroy all use it to show,
     * resume and release that same slot.
     */
    private var dspPosition: Int = 0

    companion object {
        /**
         * The extra keys here must match the ones onPreInit reads; a mismatch silently falls back
         * to the defaults there.
         */
        fun launchConversation(activity: Activity, conversationId: String?, fromDetail: Boolean, canDeleteComment: Boolean) {
            val intent = Intent(activity, CommentDetailActivity::class.java)
            intent.putExtra("from_detail", fromDetail)
            intent.putExtra("is_conversation", true)
            intent.putExtra("conversation_id", conversationId)
            intent.putExtra("can_delete_comment", canDeleteComment)
            activity.startActivity(intent)
        }
        /**
         * Leaves conversation_id unset, so onPreInit falls back to an empty string for it.
         */
        fun launchComment(activity: Activity, commentId: String?, fromDetail: Boolean) {
            val intent = Intent(activity, CommentDetailActivity::class.java)
            intent.putExtra("from_detail", fromDetail)
            intent.putExtra("is_conversation", false)
            intent.putExtra("comment_id", commentId)
            activity.startActivity(intent)
        }
    }

    private lateinit var mRefreshLayout: CustomRefreshLayout
    /**
     * true registers this screen for the bus, which is how onEvent receives login and logout
     * messages.
     */
    override fun usesEventBus(): Boolean {
        return true
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        // Taken before setupRecyclerView because the ad binder is built with this slot.
        dspPosition = GDTManager.getInstance().nextSequence()
        fromDetail = intent?.getBooleanExtra("from_detail", false) ?: false
        isConversation = intent?.getBooleanExtra("is_conversation", false) ?: false
        commentId = intent.getStringExtra("comment_id") ?: ""
        conversationId = intent.getStringExtra("conversation_id") ?: ""
        canDeleteComment = intent?.getBooleanExtra("can_delete_comment", false) ?: false
        // The content view must be set before the findViewById calls below, or they find nothing.
        this.setContentView(R.layout.activity_comment_detail)
        mCommentInputView = findViewById(R.id.view_comment_input)
        mRecyclerView = findViewById(R.id.rv_comments)
        mRefreshLayout = findViewById(R.id.refresh_layout)
        mCommentInputView.clickListener = this
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<ActionBarItem>(R.id.view_action_bar_back).setOnClickListener {
            mCommentInputView.hideKeyboard()
            finish()
        }
        // Starting a drag on the list hides the keyboard, which in turn hides the input bar
        // through the listener below.
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mCommentInputView.hideKeyboard()
                }
            }
        })
        // Keeps the input bar above the keyboard. On open it is shown and raised by the keyboard
        // height, so 800 px gives translationY -800f; on close it is hidden and reset to 0, so it
        // is visible only while typing.
        val visibilityListener = KeyboardVisibilityListener(this)
        visibilityListener.setListener(object : KeyboardVisibilityListener.KeyboardListener {
            override fun onKeyboardOpened(keyboardHeightInPx: Int) {
                mCommentInputView.visibility = View.VISIBLE
                mCommentInputView.translationY = -keyboardHeightInPx.toFloat()
            }

            override fun onKeyboardClosed(keyboardHeightInPx: Int) {
                mCommentInputView.visibility = View.INVISIBLE
                mCommentInputView.translationY = 0F
            }
        })
        // The adapter and list must exist before the first load, because its callbacks write to
        // both.
        setupRecyclerView()
        showProgress(R.string.loading)
        loadComments(true)
    }

    /**
     * Repeats the first load: a progress dialog plus a first-page request.
     */
    override fun reload() {
        showProgress(R.string.loading)
        loadComments(true)
    }

    private fun setupRecyclerView() {
        mItems = ArrayList()
        mMultiAdapter = MultiTypeAdapter()
        // One class, three binders; TypeSelector picks one per row from the bean's flags.
        mMultiAdapter.register(CommentBean::class.java)
                .to(CommentDetailHeaderBinder(this),
                    CommentDetailItemBinder(this),
                    CommentDSPItemBinder(this, dspPosition))
                .withClassLinker(TypeSelector)
        mMultiAdapter.register(EmptyBean::class.java, EmptyViewBinder(this))
        mRecyclerView.adapter = RecyclerAdapterWithHF(mMultiAdapter)
        mRefreshLayout.setFooterEnabled(true)
        // Pull-to-refresh reloads the first page and the footer requests the next page; header
        // movement is ignored.
        mRefreshLayout.setCustomRefreshListener(object: CustomRefreshLayout.RefreshListener {
            override fun onLoadMore() {
                loadComments(false)
            }

            override fun onRefresh() {
                loadComments(true)
            }

            override fun onHeaderPositionChanged(percent: Int) {
            }

        })
    }

    /**
     * Sends text as a reply to replyToComment. Checks run in order: a valid session, then text
     * that is not blank (spaces only fail), then a reply target with an id. If the last check
     * fails it returns silently, with no progress dialog and no toast.
     */
    override fun onSend(text: String?) {
        mCommentInputView.hideKeyboard()
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(this)
            return
        }
        if (text.isNullOrEmpty() || text.trim().isEmpty()) {
            ToastUtils.showShort(R.string.comment_cant_be_null)
            return
        }
        // This local shadows the commentId field; it is the id of the comment being replied to,
        // not the screen's query key.
        val commentId = (replyToComment ?: return).id ?: return
        showProgress(R.string.sending)
        val callback = object : ApiCallback<CommentBean?> {
            override fun onFailure(exception: ApiException) {
                dismissProgress()
            }

            override fun onSuccess(any: CommentBean?) {
                dismissProgress()
                mCommentInputView.setText("")
                if (any != null) {
                    any.replyToComment = replyToComment
                    any.handleData()
                    // Later loads follow the thread that the new reply belongs to.
                    conversationId = any.threadId ?: ""
                    // The new row is appended locally only when no pages remain; if pages remain,
                    // the list is left unchanged.
                    if (!commentViewModel.isNormalHasMore()) {
                        mItems.add(any)
                        refreshItemsState(false)
                    }
                }
                // Runs on every successful response, including one with a null body.
                TaskUtil.getInstance().handleTask(3)
            }
        }
        commentViewModel.createComment(commentId.toString(), "comment", text, callback)
    }

    /**
     * When opened from a detail screen, finishing returns there; otherwise the text is routed as a
     * link.
     */
    override fun onTextAction(text: String?) {
        if (text == null) return
        if (fromDetail) {
            finish()
        } else {
            JumpRouter.routeJudouUrl(this, text)
        }
    }

    /**
     * Close tapped on an ad row. Users with a bound phone get a toast; everyone else is sent to
     * the member page tagged "ad_button".
     */
    override fun onClose() {
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
        } else {
            JumpRouter.openMember(this,"ad_button")
        }
    }

    /**
     * Same check as onClose for the badge, but a user with a bound phone gets no feedback at all.
     */
    override fun onBadgeAction() {
        mCommentInputView.hideKeyboard()
        if (UserSessionUtil.isBindPhone()) return
        JumpRouter.openMember(this, "badge_button")
    }

    /**
     * Opens the thread of the tapped comment by its threadId.
     */
    override fun onItemAction(item: CommentBean?) {
        mCommentInputView.hideKeyboard()
        if (item == null) return
        JumpRouter.openCommentDetailOrNull(this@CommentDetailActivity, item.threadId)
    }

    override fun onUserAction(userId: Long?) {
        mCommentInputView.hideKeyboard()
        if (userId == null) return
        JumpRouter.openUserDetail(this, userId.toString())
    }

    /**
     * Releases the ads for this screen's slot in both managers.
     */
    override fun onDestroy() {
        super.onDestroy()
        CSJManager.getInstance().clearAds(dspPosition)
        GDTManager.getInstance().releaseAds(dspPosition)
    }

    /**
     * Runs on the main thread. Login or logout scrolls to the top and reloads the first page so
     * the rows match the new session.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG -> {
                mRecyclerView.scrollToPosition(0)
                loadComments(true)
            }
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        GDTManager.getInstance().resumeAds(dspPosition)
    }

    /**
     * Sets the footer and redraws. An empty list gets the placeholder, checkEmpty with the flag,
     * and finishLoadMore. A list holding only the placeholder gets finishLoadMore. Otherwise
     * isLoadMore true calls startLoadMore, and false calls pauseLoadMore when pages remain or
     * stopLoadMore when none do. The whole list is then handed to the adapter again.
     */
    private fun refreshItemsState(isLoadMore: Boolean) {
        if (mItems.size == 0) {
            mItems.add(getEmptyBean())
            getEmptyBean().checkEmpty(isLoadMore)
            this.mRefreshLayout.finishLoadMore()
        } else {
            if (mItems.size == 1 && mItems.first() is EmptyBean) {
                this.mRefreshLayout.finishLoadMore()
            } else if (isLoadMore) {
                this.mRefreshLayout.startLoadMore()
            } else {
                if (commentViewModel.isNormalHasMore()) {
                    this.mRefreshLayout.pauseLoadMore()
                } else {
                    this.mRefreshLayout.stopLoadMore()
                }
            }
        }
        mMultiAdapter.setItems(mItems)
        mMultiAdapter.notifyDataSetChanged()
    }

    /**
     * Creates one EmptyBean on first use and returns that same instance afterwards, so checkEmpty
     * acts on the placeholder already in the list.
     */
    private fun getEmptyBean(): EmptyBean {
        emptyBean?.let {
            return it
        } ?: run {
            emptyBean = EmptyBean()
            return emptyBean!!
        }
    }

    /**
     * Sends both commentId and conversationId; which one is set depends on the launch, and onSend
     * can change the second. isRefresh true asks for the first page.
     */
    private fun loadComments(isRefresh: Boolean) {
        commentViewModel.listComments(isRefresh, commentId, "comment", false, conversationId, object :
            CommentViewModel.PageCallback<Response<CommentBean>> {
            override fun onError(isRefresh: Boolean, exception: ApiException) {
                dismissProgress()
                mRefreshLayout.refreshIfIdle()
                // Errors pass true. A non-empty list then takes the startLoadMore branch, while an
                // empty one gets the placeholder with checkEmpty(true).
                refreshItemsState(true)
            }

            override fun onSuccess(isRefresh: Boolean, any: Response<CommentBean>) {
                dismissProgress()
                mRefreshLayout.refreshIfIdle()
                // Uses the response's own first-page flag, not the requested isRefresh, to decide
                // whether to clear the list.
                applyLoadedComments(any.isFirstPage(), any.data)
            }

        })
    }

    /**
     * Despite its name, this toggles the favourite state of the comment, and only for a signed-in
     * user. On failure it flips the bean's current favourite flag and redraws; on success it only
     * marks the user's own data as needing a refresh.
     */
    override fun onReplyAction(item: CommentBean?) {
        mCommentInputView.hideKeyboard()
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(this)
            return
        }
        val bean = item ?: return
        // A null id is sent as "0".
        favouriteViewModel.toggleFavourite((item.id ?: 0L).toString(), "comment", object : ApiCallback<FavouriteBean> {
            override fun onFailure(exception: ApiException) {
                bean.favouriteStateChanged(!(bean.isFavourite ?: false))
                mMultiAdapter.notifyDataSetChanged()
            }

            override fun onSuccess(any: FavouriteBean) {
                GlobalData.getInstanceLazy().needRefreshMine = true
            }

        })
    }

    /**
     * Only opens the action sheet; deleting happens later, through the sheet and a confirmation
     * dialog.
     */
    override fun onDeleteAction(item: CommentBean?) {
        mCommentInputView.hideKeyboard()
        showMoreActions(item)
    }

    /**
     * Builds the menu from the comment and the user. Other users' comments get comment and report,
     * every comment gets copy and collection, and delete is added when canDeleteComment is set or
     * the comment is the user's own. Choices are then matched by their label text.
     */
    private fun showMoreActions(comment: CommentBean?) {
        val bean = comment ?: return
        var actionSheetDialog: ActionSheetDialog? = null
        val items = ArrayList<String>()
        if (!(bean.user?.isSelf ?: false)) {
            items.add(getString(R.string.comment))
            items.add(getString(R.string.report))
        }
        items.add(getString(R.string.copy))
        items.add(getString(R.string.collection))
        if (UserSessionUtil.isSessionValid()) {
            // Asynchronous, and the callback reads actionSheetDialog when the reply arrives, so a
            // reply that comes before the dialog exists leaves the collected state unset.
            collectionViewModel.fetchCollectState(bean.id!!.toString(), "comment", object : ApiCallback<CollectResultBean> {
                override fun onFailure(exception: ApiException) {
                }

                override fun onSuccess(response: CollectResultBean) {
                    actionSheetDialog?.setCollected(response.isCollected == true)
                }

            })
        }
        // Both branches add the same label, so delete appears when canDeleteComment is true or the
        // comment is the user's own.
        if (!canDeleteComment && (bean.user?.isSelf ?: false)) {
            items.add(getString(R.string.delete))
        } else if (canDeleteComment) {
            items.add(getString(R.string.delete))
        }
        // No dialog is built for an activity that is finishing.
        if (isFinishing) return
        actionSheetDialog = ActionSheetDialog(this, items.toTypedArray())
        actionSheetDialog.setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(dlgTitle: String, position: Int) {
                when (dlgTitle) {
                    // Reply path. It checks login, then the global comment ban (showing its tip),
                    // then the bind requirement. It then sets the hint to the reply label plus the
                    // nickname, stores the target and opens the keyboard; the actual send happens
                    // later in onSend.
                    getString(R.string.comment) -> {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@CommentDetailActivity)
                            return
                        }
                        val config = ConfigUtil.getInstance().config
                        if (config?.forbiddenComment == true) {
                            ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenCommentTips!!)
                            return
                        }
                        if (ReviewPromptState.isBindRequired()) {
                            JumpRouter.showBindDialog(this@CommentDetailActivity)
                            return
                        }
                        mCommentInputView.setHint(String.format("%s%s",
                            StringUtils.getString(R.string.reply),
                            bean.user?.nickname ?: ""))
                        replyToComment = bean
                        mCommentInputView.showKeyboard()
                    }
                    getString(R.string.report) -> {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@CommentDetailActivity)
                            return
                        }
                        loadReportReasons(bean)
                    }
                    getString(R.string.copy) -> {
                        AppUtils.copyToClipboard(this@CommentDetailActivity, "comment", bean.content ?: "")
                        ToastUtils.showShort(R.string.copy_success)
                    }
                    getString(R.string.collection) -> {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@CommentDetailActivity)
                            return
                        }
                        JumpRouter.showCollectionChooser(supportFragmentManager, "comment", (bean.id ?: 0L).toString(), false)
                    }
                    // Matches the cancel-collection label and opens the same chooser, passing true
                    // where the collection branch passes false.
                    getString(R.string.collection_cancel) -> {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@CommentDetailActivity)
                            return
                        }
                        JumpRouter.showCollectionChooser(supportFragmentManager, "comment", (bean.id ?: 0L).toString(), true)
                    }
                    getString(R.string.delete) -> {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@CommentDetailActivity)
                            return
                        }
                        showDeleteDialog(bean)
                    }
                }
            }
        })
        actionSheetDialog.show()
    }

    /**
     * Asks for confirmation before deleting; an id of 0 is ignored on confirm.
     */
    private fun showDeleteDialog(bean: CommentBean?) {
        val comment = bean ?: return
        if (isFinishing) return
        val alertViewDialog = AlertViewDialog(this,
            this.getString(R.string.tips),
            this.getString(R.string.comment_delete_tips),
            this.getString(R.string.cancel),
            this.getString(R.string.confirm))
        alertViewDialog.setListener(object : AlertViewDialog.AlertViewListener {
            override fun onConfirm() {
                if (comment.id == 0L) return
                showProgress(R.string.deleting)
                val callback = object: ApiCallback<BlankBean> {
                    override fun onFailure(exception: ApiException) {
                        dismissProgress()
                    }

                    override fun onSuccess(any: BlankBean) {
                        dismissProgress()
                        // In a conversation the row is removed and the new first row is flagged so
                        // TypeSelector draws it as the header; for a single comment the screen
                        // closes.
                        if (isConversation) {
                            if (mItems.contains(comment)) {
                                mItems.remove(comment)
                                if (mItems.isNotEmpty() && mItems.first() is CommentBean) {
                                    (mItems.first() as CommentBean).firstItem = true
                                }
                                refreshItemsState(false)
                            }
                        } else {
                            finish()
                        }
                    }
                }
                commentViewModel.deleteComment(comment.id, callback)
            }

        })
        alertViewDialog.show()
    }

    /**
     * Clears the list on the first page, drops a leading placeholder, then appends the rows. A
     * first page of 20 gives 20 rows with row 0 flagged as the header; a second page of 20 gives
     * 40 rows with no flag change. An empty first page leaves the list cleared, and
     * refreshItemsState then adds the placeholder.
     */
    private fun applyLoadedComments(isRefresh: Boolean, comments : List<CommentBean>?) {
        if (isRefresh) {
            mItems.clear()
        }
        if (!comments.isNullOrEmpty()) {
            if (mItems.isNotEmpty()) {
                if (mItems.first() is EmptyBean) {
                    mItems.removeAt(0)
                }
            }
            mItems.addAll(comments)
            // The header flag is set only on the first page; the addAll above guarantees the list
            // is non-empty here.
            if (isRefresh) {
                (mItems.first() as CommentBean).firstItem = true
            }
        }
        refreshItemsState(false)
    }

    /**
     * Fetches report reasons and shows a picker. hasCompleted stops a second dialog if onSuccess
     * fires again, and null data, an empty list or a finishing activity shows nothing.
     */
    private fun loadReportReasons(comment: CommentBean?) {
        val finalComment = comment ?: return
        var hasCompleted = false
        showProgress(R.string.loading)
        reportViewModel.fetchReportReasons("comment", object : ApiCallback<Response<String>> {
            override fun onFailure(exception: ApiException) {
                dismissProgress()
            }

            override fun onSuccess(any: Response<String>) {
                dismissProgress()
                if (!hasCompleted) {
                    val list = any.data ?: return
                    if (list.isEmpty() || isFinishing) return
                    hasCompleted = true
                    val reportReasonDialog = ReportReasonDialog(this@CommentDetailActivity, list.toTypedArray())
                    reportReasonDialog.setListener(object : ReportReasonDialog.ReportReasonListener {
                        override fun onReasonSelected(itemString: String, position: Int) {
                            // A null id is sent as "0".
                            submitReport(itemString, (finalComment.id ?: 0L).toString())
                        }

                        override fun onCancel() {
                        }

                    })
                    reportReasonDialog.show()
                }
            }

        })
    }

    /**
     * Picking the cancel label in the reason dialog returns without a request; otherwise it
     * reports and toasts the server's message when there is one.
     */
    private fun submitReport(itemString: String?, id: String?) {
        if (itemString == StringUtils.getString(R.string.report_cancel)) return
        showProgress(R.string.reporting)
        val callback = object : ApiCallback<BlankBean> {
            override fun onFailure(exception: ApiException) {
                dismissProgress()
            }
            override fun onSuccess(any: BlankBean) {
                dismissProgress()
                val message = any.message
                if (!message.isNullOrEmpty()) {
                    ToastUtils.showShort(message)
                }
            }

        }
        reportViewModel.report("comment", itemString, id, callback)
    }

    // Picks the binder for a comment: ad, conversation header or plain item.
    private object TypeSelector : ClassLinker<CommentBean> {
        /**
         * The ad check comes first, so an ad row always gets the ad binder even when firstItem is
         * set; only a non-ad row flagged firstItem gets the header binder.
         */
        override fun index(position: Int, t: CommentBean): Class<out ItemViewBinder<CommentBean, *>> {
            return when {
                (t.isAD ?: false) -> {
                    CommentDSPItemBinder::class.java
                }
                (t.firstItem) -> {
                    CommentDetailHeaderBinder::class.java
                }
                else -> {
                    CommentDetailItemBinder::class.java
                }
            }
        }

    }
}
