/*
 * Shows search results for one keyword as a list whose row kind depends on `type`: sentences,
 * posts, subjects, buzzwords, poems, authors, references or users. `setKeyword` stores a new
 * keyword and reloads. `requestData` asks `SearchViewModel` for the matching kind, and its
 * callbacks go through `onDataLoaded` or `onLoadError` into `applyData` and `refreshListState`.
 * `refreshListState` edits the shared `items` list, sets the load-more state and rebinds the
 * adapter. Row clicks open detail screens through `JumpRouter`, and the sentence "more" menu runs
 * edit, copy, errata, delete and report flows. An ad id taken when the view is created ties the ad
 * rows to the ad managers until the fragment is destroyed.
 */
package tech.quamerel.judourili.ui.search

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import tech.quamerel.judourili.event.MessageEvent
import java.util.Collections
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.ad.DspCloseListener
import tech.quamerel.judourili.ui.ad.SentenceListDSPItemBinder
import tech.quamerel.judourili.ui.author.AuthorListItemBinder
import tech.quamerel.judourili.ui.base.BaseListFragment
import tech.quamerel.judourili.ui.buzzword.BuzzwordListItemBinder
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.poem.PoemListItemBinder
import tech.quamerel.judourili.ui.post.PostClickListener
import tech.quamerel.judourili.ui.post.PostListItemBinder
import tech.quamerel.judourili.ui.reference.ReferenceListItemBinder
import tech.quamerel.judourili.ui.sentence.SentenceListItemBinder
import tech.quamerel.judourili.ui.sentence.SentenceListItemContentView
import tech.quamerel.judourili.ui.subject.SubjectClickListener
import tech.quamerel.judourili.ui.subject.SubjectListItemBinder
import tech.quamerel.judourili.ui.user.UserListItemBinder
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.SearchViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel

/**
 * Is the listener for every row binder it registers, so all row clicks and the ad close action
 * come back to this fragment.
 */
class SearchFragment : BaseListFragment(),
    SentenceListItemContentView.ContentClickListener, PostClickListener,
    SubjectClickListener, BuzzwordListItemBinder.ClickListener, PoemListItemBinder.ItemClickListener,
    AuthorListItemBinder.AuthorClickListener, ReferenceListItemBinder.ItemClickListener,
    UserListItemBinder.ItemClickListener, DspCloseListener {

    /**
     * Values 0 to 7 pick a branch in `requestData`, and any other value makes it send no request.
     * Setting it does not reload by itself; the new value only applies to the next `requestData`
     * call.
     */
    var type: Int = 0
        set(value) {
            field = value
        }
    /**
     * Built on first use with the base class's `viewModelFactory` and scoped to this fragment.
     * `refreshListState` also reads its `hasMore` flag.
     */
    private val searchViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SearchViewModel::class.java)
    }
    private val sentenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SentenceViewModel::class.java)
    }
    private val reportViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ReportViewModel::class.java)
    }

    /**
     * Stays 0 until `onViewCreated` takes a sequence number from `GDTManager`. `setupList` passes
     * it to the ad row binder, and `onResume` and `onDestroy` use it to resume and release those
     * ads.
     */
    private var adId = 0
    /**
     * An empty keyword means no request is sent at all, and the list shows only the empty
     * placeholder.
     */
    private var keyword = ""

    // The type selects which kind of result is searched for the keyword
    override fun requestData(auto: Boolean, refresh: Boolean) {
        // Clears the old results and ends the refresh indicator with no network call.
        // `refreshListState(false)` then finds the list empty and inserts the placeholder.
        if (keyword.isEmpty()) {
            items.clear()
            showContent()
            refreshLayout?.refreshIfIdle()
            refreshListState(false)
            return
        }
        // Has no else branch, so an unknown type leaves the list and the refresh indicator as they
        // are.
        when(type) {
            0 -> {
                // The same `refresh` flag goes to the view model and, through `onDataLoaded`, to
                // `applyData`, which clears the old rows only when it is true.
                searchViewModel.searchSentences(keyword, refresh, object : ApiCallback<Response<SentenceBean>> {
                    override fun onFailure(exception: ApiException) {
                        onLoadError()
                    }

                    override fun onSuccess(t: Response<SentenceBean>) {
                        onDataLoaded(t.data, refresh)
                    }
                })
            }
            // This branch and the ones after it differ from the sentence branch only in the view
            // model method and the bean type they return.
            1 -> {
                searchViewModel.searchPosts(keyword, refresh, object : ApiCallback<Response<PostBean>> {
                    override fun onFailure(exception: ApiException) {
                        onLoadError()
                    }

                    override fun onSuccess(t: Response<PostBean>) {
                        onDataLoaded(t.data, refresh)
                    }
                })
            }
            2 -> {
                searchViewModel.searchSubjects(keyword, refresh, object : ApiCallback<Response<SubjectBean>> {
                    override fun onFailure(exception: ApiException) {
                        onLoadError()
                    }

                    override fun onSuccess(t: Response<SubjectBean>) {
                        onDataLoaded(t.data, refresh)
                    }
                })
            }
            3 -> {
                searchViewModel.searchBuzzwords(keyword, refresh, object : ApiCallback<Response<BuzzwordBean>> {
                    override fun onFailure(exception: ApiException) {
                        onLoadError()
                    }

                    override fun onSuccess(t: Response<BuzzwordBean>) {
                        onDataLoaded(t.data, refresh)
                    }
                })
            }
            4 -> {
                searchViewModel.searchPoems(keyword, refresh, object : ApiCallback<Response<PoemBean>> {
                    override fun onFailure(exception: ApiException) {
                        onLoadError()
                    }

                    override fun onSuccess(t: Response<PoemBean>) {
                        onDataLoaded(t.data, refresh)
                    }
                })
            }
            5 -> {
                searchViewModel.searchAuthors(keyword, refresh, object : ApiCallback<Response<AuthorBean>> {
                    override fun onFailure(exception: ApiException) {
                        onLoadError()
                    }

                    override fun onSuccess(t: Response<AuthorBean>) {
                        onDataLoaded(t.data, refresh)
                    }
                })
            }
            6 -> {
                searchViewModel.searchReferences(keyword, refresh, object : ApiCallback<Response<ReferenceBean>> {
                    override fun onFailure(exception: ApiException) {
                        onLoadError()
                    }

                    override fun onSuccess(t: Response<ReferenceBean>) {
                        onDataLoaded(t.data, refresh)
                    }
                })
            }
            7 -> {
                searchViewModel.searchUsers(keyword, refresh, object : ApiCallback<Response<UserBean>> {
                    override fun onFailure(exception: ApiException) {
                        onLoadError()
                    }

                    override fun onSuccess(t: Response<UserBean>) {
                        onDataLoaded(t.data, refresh)
                    }
                })
            }
        }
    }

    /**
     * Keeps the rows already shown and passes true to `refreshListState`. With no rows, the
     * placeholder is marked as an error state; with rows present, load-more is started again.
     */
    private fun onLoadError() {
        showContent()
        refreshLayout?.refreshIfIdle()
        refreshListState(true)
    }

    /**
     * Runs only on a successful response; `data` may be null or empty.
     */
    private fun onDataLoaded(data: List<Any>?, refresh: Boolean) {
        showContent()
        refreshLayout?.refreshIfIdle()
        applyData(refresh, data)
    }

    /**
     * A refresh replaces the rows and a load-more appends them. For example, a refresh that
     * returns 0 items leaves `items` empty, so `refreshListState` adds the placeholder with
     * `checkEmpty(false)`.
     */
    private fun applyData(refresh: Boolean, data: List<Any>?) {
        if (refresh) {
            items.clear()
        }
        // Null or empty data adds nothing, so a load-more page with no rows keeps the current
        // list.
        if (!data.isNullOrEmpty()) {
            if (items.isNotEmpty() && items.last() is EmptyBean) {
                items.removeAt(0)
            }
            items.addAll(data)
        }
        refreshListState(false)
    }

    /**
     * Decides the load-more footer state from the item count, the error flag and `hasMore`,
     * checked in that order, and then rebinds every row. The `empty` flag is true only when it is
     * called from `onLoadError`.
     */
    private fun refreshListState(empty: Boolean) {
        // Nothing to show, so the shared `emptyBean` placeholder becomes the only row.
        // `checkEmpty` is told whether the list is empty because of an error.
        if (items.size == 0) {
            items.add(emptyBean)
            emptyBean.checkEmpty(empty)
            refreshLayout?.finishLoadMore()
        } else if (items.size == 1 && items.last() is EmptyBean) {
            refreshLayout?.finishLoadMore()
        } else if (empty) {
            refreshLayout?.startLoadMore()
        } else if (!searchViewModel.hasMore) {
            refreshLayout?.stopLoadMore()
        } else {
            refreshLayout?.pauseLoadMore()
        }
        // The whole list is handed over and fully redrawn, so added and removed rows need no
        // position bookkeeping.
        adapter?.setItems(items)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Does nothing when the sentence or its uuid is null.
     */
    override fun onSentenceClicked(sentence: SentenceBean?) {
        val itemUUID = sentence?.uuid ?: return
        JumpRouter.openSentenceDetail(requireActivity(), itemUUID, sentence)
    }

    /**
     * Left empty; this screen does nothing for this callback.
     */
    override fun onHandle(sentence: SentenceBean?, position: Int) {
    }

    /**
     * Only users without a bound phone are sent to the membership page, tagged "badge_button".
     * Others get no response here, unlike `onClose`, which shows a toast.
     */
    override fun onVipClick() {
        if (!UserSessionUtil.isBindPhone()) {
            JumpRouter.openMember(requireActivity(), "badge_button")
        }
    }

    /**
     * Like the click handlers below it, this ignores a null item or id and passes the id to the
     * router as a string.
     */
    override fun onUserClicked(user: UserBean?) {
        val uid = user?.uid ?: return
        JumpRouter.openUserDetail(requireActivity(), uid.toString())
    }

    override fun onTagClick(tag: TagBean?) {
        val itemId = tag?.id ?: return
        JumpRouter.openTagDetail(requireActivity(), itemId.toString(), tag)
    }

    override fun onPostClick(post: PostBean?) {
        val itemId = post?.id ?: return
        JumpRouter.openPostDetail(requireActivity(), itemId.toString(), post)
    }

    override fun onSubjectClicked(subject: SubjectBean?) {
        val itemId = subject?.id ?: return
        JumpRouter.openSubjectDetail(requireActivity(), itemId.toString(), subject)
    }

    /**
     * The menu is picked from `isEditable`, and only an exact true gives the owner menu, so null
     * counts as not editable. The chosen entry is found by comparing its text with the same string
     * resources used to build the array, so both places must keep using identical labels.
     */
    override fun onMoreClick(sentence: SentenceBean?) {
        if (sentence == null) return
        val tips = if (sentence.isEditable == true) {
            arrayOf(StringUtils.getString(R.string.edit), StringUtils.getString(R.string.copy), StringUtils.getString(R.string.errata), StringUtils.getString(R.string.delete))
        } else {
            arrayOf(StringUtils.getString(R.string.report), StringUtils.getString(R.string.copy), StringUtils.getString(R.string.errata))
        }

        // Checked before building any dialog, so no dialog is shown for a missing or finishing
        // activity.
        if (activity == null || requireActivity().isFinishing) return
        ActionSheetDialog(requireContext(), tips).setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(text: String, position: Int) {
                // Editing needs a valid session. After that, the config's publish ban and then the
                // bind requirement can block it, and only if neither applies does the sentence
                // editor open with this sentence.
                if (text == StringUtils.getString(R.string.edit)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(activity!!)
                    } else {
                        val config = ConfigUtil.getInstance().config
                        if (config?.forbiddenPublish == true) {
                            ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenPublishTips!!)
                        } else if (ReviewPromptState.isBindRequired()) {
                            JumpRouter.showBindDialog(activity!!)
                        } else {
                            JumpRouter.openSentenceAddWith(activity!!, sentence)
                        }
                    }
                } else if (text == StringUtils.getString(R.string.copy)) {
                    // An empty `copyText` shows the failure toast instead of writing to the
                    // clipboard.
                    val contentStr = sentence.copyText
                    if (contentStr.isNotEmpty()) {
                        AppUtils.copyToClipboard(activity!!, "sentence", contentStr)
                        ToastUtils.showShort(R.string.copy_success)
                    } else {
                        ToastUtils.showShort(R.string.copy_fail)
                    }
                } else if (text == StringUtils.getString(R.string.errata)) {
                    // Opens the errata history for this sentence's uuid, with no session check.
                    JumpRouter.openErrataRecords(activity!!, "sentence", sentence.uuid)
                } else if (text == StringUtils.getString(R.string.delete)) {
                    // Deleting needs a valid session and then a confirmation dialog. The request
                    // is sent only from `onConfirm`, and cancelling sends nothing.
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(activity!!)
                    } else {
                        if (activity !=null && !requireActivity().isFinishing) {
                            AlertViewDialog(
                                context!!,
                                getString(R.string.tips),
                                getString(R.string.sentence_delete_tips),
                                getString(R.string.cancel),
                                getString(R.string.confirm)
                            ).setListener(object : AlertViewDialog.AlertViewListener {
                                override fun onConfirm() {
                                    // Both callbacks call `showContent`, so the loading message is
                                    // cleared whether the delete succeeds or fails.
                                    showLoadingMessage(R.string.deleting)
                                    sentenceViewModel.delete(sentence.uuid, object : ApiCallback<BlankBean> {
                                        override fun onFailure(exception: ApiException) {
                                            showContent()
                                        }

                                        override fun onSuccess(t: BlankBean) {
                                            showContent()
                                            // Only flags the "mine" data for refresh and posts the
                                            // sentence's delete message. The row is not removed
                                            // from `items` here; `handleSentenceEvent` removes a
                                            // row when it gets a map whose type is "delete".
                                            GlobalData.getInstanceLazy().needRefreshMine = true
                                            val deleteMsg = sentence.deleteHandleMsg
                                            EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, deleteMsg))
                                            ToastUtils.showShort(R.string.delete_sentence_success)
                                        }
                                    })
                                }
                            }).show()
                        }
                    }
                } else if (text == StringUtils.getString(R.string.report)) {
                    // Returns from `onItemSelected` itself, so no loading message or request
                    // follows.
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(activity!!)
                        return
                    }
                    // Created fresh for each tap on "report". After the first non-empty reason
                    // list, further `onSuccess` calls on this callback do not open another dialog.
                    var success = false
                    showLoadingMessage(R.string.loading)
                    reportViewModel.fetchReportReasons("sentence", object : ApiCallback<Response<String>> {
                        override fun onFailure(exception: ApiException) {
                            showContent()
                        }

                        override fun onSuccess(t: Response<String>) {
                            showContent()

                            if (!success) {
                                val reason = t.data
                                // A null or empty reason list hides the loading message and shows
                                // nothing else, and `success` stays false.
                                if (!reason.isNullOrEmpty()) {
                                    success = true
                                    if (activity !=null && !requireActivity().isFinishing) {
                                        ReportReasonDialog(context!!, reason.toTypedArray()).setListener(object :
                                            ReportReasonDialog.ReportReasonListener {
                                            override fun onCancel() {
                                            }

                                            override fun onReasonSelected(reason: String, position: Int) {
                                                // Choosing the cancel entry returns before any
                                                // request is sent.
                                                if (reason == StringUtils.getString(R.string.report_cancel)) {
                                                    return
                                                }
                                                showLoadingMessage(R.string.reporting)
                                                reportViewModel.report("sentence", reason, sentence.uuid, object : ApiCallback<BlankBean> {
                                                    override fun onFailure(exception: ApiException) {
                                                        showContent()
                                                    }

                                                    override fun onSuccess(t: BlankBean) {
                                                        showContent()
                                                        // A toast appears only when the server message is
                                                        // non-empty; a successful report without a message
                                                        // shows nothing.
                                                        val msg = t.message
                                                        if (!msg.isNullOrEmpty()) {
                                                            ToastUtils.showShort(msg)
                                                        }
                                                    }
                                                })
                                            }
                                        }).show()
                                    }
                                }
                            }
                        }
                    })
                }
            }
        }).show()
    }

    /**
     * Binders must be registered before `super.setupList()`. Sentences get two binders, and the
     * other bean types get one each.
     */
    override fun setupList() {
        val list = adapter!!
        list.register(SentenceBean::class.java)
            .to(SentenceListItemBinder(1, this), SentenceListDSPItemBinder(this, adId))
            .withClassLinker(object : ClassLinker<SentenceBean> {
                override fun index(position: Int, t: SentenceBean): Class<out ItemViewBinder<SentenceBean, *>> {
                    // Rows with `isAD` exactly true use the ad binder; false or null use the
                    // normal sentence row.
                    return if (t.isAD == true) {
                        SentenceListDSPItemBinder::class.java
                    } else {
                        SentenceListItemBinder::class.java
                    }
                }
            })
        list.register(PostBean::class.java, PostListItemBinder(this))
        list.register(SubjectBean::class.java, SubjectListItemBinder(this))
        list.register(BuzzwordBean::class.java, BuzzwordListItemBinder(this))
        list.register(PoemBean::class.java, PoemListItemBinder(this))
        list.register(AuthorBean::class.java, AuthorListItemBinder(this))
        list.register(ReferenceBean::class.java, ReferenceListItemBinder(this))
        list.register(UserBean::class.java, UserListItemBinder(this))
        // Runs after all registrations, so every bean type already has a binder when the base
        // class finishes setting up the list.
        super.setupList()
    }

    /**
     * Releases this screen's ads from both ad managers using the same `adId` the ad rows were
     * built with.
     */
    override fun onDestroy() {
        super.onDestroy()
        CSJManager.getInstance().clearAds(adId)
        GDTManager.getInstance().releaseAds(adId)
    }

    override fun onResume() {
        super.onResume()
        GDTManager.getInstance().resumeAds(adId)
    }

    /**
     * Loading is turned off and `adId` is assigned before the base class creates the view. So
     * anything the base class builds from it during that step, such as the ad binder made in
     * `setupList`, gets the new id rather than 0.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setShowLoading(false)
        adId = GDTManager.getInstance().nextSequence()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Setting the same keyword again does nothing. When the fragment is not active, only the
     * keyword and the refreshing state change, and no reload happens here.
     */
    fun setKeyword(query: String) {
        if (query != keyword) {
            keyword = query
            setRefreshing(true)
            if (isActive) {
                reload()
            }
        }
    }

    /**
     * Called when an ad row is closed. Users with a bound phone get a toast, and everyone else is
     * sent to the membership page tagged "ad_button".
     */
    override fun onClose() {
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
        } else {
            JumpRouter.openMember(requireActivity(), "ad_button")
        }
    }

    override fun onItemClick(buzzword: BuzzwordBean?) {
        val buzzwordId = buzzword?.id ?: return
        JumpRouter.openBuzzwordDetail(requireActivity(), buzzwordId.toString(), buzzword)
    }

    override fun onItemClick(poem: PoemBean?) {
        val id = poem?.id ?: return
        JumpRouter.openPoemDetail(requireActivity(), id.toString(), poem)
    }

    override fun onAuthorClicked(author: AuthorBean?) {
        val itemId = author?.id ?: return
        JumpRouter.openAuthorDetail(requireActivity(), itemId.toString(), author)
    }

    override fun onReferenceClicked(reference: ReferenceBean?) {
        val itemId = reference?.id ?: return
        JumpRouter.openReferenceDetail(requireActivity(), itemId.toString(), reference)
    }

    /**
     * Needs both a "uuid" and a "type" key and a sentence in `items` with that uuid. Otherwise it
     * returns and leaves the list unchanged.
     */
    fun handleSentenceEvent(data: HashMap<String, String>?) {
        if (data != null) {
            if (!data.containsKey("uuid")) return
            val uuid = data["uuid"]
            if (!data.containsKey("type")) return
            // This local `type` hides the fragment's `type` property for the rest of the method.
            val type = data["type"]
            val sentence = SentenceBean.CREATOR.findByUuid(items, uuid!!) ?: return
            if (type == "delete") {
                // Going through `refreshListState` means that deleting the last row puts the empty
                // placeholder in its place.
                items.remove(sentence)
                refreshListState(false)
            } else if (type == "edit") {
                if (data.containsKey("data")) {
                    val json = data["data"]
                    // A missing or null "data" value makes Gson return null, and the method
                    // returns without changes.
                    val newSentence = Gson().fromJson(json, SentenceBean::class.java) ?: return
                    // The parsed sentence keeps the old row's tags, so tags in the JSON are not
                    // used.
                    newSentence.tags = sentence.tags
                    // Every element equal to the old sentence is replaced. The row count does not
                    // change, so only a redraw follows, with no `refreshListState` call.
                    Collections.replaceAll(items, sentence, newSentence)
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }
}
