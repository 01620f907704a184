/*
 * Shows one poem with its annotation panel, a handle bar (favourite, comment, collect, share) and
 * a comment list, building on the list, comment and ad machinery of DetailBaseActivity. The poem
 * can come in as a Parcelable extra, be fetched by id, be fetched as a first poem when no usable
 * id exists, or be swapped for a random one in scrollToTop. Each successful load stores the result
 * in `poem`, rebuilds `totalItems` through refreshComments and then refreshes the handle, image
 * and annotation views. Favourite taps flip the state at once, and the request's outcome is posted
 * over EventBus and settled in onPoemHandled.
 */
package tech.quamerel.judourili.ui.poem

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.detail.DetailBaseActivity
import tech.quamerel.judourili.ui.detail.DetailRoundView
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.PoemViewModel
import tech.quamerel.judourili.util.onClick

class PoemDetailActivity : DetailBaseActivity() {
    /**
     * Created on first access and scoped to this activity through the base class's factory, so
     * repeated calls return the same instance.
     */
    private val poemViewModel by lazy {
        ViewModelProvider(this, getViewModelFactory())
            .get(PoemViewModel::class.java)
    }

    private val favouriteViewModel by lazy {
        ViewModelProvider(this, getViewModelFactory())
            .get(FavouriteViewModel::class.java)
    }

    /**
     * Stays null until a poem arrives, either parceled in or from a callback; most methods return
     * early or show placeholders while it is null.
     */
    private var poem: PoemBean? = null

    companion object {
        /**
         * Both arguments are optional. A passed poem's id overrides `id` in onPreInit, and with
         * neither argument loadADs falls back to fetching a first poem.
         */
        fun startActivity(
            activity: Activity,
            id: String?,
            poem: PoemBean?
        ) {
            val intent = Intent(activity, PoemDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("data", poem)
            activity.startActivity(intent)
        }
    }

    /**
     * Taps before a poem exists are ignored.
     */
    private fun refreshAnnotation() {
        poem ?: return
        poemAnnotationView!!.expand()
    }

    /**
     * A null hasAnnotation counts as no annotation, so the toggle is hidden and the panel
     * collapsed unless the flag is exactly true.
     */
    private fun updateAnnotationVisibility() {
        val annotationExisted = poem != null && poem!!.hasAnnotation == true
        if (!annotationExisted) {
            secondaryRoundView?.visibility = View.GONE
            poemAnnotationView?.collapse()
        } else {
            secondaryRoundView?.visibility = View.VISIBLE
        }
    }

    private fun updateImageVisibility() {
        if (poem == null) {
            bgImageView?.visibility = View.GONE
        } else {
            bgImageView?.visibility = View.VISIBLE
        }
    }

    /**
     * Without a poem the counts are blanked and both toggles cleared, so no earlier poem's values
     * stay on screen.
     */
    private fun updateHandleView() {
        if (poem != null) {
            val p = poem!!
            handleView.setFavouriteCountString(p.favouriteCountString)
            handleView.setCommentCountString(p.commentCountString)
            handleView.setIsFavourite(p.isFavourite)
            handleView.setIsCollected(p.isCollected)
        } else {
            handleView.setFavouriteCountString("")
            handleView.setCommentCountString("")
            handleView.setIsFavourite(false)
            handleView.setIsCollected(false)
        }
    }

    /**
     * The order matters: targetId is read from the extra first and replaced by the parceled poem's
     * id if there is one, and loadADs runs last because it chooses its fetch path from targetId.
     */
    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        targetType = "poem"
        titleTextView.text = StringUtils.getString(R.string.poem)

        // A missing extra becomes an empty string, which loadADs treats like "0" and answers by
        // fetching a first poem.
        targetId = intent.getStringExtra("id") ?: ""
        poem = intent.getParcelableExtra("data")
        poem?.getAD()

        secondaryRoundView = findViewById<DetailRoundView?>(R.id.view_detail_annotation)
        poemAnnotationView =
            findViewById<PoemAnnotationView?>(R.id.view_poem_detail_annotation_container)
        poemAnnotationView!!.setDSPIndex(adPlacementId)
        poemAnnotationView!!.setPoemBean(poem)
        secondaryRoundView!!.onClick {
            refreshAnnotation()
        }

        // The annotation panel may take up to two thirds of the screen
        val maxHeight = (ScreenUtils.getAppScreenHeight() * 0.6666667f).toInt()
        poemAnnotationView!!.setMaxHeight(maxHeight)

        // A parceled poem is drawn at once from local data; otherwise the progress indicator stays
        // up until a fetch callback dismisses it.
        if (poem != null) {
            targetId = poem!!.id.toString()
            updateHandleView()
            updateImageVisibility()
            updateAnnotationVisibility()
            refreshComments(false)
        } else {
            showProgress(R.string.loading)
        }

        // Runs even when a poem was passed in, so that poem is fetched again by id and its
        // comments are requested.
        loadADs()
    }

    override fun onHistoryClick() {
        super.onHistoryClick()
        JumpRouter.openPoemList(this)
    }

    override fun onMoreClick() {
        super.onMoreClick()
        if (poem == null) return
        if (isFinishing) return
        val items = arrayOf(StringUtils.getString(R.string.errata))
        ActionSheetDialog(this, items)
            .setListener(
                object : ActionSheetDialog.ActionSheetListener {
                    override fun onItemSelected(item: String, index: Int) {
                        // The listener compares the selected label, not the index, against the
                        // errata string.
                        if (item == StringUtils.getString(R.string.errata)) {
                            JumpRouter.openErrataRecords(this@PoemDetailActivity, targetType, targetId)
                        }
                    }
                }
            )
            .show()
    }

    /**
     * Brings the handle bar in line with the result of a favourite or collect request. All map
     * values are strings, and events for any id other than targetId are dropped.
     */
    override fun onPoemHandled(map: HashMap<String, String>?) {
        super.onPoemHandled(map)
        if (map == null) return
        if (!map.containsKey("id")) return
        val pid = map["id"]!!
        if (!map.containsKey("type")) return
        val type = map["type"]
        // A missing "success" key counts as failure, and toBoolean yields true only for "true",
        // ignoring case.
        val isSuccess = if (map.containsKey("success")) map["success"]!!.toBoolean() else false

        if (targetId != pid || poem == null) return

        // For "favourite", success makes sure the poem is favourited and failure clears it;
        // "not_favourite" does the reverse. Each case checks the current value first, so
        // favouriteStateChanged runs only when the state really changes.
        when (type) {
            "favourite" -> {
                if (isSuccess) {
                    if (poem!!.isFavourite != true) {
                        poem!!.favouriteStateChanged(true)
                    }
                } else {
                    if (poem!!.isFavourite == true) {
                        poem!!.favouriteStateChanged(false)
                    }
                }
            }
            "not_favourite" -> {
                if (isSuccess) {
                    if (poem!!.isFavourite == true) {
                        poem!!.favouriteStateChanged(false)
                    }
                } else {
                    if (poem!!.isFavourite != true) {
                        poem!!.favouriteStateChanged(true)
                    }
                }
            }
            "collect" -> {
                if (isSuccess && map.containsKey("is_collected")) {
                    val isCollected = map["is_collected"].toBoolean()
                    poem?.isCollected = isCollected
                    updateHandleView()
                }
            }
        }
        // Runs for every type, including unknown ones, so the bar always matches `poem` after an
        // event.
        updateHandleView()
    }

    /**
     * Rebuilds the whole list on each call, in this order: the poem, an optional ad, the comment
     * header, then the active tab's comments or a placeholder. With no poem the list holds only
     * emptyBean.
     */
    override fun refreshComments(failed: Boolean) {
        super.refreshComments(failed)

        totalItems.clear()

        if (poem != null) {
            totalItems.add(poem!!)

            val ad = detailAd
            // An ad with contentType 1 is always added. Any other ad is shown only to users
            // without a bound phone: contentType 0 always, and other types only while
            // getAdCount(), the comment count, is at most 3. For example, contentType 2 on a poem
            // with 5 comments is left out.
            if (ad != null) {
                if (ad.contentType == 1) {
                    totalItems.add(ad)
                } else if (!UserSessionUtil.isBindPhone()) {
                    if (ad.contentType == 0) {
                        totalItems.add(ad)
                    } else {
                        if (getAdCount() <= 3) {
                            totalItems.add(ad)
                        }
                    }
                }
            }

            totalItems.add(commentHeaderBean)

            if (isHotMode) {
                if (hotComments.size > 0) {
                    totalItems.addAll(hotComments)
                } else {
                    // The empty placeholder is added only once loading has finished, so a list
                    // still loading shows just the header.
                    if (!commentViewModel.isHotLoading()) {
                        totalItems.add(emptyCommentBean)
                    }
                }
            } else {
                if (latestComments.size > 0) {
                    totalItems.addAll(latestComments)
                } else {
                    if (!commentViewModel.isNormalLoading())
                        totalItems.add(emptyCommentBean)
                }
            }
        } else {
            totalItems.add(emptyBean)
        }

        updateListState(failed)
    }

    /**
     * Derives the footer state from the rebuilt list. A trailing emptyBean or a comment
     * placeholder ends load-more, and the placeholder also records whether the load failed.
     * Otherwise a failure restarts load-more, no further pages stop it, and more pages pause it.
     */
    private fun updateListState(failed: Boolean) {
        val hasMore = if (isHotMode) {
            commentViewModel.isHotHasMore()
        } else {
            commentViewModel.isNormalHasMore()
        }
        if (totalItems.isNotEmpty() && totalItems.last() is EmptyBean) {
            refreshLayout.finishLoadMore()
        } else {
            if (totalItems.contains(emptyCommentBean)) {
                refreshLayout.finishLoadMore()
                emptyCommentBean.failed = failed
            } else {
                if (failed) {
                    refreshLayout.startLoadMore()
                } else {
                    if (!hasMore) {
                        refreshLayout.stopLoadMore()
                    } else {
                        refreshLayout.pauseLoadMore()
                    }
                }
            }
        }

        // A full notify is used because every item may have changed position.
        multiAdapter.notifyDataSetChanged()
    }

    /**
     * Despite its name, this chooses how the poem is loaded. With a real id, the poem and the
     * first comment page are requested side by side; with "" or "0", a first poem is fetched and
     * its comments are loaded only after its id is known.
     */
    override fun loadADs() {
        super.loadADs()
        if (targetId.isNotEmpty() && targetId != "0") {
            fetchPoemById()
            loadComments(true)
            return
        }
        fetchRandomPoem()
    }

    private fun fetchPoemById() {
        poemViewModel.getPoem(targetId, object : ApiCallback<PoemBean> {
            override fun onSuccess(result: PoemBean) {
                dismissProgress()
                // `poem` is set before refreshComments so the rebuilt list includes it.
                poem = result
                if (poem != null) poem!!.getAD()
                refreshComments(false)
                updateHandleView()
                updateImageVisibility()
                updateAnnotationVisibility()
                refreshLayout.refreshComplete()
                poemAnnotationView!!.setPoemBean(poem)
            }

            override fun onFailure(exception: ApiException) {
                dismissProgress()
                refreshLayout.refreshComplete()
                refreshComments(true)
            }
        })
    }

    private fun fetchRandomPoem() {
        poemViewModel.getFirstPoem(object : ApiCallback<PoemBean> {
            override fun onSuccess(result: PoemBean) {
                dismissProgress()
                poem = result
                if (poem != null) poem!!.getAD()
                // The id comes from the fetched poem, and a null id becomes "0".
                targetId = (poem?.id ?: 0L).toString()
                refreshComments(false)
                updateHandleView()
                updateImageVisibility()
                updateAnnotationVisibility()
                refreshLayout.refreshComplete()
                poemAnnotationView!!.setPoemBean(poem)
                // Called only after targetId has been taken from the result, so the comments
                // belong to this poem.
                loadComments(true)
            }

            override fun onFailure(exception: ApiException) {
                dismissProgress()
                refreshLayout.refreshComplete()
                refreshComments(true)
            }
        })
    }

    override fun getLayoutRes(): Int {
        return R.layout.activity_poem_detail
    }

    /**
     * On success the old poem's hot and latest comments are cleared and both paging states reset
     * before the list is rebuilt, so none of them show under the new poem. On failure the current
     * poem stays and only the spinner stops.
     */
    override fun scrollToTop() {
        super.scrollToTop()
        poemViewModel.getRandomPoem(object : ApiCallback<PoemBean> {
            override fun onSuccess(result: PoemBean) {
                randomRoundView?.stopRotating()
                poem = result
                if (poem != null) poem!!.getAD()
                targetId = (poem?.id ?: 0L).toString()
                hotComments.clear()
                latestComments.clear()
                poemAnnotationView!!.setPoemBean(poem)
                commentViewModel.setHotInitial(true)
                commentViewModel.setNormalInitial(true)
                refreshComments(false)
                updateHandleView()
                updateImageVisibility()
                updateAnnotationVisibility()
                refreshLayout.refreshComplete()
                loadComments(true)
            }

            override fun onFailure(exception: ApiException) {
                randomRoundView?.stopRotating()
            }
        })
    }

    override fun onDataUpdated() {
        super.onDataUpdated()
        if (poem == null) return
        // A newly posted comment raises the count, for example from 4 to 5 (a null count becomes
        // 1), before the display string and handle bar are refreshed.
        poem!!.commentCount = (poem!!.commentCount ?: 0) + 1
        poem!!.refreshCommentCount()
        updateHandleView()
    }

    override fun onCommentsChanged() {
        super.onCommentsChanged()
        if (poem == null) return
        // Lowers the stored count by one and refreshes its display string.
        poem!!.commentCount = (poem!!.commentCount ?: 0) - 1
        poem!!.refreshCommentCount()
        updateHandleView()
    }

    /**
     * Returns the poem's comment count, which refreshComments uses to cap non-zero ad types.
     */
    override fun getAdCount(): Int {
        return poem?.commentCount ?: 0
    }

    /**
     * Positions: 0 favourite, 1 comment, 2 collect, 3 share. The first three send users without a
     * valid session to login; share does not check the session.
     */
    override fun onHandleClick(position: Int) {
        super.onHandleClick(position)
        if (poem == null) return
        when (position) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                // The state is flipped before the request, and FavouriteCallback's event lets
                // onPoemHandled keep or revert it.
                poem!!.favouriteStateChanged(poem!!.isFavourite != true)
                updateHandleView()
                favouriteViewModel.toggleFavourite(targetId, targetType, FavouriteCallback(poem!!))
                // The mark dialog is considered only after a poem has been favourited, never after
                // one is unfavourited.
                if (poem!!.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(this, true)
                }
            }
            1 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }
                val config = ConfigUtil.getInstance().config
                if (config?.forbiddenComment == true) {
                    ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenCommentTips!!)
                    return
                }
                // The bind prompt comes before the keyboard, so comment input opens only when no
                // bind is needed.
                if (ReviewPromptState.isBindRequired()) {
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
                JumpRouter.showCollectionChooser(
                    supportFragmentManager,
                    targetType,
                    targetId,
                    poem!!.isCollected ?: false
                )
            }
            3 -> {
                JumpRouter.sharePoem(this, poem!!)
            }
        }
    }

    /**
     * A nested class rather than an inner one, so it holds only the poem and not the activity. It
     * posts POEM_HANDLE_MSG with the poem's handle message for success or failure, and on success
     * also flags the "mine" data for refresh.
     */
    private class FavouriteCallback(val poem: PoemBean) : ApiCallback<FavouriteBean> {
        override fun onSuccess(result: FavouriteBean) {
            GlobalData.instance.needRefreshMine = true
            val evt = poem.getFavouriteHandleMsg(true)
            EventBus.getDefault().post(MessageEvent(MessageType.POEM_HANDLE_MSG, evt))
        }

        override fun onFailure(exception: ApiException) {
            val evt = poem.getFavouriteHandleMsg(false)
            EventBus.getDefault().post(MessageEvent(MessageType.POEM_HANDLE_MSG, evt))
        }
    }

    /**
     * totalItems is handed to the adapter once, so later rebuilds change that same list in place
     * and then notify. The wrapper adapter provides the header and footer support the refresh
     * layout's load-more relies on.
     */
    override fun setupAdapter() {
        super.setupAdapter()
        multiAdapter.register(PoemBean::class.java, PoemDetailContentBinder())
        recyclerView.setAdapter(RecyclerAdapterWithHF(multiAdapter))
        multiAdapter.setItems(totalItems)
        refreshLayout.setFooterEnabled(true)
    }

    /**
     * The handle guide is offered only after a poem has loaded.
     */
    override fun shouldShowHandleGuide(): Boolean {
        return poem != null
    }

    /**
     * When the toolbar hides, the annotation toggle slides 42.5 dp to the right over 250 ms; when
     * it shows, the toggle slides back to an offset of 0.
     */
    override fun onToolbarVisibilityChanged(visible: Boolean) {
        if (secondaryRoundView == null) return
        val translateOffset = SizeUtils.dp2px(42.5f)
        secondaryRoundView!!.animate().setDuration(250).translationX(
            if (visible) 0f else translateOffset.toFloat()
        ).start()
    }
}
