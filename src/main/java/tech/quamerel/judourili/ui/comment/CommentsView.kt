/*
 * Shows a comment list with two tabs, hot and latest, and a comment input box. The owner sets a
 * CommentActionListener, which supplies the view model and receives load, reply, like and submit
 * requests. The owner fills hotComments and latestComments and then calls refreshList. refreshList
 * copies the active tab's list into items, which is the list given to the adapter, and adds the
 * shared EmptyBean when that list is empty and not loading. updateLoadState then sets the footer
 * and redraws. Call setClickListener, and applyScreenshotStyle if it is needed, before
 * setupAdapter, and call setupAdapter before any refreshList.
 */
package tech.quamerel.judourili.ui.comment

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import me.drakeet.multitype.MultiTypeAdapter
import app.image.Reloadable
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.ui.ad.CommentDSPItemBinder
import tech.quamerel.judourili.ui.ad.DspCloseListener
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.ui.sentence.SentenceListTabView
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.CommentViewModel

class CommentsView(context: Context, attrs: AttributeSet) : CommentsGestureView(context, attrs), tech.quamerel.judourili.ui.comment.CommentActionListener, DspCloseListener, Reloadable, SentenceListTabView.TabClickListener, CommentInputView.OnSendListener {

    private lateinit var shadowView: View
    private lateinit var containerLayout: RelativeLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: CustomRefreshLayout
    lateinit var tabView: SentenceListTabView
    lateinit var inputView: CommentInputView

    /**
     * Rows shown by the adapter: either the comments of the active tab, or the single EmptyBean,
     * or nothing.
     */
    private val items = ArrayList<Any>()
    var hotComments = ArrayList<CommentBean>()
    var latestComments = ArrayList<CommentBean>()
    private val adapter = MultiTypeAdapter()
    /**
     * Tracks the selected tab. It is true for hot, index 0, and false for latest, index 1.
     */
    private var isHot = true

    fun isHot() = isHot
    private var emptyBean: EmptyBean? = null
    /**
     * Read only once, in setupAdapter, when the ad binder is built, so changing it later has no
     * effect on that binder.
     */
    var dSPIndex = 0
    /**
     * Binders and the EmptyBean capture this when they are created, so it must be set before
     * setupAdapter and before getEmptyBean first runs.
     */
    private var screenshotMode = false
    /**
     * One-shot flag for onSlideFinished. Set it back to true to get another automatic refresh on
     * the next finished slide.
     */
    var needRefresh = true

    private var clickListener: CommentActionListener? = null

    var currentCommentBean: CommentBean? = null

    interface CommentActionListener {
        fun onLoadRequested(isRefresh: Boolean)
        fun onCommentLiked(commentBean: CommentBean?)
        fun onReply(commentBean: CommentBean)
        fun onInputSubmitted(input: String?)
        fun isLoggedIn(): Boolean
        fun getViewModel(): CommentViewModel
    }

    init {
        val view = View.inflate(context, R.layout.layout_comments, this)
        shadowView = view.findViewById(R.id.view_comments_shadow)
        containerLayout = view.findViewById(R.id.rl_comments_container)
        recyclerView = view.findViewById(R.id.rv_comment)
        refreshLayout = view.findViewById(R.id.refresh_layout)
        tabView = view.findViewById(R.id.view_comments_header)
        inputView = view.findViewById(R.id.view_comment_input)

        tabView.setTabs(listOf(R.string.hottest, R.string.latest))
        tabView.setClickListener(this)
        tabView.clearBackground()

        recyclerView.layoutManager = LinearLayoutManager(context)

        // Pulling down asks the listener for a fresh first page. Loading more asks for the next
        // page.
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {

            override fun onRefresh() {
                notifyLoad(true)
            }

            override fun onLoadMore() {
                notifyLoad(false)
            }

            override fun onHeaderPositionChanged(topSpace: Int) = Unit
        })

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Closes the keyboard as soon as the user starts dragging the list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    inputView.hideKeyboard()
                }
            }
        })

        inputView.clickListener = this
    }

    /**
     * Picks the footer state from the current rows. Example: if items is [EmptyBean], load more
     * finishes and the empty item re-checks itself. On a refresh with comments, load more is
     * re-armed. Otherwise, if the active tab has no more pages, load more stops; if it has more,
     * load more pauses. A missing listener or view model counts as having no more pages.
     */
    private fun updateLoadState(isRefresh: Boolean) {
        val viewModel = clickListener?.getViewModel()
        val hasMore = if (isHot) viewModel?.isHotHasMore() == true else viewModel?.isNormalHasMore() == true

        if (items.isNotEmpty() && items.last() is EmptyBean) {
            refreshLayout.finishLoadMore()
            getEmptyBean().checkEmpty(isRefresh)
        } else if (isRefresh) {
            refreshLayout.startLoadMore()
        } else if (!hasMore) {
            refreshLayout.stopLoadMore()
        } else {
            refreshLayout.pauseLoadMore()
        }

        adapter.notifyDataSetChanged()
    }

    private fun notifyLoad(isRefresh: Boolean) {
        clickListener?.onLoadRequested(isRefresh)
    }

    /**
     * Index 0 means hot and any other index means latest. It returns true for every index.
     */
    override fun shouldSelectTab(index: Int): Boolean {
        setHotMode(index == 0)
        return true
    }

    override fun onTagButtonClick() = Unit

    override fun onSend(input: String?) {
        clickListener?.onInputSubmitted(input)
    }

    override fun onTextAction(route: String?) {
        if (route == null) return
        JumpRouter.routeJudouUrl(ActivityUtils.getActivityByContext(context), route)
    }

    /**
     * The keyboard is hidden even when the bean is null.
     */
    override fun onItemAction(commentBean: CommentBean?) {
        inputView.hideKeyboard()
        if (commentBean == null) return
        JumpRouter.openCommentDetailOrNull(ActivityUtils.getActivityByContext(context), commentBean.threadId, true, clickListener?.isLoggedIn() == true)
    }

    /**
     * The login check comes before the null check, so a user without a valid session is sent to
     * login even for a null comment.
     */
    override fun onReplyAction(commentBean: CommentBean?) {
        inputView.hideKeyboard()
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(ActivityUtils.getActivityByContext(context))
            return
        }
        if (commentBean == null) return
        clickListener?.onReply(commentBean)
    }

    override fun onDeleteAction(commentBean: CommentBean?) {
        inputView.hideKeyboard()
        clickListener?.onCommentLiked(commentBean)
    }

    override fun onUserAction(userId: Long?) {
        inputView.hideKeyboard()
        if (userId == null) return
        JumpRouter.openUserDetail(ActivityUtils.getActivityByContext(context), userId.toString())
    }

    override fun onClose() {
        inputView.hideKeyboard()
        // Users whose phone is bound get no member page.
        if (UserSessionUtil.isBindPhone()) return
        JumpRouter.openMember(ActivityUtils.getActivityByContext(context)!!, "ad_button")
    }

    override fun onBadgeAction() {
        inputView.hideKeyboard()
        if (UserSessionUtil.isBindPhone()) return
        JumpRouter.openMember(ActivityUtils.getActivityByContext(context)!!, "badge_button")
    }

    override fun onGestureStart() {
        super.onGestureStart()
        inputView.hideKeyboard()
    }

    /**
     * needRefresh is cleared before autoRefresh, so later slides do not refresh again unless the
     * flag is set once more.
     */
    override fun onSlideFinished() {
        super.onSlideFinished()
        if (needRefresh) {
            needRefresh = false
            refreshLayout.autoRefresh()
        }
    }

    /**
     * Assigns isHot directly instead of calling setHotMode, so no load is requested and no
     * keyboard is hidden. Only the tab indicator is moved back to hot.
     */
    fun clearComments() {
        hotComments.clear()
        latestComments.clear()
        items.clear()
        adapter.notifyDataSetChanged()
        refreshLayout.finishLoadMore()
        isHot = true
        tabView.updateTabIndicator(0, false)
    }

    fun getPositionType() = mPositionType

    override fun reload() {
        inputView.hideKeyboard()
        // Only these empty-view states trigger a new load
        if (getEmptyBean().type == 2 || getEmptyBean().type == 0) {
            notifyLoad(true)
        }
    }

    /**
     * Creates the EmptyBean on first use and then reuses it. Its inScreenshot value is fixed at
     * creation, so a later applyScreenshotStyle does not change it.
     */
    fun getEmptyBean(): EmptyBean {
        if (emptyBean == null) {
            emptyBean = EmptyBean()
            emptyBean!!.checkEmpty(true)
            emptyBean!!.inScreenshot = screenshotMode
        }
        return emptyBean!!
    }

    /**
     * A null isFavourite is treated as false, so the first toggle sets it to true. The list is
     * redrawn only when the bean is in one of the two lists, as found by contains.
     */
    fun toggleFavourite(commentBean: CommentBean) {
        val favourite = commentBean.isFavourite ?: false
        commentBean.favouriteStateChanged(!favourite)
        if (latestComments.contains(commentBean) || hotComments.contains(commentBean)) {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Skips ads and comments without an id. If several match, the last one wins; for example, two
     * entries with id 5 return the later one. A null list or no match returns null.
     */
    fun findCommentById(comments: List<CommentBean>?, commentId: Long): CommentBean? {
        val block = comments?.filter { it.isAD != true && it.id != null && it.id == commentId }
        return if (block == null || block.isEmpty()) null else block.last()
    }

    /**
     * Builds a new replies list of the old replies plus this reply, so the old list is not
     * changed. commentCount goes up by one, and null becomes 1. threadId is taken from the reply,
     * and handleData runs last on the updated fields. Nothing is redrawn here.
     */
    fun appendReply(reply: CommentBean, comment: CommentBean) {
        val newReplies = ArrayList<CommentBean>()
        if (comment.replies != null && comment.replies!!.isNotEmpty()) {
            newReplies.addAll(comment.replies!!)
        }
        newReplies.add(reply)
        var commentCount = comment.commentCount
        commentCount = (commentCount ?: 0) + 1
        comment.replies = newReplies
        comment.commentCount = commentCount
        comment.threadId = reply.threadId
        comment.handleData()
    }

    fun switchToLatestTab() {
        // Acts only when mPositionType is 0.
        if (mPositionType != 0) return
        animateToPosition(1)
        inputView.hideKeyboard()
    }

    fun resetTranslation() {
        inputView.translationY = 0f
    }

    /**
     * Each binder receives screenshotMode and dSPIndex as they are at this moment. Both comment
     * binders sit under CommentBean, and the class linker picks one per item.
     */
    fun setupAdapter() {
        adapter.register(CommentBean::class.java)
            .to(CommentItemBinder(this, screenshotMode), CommentDSPItemBinder(this, dSPIndex, screenshotMode))
            .withClassLinker(CommentTypeSelector.DEFAULT_SELECTOR)

        adapter.register(EmptyBean::class.java, EmptyViewBinder(this))

        recyclerView.adapter = RecyclerAdapterWithHF(adapter)
        adapter.setItems(items)
        refreshLayout.setFooterEnabled(true)
    }

    /**
     * With no listener, both loading checks read false under == false, so no empty item is added
     * and the list is left blank.
     */
    fun refreshList(isRefresh: Boolean) {
        refreshLayout.refreshIfIdle()
        items.clear()
        val viewModel = clickListener?.getViewModel()
        if (isHot) {
            if (hotComments.size > 0) {
                items.addAll(hotComments)
            } else if (viewModel?.isHotLoading() == false) {
                items.add(getEmptyBean())
            }
        } else {
            if (latestComments.size > 0) {
                items.addAll(latestComments)
            } else if (viewModel?.isNormalLoading() == false) {
                items.add(getEmptyBean())
            }
        }
        updateLoadState(isRefresh)
    }

    fun setClickListener(clickListener: CommentActionListener) {
        this.clickListener = clickListener
    }

    /**
     * Does nothing if the tab is already selected. If the newly chosen tab reports an initial
     * state, a load is requested before refreshList, so a tab marked as loading by that request
     * does not show the empty item.
     */
    fun setHotMode(hot: Boolean) {
        if (isHot == hot) return
        isHot = hot
        tabView.updateTabIndicator(if (hot) 0 else 1, false)
        inputView.hideKeyboard()
        val viewModel = clickListener?.getViewModel()
        if (isHot && viewModel?.isHotInitial() == true) {
            notifyLoad(true)
        } else if (!isHot && viewModel?.isNormalInitial() == true) {
            notifyLoad(true)
        }
        refreshList(false)
    }

    fun applyScreenshotStyle() {
        screenshotMode = true
        shadowView.visibility = View.GONE
        tabView.setBackgroundResource(R.drawable.shape_screenshot_comments_bg)
        refreshLayout.setBackgroundColor(Color.parseColor("#1B1B1B"))
        refreshLayout.resetHeaderColor()
        tabView.applyDarkTheme()
        inputView.applyDarkTheme()
    }

    fun switchToHotTab() {
        // Acts only when mPositionType is 1.
        if (mPositionType == 1) {
            animateToPosition(0)
        }
    }

    /**
     * Moves the input up by the offset. For example, 300 gives a translationY of -300f.
     * resetTranslation moves it back to 0.
     */
    fun setInputOffset(offset: Int) {
        inputView.translationY = -offset.toFloat()
    }
}
