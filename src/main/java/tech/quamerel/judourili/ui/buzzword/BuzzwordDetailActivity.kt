/*
 * Shows one buzzword and its comments on a detail screen built on DetailBaseActivity.
 * Launcher.startActivity passes an id and/or a bean. onPreInit shows any bean it gets at once,
 * then loadADs either fetches by id or loads a top buzzword. Every load stores the result in
 * buzzwordBean and calls refreshComments. refreshComments rebuilds totalItems, and updateListState
 * sets the footer's load-more state. Handle-bar taps change the bean optimistically and send
 * requests whose FavouriteCallback posts an EventBus message. onBuzzwordHandled applies result
 * maps to the bean when their id matches targetId. buzzwordBean is the shared state that almost
 * every method checks, and null means nothing is loaded yet.
 */
package tech.quamerel.judourili.ui.buzzword

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.detail.DetailBaseActivity
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.BuzzwordViewModel
import tech.quamerel.judourili.viewmodel.FavouriteViewModel

class BuzzwordDetailActivity : DetailBaseActivity() {

    /**
     * Both view models are created on first access, through the factory supplied by the base
     * activity.
     */
    private val buzzwordViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)
            .get(BuzzwordViewModel::class.java)
    }
    private val favouriteViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)
            .get(FavouriteViewModel::class.java)
    }

    /**
     * Stays null until the intent or a load supplies a bean. While it is null, the list shows only
     * the empty placeholder, the image is hidden, the handle bar is cleared and the click handlers
     * do nothing.
     */
    private var buzzwordBean: BuzzwordBean? = null

    // Posts the favourite result so that listeners can sync their state.
    private class FavouriteCallback internal constructor(
        private val bean: BuzzwordBean
    ) : ApiCallback<FavouriteBean> {

        /**
         * Sets the global needRefreshMine flag, then posts a BUZZWORD_HANDLE_MSG built with true.
         */
        override fun onSuccess(any: FavouriteBean) {
            GlobalData.instance.needRefreshMine = true
            val handleMsg = bean.getFavouriteHandleMsg(true)
            EventBus.getDefault().post(
                MessageEvent(
                    MessageType.BUZZWORD_HANDLE_MSG,
                    handleMsg
                )
            )
        }

        /**
         * Posts the same event type built with false, and does not touch the global flag.
         */
        override fun onFailure(e: ApiException) {
            val handleMsg = bean.getFavouriteHandleMsg(false)
            EventBus.getDefault().post(
                MessageEvent(
                    MessageType.BUZZWORD_HANDLE_MSG,
                    handleMsg
                )
            )
        }
    }

    /**
     * bgImageView is read through a safe call, so nothing changes when it is null.
     */
    private fun updateImageVisibility() {
        val view = bgImageView
        if (buzzwordBean == null) {
            view?.visibility = View.GONE
        } else {
            view?.visibility = View.VISIBLE
        }
    }

    /**
     * With no bean, every field is reset to an empty string or false, so values from an earlier
     * bean are not left on screen.
     */
    private fun updateHandleView() {
        if (buzzwordBean != null) {
            handleView.setFavouriteCountString(buzzwordBean!!.favouriteCountString)
            handleView.setCommentCountString(buzzwordBean!!.commentCountString)
            handleView.setIsFavourite(buzzwordBean!!.isFavourite)
            handleView.setIsCollected(buzzwordBean!!.isCollected)
        } else {
            handleView.setFavouriteCountString("")
            handleView.setCommentCountString("")
            handleView.setIsFavourite(false)
            handleView.setIsCollected(false)
        }
    }

    /**
     * Picks the footer state from the list refreshComments just built. A trailing EmptyBean or an
     * empty-comment placeholder finishes load-more, and the placeholder also records the failure.
     * Otherwise a failure restarts load-more, no further pages stops it, and more pages pauses it.
     * For example, in normal mode with comments shown, isFailed false and isNormalHasMore false,
     * stopLoadMore is chosen.
     */
    private fun updateListState(isFailed: Boolean) {
        val currentHasMore = if (isHotMode)
            commentViewModel.isHotHasMore()
        else
            commentViewModel.isNormalHasMore()
        if (!totalItems.isEmpty() && totalItems[totalItems.size - 1] is EmptyBean) {
            refreshLayout.finishLoadMore()
        } else if (totalItems.contains(emptyCommentBean)) {
            refreshLayout.finishLoadMore()
            emptyCommentBean.failed = isFailed
        } else {
            if (isFailed) {
                refreshLayout.startLoadMore()
            } else {
                if (!currentHasMore) {
                    refreshLayout.stopLoadMore()
                } else {
                    refreshLayout.pauseLoadMore()
                }
            }
        }
        // The whole adapter is notified because totalItems was cleared and refilled.
        multiAdapter.notifyDataSetChanged()
    }

    /**
     * Comments are not loaded here, because loadADs calls loadComments right after starting this
     * request.
     */
    private fun loadBuzzwordById() {
        buzzwordViewModel.searchBuzzwords(targetId, object : ApiCallback<BuzzwordBean> {

            override fun onSuccess(any: BuzzwordBean) {
                dismissProgress()
                // The bean must be stored before refreshComments, which builds the list from it.
                buzzwordBean = any
                refreshComments(false)
                updateHandleView()
                updateImageVisibility()
                refreshLayout.refreshIfIdle()
            }

            override fun onFailure(e: ApiException) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                refreshComments(true)
            }
        })
    }

    /**
     * With no usable id, a top buzzword is loaded. loadComments runs only after targetId has been
     * taken from the result.
     */
    private fun loadRandomBuzzword() {
        buzzwordViewModel.loadTopBuzzwords(object : ApiCallback<BuzzwordBean> {

            override fun onSuccess(any: BuzzwordBean) {
                dismissProgress()
                buzzwordBean = any
                // A null id becomes "0", the same value loadADs treats as having no id.
                targetId = (buzzwordBean?.id ?: 0L).toString()
                refreshComments(false)
                updateHandleView()
                updateImageVisibility()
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

    override fun onPreInit(bundle: Bundle?) {
        super.onPreInit(bundle)
        targetType = "buzzword"
        titleTextView.text = StringUtils.getString(R.string.buzzword)
        handleView.hideShareView()
        // A missing extra becomes an empty string, which loadADs treats like "0".
        targetId = intent.getStringExtra("id") ?: ""
        // A bean from the intent takes priority over the id extra, and its contents appear before
        // any network reply.
        buzzwordBean = intent.getParcelableExtra("data")
        if (buzzwordBean != null) {
            targetId = buzzwordBean!!.id.toString()
            updateHandleView()
            updateImageVisibility()
            refreshComments(false)
        } else {
            showProgress(R.string.loading)
        }
        // loadADs also starts the buzzword and comment requests, so fresh data is fetched even
        // when a bean was passed in.
        loadADs()
    }

    override fun shouldShowHandleGuide(): Boolean {
        return buzzwordBean != null
    }

    override fun onHistoryClick() {
        super.onHistoryClick()
        JumpRouter.openBuzzwordList(this)
    }

    /**
     * The sheet's only entry is errata, and it is not shown until a bean is loaded.
     */
    override fun onMoreClick() {
        super.onMoreClick()
        if (buzzwordBean == null) {
            return
        }
        val items = arrayOf(StringUtils.getString(R.string.errata))
        ActionSheetDialog(this, items).setListener(object : ActionSheetDialog.ActionSheetListener {

            override fun onItemSelected(text: String, position: Int) {
                if (text == StringUtils.getString(R.string.errata)) {
                    JumpRouter.openErrataRecords(this@BuzzwordDetailActivity,
                        targetType, targetId)
                }
            }
        }).show()
    }

    /**
     * Rebuilds the list in a fixed order: the bean, an optional ad, the comment header, then the
     * comments for the current mode or a placeholder. The placeholder is added only when that mode
     * is not loading.
     */
    override fun refreshComments(isFailed: Boolean) {
        super.refreshComments(isFailed)
        totalItems.clear()
        if (buzzwordBean != null) {
            totalItems.add(buzzwordBean!!)
            // A contentType 1 ad is always added. Otherwise ads are shown only to users without a
            // bound phone: contentType 0 always, and other types only while adCount, the comment
            // count from getAdCount below, is at most 3. So a type 2 ad with 5 comments is
            // skipped, and with 3 comments it is shown.
            if (detailAd != null) {
                if (detailAd!!.contentType == 1) {
                    totalItems.add(detailAd!!)
                } else if (!UserSessionUtil.isBindPhone()) {
                    if (detailAd!!.contentType == 0) {
                        totalItems.add(detailAd!!)
                    } else if (adCount <= 3) {
                        totalItems.add(detailAd!!)
                    }
                }
            }
            totalItems.add(commentHeaderBean)
            if (isHotMode) {
                if (hotComments.size > 0) {
                    totalItems.addAll(hotComments)
                } else if (!commentViewModel.isHotLoading()) {
                    totalItems.add(emptyCommentBean)
                }
            } else {
                if (latestComments.size > 0) {
                    totalItems.addAll(latestComments)
                } else if (!commentViewModel.isNormalLoading()) {
                    totalItems.add(emptyCommentBean)
                }
            }
        } else {
            // Without a bean the list holds only emptyBean, which updateListState finds as the
            // last item.
            totalItems.add(emptyBean)
        }
        updateListState(isFailed)
    }

    override fun loadADs() {
        super.loadADs()
        // When there is a real id, the buzzword and its comments are requested in parallel.
        if (targetId.isNotEmpty() && targetId != "0") {
            loadBuzzwordById()
            loadComments(true)
        } else {
            loadRandomBuzzword()
        }
    }

    /**
     * Ignores maps that lack "id" or "type" and maps for another targetId. A missing "success"
     * counts as failure. For favourite and not_favourite, the flag is set to match the outcome,
     * and favouriteStateChanged is called only when the current flag differs, with null counting
     * as not favourite. A successful favourite sets the flag true and a failed one sets it false,
     * and not_favourite mirrors this.
     */
    override fun onBuzzwordHandled(result: java.util.HashMap<String, String>?) {
        super.onBuzzwordHandled(result)
        if (result != null) {
            if (!result.containsKey("id")) {
                return
            }
            val id: String? = result["id"]
            if (!result.containsKey("type")) {
                return
            }
            val type: String? = result["type"]
            var success = false
            if (result.containsKey("success")) {
                // parseBoolean returns true only for "true", ignoring case, and false for anything
                // else.
                success = java.lang.Boolean.parseBoolean(result["success"]!!)
            }
            if (targetId == id!! && buzzwordBean != null) {
                type?.let {
                    when (it) {
                        "favourite" -> {
                            if (success) {
                                if (buzzwordBean?.isFavourite == null || buzzwordBean?.isFavourite!!.not()) {
                                    buzzwordBean?.favouriteStateChanged(true)
                                }
                            } else {
                                if (buzzwordBean?.isFavourite == true) {
                                    buzzwordBean?.favouriteStateChanged(false)
                                }
                            }
                        }
                        "not_favourite" -> {
                            if (success) {
                                if (buzzwordBean?.isFavourite == true) {
                                    buzzwordBean?.favouriteStateChanged(false)
                                }
                            } else {
                                if (buzzwordBean?.isFavourite == null || buzzwordBean?.isFavourite!!.not()) {
                                    buzzwordBean?.favouriteStateChanged(true)
                                }
                            }
                        }
                        "collect" -> {
                            if (success) {
                                if (result.containsKey("is_collected")) {
                                    // A null "is_collected" value is parsed as false.
                                    buzzwordBean?.isCollected = java.lang.Boolean.parseBoolean(result["is_collected"])
                                    updateHandleView()
                                }
                            }
                        }
                    }
                }
                // Runs for every matching map, including unknown types, so the handle bar always
                // reflects the bean afterwards.
                updateHandleView()
            }
        }
    }

    /**
     * Replaces the shown buzzword with a random one. Both comment lists are cleared and the
     * initial flags reset before the rebuild, so the previous bean's comments are not shown under
     * the new one. On failure only the spinner stops and the current bean stays.
     */
    override fun scrollToTop() {
        super.scrollToTop()
        buzzwordViewModel.loadRandomBuzzword(object : ApiCallback<BuzzwordBean> {

            override fun onSuccess(any: BuzzwordBean) {
                randomRoundView?.stopRotating()
                buzzwordBean = any
                targetId = (buzzwordBean?.id ?: 0L).toString()
                hotComments.clear()
                latestComments.clear()
                commentViewModel.setHotInitial(true)
                commentViewModel.setNormalInitial(true)
                refreshComments(false)
                updateHandleView()
                updateImageVisibility()
                refreshLayout.refreshIfIdle()
                loadComments(true)
            }

            override fun onFailure(e: ApiException) {
                randomRoundView?.stopRotating()
            }

        })
    }

    /**
     * Returns 0 when there is no bean or its comment count is null.
     */
    override fun getAdCount(): Int = buzzwordBean?.commentCount ?: 0

    override fun onCommentsChanged() {
        super.onCommentsChanged()
        if (buzzwordBean != null) {
            // A null count is taken as 0 before one is subtracted. refreshCommentCount runs before
            // the handle bar reads commentCountString.
            buzzwordBean!!.commentCount = (buzzwordBean!!.commentCount ?: 0) - 1
            buzzwordBean!!.refreshCommentCount()
            updateHandleView()
        }
    }

    override fun onDataUpdated() {
        super.onDataUpdated()
        if (buzzwordBean != null) {
            // Same as onCommentsChanged but adds one.
            buzzwordBean!!.commentCount = (buzzwordBean!!.commentCount ?: 0) + 1
            buzzwordBean!!.refreshCommentCount()
            updateHandleView()
        }
    }

    override fun onHandleClick(position: Int) {
        super.onHandleClick(position)
        if (buzzwordBean == null) {
            return
        }
        // Positions 0, 1 and 2 are favourite, comment and collect, and each needs a valid session,
        // otherwise login opens.
        when (position) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                // The flag is flipped and shown before the request is sent. FavouriteCallback
                // keeps this same bean so its message refers to it.
                val bean = buzzwordBean!!
                val currentState = bean.isFavourite == true
                bean.favouriteStateChanged(!currentState)
                updateHandleView()
                favouriteViewModel.toggleFavourite(
                    targetId,
                    targetType,
                    FavouriteCallback(bean)
                )
                // The mark dialog is considered only when the tap made the bean a favourite.
                if (bean.isFavourite == true) JumpRouter.showMarkDialogIfNeeded(this, true)
            }
            1 -> {
                // Checks run in this order: session, comments forbidden by remote config, then
                // phone binding. Only after all pass does the keyboard open for a top-level
                // comment rather than a reply.
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                if (ConfigUtil.getInstance().config?.forbiddenComment == true) {
                    ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenCommentTips!!)
                    return
                }
                if (ReviewPromptState.isBindRequired()) {
                    JumpRouter.showBindDialog(this)
                    return
                }
                val hint = StringUtils.getString(R.string.say_something)
                commentInputView.setHint(hint)
                commentInputView.showKeyboard()
                commentInputView.setReply(false)
            }
            2 -> {
                if (UserSessionUtil.isSessionValid()) {
                    // Comparing with Boolean.TRUE treats a null collected flag as false.
                    val isCollected = java.lang.Boolean.TRUE == buzzwordBean!!.isCollected
                    JumpRouter.showCollectionChooser(
                        this.supportFragmentManager,
                        targetType,
                        targetId,
                        isCollected
                    )
                } else {
                    JumpRouter.openLogin(this)
                }
            }
        }
    }

    override fun setupAdapter() {
        super.setupAdapter()
        multiAdapter.register(
            BuzzwordBean::class.java, BuzzwordDetailContentBinder()
        )
        // The multi-type adapter is wrapped so the refresh layout's footer can be attached. It is
        // given totalItems, which refreshComments later rebuilds.
        recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)
        multiAdapter.setItems(totalItems)
        refreshLayout.setFooterEnabled(true)
    }

    companion object Launcher {

        /**
         * Either argument may be null. A null id is read back as an empty string, and a bean
         * overrides the id in onPreInit.
         */
        fun startActivity(
            activity: Activity,
            id: String?,
            bean: BuzzwordBean?
        ) {
            val intent = Intent(activity, BuzzwordDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("data", bean)
            activity.startActivity(intent)
        }
    }
}
