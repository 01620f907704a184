/*
 * Shows one sentence in a scrolling detail screen: the sentence itself, its contributors, its
 * tags, an optional ad, and its hot or latest comments, with favourite, comment, collect and share
 * actions. The sentence comes from the launching intent, today's sentence, a sentence fetched by
 * id, or a random one, and each route rebuilds the same shared state: `sentence`, `targetId`,
 * `contributorsBean` and `tagsBean`. After that state changes, `refreshComments` rebuilds
 * `totalItems` in a fixed order and `updateFooter` sets the load-more footer and notifies the
 * adapter. Favourite changes are shown at once, then confirmed or rolled back when a
 * `MessageEvent` comes back through `onSentenceHandled`.
 */
package tech.quamerel.judourili.ui.sentence

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import com.google.gson.Gson
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.ContributorBean
import tech.quamerel.judourili.model.ContributorsBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.model.TagsBean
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
import tech.quamerel.judourili.viewmodel.ContributorViewModel
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel

/**
 * Extends the shared detail screen: the base class owns the list, adapter, comment lists, ad,
 * footer and comment input, and this class fills them for the sentence target type and handles the
 * `SentenceItemListener` clicks from the row binders.
 */
class SentenceDetailActivity : DetailBaseActivity(), SentenceItemListener {

    /**
     * The three view models are created on first use from the base class's `viewModelFactory`, so
     * they are not built until a load or action needs them.
     */
    private val sentenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[SentenceViewModel::class.java]
    }
    private val contributorViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[ContributorViewModel::class.java]
    }
    private val favouriteViewModel2 by lazy {
        ViewModelProvider(this, viewModelFactory)[FavouriteViewModel::class.java]
    }


    /**
     * Backing field for the lazily created contributors row; it stays null until the getter below
     * first runs.
     */
    private var contributorsValue: ContributorsBean? = null
    /**
     * Never returns null: the first read creates an empty `ContributorsBean` and caches it, so
     * callers can `clear()` and `add()` before any network data arrives.
     */
    private val contributorsBean: ContributorsBean
        get() {
            if (contributorsValue == null) {
                contributorsValue = ContributorsBean()
            }
            return contributorsValue!!
        }
    /**
     * Same lazy pattern as the contributors row, for the tags row.
     */
    private var tagsValue: TagsBean? = null
    private val tagsBean: TagsBean
        get() {
            if (tagsValue == null) {
                tagsValue = TagsBean()
            }
            return tagsValue!!
        }
    /**
     * The sentence on screen. It is null until the intent or a network load provides one, and most
     * actions return early or show the empty state while it is null.
     */
    private var sentence: SentenceBean? = null
    /**
     * Read from the "from" extra; only the value "widget" changes behaviour, in `onKeyDown`.
     */
    private var from: String? = null

    override fun getLayoutRes(): Int = R.layout.activity_sentence_detail

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        // `targetType` is used as the type argument in the contributor, favourite, report, errata
        // and collection calls, and as the clipboard label.
        targetType = "sentence"
        titleTextView.text = StringUtils.getString(R.string.sentence)
        tertiaryRoundView = findViewById(R.id.view_detail_cate)

        // The extras read here use the same keys that `startActivity` in the companion object
        // writes.
        targetId = intent.getStringExtra("uuid") ?: ""
        sentence = intent.getParcelableExtra<SentenceBean>("data")
        from = intent.getStringExtra("from")

        val targetRoundView = tertiaryRoundView!!
        targetRoundView.onClick {
            onHistoryClick()
        }
        // With a sentence passed in, the screen is drawn at once from it, and the network loads
        // started by `loadADs` replace it later. Without one, a progress dialog stays up until a
        // load callback dismisses it.
        if (sentence != null) {
            // The passed sentence's uuid overrides the "uuid" extra, and a null uuid becomes an
            // empty string, which `loadADs` then treats as "no id".
            targetId = sentence!!.uuid ?: ""
            if (sentence!!.user != null) {
                val contributor = ContributorBean()
                contributor.user = sentence!!.user
                // The sentence's author is added as the first contributor, so the row has someone
                // to show before `loadContributors` returns.
                contributorsBean.contributors.add(contributor)
                contributorsBean.getIDs()
            }
            if (sentence!!.tags != null) {
                tagsBean.tags.addAll(sentence!!.tags!!)
                tagsBean.refreshTagNames()
            }
            updateHandleView()
            updatePictureVisibility()
            refreshComments(false)
        } else {
            showProgress(R.string.loading)
        }

        // Runs last so that `targetId` is already settled when the overridden `loadADs` picks
        // which load to start.
        loadADs()
    }

    override fun shouldShowHandleGuide(): Boolean {
        // The base class is only asked to show the guide once a sentence was passed in the intent.
        return sentence != null
    }

    override fun onHistoryClick() {
        super.onHistoryClick()

        JumpRouter.openSentenceList(this)
    }

    override fun onMoreClick() {
        super.onMoreClick()

        val titles: Array<String>
        // The menu needs a sentence; the action sheet is not built before one has loaded.
        val sentenceBean = sentence ?: return
        // Editable sentences get edit, copy, errata and delete. Others get report, copy and
        // errata. The listener below matches the selected title string, not its index, so both
        // menus share one handler.
        if (sentenceBean.isEditable == true) {
            titles = arrayOf(StringUtils.getString(R.string.edit), StringUtils.getString(R.string.copy), StringUtils.getString(R.string.errata), StringUtils.getString(R.string.delete))
        } else {
            titles = arrayOf(StringUtils.getString(R.string.report), StringUtils.getString(R.string.copy), StringUtils.getString(R.string.errata))
        }

        if (!isFinishing) {
            val dialog = ActionSheetDialog(this, titles)
            dialog.setListener(object : ActionSheetDialog.ActionSheetListener {
                override fun onItemSelected(title: String, index: Int) {
                    if (title == StringUtils.getString(R.string.edit)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@SentenceDetailActivity)
                            return
                        }

                        // Editing is refused with the config's tip text when publishing is
                        // forbidden. It is also refused while `ReviewPromptState.isBindRequired()`
                        // holds. Both checks come after the login check.
                        val config = ConfigUtil.getInstance().config
                        if (config != null && config.forbiddenPublish == true) {
                            ToastUtils.showShort(config.forbiddenPublishTips!!)
                            return
                        }

                        if (ReviewPromptState.isBindRequired()) {
                            JumpRouter.showBindDialog(this@SentenceDetailActivity)
                            return
                        }

                        JumpRouter.openSentenceAddWith(this@SentenceDetailActivity, sentence!!)
                    } else if (title == StringUtils.getString(R.string.copy)) {
                        val text = sentence!!.copyText
                        // An empty `copyText` shows the failure toast instead of putting an empty
                        // string on the clipboard.
                        if (text.isNotEmpty()) {
                            AppUtils.copyToClipboard(this@SentenceDetailActivity, targetType, text)
                            ToastUtils.showShort(R.string.copy_success)
                        } else {
                            ToastUtils.showShort(R.string.copy_fail)
                        }
                    } else if (title == StringUtils.getString(R.string.errata)) {
                        JumpRouter.openErrataRecords(this@SentenceDetailActivity, targetType, targetId)
                    } else if (title == StringUtils.getString(R.string.delete)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@SentenceDetailActivity)
                            return
                        }

                        confirmDelete()
                    } else if (title == StringUtils.getString(R.string.report)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@SentenceDetailActivity)
                            return
                        }

                        loadReportReasons(sentence)
                    }
                }
            })
            dialog.show()
        }
    }

    override fun scrollToTop() {
        super.scrollToTop()

        // Replaces the whole screen with a random sentence. The rotating refresh icon is stopped
        // on both success and failure.
        sentenceViewModel.loadRandomSentence(object : ApiCallback<SentenceBean> {
            override fun onSuccess(response: SentenceBean) {
                randomRoundView?.stopRotating()

                sentence = response
                targetId = sentence?.uuid ?: ""

                // The contributors and tags rows are rebuilt from the new sentence. `getIDs()` is
                // called even when no author was added, so the row's derived state follows the
                // cleared list.
                contributorsBean.contributors.clear()
                if (sentence?.user != null) {
                    val contributor = ContributorBean()
                    contributor.user = sentence?.user
                    contributorsBean.contributors.add(contributor)
                }
                contributorsBean.getIDs()
                tagsBean.tags.clear()
                if (sentence?.tags != null) {
                    tagsBean.tags.addAll(sentence?.tags!!)
                    tagsBean.refreshTagNames()
                }

                // Comments from the previous sentence are dropped, and both comment lists are set
                // back to their initial state before the list is rebuilt. Without this, the new
                // sentence would briefly show the old comments.
                hotComments.clear()
                latestComments.clear()

                commentViewModel.setHotInitial(true)
                commentViewModel.setNormalInitial(true)

                refreshComments(false)
                updateHandleView()
                updatePictureVisibility()
                refreshLayout.refreshIfIdle()

                // These run after `targetId` is set to the new uuid, because both requests are
                // keyed by it.
                loadContributors()
                loadComments(true)
            }

            override fun onFailure(e: ApiException) {
                randomRoundView?.stopRotating()
            }
        })
    }

    override fun loadADs() {
        super.loadADs()

        // check sentence need details
        if (targetId.isEmpty() || targetId == "0") {
            // With no id, today's sentence is fetched first. Its callback sets `targetId` and only
            // then loads contributors and comments, which both need that id.
            loadSentenceDetail()
        } else {
            // With a known id, the sentence, its contributors and its comments are requested at
            // the same time.
            loadSentence()
            // load contributors
            loadContributors()
            // load comments
            loadComments(true)
        }
    }

    private fun loadSentenceDetail() {
        sentenceViewModel.loadTodaySentence(object : ApiCallback<SentenceBean> {
            // Success rebuilds the same state as `scrollToTop`, except that comment lists are not
            // cleared, because none could have loaded without an id.
            override fun onSuccess(response: SentenceBean) {
                dismissProgress()

                sentence = response
                targetId = sentence?.uuid ?: ""

                contributorsBean.contributors.clear()
                if (sentence?.user != null) {
                    val contributor = ContributorBean()
                    contributor.user = sentence?.user
                    contributorsBean.contributors.add(contributor)
                }
                contributorsBean.getIDs()
                tagsBean.tags.clear()
                if (sentence?.tags != null) {
                    tagsBean.tags.addAll(sentence?.tags!!)
                    tagsBean.refreshTagNames()
                }
                refreshComments(false)
                updateHandleView()
                updatePictureVisibility()
                refreshLayout.refreshIfIdle()

                loadContributors()
                loadComments(true)
            }

            // On failure `sentence` stays as it was. `refreshComments(true)` then either shows the
            // empty row, when there is no sentence, or marks the comment placeholder as failed.
            override fun onFailure(e: ApiException) {
                dismissProgress()

                refreshLayout.refreshIfIdle()
                refreshComments(true)
            }
        })
    }

    /**
     * Unlike the other loads, success here does not reset `targetId`: the id that was requested is
     * kept.
     */
    private fun loadSentence() {
        sentenceViewModel.loadSentence(targetId, object : ApiCallback<SentenceBean> {
            override fun onSuccess(response: SentenceBean) {
                dismissProgress()

                sentence = response

                contributorsBean.contributors.clear()
                if (sentence?.user != null) {
                    val contributor = ContributorBean()
                    contributor.user = sentence?.user
                    contributorsBean.contributors.add(contributor)
                }
                contributorsBean.getIDs()
                tagsBean.tags.clear()
                if (sentence?.tags != null) {
                    tagsBean.tags.addAll(sentence?.tags!!)
                    tagsBean.refreshTagNames()
                }
                refreshComments(false)
                updateHandleView()
                updatePictureVisibility()
                refreshLayout.refreshIfIdle()
            }

            override fun onFailure(e: ApiException) {
                dismissProgress()

                refreshLayout.refreshIfIdle()
                refreshComments(true)
            }
        })
    }

    private fun loadContributors() {
        contributorViewModel.contributors(targetType, targetId, true, object : ApiCallback<Response<ContributorBean>> {
            override fun onSuccess(response: Response<ContributorBean>) {
                val list = response.data
                // An empty or missing list leaves the contributors row as it was, and failures are
                // ignored. The row then keeps at least the sentence's author.
                if (list != null && list.size > 0) {
                    contributorsBean.contributors.clear()
                    // The author is always put first, followed by at most four server entries. For
                    // example, 6 returned contributors give the author plus the first 4, so 5
                    // entries.
                    if (sentence?.user != null) {
                        val contributor = ContributorBean()
                        contributor.user = sentence?.user
                        contributorsBean.contributors.add(contributor)
                    }
                    if (list.size > 4) {
                        contributorsBean.contributors.addAll(list.subList(0, 4))
                    } else {
                        contributorsBean.contributors.addAll(list)
                    }
                    contributorsBean.getIDs()
                    // update list after contributors updated.
                    refreshComments(false)
                }
            }

            override fun onFailure(e: ApiException) {
            }
        })
    }

    private fun confirmDelete() {
        if (!isFinishing) {
            val dialog = AlertViewDialog(this, getString(R.string.tips), getString(R.string.sentence_delete_tips), getString(R.string.cancel),  getString(R.string.confirm))
            dialog.setListener(object : AlertViewDialog.AlertViewListener {
                override fun onConfirm() {
                    showProgress(R.string.deleting)
                    sentenceViewModel.delete(targetId, object : ApiCallback<BlankBean> {
                        override fun onSuccess(response: BlankBean) {
                            dismissProgress()

                            // After a delete, the "mine" data is flagged for refresh and other
                            // screens are told through EventBus. The screen then closes 350 ms
                            // later on the main looper.
                            GlobalData.getInstanceLazy().needRefreshMine = true
                            EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, sentence?.deleteHandleMsg))
                            ToastUtils.showShort(R.string.delete_sentence_success)
                            Handler(Looper.getMainLooper()).postDelayed({ finish() }, 350L)
                        }

                        override fun onFailure(e: ApiException) {
                            dismissProgress()
                        }
                    })
                }
            }).show()
        }
    }

    private fun loadReportReasons(sentence: SentenceBean?) {
        if (sentence == null) return

        // Local to this request, so a second success callback for the same request cannot open a
        // second dialog. Each tap on "report" still makes a new request.
        var requested = false
        showProgress(R.string.loading)
        reportViewModel.fetchReportReasons(targetType, object : ApiCallback<Response<String>> {
            override fun onSuccess(response: Response<String>) {
                dismissProgress()

                if (!requested) {
                    // No dialog is shown when the server returns no reasons, or when the activity
                    // is finishing.
                    if (!response.data.isNullOrEmpty() && !isFinishing) {
                        requested = true
                        val dialog = ReportReasonDialog(this@SentenceDetailActivity, response.data!!.toTypedArray())
                        dialog.setListener(object : ReportReasonDialog.ReportReasonListener {
                            override fun onReasonSelected(action: String, index: Int) {
                                // Captures the `sentence` parameter checked non-null above, not
                                // the field, so a later sentence swap does not change which uuid
                                // is reported.
                                submitReport(action, sentence.uuid)
                            }

                            override fun onCancel() {
                            }
                        })
                        dialog.show()
                    }
                }
            }

            override fun onFailure(e: ApiException) {
                dismissProgress()
            }
        })
    }

    private fun updatePictureVisibility() {
        val pictures = sentence?.pictures
        // The image view is hidden when the sentence has at least one picture, and shown when it
        // has none or there is no sentence.
        if (!pictures.isNullOrEmpty()) {
            pictureImageView?.visibility = View.GONE
        } else {
            pictureImageView?.visibility = View.VISIBLE
        }
    }

    private fun updateHandleView() {
        // A local copy lets the smart cast hold for the whole branch. With no sentence, the handle
        // bar is reset to blank counts and unset states.
        val sentence = sentence
        if (sentence != null) {
            handleView.setFavouriteCountString(sentence.favouriteCountString)
            handleView.setCommentCountString(sentence.commentCountString)

            handleView.setIsFavourite(sentence.isFavourite)
            handleView.setIsCollected(sentence.isCollected)
        } else {
            handleView.setFavouriteCountString("")
            handleView.setCommentCountString("")
            handleView.setIsFavourite(false)
            handleView.setIsCollected(false)
        }
    }

    override fun onCommentsChanged() {
        super.onCommentsChanged()

        // Decrements the locally stored comment count by one, treating null as 0, so a null count
        // becomes -1. `refreshCommentCount()` is then called before the bar is redrawn. No server
        // request is made.
        if (sentence != null) {
            sentence!!.commentCount = (sentence!!.commentCount ?: 0) - 1
            sentence!!.refreshCommentCount()
            updateHandleView()
        }
    }

    override fun onDataUpdated() {
        super.onDataUpdated()

        if (sentence != null) {
            // Increments the local comment count by one, treating null as 0, so the handle bar
            // updates without refetching the sentence.
            sentence!!.commentCount = (sentence!!.commentCount ?: 0) + 1
            sentence!!.refreshCommentCount()
            updateHandleView()
        }
    }

    override fun setupAdapter() {
        super.setupAdapter()

        // One binder per row type that `refreshComments` adds. The base `setupAdapter` is called
        // first, and these three are registered after it.
        multiAdapter.register(SentenceBean::class.java, SentenceDetailContentBinder(this))
        multiAdapter.register(ContributorsBean::class.java, SentenceDetailContributorsBinder(this))
        multiAdapter.register(TagsBean::class.java, SentenceDetailTagsBinder(this))

        // The multi-type adapter is wrapped in the header/footer adapter. `totalItems` is handed
        // over as the backing list, so later edits to it show after a notify.
        recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)
        multiAdapter.setItems(totalItems)

        refreshLayout.setFooterEnabled(true)
    }

    override fun refreshComments(forceUpdate: Boolean) {
        super.refreshComments(forceUpdate)

        // Rebuilds the list from scratch each time. Order: sentence, contributors, tags (only when
        // there are tag names), optional ad, comment header, then comments or the empty-comment
        // placeholder. With no sentence, only `emptyBean` is shown.
        totalItems.clear()

        if (sentence != null) {
            totalItems.add(sentence!!)
            totalItems.add(contributorsBean)
            if (tagsBean.tagNames.size > 0) {
                totalItems.add(tagsBean)
            }
            // An ad with `contentType` 1 is always added. Otherwise ads are only shown to users
            // without a bound phone: type 0 always, and other types only while `getAdCount()` is
            // at most 3. For example, type 2 with 5 comments gives 5 > 3, so no ad.
            if (detailAd != null) {
                if (detailAd!!.contentType == 1) {
                    totalItems.add(detailAd!!)
                } else if (!UserSessionUtil.isBindPhone()) {
                    if (detailAd!!.contentType == 0) {
                        totalItems.add(detailAd!!)
                    } else {
                        if (getAdCount() <= 3) {
                            totalItems.add(detailAd!!)
                        }
                    }
                }
            }
            totalItems.add(commentHeaderBean)
            // The active tab picks the comment list. The placeholder is added only when that list
            // is empty and not loading, so a load in progress shows no rows under the header.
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
            totalItems.add(emptyBean)
        }

        updateFooter(forceUpdate)
    }

    override fun onSentenceHandled(map: HashMap<String, String>?) {
        super.onSentenceHandled(map)

        // The message must carry both "uuid" and "type". A missing "success" counts as false, and
        // only messages for the sentence on screen are applied.
        if (map == null) return

        if (!map.containsKey("uuid")) return
        val uuid = map["uuid"]

        if (!map.containsKey("type")) return
        val type = map["type"]

        var success = false
        if (map.containsKey("success")) {
            success = map["success"]!!.toBoolean()
        }
        if (targetId == uuid!! && sentence != null) {
            when (type) {
                "favourite" -> {
                    // A successful "favourite" makes sure the sentence is marked favourite. A
                    // failed one reverts it to not favourite. This settles the optimistic toggle
                    // made in `onHandleClick`, and the bar is redrawn only if the state actually
                    // changes.
                    if (success) {
                        if (sentence!!.isFavourite != true) {
                            sentence!!.favouriteStateChanged(true)
                            updateHandleView()
                        }
                    } else {
                        if (sentence!!.isFavourite == true) {
                            sentence!!.favouriteStateChanged(false)
                            updateHandleView()
                        }
                    }
                }
                "not_favourite" -> {
                    // "not_favourite" is the mirror case: success makes sure the mark is cleared,
                    // and failure puts it back.
                    if (success) {
                        if (sentence!!.isFavourite == true) {
                            sentence!!.favouriteStateChanged(false)
                            updateHandleView()
                        }
                    } else {
                        if (sentence!!.isFavourite != true) {
                            sentence!!.favouriteStateChanged(true)
                            updateHandleView()
                        }
                    }
                }
                "collect" -> {
                    if (success) {
                        // The collected flag is taken from "is_collected" only on success. Any
                        // text other than "true" (ignoring case) parses as false.
                        if (map.containsKey("is_collected")) {
                            val isCollected = java.lang.Boolean.parseBoolean(map["is_collected"])
                            sentence?.isCollected = isCollected
                            updateHandleView()
                        }
                    }
                }
                "edit" -> {
                    // The edited sentence is decoded from the "data" JSON and replaces the field.
                    // Only the list is rebuilt: the tags row, contributors row and handle bar keep
                    // their earlier values.
                    if (map.containsKey("data")) {
                        val json = map["data"]
                        val sentenceBean = Gson().fromJson(json, SentenceBean::class.java)
                        if (sentenceBean != null) {
                            sentence = sentenceBean
                            refreshComments(false)
                        }
                    }
                }
            }
        }
    }

    override fun onHandleClick(type: Int) {
        super.onHandleClick(type)

        // All four actions need a loaded sentence. 0 toggles favourite, 1 opens the comment input,
        // 2 opens the collection chooser, and 3 shares.
        if (sentence == null) return

        when (type) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }

                // Optimistic toggle: the mark and count change before the request. The result is
                // posted as a `MessageEvent` built from the sentence captured here, even if
                // `sentence` is replaced while the request runs.
                val isFavourite = sentence!!.isFavourite == true
                sentence!!.favouriteStateChanged(!isFavourite)
                updateHandleView()
                val finalSentenceValue = sentence!!
                favouriteViewModel2.toggleFavourite(targetId, targetType, object : ApiCallback<FavouriteBean> {
                    override fun onSuccess(response: FavouriteBean) {
                        GlobalData.getInstanceLazy().needRefreshMine = true
                        EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, finalSentenceValue.getFavouriteHandleMsg(true)))
                    }

                    override fun onFailure(e: ApiException) {
                        EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, finalSentenceValue.getFavouriteHandleMsg(false)))
                    }
                })
                // Checked after the local flip, so the mark dialog is only considered when the tap
                // made the sentence a favourite.
                if (sentence!!.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(this, true)
                }
            }
            1 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }

                val s = sentence!!
                // Commenting is blocked in order: first by the sentence's own flag, then by the
                // global config with its tip text, then by the bind requirement. Only after all
                // three pass is the input opened as a top-level comment, not a reply.
                if (s.isDisabledComment == true) {
                    ToastUtils.showShort(R.string.comment_forbidden)
                    return
                }

                val config = ConfigUtil.getInstance().config
                if (config != null && config.forbiddenComment == true) {
                    ToastUtils.showShort(config.forbiddenCommentTips!!)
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
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return
                }

                JumpRouter.showCollectionChooser(this.supportFragmentManager, targetType, targetId, sentence?.isCollected ?: false)
            }
            3 -> {
                JumpRouter.shareSentence(this, sentence!!)
            }
        }
    }

    /**
     * With emptyBean last, or with the comment placeholder present, the footer takes state
     * finishLoadMore. The placeholder is marked failed when forceUpdate is set. Otherwise forceUpdate
     * gives startLoadMore, no more pages gives stopLoadMore, and more pages gives pauseLoadMore. The
     * adapter is notified in every case.
     */
    private fun updateFooter(forceUpdate: Boolean) {
        // `hasMore` comes from whichever comment tab is active.
        val hasMore = if (isHotMode) commentViewModel.isHotHasMore() else commentViewModel.isNormalHasMore()
        if (totalItems.isNotEmpty() && totalItems.last() is EmptyBean) {
            refreshLayout.finishLoadMore()
        } else {
            if (totalItems.contains(emptyCommentBean)) {
                refreshLayout.finishLoadMore()
                // Placed after `finishLoadMore`, so the placeholder's failed flag is set before
                // the notify below redraws it.
                emptyCommentBean.failed = forceUpdate
            } else {
                if (forceUpdate) {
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

        multiAdapter.notifyDataSetChanged()
    }

    override fun isConversationMode(): Boolean {
        // Needs a valid session and an editable sentence, plus the comparison on the sentence
        // owner's uid below.
        return UserSessionUtil.isSessionValid() &&
                sentence?.isEditable == true &&
                sentence?.user?.uid == UserSessionUtil.getLastLoginTime()
    }

    override fun getAdCount(): Int {
        // The sentence's comment count, or 0 with no sentence, is the number `refreshComments`
        // compares with 3 when deciding on an ad.
        return sentence?.commentCount ?: 0
    }

    override fun onReferenceClick(referenceBean: ReferenceBean?) {
        commentInputView.hideKeyboard()
        // A null id makes the click do nothing, after the keyboard is hidden. The id is passed as
        // a string along with the full bean. The author and tag clicks below follow the same
        // pattern.
        if (referenceBean?.id == null) return
        JumpRouter.openReferenceDetail(this, referenceBean!!.id.toString(), referenceBean)
    }

    override fun onAuthorClick(authorBean: AuthorBean?) {
        commentInputView.hideKeyboard()
        if (authorBean?.id == null) return
        JumpRouter.openAuthorDetail(this, authorBean!!.id.toString(), authorBean)
    }

    override fun onTagClick(tagBean: TagBean?) {
        commentInputView.hideKeyboard()
        if (tagBean?.id == null) return
        JumpRouter.openTagDetail(this, tagBean!!.id.toString(), tagBean)
    }

    override fun onClickMore() {
        commentInputView.hideKeyboard()
        // Opens the full contributor list for this target, passing the sentence's author so it can
        // be shown, while the row itself shows at most five entries.
        JumpRouter.openContributors(this, targetType, targetId, sentence?.user)
    }

    override fun onPicturesClick(pictures: List<PictureBean>?, thumbnails: List<String>, imageView: ImageView) {
        // The viewer always opens at index 0, whichever thumbnail was tapped.
        JumpRouter.showImageViewer(this, pictures, thumbnails, imageView, 0)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // opened from the widget: keep the task alive instead of finishing it
        if (keyCode == KeyEvent.KEYCODE_BACK && "widget" == from) {
            // Returning true consumes the key, so the base back handling does not run.
            moveTaskToBack(true)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onToolbarVisibilityChanged(visible: Boolean) {
        val targetRoundView = tertiaryRoundView ?: return
        // When the toolbar hides, the button slides right by 42.5 dp over 250 ms. When it shows,
        // it slides back to 0.
        val hiddenWidth = SizeUtils.dp2px(42.5f)
        val translationX = if (visible) 0 else hiddenWidth
        targetRoundView.animate().setDuration(250).translationX(translationX.toFloat()).start()
    }

    private fun submitReport(action: String, targetId: String?) {
        // Picking the cancel entry, matched by its localized string, sends nothing.
        if (action == StringUtils.getString(R.string.report_cancel)) return
        showProgress(R.string.reporting)
        reportViewModel.report(targetType, action, targetId, object : ApiCallback<BlankBean> {
            override fun onSuccess(response: BlankBean) {
                dismissProgress()
                // Only a non-empty server message is shown. A failure just closes the progress
                // dialog.
                if (response.message != null && response.message!!.isNotEmpty()) {
                    ToastUtils.showShort(response.message!!)
                }
            }

            override fun onFailure(e: ApiException) {
                dismissProgress()
            }
        })
    }

    companion object {
        /**
         * Builds the launch intent whose "uuid", "data" and "from" extras are read back in
         * `onPreInit`. A non-null `sentence` there takes priority over `uuid`.
         */
        fun startActivity(activity: Activity, uuid: String?, sentence: SentenceBean?, from: String?) {
            val intent = Intent(activity, SentenceDetailActivity::class.java)
            intent.putExtra("uuid", uuid)
            intent.putExtra("data", sentence)
            intent.putExtra("from", from)
            activity.startActivity(intent)
        }
    }
}
