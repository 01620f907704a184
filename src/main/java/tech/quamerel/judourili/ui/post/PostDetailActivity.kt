/*
 * Shows one post with an optional ad, a comment header and the comments of the active tab, plus a
 * bottom bar for favourite, comment, collect and share. The post comes from the intent's "data"
 * extra, is fetched by the "id" extra, or, without a usable id, is requested as a default post;
 * scrollToTop can replace it with a random one. The nullable post field is the shared state:
 * refreshComments rebuilds totalItems from it and the comment lists, updateFooterState sets the
 * load-more footer and notifies the adapter, and updateHandleView copies its counts and flags onto
 * the bar. Favourite taps flip the flag at once, then FavouriteCallback posts the outcome as a
 * POST_HANDLE_MSG event, and onPostHandled reconciles result maps that carry id, type and success.
 */
package tech.quamerel.judourili.ui.post

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.ShareBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.detail.DetailBaseActivity
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.UrlShareDialog
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.ShareUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.PostViewModel

class PostDetailActivity : DetailBaseActivity() {

    companion object {
        /**
         * Both extras are always written, but onPreInit takes the post's own id whenever paramData
         * is non-null, so intentId only decides the target when no post is passed.
         */
        fun startActivity(activity: Activity, intentId: String?, paramData: PostBean?) {
            val intent = Intent(activity, PostDetailActivity::class.java)
            intent.putExtra("id", intentId)
            intent.putExtra("data", paramData)
            activity.startActivity(intent)
        }
    }

    /**
     * Lazy, so the base class's viewModelFactory is first read on first use rather than at
     * construction.
     */
    private val postViewModel: PostViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(PostViewModel::class.java)
    }

    private val favouriteViewModel: FavouriteViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FavouriteViewModel::class.java)
    }

    /**
     * Null until a post is handed in or loaded; most handlers check it first and do nothing
     * without it.
     */
    private var post: PostBean? = null

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)

        targetType = "post"
        titleTextView.text = StringUtils.getString(R.string.post)
        // A missing id extra leaves targetId empty, which loadADs treats as "no specific post".
        targetId = intent.getStringExtra("id") ?: ""
        post = intent.getParcelableExtra("data")
        // With a passed post the list is built at once and no spinner is shown; otherwise the
        // progress dialog stays until a load callback dismisses it.
        post?.let {
            targetId = it.id.toString()
            updateHandleView()
            refreshComments(false)
        } ?: run {
            showProgress(R.string.loading)
        }
        // Runs in both branches because loadADs also starts the post and comment loads, so a post
        // passed in the intent is still fetched again by id and replaced when that succeeds.
        loadADs()
    }

    override fun shouldShowHandleGuide(): Boolean {
        // The handle guide is only offered once a post exists.
        return post != null
    }

    override fun onHistoryClick() {
        super.onHistoryClick()
        JumpRouter.openPostList(this)
    }

    override fun onMoreClick() {
        super.onMoreClick()
        post?.let {
            if (isFinishing) {
                return@let
            }
            // A single-entry sheet; the choice is matched by its title string, not by index.
            ActionSheetDialog(
                this, arrayOf(
                    StringUtils.getString(R.string.errata)
                )
            )
                .setListener(object : ActionSheetDialog.ActionSheetListener {
                    override fun onItemSelected(title: String, index: Int) {
                        if (title == StringUtils.getString(R.string.errata)) {
                            JumpRouter.openErrataRecords(
                                this@PostDetailActivity,
                                targetType,
                                targetId
                            )
                        }
                    }
                })
                .show()
        }
    }

    override fun onPostHandled(result: HashMap<String, String?>?) {
        super.onPostHandled(result)
        // Results without "id" or "type" are ignored; a missing "success" counts as failure.
        result?.let {
            if (!it.containsKey("id"))
                return
            val targetId = it["id"]
            if (!it.containsKey("type"))
                return
            val type = it["type"]
            val success = if (it.containsKey("success")) {
                // toBoolean only yields true for "true" in any letter case, so any other text
                // counts as failure.
                it["success"]!!.toBoolean()
            } else {
                false
            }
            // Only results for the currently shown post are applied, and only once it has loaded.
            if (this.targetId == targetId!! && post != null) {
                if (type != null) {
                    // For "favourite", success makes sure the post is marked favourite and failure
                    // clears the mark, undoing the flip made in onHandleClick; "not_favourite"
                    // mirrors this. Checking the current flag first keeps favouriteStateChanged
                    // from running when the state already matches.
                    when (type) {
                        "favourite" -> {
                            if (success) {
                                if (post!!.isFavourite != true) {
                                    post!!.favouriteStateChanged(true)
                                }
                            } else {
                                if (post!!.isFavourite == true) {
                                    post!!.favouriteStateChanged(false)
                                }
                            }
                        }
                        "not_favourite" -> {
                            if (success) {
                                if (post!!.isFavourite == true) {
                                    post!!.favouriteStateChanged(false)
                                }
                            } else {
                                if (post!!.isFavourite != true) {
                                    post!!.favouriteStateChanged(true)
                                }
                            }
                        }
                        "collect" -> {
                            // The collected flag changes only on success with an "is_collected"
                            // entry; a null value becomes false, as does any text other than
                            // "true".
                            if (success && it.containsKey("is_collected")) {
                                val isCollected =
                                    it["is_collected"]?.toString()?.toBoolean() ?: false

                                post?.isCollected = isCollected
                                updateHandleView()
                            }
                        }
                    }
                }
                // The bar is refreshed for every matching result, including types not handled
                // above.
                updateHandleView()
            }
        }
    }

    override fun refreshComments(isError: Boolean) {
        super.refreshComments(isError)

        // The list is rebuilt from scratch in a fixed order: post, optional ad, comment header,
        // then the active tab's comments or a placeholder; with no post it holds only emptyBean.
        totalItems.clear()
        post?.let { p ->
            totalItems.add(p)
            detailAd?.let { ad ->
                // Content type 1 is always shown; other ads depend on the user state and comment count
                when (ad.contentType) {
                    1 -> {
                        totalItems.add(ad)
                    }
                    else -> {
                        // Ads other than type 1 appear only for users without a bound phone: type
                        // 0 always, other types only while the comment count is at most 3.
                        // Example: a type 2 ad on a post with 5 comments is skipped, with 3
                        // comments it is shown.
                        if (!UserSessionUtil.isBindPhone()) {
                            when (ad.contentType) {
                                0 -> {
                                    totalItems.add(ad)
                                }
                                else -> {
                                    if (getAdCount() <= 3) {
                                        totalItems.add(ad)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            totalItems.add(commentHeaderBean)
            // The empty-comment placeholder is added only when the active tab's list is empty and
            // not loading, so a first load still in flight shows just the header.
            if (isHotMode) {
                if (hotComments.isNotEmpty()) {
                    totalItems.addAll(hotComments)
                } else {
                    if (!commentViewModel.isHotLoading()) {
                        totalItems.add(emptyCommentBean)
                    }
                }
            } else {
                if (latestComments.isNotEmpty()) {
                    totalItems.addAll(latestComments)
                } else {
                    if (!commentViewModel.isNormalLoading()) {
                        totalItems.add(emptyCommentBean)
                    }
                }
            }
        } ?: run {
            totalItems.add(emptyBean)
        }

        updateFooterState(isError)
    }

    override fun loadADs() {
        super.loadADs()

        // An empty targetId or "0" means no specific post, so the default post is fetched;
        // loadPostDetail starts the comment load itself once it knows the real id.
        if (targetId.isNotEmpty() && targetId != "0") {
            loadPostById()
            loadComments(true)
        } else {
            loadPostDetail()
        }
    }

    override fun scrollToTop() {
        super.scrollToTop()

        // On success both comment lists are cleared and both comment modes reset to initial before
        // rebuilding, so comments of the previous post never show under the new one. The rotating
        // view stops on success and on failure alike.
        postViewModel.getRandomPost(object : ApiCallback<PostBean> {
            override fun onSuccess(any: PostBean) {
                randomRoundView?.stopRotating()

                this@PostDetailActivity.post = any
                targetId = (post?.id ?: 0L).toString()
                hotComments.clear()
                latestComments.clear()
                commentViewModel.setHotInitial(true)
                commentViewModel.setNormalInitial(true)

                refreshComments(false)
                updateHandleView()
                refreshLayout.refreshIfIdle()
                loadComments(true)
            }

            override fun onFailure(e: ApiException) {
                randomRoundView?.stopRotating()
            }
        })
    }

    override fun getAdCount(): Int {
        // Feeds the ad rule in refreshComments; no post or an unknown count gives 0.
        return post?.commentCount ?: 0
    }

    override fun onCommentsChanged() {
        super.onCommentsChanged()
        post?.let {
            // The count is adjusted locally so the bar updates without refetching the post; an
            // unknown count is taken as 0.
            val count = it.commentCount ?: 0
            it.commentCount = count - 1
            it.refreshCommentCount()
            updateHandleView()
        }
    }

    override fun onDataUpdated() {
        super.onDataUpdated()
        post?.let {
            val count = it.commentCount ?: 0
            it.commentCount = count + 1
            it.refreshCommentCount()
            updateHandleView()
        }
    }

    /**
     * Click types: 0 favourite, 1 comment, 2 collect, 3 share; the first three send a user without
     * a valid session to login instead.
     */
    override fun onHandleClick(clickType: Int) {
        super.onHandleClick(clickType)
        if (post == null) {
            return
        }
        when (clickType) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                // The post is captured so the callback reports on this post even if a random post
                // later replaces the field. The flag flips and the bar updates before the request;
                // onPostHandled undoes it if the request fails.
                val localPost = post!!
                val isFavourite = localPost.isFavourite ?: false
                localPost.favouriteStateChanged(!isFavourite)
                updateHandleView()
                favouriteViewModel.toggleFavourite(
                    targetId,
                    targetType,
                    FavouriteCallback(localPost)
                )
                // The mark dialog is only considered after turning favourite on, not off.
                if (localPost.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(this, true)
                }
            }
            1 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                // Commenting is blocked, in this order, by a config that forbids comments (showing
                // its tip) and by a required binding.
                if (ConfigUtil.getInstance().config?.forbiddenComment == true) {
                    ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenCommentTips!!)
                    return
                }
                if (ReviewPromptState.isBindRequired() == true) {
                    JumpRouter.showBindDialog(this)
                    return
                }
                commentInputView.setHint(StringUtils.getString(R.string.say_something))
                commentInputView.showKeyboard()
                commentInputView.setReply(false)
            }
            2 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                // The chooser gets the current collected flag, false when unknown.
                JumpRouter.showCollectionChooser(
                    supportFragmentManager,
                    targetType,
                    targetId,
                    post!!.isCollected ?: false
                )
            }
            3 -> {
                // Sharing needs a non-empty share URL; the ShareBean is built only when a platform
                // is picked, from whatever post the field holds then.
                if (post!!.shareUrl.isNullOrEmpty()) {
                    ToastUtils.showShort(R.string.get_share_url_fail)
                    return
                }
                if (isFinishing) {
                    return
                }
                UrlShareDialog(this)
                    .setListener(object : UrlShareDialog.UrlShareListener {
                        override fun onShare(platform: Int) {
                            val shareBean = ShareBean().apply {
                                title = post?.title
                                desc = post?.summary
                                cover = post?.cover
                                shareUrl = post?.shareUrl
                            }
                            ShareUtil.getInstance()
                                .shareWebpage(this@PostDetailActivity, platform, shareBean)
                        }
                    })
                    .show()
            }
        }
    }

    override fun setupAdapter() {
        super.setupAdapter()

        // totalItems itself is handed to the adapter, so later rebuilds in refreshComments show up
        // once notifyDataSetChanged runs.
        multiAdapter.register(PostBean::class.java, PostDetailContentBinder())
        recyclerView.setAdapter(RecyclerAdapterWithHF(multiAdapter))

        multiAdapter.setItems(totalItems)
        refreshLayout.setFooterEnabled(true)
    }

    private fun updateHandleView() {
        // Without a post the bar shows empty count strings and neither flag set.
        if (post == null) {
            handleView.setFavouriteCountString("")
            handleView.setCommentCountString("")
            handleView.setIsFavourite(false)
            handleView.setIsCollected(false)
        } else {
            handleView.setFavouriteCountString(post!!.favouriteCountString)
            handleView.setCommentCountString(post!!.commentCountString)
            handleView.setIsFavourite(post!!.isFavourite)
            handleView.setIsCollected(post!!.isCollected)
        }
    }

    private fun updateFooterState(isError: Boolean) {
        // hasMore is read for whichever tab is active, hot or latest.
        val hasMore = if (isHotMode) {
            commentViewModel.isHotHasMore()
        } else {
            commentViewModel.isNormalHasMore()
        }
        // A list ending in EmptyBean (no post) or holding the empty-comment placeholder finishes
        // load-more, and the placeholder records whether this rebuild came from an error.
        // Otherwise an error calls startLoadMore, and a clean result stops when the tab has no
        // more pages or pauses when it does.
        if (totalItems.isNotEmpty() && totalItems.last() is EmptyBean) {
            refreshLayout.finishLoadMore()
        } else if (totalItems.contains(emptyCommentBean)) {
            refreshLayout.finishLoadMore()
            emptyCommentBean.failed = isError
        } else if (isError) {
            refreshLayout.startLoadMore()
        } else {
            if (!hasMore) {
                refreshLayout.stopLoadMore()
            } else {
                refreshLayout.pauseLoadMore()
            }
        }
        multiAdapter.notifyDataSetChanged()
    }

    private fun loadPostById() {
        postViewModel.getPost(targetId, object : ApiCallback<PostBean> {
            override fun onSuccess(any: PostBean) {
                dismissProgress()

                this@PostDetailActivity.post = any
                refreshComments(false)
                updateHandleView()
                refreshLayout.refreshIfIdle()
            }

            // On failure the post field keeps its previous value, such as the copy from the
            // intent, and the rebuild is flagged as an error.
            override fun onFailure(e: ApiException) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                refreshComments(true)
            }
        })
    }

    private fun loadPostDetail() {
        postViewModel.getDefaultPost(object : ApiCallback<PostBean> {
            override fun onSuccess(any: PostBean) {
                dismissProgress()
                this@PostDetailActivity.post = any
                // The default post's id becomes targetId; a null id becomes "0".
                targetId = (post?.id ?: 0L).toString()
                refreshComments(false)
                updateHandleView()
                refreshLayout.refreshIfIdle()
                loadComments(true)
            }

            override fun onFailure(e: ApiException) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                refreshComments(true)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // ShareUtil gets the result before the base class handles it.
        ShareUtil.getInstance().onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A nested, not inner, class, so it holds only the post and no reference to the activity.
     * Success also flags the user's own data for refresh; both outcomes post the post's handle
     * message built for that result as a POST_HANDLE_MSG event.
     */
    class FavouriteCallback(private val post: PostBean) : ApiCallback<FavouriteBean> {
        override fun onSuccess(any: FavouriteBean) {
            GlobalData.getInstanceLazy().needRefreshMine = true
            val handleMsg = post.getFavouriteHandleMsg(true)
            EventBus.getDefault().post(
                MessageEvent(
                    MessageType.POST_HANDLE_MSG,
                    handleMsg
                )
            )
        }

        override fun onFailure(e: ApiException) {
            val handleMsg = post.getFavouriteHandleMsg(false)
            EventBus.getDefault().post(
                MessageEvent(
                    MessageType.POST_HANDLE_MSG,
                    handleMsg
                )
            )
        }
    }
}
