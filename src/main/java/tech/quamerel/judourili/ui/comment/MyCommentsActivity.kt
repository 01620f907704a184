/*
 * Shows the signed-in user's own comments in a paged, pull-to-refresh list that mixes comment
 * rows, ad rows and a placeholder for empty or signed-out states. onPreInit builds the views and
 * adapter and starts the first fetch. fetchComments asks UserViewModel for a page, applyResponse
 * merges it into the shared items list, and updateList sets the footer's load-more state before
 * rebinding the adapter. The items list is state shared by these methods and by the delete
 * callback. Login and logout events and reload all restart from the first page.
 */
package tech.quamerel.judourili.ui.comment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.Reloadable
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import javax.inject.Inject
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.ad.CommentDSPItemBinder
import tech.quamerel.judourili.ui.ad.DspCloseListener
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.CommentViewModel
import tech.quamerel.judourili.viewmodel.UserViewModel

/**
 * 我的评论页
 */
class MyCommentsActivity : BaseActivity(),
    Reloadable,
    MyCommentItemBinder.CommentItemListener,
    DspCloseListener {

    companion object {
        /**
         * Starts the page with no extras, since it loads everything it shows itself.
         */
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, MyCommentsActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * Both lazy view models below build their provider from this factory, so it must be set before
     * either is first read.
     */
    @Inject lateinit var viewModelFactory: ViewModelProviderFactory
    private val userViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(UserViewModel::class.java) }
    private val commentViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(CommentViewModel::class.java) }

    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: CustomRefreshLayout
    private lateinit var multiAdapter: MultiTypeAdapter
    /**
     * The same list instance is handed to the adapter on every update. It holds either a single
     * EmptyBean placeholder or CommentBean rows.
     */
    private lateinit var items: ArrayList<Any>

    /**
     * Taken from GDTManager in onPreInit, passed to the ad binder, and used to resume ads in
     * onResume and release them in onDestroy.
     */
    private var adSlotId: Int = 0

    private object CommentClassSelector : ClassLinker<CommentBean> {
        override fun index(
            position: Int,
            item: CommentBean
        ): Class<out ItemViewBinder<CommentBean, *>> {
            // The comparison with true sends a null isAD flag to the normal comment row, as well
            // as false.
            return if (item.isAD == true)
                CommentDSPItemBinder::class.java
            else
                    MyCommentItemBinder::class.java
        }
    }

    override fun onPreInit(bundle: Bundle?) {
        super.onPreInit(bundle)
        // This must run before setupAdapter, because CommentDSPItemBinder is constructed with the
        // slot id.
        adSlotId = GDTManager.getInstance().nextSequence()
        setContentView(R.layout.activity_my_comments)
        recyclerView = findViewById(R.id.rv_comments)
        refreshLayout = findViewById(R.id.refresh_layout)
        recyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<ActionBarItem>(R.id.view_action_bar_back).setOnClickListener { finish() }
        setupAdapter()
        showProgress(R.string.loading)
        fetchComments(true)
    }

    private fun setupAdapter() {
        items = ArrayList()
        multiAdapter = MultiTypeAdapter()
        // Registers one class with two binders; CommentClassSelector picks one for each item.
        multiAdapter.register(CommentBean::class.java)
            .to(
                MyCommentItemBinder(this),
                CommentDSPItemBinder(this, adSlotId))
            .withClassLinker(CommentClassSelector)
        multiAdapter.register(EmptyBean::class.java,
            EmptyViewBinder(this))

        recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)

        refreshLayout.setFooterEnabled(true)
        // A pull-to-refresh reloads from the first page, while load-more passes false to continue
        // from the current paging state.
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                fetchComments(true)
            }

            override fun onLoadMore() {
                fetchComments(false)
            }

            override fun onHeaderPositionChanged(offset: Int) {

            }
        })
    }

    /**
     * Created once and reused, so the flags set on it, such as the type read in reload, persist
     * across refreshes.
     */
    private var emptyBean: EmptyBean? = null

    private fun getEmptyBean(): EmptyBean {
        if (emptyBean == null) {
            emptyBean = EmptyBean(needLogin = true)
            emptyBean!!.noContentTipString = StringUtils.getString(R.string.my_comments_no_content)
            emptyBean!!.noContentImage = R.drawable.ic_placeholder_comment
        }
        return emptyBean!!
    }

    /**
     * Handles three cases. An empty list gets the placeholder and the footer finished. A list
     * holding only the placeholder just finishes the footer. Real rows start load-more after a
     * failure (noContent true); otherwise they stop it when hasMore is false or pause it when more
     * pages remain. For example, a successful page with hasMore true ends in pauseLoadMore.
     */
    private fun updateList(noContent: Boolean) {
        if (items.size == 0) {
            items.add(getEmptyBean())
            getEmptyBean().checkEmpty(noContent)
            refreshLayout.finishLoadMore()
        } else if (items.size == 1 && items.first() is EmptyBean) {
            refreshLayout.finishLoadMore()
        } else {
            if (noContent) {
                refreshLayout.startLoadMore()
            } else {
                if (!userViewModel.hasMore) {
                    refreshLayout.stopLoadMore()
                } else {
                    refreshLayout.pauseLoadMore()
                }
            }
        }
        multiAdapter.items = items
        multiAdapter.notifyDataSetChanged()
    }

    private fun fetchComments(reset: Boolean) {
        // Without a valid session, nothing is requested. The list is cleared, so updateList shows
        // the login placeholder built with needLogin = true.
        if (!UserSessionUtil.isSessionValid()) {
            items.clear()
            dismissProgress()
            refreshLayout.refreshIfIdle()
            updateList(true)
            return
        }

        userViewModel.loadComments(reset, object : ApiCallback<Response<CommentBean>> {
            override fun onSuccess(result: Response<CommentBean>) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                applyResponse(result)
            }

            // Existing rows are kept on failure. Only an already empty list turns into the
            // placeholder.
            override fun onFailure(exception: ApiException) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                updateList(true)
            }
        })
    }

    private fun applyResponse(response: Response<CommentBean>) {
        // A first page replaces everything, including any placeholder, so refreshes do not append
        // duplicates.
        if (response.isFirstPage()) {
            items.clear()
        }

        val beans = response.data

        // Null or empty data adds nothing. If the list is then empty, updateList inserts the
        // placeholder.
        if (beans != null && !beans.isEmpty()) {
            // The placeholder is dropped before real comments are added, so it never sits above
            // them.
            if (items.isNotEmpty() && items.first() is EmptyBean) {
                items.removeAt(0)
            }
            items.addAll(beans)
        }
        updateList(false)
    }

    /**
     * Users for whom isBindPhone is true get no action. Everyone else opens the member page tagged
     * "badge_button".
     */
    override fun onCrownClick() {
        if (UserSessionUtil.isBindPhone()) {
            return
        }
        JumpRouter.openMember(this, "badge_button")
    }

    /**
     * This runs when an ad row is closed. It shows a toast if isBindPhone is true; otherwise it
     * opens the member page tagged "ad_button".
     */
    override fun onClose() {
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
        } else {
            JumpRouter.openMember(this, "ad_button")
        }
    }

    override fun onUserClick(userId: Long?) {
        if (userId == null) {
            return
        }

        JumpRouter.openUserDetail(this, userId.toString())
    }

    override fun onDeleteClick(comment: CommentBean?) {
        val theComment = comment ?: return
        // The dialog is only shown while the activity is not finishing.
        if (!isFinishing) {
            AlertViewDialog(this,
                getString(R.string.tips),
                getString(R.string.comment_delete_tips),
                getString(R.string.cancel),
                getString(R.string.confirm))
                .setListener(object : AlertViewDialog.AlertViewListener {

                    override fun onConfirm() {
                        // A comment whose id is 0 sends no request, so the dialog just closes.
                        if (theComment.id != 0L) {
                            showProgress(R.string.deleting)
                            commentViewModel.deleteComment(theComment.id, object : ApiCallback<BlankBean> {
                                override fun onSuccess(result: BlankBean) {
                                    dismissProgress()
                                    // The list may have been refreshed while the request was in
                                    // flight. The check avoids touching a comment that is no
                                    // longer shown.
                                    if (items.contains(theComment)) {
                                        items.remove(theComment)
                                        // The new head row is flagged firstItem, because the
                                        // removed comment may have been the one carrying that
                                        // flag.
                                        if (items.size > 0 && items.first() is CommentBean) {
                                            (items.first() as CommentBean).firstItem = true
                                        }
                                        // If the deletion emptied the list, updateList adds the
                                        // placeholder.
                                        updateList(false)
                                    }
                                }

                                override fun onFailure(exception: ApiException) {
                                    dismissProgress()
                                }
                            })
                        }
                    }
                }).show()
        }
    }

    override fun onItemClick(comment: CommentBean?) {
        if (comment == null) {
            return
        }

        // A reply whose target has a non-empty threadId opens that thread. Otherwise the detail
        // page opens by the comment's own id.
        val targetComment = comment.replyToComment
        if (!targetComment?.threadId.isNullOrEmpty()) {
            JumpRouter.openCommentDetailOrNull(this, targetComment!!.threadId)
        } else {
            JumpRouter.openCommentDetail(this, "${comment.id ?: 0}")
        }
    }

    override fun reload() {
        // When the placeholder's type is 1, the user is sent to login instead of being shown
        // another fetch.
        if (getEmptyBean().type == 1) {
            JumpRouter.openLogin(this)
            return
        }
        showProgress(R.string.loading)
        fetchComments(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ads tied to this page's slot in both ad managers.
        CSJManager.getInstance().clearAds(adSlotId)
        GDTManager.getInstance().releaseAds(adSlotId)
    }

    /**
     * Delivered on the main thread because it updates views. After logout the fetch finds no valid
     * session and shows the login placeholder.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.LOGIN_MSG,
            MessageType.LOGOUT_MSG -> {
                showProgress(R.string.loading)
                fetchComments(true)
            }
            else -> { }
        }
    }

    /**
     * onEvent relies on this returning true.
     */
    override fun usesEventBus(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        // Resumes ads for this page's slot each time the page returns to the foreground.
        GDTManager.getInstance().resumeAds(adSlotId)
    }
}
