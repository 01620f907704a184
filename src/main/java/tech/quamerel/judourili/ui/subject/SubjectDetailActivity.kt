/*
 * Shows the detail screen for one subject: a collapsing header, a list holding the subject item
 * followed by its comments, and a bottom handle bar for favourite, comment and share. onPreInit
 * renders any subject passed in the intent and then calls loadADs, which either loads the subject
 * and its comments by targetId or loads the latest subject when there is no usable id. Every path
 * that replaces subjectBean then calls refreshComments, updateHeader and updateHandleView, so the
 * list, title and handle bar stay in step. Favourite taps change the bean before the request is
 * sent. FavouriteCallback posts the outcome as an EventBus message, and onSubjectHandled
 * separately sets the flag from an id, type and success map.
 */
package tech.quamerel.judourili.ui.subject

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF

import java.util.HashMap

import kotlin.math.min

import tech.quamerel.judourili.event.MessageEvent

import org.greenrobot.eventbus.EventBus

import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.ShareBean
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBar
import tech.quamerel.judourili.ui.detail.DetailBaseActivity
import tech.quamerel.judourili.ui.dialog.UrlShareDialog
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.ShareUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.SubjectViewModel

/**
 * 专题详情Activity
 *
 */

class SubjectDetailActivity: DetailBaseActivity(), SubjectDetailContentBinder.OnItemClickListener {
    /**
     * These four views are bound in onPreInit, so reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var actionBar: ActionBar
    private lateinit var refreshProgress: ProgressBar
    private lateinit var titleTextView: TextView
    private lateinit var headerView: SubjectDetailHeaderView

    /**
     * Stays null until a subject arrives from the intent or a network load; hasData,
     * refreshComments, updateHeader and the handle bar all branch on it.
     */
    private var subjectBean: SubjectBean? = null

    /**
     * Records the title's current slide state so that animateTitle starts an animation only when
     * the state flips, not on every scroll event.
     */
    private var titleHidden = false

    private val subjectViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SubjectViewModel::class.java)
    }

    private val favouriteViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FavouriteViewModel::class.java)
    }

    companion object {
        /**
         * Either argument may be null; when a bean is passed, onPreInit uses the bean's id in
         * place of the id extra.
         */
        fun startActivity(activity: Activity, id: String?, bean: SubjectBean?) {
            val intent = Intent(activity, SubjectDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("data", bean)
            activity.startActivity(intent)
        }
    }

    override fun useDarkStatusBarFont(): Boolean {
        return false
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        actionBar = findViewById(R.id.custom_action_bar)
        refreshProgress = findViewById(R.id.pb_action_bar_loading)
        titleTextView = findViewById(R.id.tv_action_bar_title)
        headerView = findViewById(R.id.view_subject_header)
        handleView.hideCollectView()

        targetType = "subject"
        // A missing id extra becomes the empty string, which loadADs treats the same as "0", so
        // the latest subject is loaded instead.
        targetId = intent.getStringExtra("id") ?: ""
        subjectBean = intent.getParcelableExtra("data")
        // With a bean from the intent, the screen draws at once from it; without one, a blocking
        // progress stays up until a load callback dismisses it.
        if (null != subjectBean) {
            targetId = subjectBean!!.id.toString()
            updateHeader()
            updateHandleView()
            refreshComments(false)
        } else {
            showProgress(R.string.loading)
        }

        // The loadADs override starts the subject and comment requests, so it runs in both
        // branches and reloads even a subject passed in the intent.
        loadADs()
    }

    override fun hasAds(): Boolean {
        return false
    }

    override fun hasData(): Boolean {
        return subjectBean != null
    }

    override fun onHistoryClick() {
        super.onHistoryClick()
        JumpRouter.openSubjectList(this)
    }

    override fun onPullOffset(offset: Int) {
        headerView.scrollOffset = offset
    }

    override fun onScrolledBy(dy: Int) {
        super.onScrolledBy(dy)
        // The ratio is scroll progress across the collapsible part of the header, capped at 1;
        // with initialCoverHeight 600, actionBarHeight 100 and scrollY 250 it is 0.5, so the title
        // slides away, while scrollY 200 gives 0.4 and keeps the title shown.
        val ratio = min((scrollY.toFloat()/(headerView.initialCoverHeight - headerView.actionBarHeight)), 1f)
        if (ratio < 0.5f) {
            animateTitle(false)
        } else {
            animateTitle(true)
        }
        // Blur follows the same ratio, and the header moves up by the full scroll distance.
        headerView.setBlurAlpha(ratio)
        headerView.scrollOffset = -scrollY
    }

    override fun refreshComments(updateListFailed: Boolean) {
        super.refreshComments(updateListFailed)
        // The list is rebuilt from scratch each time: the subject, then the comment header, then
        // the comments of the active mode. When that mode has no comments, emptyCommentBean is
        // added only once its load has finished, so a load in progress shows no placeholder. With
        // no subject, the list holds only emptyBean.
        totalItems.clear()
        if (null != subjectBean) {
            totalItems.add(subjectBean!!)
            totalItems.add(commentHeaderBean)
            if (isHotMode) {
                if (hotComments.isNotEmpty()) {
                    totalItems.addAll(hotComments)
                } else if (!commentViewModel.isHotLoading()) {
                    totalItems.add(emptyCommentBean)
                }
            } else {
                if (latestComments.isNotEmpty()) {
                    totalItems.addAll(latestComments)
                } else if (!commentViewModel.isNormalLoading()) {
                    totalItems.add(emptyCommentBean)
                }
            }
        } else {
            totalItems.add(emptyBean)
        }

        updateListState(updateListFailed)
    }

    override fun loadADs() {
        super.loadADs()
        // Hides the history entry and shows the action-bar spinner; both subject-load callbacks
        // restore the entry and hide the spinner, on success and on failure.
        historyActionBarItem?.visibility = View.GONE
        refreshProgress.visibility = View.VISIBLE

        // An id of "" or "0" means no particular subject. The latest subject is then fetched, and
        // its comments are requested only once its id is known. With a real id, the subject and
        // comment requests start together.
        if (targetId.isNotEmpty() && targetId != "0") {
            // 加载目标
            loadSubject()

            // 加载评论
            loadComments(true)
        } else {
            // 加载最新的专题
            loadLatestSubject()
        }
    }

    override fun scrollToTop() {
        super.scrollToTop()

        // Scroll-to-top also swaps in a random subject. On success, both comment lists are cleared
        // and reset to their initial state before the list is rebuilt, and then the comments for
        // the new targetId are requested.
        subjectViewModel.getRandomSubject(object : ApiCallback<SubjectBean> {
            override fun onFailure(e: ApiException) {
                randomRoundView?.stopRotating()
            }

            override fun onSuccess(any: SubjectBean) {
                randomRoundView?.stopRotating()

                subjectBean = any
                // Every load path copies the header's top padding onto the bean before the bean is
                // listed.
                subjectBean?.headerTopPadding = headerView.headerTopPadding

                // A subject without an id turns targetId into "0".
                targetId = (subjectBean?.id ?: 0L).toString()

                hotComments.clear()
                latestComments.clear()
                commentViewModel.setHotInitial(true)
                commentViewModel.setNormalInitial(true)

                refreshComments(false)
                updateHeader()
                updateHandleView()
                refreshLayout.refreshComplete()
                loadComments(true)
            }
        })
    }

    override fun getLayoutRes(): Int {
        return R.layout.activity_subject_detail
    }

    override fun onCommentsChanged() {
        super.onCommentsChanged()
        if (null != subjectBean) {
            // A null count is treated as 0; updateHandleView then shows the bean's
            // commentCountString.
            subjectBean!!.commentCount = (subjectBean!!.commentCount ?: 0) - 1
            subjectBean!!.refreshCommentCount()
            updateHandleView()
        }
    }

    override fun onDataUpdated() {
        super.onDataUpdated()
        if (null != subjectBean) {
            // This mirrors onCommentsChanged, adding one comment instead of removing one.
            subjectBean!!.commentCount = (subjectBean!!.commentCount ?: 0) + 1
            subjectBean!!.refreshCommentCount()
            updateHandleView()
        }
    }

    override fun onHandleClick(type: Int) {
        super.onHandleClick(type)
        if (null == subjectBean) {
            return
        }
        // Type 0 is favourite, 1 is comment and 3 is share; any other value does nothing here
        // beyond the super call.
        when(type) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                // 收藏
                val bean = subjectBean!!
                // The toggle happens before the request: the flag flips and the bar redraws first.
                // A null isFavourite counts as not favourite, so it becomes true. The mark dialog
                // is offered only when adding a favourite.
                bean.favouriteStateChanged(bean.isFavourite != true)
                updateHandleView()
                // The callback keeps this bean instance, so if subjectBean is replaced later, the
                // message still refers to the subject that was toggled.
                favouriteViewModel.toggleFavourite(targetId, targetType, FavouriteCallback(bean))
                if (bean.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(this, true)
                }
            }
            1 -> {
                // 评论
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }

                // Checks run in a fixed order: login, then the global comment ban with its tip,
                // then the bind requirement. Only after all three pass does the input open as a
                // top-level comment rather than a reply.
                if (ConfigUtil.getInstance().config?.forbiddenComment == true) {
                    ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenCommentTips!!)
                    return
                }

                if (ReviewPromptState.isBindRequired()) {
                    JumpRouter.showBindDialog(this)
                    return
                }

                commentInputView.setHint(StringUtils.getString(R.string.say_something))
                commentInputView.showKeyboard()
                commentInputView.setReply(false)
            }
            3 -> {
                // 分享
                val url = subjectBean?.shareUrl
                if (null == url || url.isEmpty()) {
                    ToastUtils.showShort(R.string.get_share_url_fail)
                    return
                }

                // Prevents showing a dialog on an activity that is already finishing.
                if (!isFinishing) {
                    UrlShareDialog(this).setListener(object : UrlShareDialog.UrlShareListener {
                        override fun onShare(shareType: Int) {
                            // Fields are read when a channel is picked, not when the dialog opens,
                            // so they reflect subjectBean at that moment.
                            val shareBean = ShareBean()
                            shareBean.title = subjectBean?.title
                            shareBean.desc = subjectBean?.summary
                            shareBean.cover = subjectBean?.cover
                            shareBean.shareUrl = subjectBean?.shareUrl
                            ShareUtil.getInstance().shareWebpage(this@SubjectDetailActivity, shareType, shareBean)
                        }
                    }).show()
                }
            }
        }
    }

    override fun setupAdapter() {
        super.setupAdapter()
        // The adapter holds totalItems itself, so refreshComments changes the shown list in place,
        // and updateListState then notifies the adapter.
        multiAdapter.register(SubjectBean::class.java, SubjectDetailContentBinder(this@SubjectDetailActivity))
        recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)

        multiAdapter.setItems(totalItems)

        // 是否支持加载更多
        refreshLayout.setFooterEnabled(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // ShareUtil sees the result before the base class handles it.
        ShareUtil.getInstance().onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Null or empty ids are ignored; others are routed as URLs, the same as award clicks.
     */
    override fun onActivityClick(id: String?) {
        if (!id.isNullOrEmpty()) {
            JumpRouter.routeJudouUrl(this, id)
        }
    }

    override fun onAwardClick(id: String?) {
        if (null != id && id.isNotEmpty()) {
            JumpRouter.routeJudouUrl(this, id)
        }
    }

    override fun onSubjectHandled(map: HashMap<String, String>?){
        super.onSubjectHandled(map)

        // The map must contain both id and type, or nothing happens; a missing success entry
        // counts as false. The event applies only when its id matches targetId and a subject is
        // loaded. "favourite" with success sets the flag true and without success sets it false;
        // "not_favourite" does the opposite. The flag is changed only when it differs, so a
        // repeated event changes nothing, and the bar redraws even for unknown types.
        map?.let {
            if (!map.containsKey("id")) {
                return
            }
            val id = map["id"]
            if (!map.containsKey("type")) {
                return
            }
            val type = map["type"]
            var result = false
            if (map.containsKey("success")) {
                result = map["success"]!!.toBoolean()
            }

            if (targetId == id!! && null != subjectBean) {
                when(type) {
                    "favourite" -> {
                        if (result) {
                            if (subjectBean!!.isFavourite != true) {
                                subjectBean!!.favouriteStateChanged(true)
                            }
                        } else {
                            if (subjectBean!!.isFavourite == true) {
                                subjectBean!!.favouriteStateChanged(false)
                            }
                        }
                    }

                    "not_favourite" -> {
                        if (result) {
                            if (subjectBean!!.isFavourite == true) {
                                subjectBean!!.favouriteStateChanged(false)
                            }
                        } else {
                            if (subjectBean!!.isFavourite != true) {
                                subjectBean!!.favouriteStateChanged(true)
                            }
                        }
                    }
                }

                updateHandleView()
            }
        }
    }

    private fun updateHandleView() {
        if (null != subjectBean) {
            // With no subject, the counts are blanked and the favourite icon shows unset.
            handleView.setFavouriteCountString(subjectBean!!.favouriteCountString)
            handleView.setCommentCountString(subjectBean!!.commentCountString)
            handleView.setIsFavourite(subjectBean!!.isFavourite)
        } else {
            handleView.setFavouriteCountString("")
            handleView.setCommentCountString("")
            handleView.setIsFavourite(false)
        }
    }



    private fun updateHeader() {
        var title = ""
        if (null != subjectBean) {
            title = subjectBean?.title ?: ""
        }

        titleTextView.text = title
        headerView.setSubjectBean(subjectBean)
    }

    private fun updateListState(updateListFailed: Boolean) {
        var hasMore = false
        // The paging flag comes from whichever comment mode is active.
        if (isHotMode) {
            hasMore = commentViewModel.isHotHasMore()
        } else {
            hasMore = commentViewModel.isNormalHasMore()
        }

        // If the list ends with EmptyBean (no subject), load-more is finished. If it holds the
        // empty-comment placeholder, load-more is finished and the placeholder records whether the
        // update failed. Otherwise a failed update calls startLoadMore, and a successful one calls
        // stopLoadMore when no more pages remain or pauseLoadMore when more do.
        if (totalItems.isNotEmpty() && totalItems.last() is EmptyBean) {
            refreshLayout.finishLoadMore()
        } else if (totalItems.contains(emptyCommentBean)) {
            refreshLayout.finishLoadMore()
            emptyCommentBean.failed = updateListFailed
        } else {
            if (updateListFailed) {
                refreshLayout.startLoadMore()
            } else {
                if (!hasMore) {
                    refreshLayout.stopLoadMore()
                } else {
                    refreshLayout.pauseLoadMore()
                }
            }
        }

        multiAdapter.notifyDataSetChanged()
    }

    /**
     * 加载专题
     */
    private fun loadSubject() {
        // On failure the list is still rebuilt, with the failed flag set, so a screen without a
        // subject shows emptyBean.
        subjectViewModel.getSubject(targetId, object : ApiCallback<SubjectBean> {
            override fun onFailure(e: ApiException) {
                dismissProgress()
                refreshLayout.refreshComplete()
                refreshComments(true)
                historyActionBarItem?.visibility = View.VISIBLE
                refreshProgress.visibility = View.GONE
            }

            override fun onSuccess(any: SubjectBean) {
                dismissProgress()

                subjectBean = any
                subjectBean?.headerTopPadding = headerView.headerTopPadding
                // Comments are not requested here, because loadADs has already started them for
                // this id.
                refreshComments(false)
                updateHeader()
                updateHandleView()
                refreshLayout.refreshComplete()
                historyActionBarItem?.visibility = View.VISIBLE
                refreshProgress.visibility = View.GONE
            }
        })
    }

    /**
     * 加载最新专题
     */
    private fun loadLatestSubject() {
        subjectViewModel.getLatestSubject(object : ApiCallback<SubjectBean> {
            override fun onFailure(e: ApiException) {
                dismissProgress()
                refreshLayout.refreshComplete()
                refreshComments(true)
                historyActionBarItem?.visibility = View.VISIBLE
                refreshProgress.visibility = View.GONE
            }

            override fun onSuccess(any: SubjectBean) {
                dismissProgress()
                subjectBean = any
                subjectBean?.headerTopPadding = headerView.headerTopPadding
                // The subject's id is known only at this point, so its comments are requested from
                // this callback.
                targetId = (subjectBean?.id ?: 0L).toString()
                refreshComments(false)
                updateHeader()
                updateHandleView()
                refreshLayout.refreshComplete()
                loadComments(true)
                historyActionBarItem?.visibility = View.VISIBLE
                refreshProgress.visibility = View.GONE
            }
        })
    }

    private fun animateTitle(hidden: Boolean) {
        if (titleHidden != hidden) {
            titleHidden = hidden
            // Hiding slides the title from 0 to -44dp and showing slides it back, over 250ms.
            // fillAfter keeps the end position, because a TranslateAnimation moves only the
            // drawing and not the view.
            val fromY = -SizeUtils.dp2px(44f).toFloat()
            val animation = TranslateAnimation(0f, 0f, if (titleHidden) 0f else fromY, if (titleHidden) fromY else 0f)
            animation.duration = 250
            animation.repeatCount = 0
            animation.fillAfter = true
            titleTextView.startAnimation(animation)
        }
    }

    /**
     * A nested class holding only the bean, with no reference to the activity. Both outcomes post
     * SUBJECT_HANDLE_MSG with the bean's message; success also sets needRefreshMine. Neither
     * outcome changes the bean's favourite flag.
     */
    class FavouriteCallback(private val bean: SubjectBean) : ApiCallback<FavouriteBean> {
        override fun onFailure(e: ApiException) {
            var msg = bean.getFavouriteHandleMsg(false)
            EventBus.getDefault().post(MessageEvent(MessageType.SUBJECT_HANDLE_MSG, msg))
        }

        override fun onSuccess(any: FavouriteBean) {
            GlobalData.instance.needRefreshMine = true
            var msg = bean.getFavouriteHandleMsg(true)
            EventBus.getDefault().post(MessageEvent(MessageType.SUBJECT_HANDLE_MSG, msg))
        }
    }
}
