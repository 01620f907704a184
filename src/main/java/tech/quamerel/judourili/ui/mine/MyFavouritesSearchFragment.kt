/*
 * Searches the signed-in user's favourites by keyword within one content type and shows the hits
 * in a multi-type list that can hold ad rows. A host sets the type with setContentType and the
 * query with setKeyword. requestData then picks the matching UserViewModel search from
 * contentType, and every result goes through handleResult, applyItems and updateListState, which
 * keep the shared items list, the empty placeholder and the load-more footer in step. Row taps
 * open detail screens through JumpRouter, while the sentence and status more menus run copy, edit,
 * delete and report flows with their own dialogs and view models. adPosition ties the ad binders
 * to the GDT and CSJ managers across the fragment's lifecycle.
 */
package tech.quamerel.judourili.ui.mine

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import tech.quamerel.judourili.event.MessageEvent
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.ad.DspCloseListener
import tech.quamerel.judourili.ui.ad.SentenceListDSPItemBinder
import tech.quamerel.judourili.ui.ad.StatusListDSPItemBinder
import tech.quamerel.judourili.ui.base.BaseListFragment
import tech.quamerel.judourili.ui.buzzword.BuzzwordListItemBinder
import tech.quamerel.judourili.ui.comment.CollectionCommentItemBinder
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.poem.PoemListItemBinder
import tech.quamerel.judourili.ui.post.PostClickListener
import tech.quamerel.judourili.ui.post.PostListItemBinder
import tech.quamerel.judourili.ui.sentence.SentenceListItemBinder
import tech.quamerel.judourili.ui.sentence.SentenceListItemContentView
import tech.quamerel.judourili.ui.status.StatusListItemBinder
import tech.quamerel.judourili.ui.status.StatusListItemContentView
import tech.quamerel.judourili.ui.subject.SubjectClickListener
import tech.quamerel.judourili.ui.subject.SubjectListItemBinder
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel
import tech.quamerel.judourili.viewmodel.StatusViewModel
import tech.quamerel.judourili.viewmodel.UserViewModel

/**
 * Acts as the listener for every row binder it registers, so each binder receives this fragment
 * and calls back into the handlers below; handlers with empty bodies make those actions do nothing
 * on this screen.
 */
class MyFavouritesSearchFragment: BaseListFragment(),
    SentenceListItemContentView.ContentClickListener,
    StatusListItemContentView.OnStatusActionListener,
    PostClickListener, SubjectClickListener, BuzzwordListItemBinder.ClickListener,
    PoemListItemBinder.ItemClickListener, DspCloseListener,
    CollectionCommentItemBinder.CommentActionListener {
    /**
     * Current query; while it is empty, requestData clears the list and shows the empty state
     * instead of calling the server.
     */
    private var keyword = ""
    /**
     * String resource id that serves both as the search selector in requestData and as the type
     * name in noDataText; an id other than the seven handled in requestData makes that method send
     * no request.
     */
    private var contentType = R.string.sentence
    /**
     * Ad slot sequence number, 0 until onViewCreated takes one from GDTManager; the same number
     * goes to both ad binders and to the resume, clear and release calls.
     */
    private var adPosition = 0

    /**
     * Runs every search request and supplies hasMore, which updateListState reads whichever type
     * was searched; it is created on first use and scoped to this fragment through the base class
     * viewModelFactory.
     */
    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[UserViewModel::class.java]
    }
    private val sentenceViewModel: SentenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[SentenceViewModel::class.java]
    }
    private val statusViewModel: StatusViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[StatusViewModel::class.java]
    }
    private val reportViewModel: ReportViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[ReportViewModel::class.java]
    }
    private val favouriteViewModel: FavouriteViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[FavouriteViewModel::class.java]
    }

    /**
     * Tells the base list to show its empty state full screen.
     */
    override fun isFullScreenEmpty(): Boolean = true

    /**
     * Joins the prefix resource and the current type name with no separator, e.g. the prefix
     * followed by the sentence string when contentType is R.string.sentence; it reads contentType
     * on each access, so it follows later setContentType calls.
     */
    override val noDataText: String
        get() = String.format(
            "%s%s",
            StringUtils.getString(R.string.favourites_search_no_content_prefix),
            StringUtils.getString(contentType)
        )

    override fun getPlaceholderImage(): Int = R.drawable.ic_placeholder_sentence

    /**
     * A keyword equal to the current one is ignored, so submitting the same text again sends no
     * request. Otherwise the keyword is stored and the refresh indicator shown, but data loads
     * only while isActive, so an inactive fragment keeps the new keyword for its next load.
     */
    fun setKeyword(keyword: String) {
        if (keyword != this.keyword) {
            this.keyword = keyword
            setRefreshing(true)
            if (isActive) {
                loadData()
            }
        }
    }

    /**
     * Only stores the selector; no request is made here, so a caller that changes the type must
     * start a load itself, e.g. through setKeyword with a new keyword or a refresh.
     */
    fun setContentType(contentType: Int) {
        this.contentType = contentType
    }

    /**
     * Sentence and status items each map to two binders, and the ClassLinker picks the normal row
     * or the ad row per item. Both ad binders receive adPosition by value at this moment, so the
     * slot number must already be set. The base setupList runs last, after every type is
     * registered.
     */
    override fun setupList() {
        adapter!!.register(SentenceBean::class.java)
            .to(
                SentenceListItemBinder(1, this),
                SentenceListDSPItemBinder(this, adPosition)
            )
            .withClassLinker(SentenceTypeResolver.instance)
        adapter!!.register(StatusBean::class.java)
            .to(
                StatusListItemBinder(2, this),
                StatusListDSPItemBinder(this, adPosition)
            )
            .withClassLinker(StatusTypeResolver.instance)
        adapter!!.register(CommentBean::class.java, CollectionCommentItemBinder(false, this))
        adapter!!.register(PoemBean::class.java, PoemListItemBinder(this))
        adapter!!.register(PostBean::class.java, PostListItemBinder(this))
        adapter!!.register(SubjectBean::class.java, SubjectListItemBinder(this))
        adapter!!.register(BuzzwordBean::class.java, BuzzwordListItemBinder(this))
        super.setupList()
    }

    /**
     * Both early exits clear items and go through updateListState, which inserts the empty
     * placeholder: a missing session marks it as an error state, an empty keyword as a plain
     * no-result state.
     */
    public override fun requestData(refreshing: Boolean, reset: Boolean) {
        if (!UserSessionUtil.isSessionValid()) {
            items.clear()
            showContent()
            refreshLayout?.refreshIfIdle()
            updateListState(true)
            return
        }

        if (keyword.isEmpty()) {
            items.clear()
            showContent()
            refreshLayout?.refreshIfIdle()
            updateListState(false)
            return
        }

        // Each branch calls the UserViewModel search for its type with the same keyword and reset
        // flag; success passes the response data to handleResult and failure passes null, so all
        // seven types share one result path.
        when (contentType) {
            R.string.sentence ->
                userViewModel.searchSentences(keyword, reset, object : ApiCallback<Response<SentenceBean>> {
                    override fun onSuccess(any: Response<SentenceBean>) {
                        handleResult(true, reset, any.data)
                    }

                    override fun onFailure(e: ApiException) {
                        handleResult(false, reset, null)
                    }
                })
            R.string.dynamic ->
                userViewModel.searchStatuses(keyword, reset, object : ApiCallback<Response<StatusBean>> {
                    override fun onSuccess(any: Response<StatusBean>) {
                        handleResult(true, reset, any.data)
                    }

                    override fun onFailure(e: ApiException) {
                        handleResult(false, reset, null)
                    }
                })
            R.string.buzzword ->
                userViewModel.searchBuzzwords(keyword, reset, object : ApiCallback<Response<BuzzwordBean>> {
                    override fun onSuccess(any: Response<BuzzwordBean>) {
                        handleResult(true, reset, any.data)
                    }

                    override fun onFailure(e: ApiException) {
                        handleResult(false, reset, null)
                    }
                })
            R.string.poem ->
                userViewModel.searchPoems(keyword, reset, object : ApiCallback<Response<PoemBean>> {
                    override fun onSuccess(any: Response<PoemBean>) {
                        handleResult(true, reset, any.data)
                    }

                    override fun onFailure(e: ApiException) {
                        handleResult(false, reset, null)
                    }
                })
            R.string.post ->
                userViewModel.searchPosts(keyword, reset, object : ApiCallback<Response<PostBean>> {
                    override fun onSuccess(any: Response<PostBean>) {
                        handleResult(true, reset, any.data)
                    }

                    override fun onFailure(e: ApiException) {
                        handleResult(false, reset, null)
                    }
                })
            R.string.comment ->
                userViewModel.searchComments(keyword, reset, object : ApiCallback<Response<CommentBean>> {
                    override fun onSuccess(any: Response<CommentBean>) {
                        handleResult(true, reset, any.data)
                    }

                    override fun onFailure(e: ApiException) {
                        handleResult(false, reset, null)
                    }
                })
            R.string.subject ->
                userViewModel.searchSubjects(keyword, reset, object : ApiCallback<Response<SubjectBean>> {
                    override fun onSuccess(any: Response<SubjectBean>) {
                        handleResult(true, reset, any.data)
                    }

                    override fun onFailure(e: ApiException) {
                        handleResult(false, reset, null)
                    }
                })
        }
    }

    /**
     * Frees this fragment's ad slot in both ad managers after the base teardown, using the slot
     * number taken in onViewCreated.
     */
    override fun onDestroy() {
        super.onDestroy()
        CSJManager.getInstance().clearAds(adPosition)
        GDTManager.getInstance().releaseAds(adPosition)
    }

    override fun onResume() {
        super.onResume()
        // Resumes GDT ads for this slot each time the fragment comes back to the foreground.
        GDTManager.getInstance().resumeAds(adPosition)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The loading indicator is turned off and the ad slot is taken before super.onViewCreated,
        // so anything the base class runs from there sees the real adPosition rather than 0.
        setShowLoading(false)
        adPosition = GDTManager.getInstance().nextSequence()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Each item handler of this kind drops a null bean or a bean without its key, then opens the
     * detail page; sentences are keyed by uuid, the other types by a numeric id passed as a
     * string.
     */
    override fun onSentenceClicked(bean: SentenceBean?) {
        if (bean == null) return
        val uuid = bean.uuid ?: return
        JumpRouter.openSentenceDetail(requireActivity(), uuid, bean)
    }

    override fun onUserClicked(bean: UserBean?) {
        if (bean == null) return
        val uid = bean.uid ?: return
        JumpRouter.openUserDetail(requireActivity(), uid.toString())
    }

    override fun onTagClick(bean: TagBean?) {
        if (bean == null) return
        val id = bean.id ?: return
        JumpRouter.openTagDetail(requireActivity(), id.toString(), bean)
    }

    override fun onItemClick(bean: PoemBean?) {
        if (bean == null) return
        val id = bean.id ?: return
        JumpRouter.openPoemDetail(requireActivity(), id.toString(), bean)
    }

    override fun onAuthorClicked(bean: AuthorBean?) {
        if (bean == null) return
        val id = bean.id ?: return
        JumpRouter.openAuthorDetail(requireActivity(), id.toString(), bean)
    }

    override fun onReferenceClicked(bean: ReferenceBean?) {
        if (bean == null) return
        val id = bean.id ?: return
        JumpRouter.openReferenceDetail(requireActivity(), id.toString(), bean)
    }

    /**
     * Returns without action when isBindPhone is true; otherwise opens the member page with the
     * source label badge_button, as onCrownClick2 does.
     */
    override fun onCrownClick() {
        if (UserSessionUtil.isBindPhone()) return
        JumpRouter.openMember(requireActivity(), "badge_button")
    }

    /**
     * Builds the menu from isEditable: true gives copy and delete, while false or null gives
     * report and copy. The selected entry is matched by comparing its title with the resource
     * strings, not by index, so the array order does not affect which branch runs.
     */
    override fun onMoreClick(bean: StatusBean?) {
        if (bean == null) return
        val items: Array<String>
        if (bean.isEditable == true) {
            items = arrayOf(
                StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.delete)
            )
        } else {
            items = arrayOf(
                StringUtils.getString(R.string.report),
                StringUtils.getString(R.string.copy)
            )
        }

        // Checking activity for null first keeps requireActivity from throwing when the fragment
        // is detached; a finishing activity also gets no menu.
        if (activity == null || requireActivity().isFinishing) return
        ActionSheetDialog(requireContext(), items).setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(title: String, index: Int) {
                if (title == StringUtils.getString(R.string.copy)) {
                    // An empty copyText copies nothing and shows the failure toast.
                    val text = bean.copyText
                    if (text.isNotEmpty()) {
                        AppUtils.copyToClipboard(requireContext(), "status", text)
                        ToastUtils.showShort(R.string.copy_success)
                    } else {
                        ToastUtils.showShort(R.string.copy_fail)
                    }
                } else if (title == StringUtils.getString(R.string.delete)) {
                    // Delete and report both send a user without a valid session to login before
                    // any dialog or request.
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(requireActivity())
                        return
                    }

                    if (activity == null || requireActivity().isFinishing) return
                    AlertViewDialog(
                        requireContext(), getString(R.string.tips),
                        getString(R.string.status_delete_tips), getString(R.string.cancel),
                        getString(R.string.confirm)
                    ).setListener(object : AlertViewDialog.AlertViewListener {
                        override fun onConfirm() {
                            showLoadingMessage(R.string.deleting)
                            // A status without an id is sent as 0. On success this list is not
                            // edited here; needRefreshMine is set and the status's deleteHandleMsg
                            // is posted on EventBus as STATUS_HANDLE_MSG for subscribers.
                            statusViewModel.delete((bean.id ?: 0L).toString(), object : ApiCallback<BlankBean> {
                                override fun onSuccess(any: BlankBean) {
                                    showContent()
                                    GlobalData.instance.needRefreshMine = true
                                    val bundle = bean.deleteHandleMsg
                                    EventBus.getDefault().post(MessageEvent(MessageType.STATUS_HANDLE_MSG, bundle))
                                    ToastUtils.showShort(R.string.delete_status_success)
                                }

                                override fun onFailure(e: ApiException) {
                                    showContent()
                                }
                            })
                        }
                    }).show()
                } else if (title == StringUtils.getString(R.string.report)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(requireActivity())
                        return
                    }

                    // The callback below captures handled, so if onSuccess runs more than once for
                    // this request the reasons dialog still opens at most once; it is set only
                    // after the data and host checks pass, so an empty reply leaves it false.
                    var handled = false
                    showLoadingMessage(R.string.loading)
                    reportViewModel.fetchReportReasons("status", object : ApiCallback<Response<String>> {
                        override fun onSuccess(any: Response<String>) {
                            showContent()
                            if (handled) return

                            val data = any.data
                            // Null or empty reasons end the flow quietly, after the loading
                            // message has already been cleared.
                            if (data == null || data.isEmpty()) return
                            if (activity == null || requireActivity().isFinishing) return

                            handled = true
                            ReportReasonDialog(
                                requireContext(),
                                data.toTypedArray<String>()
                            ).setListener(object : ReportReasonDialog.ReportReasonListener {
                                override fun onReasonSelected(reason: String, index: Int) {
                                    // Picking the entry whose text equals report_cancel closes
                                    // without reporting; any other reason is sent with the status
                                    // id, or 0 when it has none, and a non-empty server message is
                                    // shown as a toast.
                                    if (reason == StringUtils.getString(R.string.report_cancel)) return
                                    showLoadingMessage(R.string.reporting)
                                    reportViewModel.report("status", reason, (bean.id ?: 0L).toString(), object : ApiCallback<BlankBean> {
                                        override fun onSuccess(any: BlankBean) {
                                            showContent()
                                            val message = any.message
                                            if (!message.isNullOrEmpty()) {
                                                ToastUtils.showShort(message)
                                            }
                                        }

                                        override fun onFailure(e: ApiException) {
                                            showContent()
                                        }
                                    })
                                }

                                // No request is pending once the reasons dialog is up, since
                                // showContent ran before it opened, so dismissing it needs no
                                // cleanup.
                                override fun onCancel() {

                                }
                            }).show()
                        }

                        override fun onFailure(e: ApiException) {
                            showContent()
                        }
                    })
                }
            }
        }).show()
    }

    override fun onContainerClick(bean: StatusBean?) {
        if (bean == null) return
        val id = bean.id ?: return
        JumpRouter.openStatusDetail(requireActivity(), id.toString(), bean)
    }

    override fun onPostClick(bean: PostBean?) {
        if (bean == null) return
        val id = bean.id ?: return
        JumpRouter.openPostDetail(requireActivity(), id.toString(), bean)
    }

    override fun onSubjectClicked(bean: SubjectBean?) {
        if (bean == null) return
        val id = bean.id ?: return
        JumpRouter.openSubjectDetail(requireActivity(), id.toString(), bean)
    }

    override fun onItemClick(bean: BuzzwordBean?) {
        if (bean == null) return
        val id = bean.id ?: return
        JumpRouter.openBuzzwordDetail(requireActivity(), id.toString(), bean)
    }

    // Applies an edit or delete of a sentence to the loaded items
    fun handleSentenceEvent(map: HashMap<String, String>?) {
        // Expects the keys uuid and type, plus data holding a SentenceBean as JSON for edits; a
        // missing key, a uuid not found among items, or a type other than delete or edit leaves
        // the list untouched.
        if (map != null) {
            if (!map.containsKey("uuid")) return
            val uuid = map["uuid"]

            if (!map.containsKey("type")) return
            val actionType = map["type"]

            val original = SentenceBean.findByUuid(items, uuid!!)
            if (original != null && actionType != null) {
                when (actionType) {
                    "delete" -> {
                        // remove drops the first element equal to original; updateListState then
                        // adds the empty placeholder if that was the last item, and redraws.
                        items.remove(original)
                        updateListState(false)
                    }

                    "edit" -> if (map.containsKey("data")) {
                        val bean = Gson().fromJson(
                            map["data"],
                            SentenceBean::class.java
                        )
                        if (bean != null) {
                            // The parsed bean's tags are overwritten with the loaded item's tags,
                            // whatever the JSON held; replaceAll swaps every element equal to
                            // original, and since the size is unchanged only a redraw follows.
                            bean.tags = original.tags
                            java.util.Collections.replaceAll(items, original, bean)
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * Status handle actions, the comment more menu and the sentence handle callback have empty
     * bodies, so those actions do nothing here.
     */
    override fun onHandleAction(statusBean: StatusBean?, index: Int) {

    }

    /**
     * A user without a valid session is sent to login. The toggle is sent with the comment id, or
     * 0 when absent; success only sets needRefreshMine, while failure passes the opposite of the
     * bean's current favourite state to favouriteStateChanged and redraws.
     */
    override fun onFavouriteClick(bean: CommentBean?) {
        if (bean == null) return
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(requireActivity())
            return
        }

        favouriteViewModel.toggleFavourite(
            (bean.id ?: 0L).toString(),
            "comment", object : ApiCallback<FavouriteBean> {
                override fun onSuccess(any: FavouriteBean) {
                    GlobalData.instance.needRefreshMine = true
                }

                override fun onFailure(e: ApiException) {
                    bean.favouriteStateChanged(bean.isFavourite != true)
                    adapter?.notifyDataSetChanged()
                }
            }
        )
    }

    override fun onMoreClick(bean: CommentBean?) {

    }

    override fun onHandle(bean: SentenceBean?, index: Int) {

    }

    override fun onItemClick(bean: CommentBean?) {
        if (bean == null) return
        val id = bean.id ?: return
        JumpRouter.openCommentDetail(requireActivity(), id.toString())
    }

    override fun onCrownClick2() {
        if (UserSessionUtil.isBindPhone()) return
        JumpRouter.openMember(requireActivity(), "badge_button")
    }

    /**
     * A null id is ignored; otherwise the user page opens with the id as a string.
     */
    override fun onUserClick(userId: Long?) {
        if (userId == null) return
        JumpRouter.openUserDetail(requireActivity(), userId.toString())
    }

    /**
     * Closing an ad row shows the you_are_vip_already toast when isBindPhone is true, and
     * otherwise opens the member page with the source label ad_button.
     */
    override fun onClose() {
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
        } else {
            JumpRouter.openMember(requireActivity(), "ad_button")
        }
    }

    /**
     * Both outcomes clear the loading view and end an idle refresh. Only success touches items;
     * failure keeps what is already loaded and reports an error state, e.g. a failed second page
     * with 20 rows loaded keeps the rows and calls startLoadMore.
     */
    private fun handleResult(success: Boolean, reset: Boolean, list: List<Any>?) {
        if (success) {
            showContent()
            refreshLayout?.refreshIfIdle()
            applyItems(reset, list)
        } else {
            showContent()
            refreshLayout?.refreshIfIdle()
            updateListState(true)
        }
    }

    /**
     * With reset true, items are cleared first, so a new search replaces old hits while a page
     * load appends; a null or empty list appends nothing, and updateListState then shows the
     * placeholder if items ended up empty.
     */
    private fun applyItems(reset: Boolean, list: List<Any>?) {
        if (reset) {
            items.clear()
        }
        if (!list.isNullOrEmpty()) {
            // Drop the empty placeholder before appending results
            if (items.isNotEmpty() && items.last() is EmptyBean) {
                items.removeAt(0)
            }
            items.addAll(list)
        }
        updateListState(false)
    }

    /**
     * Picks the footer state in order. An empty list gets the placeholder, checkEmpty(isError) and
     * finishLoadMore, and a list holding only the placeholder also finishes. Otherwise an error
     * calls startLoadMore, hasMore false calls stopLoadMore and hasMore true calls pauseLoadMore;
     * e.g. 20 hits with no error and hasMore true give pauseLoadMore. The adapter then gets the
     * current items and a full redraw.
     */
    private fun updateListState(isError: Boolean) {
        if (items.isEmpty()) {
            items.add(emptyBean)
            emptyBean.checkEmpty(isError)
            refreshLayout?.finishLoadMore()
        } else if (items.size == 1 && items.last() is EmptyBean) {
            refreshLayout?.finishLoadMore()
        } else if (isError) {
            refreshLayout?.startLoadMore()
        } else if (!userViewModel.hasMore) {
            refreshLayout?.stopLoadMore()
        } else {
            refreshLayout?.pauseLoadMore()
        }
        adapter?.setItems(items)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Editable sentences get edit, copy, errata and delete; others get report, copy and errata. As
     * with statuses, the chosen entry is matched by its title text.
     */
    override fun onMoreClick(bean: SentenceBean?) {
        if (bean == null) return
        val tabs = if (bean.isEditable == true) {
            arrayOf(
                StringUtils.getString(R.string.edit),
                StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.errata),
                StringUtils.getString(R.string.delete)
            )
        } else {
            arrayOf(
                StringUtils.getString(R.string.report),
                StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.errata)
            )
        }

        if (activity == null || requireActivity().isFinishing) return
        ActionSheetDialog(requireContext(), tabs).setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(title: String, index: Int) {
                if (title == StringUtils.getString(R.string.edit)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(requireActivity())
                        return
                    }

                    // Edit passes three checks in order: a valid session, no forbiddenPublish in
                    // the loaded config, and ReviewPromptState.isBindRequired returning false;
                    // only then does the add screen open, filled from this bean.
                    val config = ConfigUtil.getInstance().config
                    if (config != null && config.forbiddenPublish == true) {
                        ToastUtils.showShort(config.forbiddenPublishTips!!)
                        return
                    }

                    if (ReviewPromptState.isBindRequired()) {
                        JumpRouter.showBindDialog(requireActivity())
                        return
                    }

                    JumpRouter.openSentenceAddWith(requireActivity(), bean)
                } else if (title == StringUtils.getString(R.string.copy)) {
                    val text = bean.copyText
                    if (text.isNotEmpty()) {
                        AppUtils.copyToClipboard(requireContext(), "sentence", text)
                        ToastUtils.showShort(R.string.copy_success)
                    } else {
                        ToastUtils.showShort(R.string.copy_fail)
                    }
                } else if (title == StringUtils.getString(R.string.errata)) {
                    // Errata records open for the sentence uuid, with no session check.
                    JumpRouter.openErrataRecords(requireActivity(), "sentence", bean.uuid)
                } else if (title == StringUtils.getString(R.string.delete)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(requireActivity())
                        return
                    }

                    if (activity == null || requireActivity().isFinishing) return
                    AlertViewDialog(
                        requireContext(), getString(R.string.tips),
                        getString(R.string.sentence_delete_tips),
                        getString(R.string.cancel), getString(R.string.confirm)
                    ).setListener(object : AlertViewDialog.AlertViewListener {
                        override fun onConfirm() {
                            showLoadingMessage(R.string.deleting)
                            // Sentences are deleted by uuid; success follows the status flow,
                            // posting deleteHandleMsg as SENTENCE_HANDLE_MSG and leaving items
                            // unchanged here.
                            sentenceViewModel.delete(bean.uuid, object : ApiCallback<BlankBean> {
                                override fun onSuccess(any: BlankBean) {
                                    showContent()
                                    GlobalData.instance.needRefreshMine = true
                                    val bundle = bean.deleteHandleMsg
                                    EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, bundle))
                                    ToastUtils.showShort(R.string.delete_sentence_success)
                                }

                                override fun onFailure(e: ApiException) {
                                    showContent()
                                }
                            })
                        }
                    }).show()
                } else if (title == StringUtils.getString(R.string.report)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(requireActivity())
                        return
                    }

                    // Same at-most-once reasons dialog as the status report, with the kind
                    // sentence and the uuid in place of status and the id.
                    var handled = false
                    showLoadingMessage(R.string.loading)
                    reportViewModel.fetchReportReasons("sentence", object : ApiCallback<Response<String>> {
                        override fun onSuccess(any: Response<String>) {
                            showContent()
                            if (handled) return

                            val data = any.data
                            if (data == null || data.isEmpty()) return
                            if (activity == null || requireActivity().isFinishing) return

                            handled = true
                            ReportReasonDialog(
                                requireContext(),
                                data.toTypedArray<String>()
                            ).setListener(object : ReportReasonDialog.ReportReasonListener {
                                override fun onReasonSelected(reason: String, index: Int) {
                                    if (reason == StringUtils.getString(R.string.report_cancel)) return
                                    showLoadingMessage(R.string.reporting)
                                    reportViewModel.report("sentence", reason, bean.uuid, object : ApiCallback<BlankBean> {
                                        override fun onSuccess(any: BlankBean) {
                                            showContent()
                                            val message = any.message
                                            if (!message.isNullOrEmpty()) {
                                                ToastUtils.showShort(message)
                                            }
                                        }

                                        override fun onFailure(e: ApiException) {
                                            showContent()
                                        }
                                    })
                                }

                                override fun onCancel() {

                                }
                            }).show()
                        }

                        override fun onFailure(e: ApiException) {
                            showContent()
                        }
                    })
                }
            }
        }).show()
    }

    /**
     * Picks the row binder for each sentence: isAD true selects the ad binder, false or null the
     * normal one. The returned class must be one of the two binders registered for SentenceBean in
     * setupList, and one shared instance serves all uses.
     */
    private class SentenceTypeResolver : ClassLinker<SentenceBean> {
        override fun index(position: Int, bean: SentenceBean): Class<out ItemViewBinder<SentenceBean, *>> {
            if (bean.isAD == true) {
                return SentenceListDSPItemBinder::class.java
            }
            return SentenceListItemBinder::class.java
        }

        companion object {
            val instance = SentenceTypeResolver()
        }
    }

    /**
     * Applies the same rule to statuses, choosing between StatusListDSPItemBinder and
     * StatusListItemBinder through one shared instance.
     */
    private class StatusTypeResolver: ClassLinker<StatusBean> {
        override fun index(position: Int, bean: StatusBean): Class<out ItemViewBinder<StatusBean, *>> {
            if (bean.isAD == true) {
                return StatusListDSPItemBinder::class.java
            }
            return StatusListItemBinder::class.java
        }

        companion object {
            val instance = StatusTypeResolver()
        }
    }
}
