/*
 * Shows one status with its comments in a scrolling list and lets the user favourite, comment on,
 * share, copy, delete, report or change the privacy of it. It starts from intent extras: an id and
 * an optional already-loaded StatusBean. If the StatusBean is present the list is drawn at once;
 * if not, a progress spinner stays up until loadStatus answers. Every data change goes through
 * refreshComments, which rebuilds totalItems, then updateListState, which sets the footer's
 * load-more state. All handlers share the mutable status field: favourite and privacy edits change
 * it before the request is sent, and each outcome is posted on EventBus as STATUS_HANDLE_MSG.
 */
package tech.quamerel.judourili.ui.status

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.detail.DetailBaseActivity
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.StatusViewModel

/**
 * Also receives taps from the status row, because setupAdapter hands this activity to
 * StatusListItemBinder as its listener.
 */
class StatusDetailActivity : DetailBaseActivity(), StatusListItemContentView.OnStatusActionListener {
    /**
     * Stays null until it arrives from the intent or from loadStatus; most handlers return early
     * while it is null.
     */
    private var status: StatusBean? = null
    /**
     * Lazy, so the ViewModel is first created when a request needs it, using the factory from the
     * base activity.
     */
    private val statusViewModel: StatusViewModel by lazy {
        ViewModelProvider(this, getViewModelFactory())[StatusViewModel::class.java]
    }
    private val favouriteViewModel: FavouriteViewModel by lazy {
        ViewModelProvider(this, getViewModelFactory())[FavouriteViewModel::class.java]
    }

    companion object {
        /**
         * The status may be null, in which case only the id is used and the status is fetched; a
         * non-null status must be Parcelable to travel as the "data" extra.
         */
        fun startActivity(activity: Activity, id: String?, status: StatusBean?) {
            val intent = Intent(activity, StatusDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("data", status)
            activity.startActivity(intent)
        }
    }

    override fun getLayoutRes(): Int = R.layout.activity_status_detail

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        // The target type is reused as the report and favourite type and as the clipboard label.
        setTargetType("status")
        handleView.hideCollectView()
        val id = intent.getStringExtra("id")
        // A missing id extra becomes an empty string, not null.
        setTargetId(id ?: "")
        status = intent.getParcelableExtra("data")
        if (status != null) {
            // A passed status overrides the id extra with its own id; a null id becomes "0".
            setTargetId((status!!.id ?: 0L).toString())
            refreshHandleView()
            refreshComments(false)
        } else {
            showProgress(R.string.loading)
        }
        // Called in both branches, so the status and comments are fetched fresh even when a passed
        // copy is already shown.
        loadADs()
    }

    override fun hasAds(): Boolean {
        return false
    }

    /**
     * The handle guide is only offered once a status exists to act on.
     */
    override fun shouldShowHandleGuide(): Boolean {
        return status != null
    }

    /**
     * Row order is the status, the comment header, then the active tab's comments. If that tab has
     * none, the empty placeholder is added only when the view model's initial check for that tab
     * is true. With no status the list holds just emptyBean.
     */
    override fun refreshComments(reset: Boolean) {
        super.refreshComments(reset)
        totalItems.clear()
        if (status != null) {
            totalItems.add(status!!)
            totalItems.add(commentHeaderBean)
            if (isHotMode) {
                if (hotComments.size > 0) {
                    totalItems.addAll(hotComments)
                } else if (commentViewModel.isHotInitial()) {
                    totalItems.add(emptyCommentBean)
                }
            } else {
                if (latestComments.size > 0) {
                    totalItems.addAll(latestComments)
                } else if (commentViewModel.isNormalInitial()) {
                    totalItems.add(emptyCommentBean)
                }
            }
        } else {
            totalItems.add(emptyBean)
        }
        updateListState(reset)
    }

    /**
     * The branches are checked in order, so empty rows win over reset. Example: status loaded, hot
     * tab, no hot comments, isHotInitial true: emptyCommentBean is present, load-more finishes,
     * and with reset true the placeholder is marked failed.
     */
    private fun updateListState(reset: Boolean) {
        // Only the active tab's has-more flag decides whether paging can continue.
        val isEnd = if (isHotMode) !commentViewModel.isHotHasMore() else !commentViewModel.isNormalHasMore()
        if (totalItems.isNotEmpty() && totalItems.last() is EmptyBean) {
            refreshLayout.finishLoadMore()
        } else if (totalItems.contains(emptyCommentBean)) {
            refreshLayout.finishLoadMore()
            emptyCommentBean.failed = reset
        } else if (reset) {
            refreshLayout.startLoadMore()
        } else if (!isEnd) {
            refreshLayout.pauseLoadMore()
        } else {
            refreshLayout.stopLoadMore()
        }
        // totalItems is the adapter's own list (see setupAdapter), so only a notify is needed
        // after clear and add.
        multiAdapter.notifyDataSetChanged()
    }

    override fun setupAdapter() {
        super.setupAdapter()
        // The status row binder gets this activity as its listener, so its clicks come back to the
        // overrides below.
        multiAdapter.register(
            StatusBean::class.java, StatusListItemBinder(
                1,
                this
            )
        )
        // The wrapping adapter adds header and footer support around multiAdapter for the refresh
        // layout.
        recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)
        // The adapter holds totalItems itself, so later edits to that list show up after
        // notifyDataSetChanged.
        multiAdapter.setItems(totalItems)
        refreshLayout.setFooterEnabled(true)
    }

    override fun onUserClicked(user: UserBean?) {
        // Users without a uid cannot be opened and are ignored.
        if (user?.uid == null) return
        JumpRouter.openUserDetail(this, user.uid.toString())
    }

    override fun onContainerClick(status: StatusBean?) {
    }

    override fun onCrownClick2() {
        // Returns early when the phone is bound; otherwise it opens the member page with
        // "badge_button" as the source.
        if (UserSessionUtil.isBindPhone()) return
        JumpRouter.openMember(this, "badge_button")
    }

    override fun onHandleAction(status: StatusBean?, statusHandle: Int) {
    }

    /**
     * The author sees copy, delete and a privacy toggle worded for the current state; others see
     * report and copy. The selected action is found by comparing its label with string resources,
     * so those labels must stay distinct.
     */
    override fun onMoreClick(status: StatusBean?) {
        if (status == null) return
        val items: Array<String>
        if (status.isEditable == true) {
            items = arrayOf(
                StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.delete),
                if (status.isPrivate == true) StringUtils.getString(R.string.set_public) else StringUtils.getString(R.string.set_private)
            )
        } else {
            items = arrayOf(
                StringUtils.getString(R.string.report),
                StringUtils.getString(R.string.copy)
            )
        }
        // Skips the sheet while the activity is finishing, so no dialog is attached to a closing
        // window.
        if (!isFinishing) {
            ActionSheetDialog(this, items).setListener(object : ActionSheetDialog.ActionSheetListener {
                override fun onItemSelected(action: String, position: Int) {
                    val isCopy = action == StringUtils.getString(R.string.copy)
                    if (isCopy) {
                        val content = status.copyText
                        if (content.isNotEmpty()) {
                            // An empty copyText shows the failure toast instead of writing to the
                            // clipboard.
                            AppUtils.copyToClipboard(this@StatusDetailActivity, targetType, content)
                            ToastUtils.showShort(R.string.copy_success)
                        } else {
                            ToastUtils.showShort(R.string.copy_fail)
                        }
                    } else if (action == StringUtils.getString(R.string.delete)) {
                        // Delete, privacy and report each need a valid session and open the login
                        // screen otherwise.
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@StatusDetailActivity)
                            return
                        }
                        showDeleteDialog()
                    } else if (action == StringUtils.getString(R.string.set_public)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@StatusDetailActivity)
                            return
                        }
                        setPrivacy(false)
                    } else if (action == StringUtils.getString(R.string.set_private)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@StatusDetailActivity)
                            return
                        }
                        setPrivacy(true)
                    } else if (action == StringUtils.getString(R.string.report)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@StatusDetailActivity)
                            return
                        }
                        showReportReasons(this@StatusDetailActivity.status)
                    }
                }
            }).show()
        }
    }

    /**
     * Fetches the report reasons for targetType and shows them in a ReportReasonDialog, with
     * progress shown during the request.
     */
    private fun showReportReasons(status: StatusBean?) {
        if (this.status == null) return
        // Guards against showing the reason dialog more than once
        var isPerform = false
        showProgress(R.string.loading)
        reportViewModel.fetchReportReasons(
            targetType,
            object : ApiCallback<Response<String>> {
                override fun onFailure(e: ApiException) {
                    dismissProgress()
                }

                override fun onSuccess(reasons: Response<String>) {
                    dismissProgress()
                    if (isPerform) return
                    // A null or empty reason list closes the progress and shows nothing.
                    if (reasons.data == null || reasons.data!!.isEmpty()) return
                    if (!isFinishing) {
                        isPerform = true
                        val items = reasons.data!!.toTypedArray()
                        ReportReasonDialog(
                            this@StatusDetailActivity,
                            items
                        ).setListener(object : ReportReasonDialog.ReportReasonListener {
                            override fun onReasonSelected(action: String, position: Int) {
                                // A status with a null id is reported as "0".
                                val id = status?.id ?: 0
                                submitReport(action, id.toString())
                            }

                            override fun onCancel() {
                            }
                        }).show()
                    }
                }
            })
    }

    /**
     * Picking the cancel label counts as dismissing and sends nothing. A failure only hides the
     * progress; on success the server's message, if any, is toasted.
     */
    private fun submitReport(reason: String?, id: String) {
        if (reason == StringUtils.getString(R.string.report_cancel)) return
        showProgress(R.string.reporting)
        reportViewModel.report(targetType, reason, id, object : ApiCallback<BlankBean> {
            override fun onFailure(e: ApiException) {
                dismissProgress()
            }

            override fun onSuccess(result: BlankBean) {
                dismissProgress()
                val message = result.message
                if (message != null && message.isNotEmpty()) {
                    ToastUtils.showShort(message)
                }
            }
        })
    }

    override fun loadADs() {
        super.loadADs()
        // hasAds returns false, so this override is the hook that starts the status and comment
        // loads; loadComments(true) asks for a reset first page.
        loadStatus()
        loadComments(true)
    }

    override fun onCommentsChanged() {
        super.onCommentsChanged()
        if (status != null) {
            // A null count is treated as 0 before the decrement; refreshCommentCount then rebuilds
            // the display string shown by refreshHandleView.
            status!!.commentCount = (status!!.commentCount ?: 0) - 1
            status!!.refreshCommentCount()
            refreshHandleView()
        }
    }

    override fun onDataUpdated() {
        super.onDataUpdated()
        if (status != null) {
            // Increments the stored count the same way the removal path decrements it, then
            // redraws the bottom bar.
            status!!.commentCount = (status!!.commentCount ?: 0) + 1
            status!!.refreshCommentCount()
            refreshHandleView()
        }
    }

    /**
     * True only with a valid session, an editable status and a non-null author uid equal to the
     * value returned by UserSessionUtil.getLastLoginTime().
     */
    override fun isConversationMode(): Boolean {
        if (!UserSessionUtil.isSessionValid()) {
            return false
        }
        return if (status?.isEditable == true) {
            val uid = status?.user?.uid
            val lastLoginUid = UserSessionUtil.getLastLoginTime()
            uid != null && uid == lastLoginUid
        } else {
            false
        }
    }

    // Keeps the favourite state in sync with changes made on other screens
    override fun onStatusHandled(params: HashMap<String?, String?>?) {
        super.onStatusHandled(params)
        if (params == null) return
        if (!params.containsKey("id")) return
        val id = params["id"]
        if (!params.containsKey("type")) return
        val action = params["type"]
        // A missing "success" key counts as false; otherwise the text goes through toBoolean, so
        // only "true" in any case gives true.
        val success =
            if (params.containsKey("success")) params["success"]!!.toBoolean() else false
        // Events for other targets are ignored.
        if (targetId != id!!) return
        if (status == null) return
        if (action == null) return
        // Each branch only flips the flag and redraws when it disagrees with the reported outcome,
        // so a failed "favourite" undoes a local favourite and a failed "not_favourite" restores
        // it.
        when (action) {
            "not_favourite" -> {
                if (success) {
                    if (status?.isFavourite == true) {
                        status?.favouriteStateChanged(false)
                        refreshHandleView()
                    }
                } else {
                    if (status?.isFavourite != true) {
                        status?.favouriteStateChanged(true)
                        refreshHandleView()
                    }
                }
            }

            "favourite" -> {
                if (success) {
                    if (status?.isFavourite != true) {
                        status?.favouriteStateChanged(true)
                        refreshHandleView()
                    }
                } else {
                    if (status?.isFavourite == true) {
                        status?.favouriteStateChanged(false)
                        refreshHandleView()
                    }
                }
            }
        }
    }

    /**
     * Both callbacks rebuild the list: a failure calls refreshComments(true) with whatever status
     * is held, so a null status shows the empty row; a success replaces status with the fetched
     * one first.
     */
    private fun loadStatus() {
        statusViewModel.fetchStatus(targetId, object : ApiCallback<StatusBean> {
            override fun onFailure(e: ApiException) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                refreshComments(true)
            }

            override fun onSuccess(any: StatusBean) {
                dismissProgress()
                status = any
                refreshComments(false)
                refreshHandleView()
                refreshLayout.refreshIfIdle()
            }
        })
    }

    /**
     * Without a status the bar shows blank counts and an unfavourited state.
     */
    private fun refreshHandleView() {
        if (status != null) {
            handleView.let {
                it.setFavouriteCountString(status!!.favouriteCountString)
                it.setCommentCountString(status!!.commentCountString)
                val favourite = status!!.isFavourite
                it.setIsFavourite(favourite)
            }
        } else {
            handleView.let {
                it.setFavouriteCountString("")
                it.setCommentCountString("")
                it.setIsFavourite(false)
            }
        }
    }

    /**
     * On confirm it deletes targetId. On success it flags the mine screen for refresh, posts the
     * delete message, toasts, and finishes 350 ms later on the main looper. A failure only hides
     * the progress.
     */
    private fun showDeleteDialog() {
        if (!isFinishing) {
            val dialog = AlertViewDialog(
                this,
                getString(R.string.tips), getString(R.string.status_delete_tips),
                getString(R.string.cancel), getString(R.string.confirm)
            )
            dialog.setListener(object : AlertViewDialog.AlertViewListener {
                override fun onConfirm() {
                    showProgress(R.string.deleting)
                    statusViewModel.delete(targetId, object : ApiCallback<BlankBean> {
                        override fun onFailure(e: ApiException) {
                            dismissProgress()
                        }

                        override fun onSuccess(any: BlankBean) {
                            dismissProgress()
                            GlobalData.getInstanceLazy().needRefreshMine = true
                            val handleMsg = status?.deleteHandleMsg
                            EventBus.getDefault().post(MessageEvent(MessageType.STATUS_HANDLE_MSG, handleMsg))
                            ToastUtils.showShort(R.string.delete_status_success)
                            Handler(Looper.getMainLooper()).postDelayed({ finish() }, 350)
                        }
                    })
                }
            })
            dialog.show()
        }
    }

    /**
     * The flag is set and the list redrawn before the request. On failure isPrivate is not reset
     * here; a failure message is posted instead. On success the square screen is flagged for
     * refresh.
     */
    private fun setPrivacy(privacy: Boolean) {
        if (status != null) {
            status!!.isPrivate = privacy
        }
        refreshComments(false)
        statusViewModel.updatePrivacy(targetId, privacy, object : ApiCallback<StatusBean> {
            override fun onFailure(e: ApiException) {
                val handleMsg = status?.getPrivacyHandleMsg(false)
                EventBus.getDefault().post(MessageEvent(MessageType.STATUS_HANDLE_MSG, handleMsg))
            }

            override fun onSuccess(any: StatusBean) {
                GlobalData.getInstanceLazy().needRefreshSquare = true
                val handleMsg = status?.getPrivacyHandleMsg(true)
                EventBus.getDefault().post(MessageEvent(MessageType.STATUS_HANDLE_MSG, handleMsg))
            }
        })
    }

    /**
     * Handle 0 toggles favourite, 1 opens comment input and 3 shares; other handles do nothing
     * here.
     */
    override fun onHandleClick(statusHandle: Int) {
        super.onHandleClick(statusHandle)
        if (status == null) return
        when (statusHandle) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                // A null favourite flag counts as false, so the first tap favourites. The change
                // is shown before the server answers.
                val currentFavourite = status!!.isFavourite ?: false
                val targetState = !currentFavourite
                status!!.favouriteStateChanged(targetState)
                refreshHandleView()
                // Captured so both callbacks build their message from this object even if
                // loadStatus later replaces the status field.
                val favouriteTarget = status!!
                favouriteViewModel.toggleFavourite(
                    targetId,
                    targetType,
                    object : ApiCallback<FavouriteBean> {
                        override fun onFailure(e: ApiException) {
                            val handleMsg = favouriteTarget.getFavouriteHandleMsg(false)
                            EventBus.getDefault().post(MessageEvent(MessageType.STATUS_HANDLE_MSG, handleMsg))
                        }

                        override fun onSuccess(any: FavouriteBean) {
                            GlobalData.getInstanceLazy().needRefreshMine = true
                            val handleMsg = favouriteTarget.getFavouriteHandleMsg(true)
                            EventBus.getDefault().post(MessageEvent(MessageType.STATUS_HANDLE_MSG, handleMsg))
                        }
                    })
                // Read after the local toggle, so the mark dialog is only considered when this tap
                // favourited the status.
                val isFavourite = status!!.isFavourite ?: false
                if (isFavourite) {
                    JumpRouter.showMarkDialogIfNeeded(this, true)
                }
            }

            1 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                // When comments are forbidden by config, its tips text is toasted and the input
                // stays closed.
                if (ConfigUtil.getInstance().config?.forbiddenComment == true) {
                    ToastUtils.showShort(
                        ConfigUtil.getInstance().config!!.forbiddenCommentTips!!
                    )
                    return
                }
                // When a review prompt is due, the bind dialog opens instead of the input.
                if (ReviewPromptState.shouldShowReviewPrompt()) {
                    JumpRouter.showBindDialog(this)
                    return
                }
                commentInputView.setHint(StringUtils.getString(R.string.say_something))
                commentInputView.showKeyboard()
                // Sets up a top-level comment on the status, not a reply.
                commentInputView.setReply(false)
            }

            3 -> {
                JumpRouter.shareStatus(this, status!!)
            }

            else -> {}
        }
    }
}
