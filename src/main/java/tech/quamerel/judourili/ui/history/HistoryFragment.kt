/*
 * Shows one kind of the signed-in user's content (sentences, posts, subjects, buzzwords or poems)
 * as a paged list, and routes taps on the items to detail, login and action screens. contentType
 * picks which UserViewModel loader requestData calls. Each loader's callback merges the page into
 * items through applyListResultInternal, and updateListState then sets the load-more state and
 * pushes items to the adapter. Sentence actions (favourite, delete) post SENTENCE_HANDLE_MSG
 * events on EventBus, and handleSentenceEvent applies maps keyed by uuid and type back to the
 * matching sentence in items. adPosition comes from GDTManager in onViewCreated, is handed to the
 * ad binder, and is used again on resume and destroy to resume or release that slot's ads.
 */
package tech.quamerel.judourili.ui.history

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.FavouriteBean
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
import tech.quamerel.judourili.ui.base.BaseListFragment
import tech.quamerel.judourili.ui.buzzword.BuzzwordListItemBinder
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.poem.PoemListItemBinder
import tech.quamerel.judourili.ui.post.PostClickListener
import tech.quamerel.judourili.ui.post.PostListItemBinder
import tech.quamerel.judourili.ui.sentence.SentenceListItemBinder
import tech.quamerel.judourili.ui.sentence.SentenceListItemContentView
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
import tech.quamerel.judourili.viewmodel.UserViewModel
import java.util.Collections

/**
 * Implements the click interfaces of every binder registered in setupList, so each binder is built
 * with `this` and its taps come back to the methods below.
 */
class HistoryFragment : BaseListFragment(), SentenceListItemContentView.ContentClickListener,
    PostClickListener, SubjectClickListener, BuzzwordListItemBinder.ClickListener,
    PoemListItemBinder.ItemClickListener, DspCloseListener {

    /**
     * The four view models are created lazily on first use, with this fragment as owner and the
     * base class's viewModelFactory.
     */
    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(UserViewModel::class.java)
    }

    private val sentenceViewModel: SentenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SentenceViewModel::class.java)
    }

    private val reportViewModel: ReportViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ReportViewModel::class.java)
    }

    private val favouriteViewModel: FavouriteViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FavouriteViewModel::class.java)
    }

    override fun isFullScreenEmpty() = true

    /**
     * Stays 0 until onViewCreated takes a sequence from GDTManager; setupList, onResume and
     * onDestroy all pass this value so they act on the same ad slot.
     */
    private var adPosition = 0

    override fun getPlaceholderImage(): Int {
        return R.drawable.ic_placeholder_sentence
    }

    /**
     * Joins the prefix string with the label of the current content type, so contentType
     * R.string.post gives the prefix followed by the post label.
     */
    override val noDataText: String
        get() {
            return "${StringUtils.getString(R.string.history_no_content_prefix)}${StringUtils.getString(contentType)}"
        }

    /**
     * A string resource id that does double duty as the label in noDataText and the selector in
     * requestData; an id outside the five handled ones loads nothing.
     */
    var contentType = R.string.sentence

    /**
     * Like the other detail handlers here, ignores beans without an id and passes the id as a
     * string together with the bean.
     */
    override fun onSubjectClicked(subjectBean: SubjectBean?) {
        if (subjectBean?.id == null) return
        JumpRouter.openSubjectDetail(
            requireActivity(),
            subjectBean.id.toString(),
            subjectBean
        )
    }

    /**
     * Only the uid is passed on, not the bean itself.
     */
    override fun onUserClicked(userBean: UserBean?) {
        if (userBean?.uid == null) return
        JumpRouter.openUserDetail(requireActivity(), userBean.uid.toString())
    }

    override fun onReferenceClicked(referenceBean: ReferenceBean?) {
        if (referenceBean?.id == null) return
        JumpRouter.openReferenceDetail(
            requireActivity(),
            referenceBean.id.toString(),
            referenceBean
        )
    }

    override fun onTagClick(tagBean: TagBean?) {
        if (tagBean?.id == null) return
        JumpRouter.openTagDetail(requireActivity(), tagBean.id.toString(), tagBean)
    }

    override fun onAuthorClicked(authorBean: AuthorBean?) {
        if (authorBean?.id == null) return
        JumpRouter.openAuthorDetail(
            requireActivity(),
            authorBean.id.toString(),
            authorBean
        )
    }

    /**
     * position is the index of the sentence's action button: 0 toggles favourite, 1 opens the
     * detail page, 2 opens the collection chooser, 3 shares; only sharing works without a valid
     * session.
     */
    override fun onHandle(bean: SentenceBean?, position: Int) {
        if (bean == null) return
        when (position) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                    return
                }
                // The result is not applied here; FavouriteCallback posts it as an EventBus
                // message.
                favouriteViewModel.toggleFavourite(
                    bean.uuid,
                    "sentence",
                    object : FavouriteCallback(bean) {}
                )
                // Reads isFavourite as it stands when the toggle request is sent, not the result
                // that comes back in the callback.
                if (bean.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(requireActivity(), true)
                }
            }
            1 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                    return
                }
                JumpRouter.openSentenceDetail(requireActivity(), bean.uuid, bean)
            }
            2 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                    return
                }
                // A null uuid is sent as an empty string and a null isCollected as false.
                JumpRouter.showCollectionChooser(
                    getParentFragmentManager(),
                    "sentence",
                    bean.uuid ?: "",
                    bean.isCollected ?: false
                )
            }
            3 -> {
                JumpRouter.shareSentence(requireActivity(), bean)
            }
        }
    }

    /**
     * Editable sentences get edit, copy, errata and delete, others get report, copy and errata;
     * the listener matches on the label text instead of the position, because the same index means
     * different actions in the two arrays.
     */
    override fun onMoreClick(bean: SentenceBean?) {
        if (bean == null) return
        val button =
            if (bean.isEditable == true) arrayOf(
                StringUtils.getString(R.string.edit),
                StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.errata),
                StringUtils.getString(R.string.delete)
            ) else arrayOf(
                StringUtils.getString(R.string.report),
                StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.errata)
            )
        // Skips the sheet when the fragment is detached or its activity is closing, since
        // requireActivity would throw on a detached fragment.
        if (activity == null || requireActivity().isFinishing) return
        ActionSheetDialog(requireContext(), button).setListener(object :
            ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(item: String, position: Int) {
                if (item == StringUtils.getString(R.string.edit)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(activity!!)
                        return
                    }
                    // Checks run in order: session, then the publish ban from the remote config
                    // (whose tips are shown), then the bind requirement; the editor opens only if
                    // all three pass.
                    val config = ConfigUtil.getInstance().config
                    if (config?.forbiddenPublish == true) {
                        ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenPublishTips!!)
                        return
                    }
                    if (ReviewPromptState.isBindRequired()) {
                        JumpRouter.showBindDialog(activity!!)
                        return
                    }
                    JumpRouter.openSentenceAddWith(activity!!, bean)
                } else if (item == StringUtils.getString(R.string.copy)) {
                    // An empty copyText gives the failure toast instead of an empty clipboard
                    // entry.
                    val text = bean.copyText
                    if (text.isNotEmpty()) {
                        AppUtils.copyToClipboard(context!!, "sentence", text)
                        ToastUtils.showShort(R.string.copy_success)
                    } else {
                        ToastUtils.showShort(R.string.copy_fail)
                    }
                } else if (item == StringUtils.getString(R.string.errata)) {
                    JumpRouter.openErrataRecords(activity!!, "sentence", bean.uuid)
                } else if (item == StringUtils.getString(R.string.delete)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(activity!!)
                        return
                    }
                    if (activity == null || requireActivity().isFinishing) return
                    // Delete needs a second confirmation; the request is sent only from onConfirm.
                    AlertViewDialog(
                        context!!,
                        getString(R.string.tips),
                        getString(R.string.sentence_delete_tips),
                        getString(R.string.cancel),
                        getString(R.string.confirm)
                    ).setListener(object : AlertViewDialog.AlertViewListener {
                        override fun onConfirm() {
                            showLoadingMessage(R.string.deleting)
                            // On success the item is not removed from items here; the "delete"
                            // branch of handleSentenceEvent removes it. needRefreshMine is also
                            // set so that other screens reading GlobalData see the change.
                            sentenceViewModel.delete(bean.uuid, object : ApiCallback<BlankBean> {
                                override fun onSuccess(any: BlankBean) {
                                    showContent()
                                    GlobalData.instance.needRefreshMine = true
                                    val msg = bean.deleteHandleMsg
                                    EventBus.getDefault().post(
                                        MessageEvent(MessageType.SENTENCE_HANDLE_MSG, msg)
                                    )
                                    ToastUtils.showShort(R.string.delete_sentence_success)
                                }

                                override fun onFailure(e: ApiException) {
                                    showContent()
                                }
                            })
                        }
                    }).show()
                } else if (item == StringUtils.getString(R.string.report)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(activity!!)
                        return
                    }
                    // Guards against showing the reason dialog twice when onSuccess runs again for
                    // the same menu tap.
                    var handled = false
                    showLoadingMessage(R.string.loading)
                    reportViewModel.fetchReportReasons("sentence", object : ApiCallback<Response<String>> {
                        override fun onSuccess(any: Response<String>) {
                            showContent()
                            // the reason dialog is shown only once
                            if (!handled) {
                                val reasons = any.data
                                // An empty or missing reason list, or a closing activity, returns
                                // without setting handled, so a later onSuccess can still show the
                                // dialog.
                                if (reasons == null || reasons.size <= 0 ||
                                    activity == null || requireActivity().isFinishing
                                ) return
                                handled = true
                                ReportReasonDialog(
                                    context!!, any.data!!.toTypedArray()
                                ).setListener(object : ReportReasonDialog.ReportReasonListener {
                                    override fun onCancel() {}

                                    override fun onReasonSelected(reason: String, position: Int) {
                                        // Picking the entry labelled report_cancel sends no
                                        // report.
                                        if (reason == StringUtils.getString(R.string.report_cancel)) return
                                        showLoadingMessage(R.string.reporting)
                                        reportViewModel.report(
                                            "sentence", reason, bean.uuid,
                                            object : ApiCallback<BlankBean> {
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
                                }).show()
                            }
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
     * Sets the list's load-more state from its contents, checked in order. An empty list gets the
     * emptyBean placeholder, with hasError passed to checkEmpty. A list that is only the
     * placeholder just ends loading. On error load-more is started again, with no more pages it is
     * stopped, and otherwise it is paused. For example, 20 loaded items with hasMore false stop
     * load-more. The whole list is then pushed and redrawn.
     */
    private fun updateListState(hasError: Boolean) {
        if (items.isEmpty()) {
            items.add(emptyBean)
            emptyBean.checkEmpty(hasError)
            refreshLayout?.finishLoadMore()
        } else if (items.size == 1 && items.last() is EmptyBean) {
            refreshLayout?.finishLoadMore()
        } else if (hasError) {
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
     * A refresh clears items first. Null or empty data adds nothing, so the list either keeps its
     * rows or falls back to the placeholder. For example, items [emptyBean] plus a page of 10
     * beans gives those 10 beans.
     */
    private fun applyListResultInternal(isRefresh: Boolean, data: List<Any>?) {
        if (isRefresh) {
            items.clear()
        }
        if (data != null && data.isNotEmpty()) {
            // updateListState adds the placeholder only to an empty list, so when it is last it is
            // also the only element, and index 0 removes it.
            if (items.isNotEmpty() && items.last() is EmptyBean) {
                items.removeAt(0)
            }
            items.addAll(data)
        }
        updateListState(false)
    }

    /**
     * All binders must be registered before super.setupList runs. SentenceBean maps to two
     * binders, and SentenceTypeSelector picks between them per item; each other type has one
     * binder.
     */
    override fun setupList() {
        adapter!!.register(SentenceBean::class.java)
            .to(
                SentenceListItemBinder(0, this),
                SentenceListDSPItemBinder(this, adPosition)
            )
            .withClassLinker(SentenceTypeSelector.instance)
        adapter!!.register(
            PostBean::class.java,
            PostListItemBinder(this)
        )
        adapter!!.register(
            SubjectBean::class.java,
            SubjectListItemBinder(this)
        )
        adapter!!.register(
            BuzzwordBean::class.java,
            BuzzwordListItemBinder(this)
        )
        adapter!!.register(
            PoemBean::class.java,
            PoemListItemBinder(this)
        )
        super.setupList()
    }

    /**
     * Without a valid session the list is cleared and shown as the empty placeholder with the
     * error flag, and no request is made.
     */
    override fun requestData(firstLoad: Boolean, isRefresh: Boolean) {
        if (!UserSessionUtil.isSessionValid()) {
            items.clear()
            showContent()
            refreshLayout?.refreshIfIdle()
            updateListState(true)
            return
        }
        // Every branch handles its callback the same way: success merges the page through
        // applyListResultInternal, while failure keeps the current items and marks the error state
        // through updateListState(true).
        when (contentType) {
            R.string.sentence -> {
                userViewModel.loadSentences(isRefresh, object : ApiCallback<Response<SentenceBean>> {
                    override fun onSuccess(any: Response<SentenceBean>) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        applyListResultInternal(isRefresh, any.data)
                    }

                    override fun onFailure(e: ApiException) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        updateListState(true)
                    }
                })
            }
            R.string.post -> {
                userViewModel.loadPosts(isRefresh, object : ApiCallback<Response<PostBean>> {
                    override fun onSuccess(any: Response<PostBean>) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        applyListResultInternal(isRefresh, any.data)
                    }

                    override fun onFailure(e: ApiException) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        updateListState(true)
                    }
                })
            }
            R.string.subject -> {
                userViewModel.loadSubjects(isRefresh, object : ApiCallback<Response<SubjectBean>> {
                    override fun onSuccess(any: Response<SubjectBean>) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        applyListResultInternal(isRefresh, any.data)
                    }

                    override fun onFailure(e: ApiException) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        updateListState(true)
                    }
                })
            }
            R.string.buzzword -> {
                userViewModel.loadBuzzwords(isRefresh, object : ApiCallback<Response<BuzzwordBean>> {
                    override fun onSuccess(any: Response<BuzzwordBean>) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        applyListResultInternal(isRefresh, any.data)
                    }

                    override fun onFailure(e: ApiException) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        updateListState(true)
                    }
                })
            }
            R.string.poem -> {
                userViewModel.loadPoems(isRefresh, object : ApiCallback<Response<PoemBean>> {
                    override fun onSuccess(any: Response<PoemBean>) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        applyListResultInternal(isRefresh, any.data)
                    }

                    override fun onFailure(e: ApiException) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        updateListState(true)
                    }
                })
            }
        }
    }

    /**
     * Clears the CSJ ads and releases the GDT ads held under this fragment's sequence number.
     */
    override fun onDestroy() {
        super.onDestroy()
        CSJManager.getInstance().clearAds(adPosition)
        GDTManager.getInstance().releaseAds(adPosition)
    }

    override fun onResume() {
        super.onResume()
        GDTManager.getInstance().resumeAds(adPosition)
    }

    /**
     * The sequence is assigned before super.onViewCreated runs, so the base class's view setup
     * already sees this fragment's slot.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adPosition = GDTManager.getInstance().nextSequence()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Applies a sentence change described by a string map. uuid and type are required. success is
     * parsed as a boolean and counts as false when missing. is_collected and data are read by the
     * collect and edit branches. Maps without a uuid/type, or whose uuid matches no sentence in
     * items, are ignored.
     */
    fun handleSentenceEvent(event: HashMap<String, String>?) {
        if (event == null || !event.containsKey("uuid") ||
            !event.containsKey("type")) return
        val uuid = event["uuid"]
        val type = event["type"]
        val success = event["success"]?.toBoolean() ?: false
        val matched = SentenceBean.findByUuid(items, uuid!!)
        if (matched == null || type == null) return
        // For "favourite", success true marks the sentence favourited, and false reverts it to not
        // favourited. "not_favourite" works the other way round. Each branch redraws only if the
        // state actually changes: "favourite" with success "false" on a favourited bean calls
        // favouriteStateChanged(false).
        when (type) {
            "favourite" -> {
                if (success) {
                    if (matched.isFavourite != true) {
                        matched.favouriteStateChanged(true)
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (matched.isFavourite == true) {
                        matched.favouriteStateChanged(false)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "not_favourite" -> {
                if (success) {
                    if (matched.isFavourite == true) {
                        matched.favouriteStateChanged(false)
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (matched.isFavourite != true) {
                        matched.favouriteStateChanged(true)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "delete" -> {
                // Removing the last item makes updateListState add the empty placeholder.
                items.remove(matched)
                updateListState(false)
            }
            "collect" -> {
                // String?.toBoolean gives true only for "true" (ignoring case), so any other
                // value, or null, stores false.
                if (success && event.containsKey("is_collected")) {
                    matched.isCollected = event["is_collected"].toBoolean()
                    adapter?.notifyDataSetChanged()
                }
            }
            "edit" -> {
                if (event.containsKey("data")) {
                    // data holds a Gson-serialised SentenceBean; the new bean keeps the old bean's
                    // tags, replacing whatever tags the JSON carried.
                    val bean = Gson().fromJson(
                        event["data"],
                        SentenceBean::class.java
                    )
                    if (bean != null) {
                        bean.tags = matched.tags
                        // replaceAll swaps every element equal to matched, keeping its position in
                        // the list.
                        Collections.replaceAll(items, matched, bean)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Unlike onHandle's detail action, this path opens the detail page without checking the
     * session.
     */
    override fun onSentenceClicked(sentenceBean: SentenceBean?) {
        if (sentenceBean?.uuid == null) return
        JumpRouter.openSentenceDetail(
            requireActivity(),
            sentenceBean.uuid,
            sentenceBean
        )
    }

    override fun onPostClick(postBean: PostBean?) {
        if (postBean?.id == null) return
        JumpRouter.openPostDetail(
            requireActivity(),
            postBean.id.toString(),
            postBean
        )
    }

    override fun onItemClick(bean: PoemBean?) {
        if (bean?.id == null) return
        JumpRouter.openPoemDetail(
            requireActivity(),
            bean.id.toString(),
            bean
        )
    }

    override fun onItemClick(bean: BuzzwordBean?) {
        if (bean?.id == null) return
        JumpRouter.openBuzzwordDetail(
            requireActivity(),
            bean.id.toString(),
            bean
        )
    }

    /**
     * Runs when the DSP ad item is closed: a phone-bound user gets a toast, anyone else is sent to
     * the member page with the source "ad_button".
     */
    override fun onClose() {
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
        } else {
            JumpRouter.openMember(requireActivity(), "ad_button")
        }
    }

    // Ad entries use the DSP binder, all others the normal sentence binder.
    class SentenceTypeSelector private constructor() : ClassLinker<SentenceBean> {
        /**
         * The position is ignored; the choice depends only on isAD, with null counting as false,
         * and it must return one of the two binders passed to to(...) in setupList.
         */
        override fun index(
            position: Int,
            bean: SentenceBean
        ): Class<out ItemViewBinder<SentenceBean, *>> {
            return if (bean.isAD == true) SentenceListDSPItemBinder::class.java else SentenceListItemBinder::class.java
        }

        /**
         * The linker holds no state, so a single shared instance serves every adapter.
         */
        companion object {
            val instance = SentenceTypeSelector()
        }
    }

    /**
     * Open so that onHandle can create it as an anonymous subclass bound to one bean. Success sets
     * needRefreshMine and posts getFavouriteHandleMsg(true). Failure posts
     * getFavouriteHandleMsg(false) and leaves the flag alone.
     */
    open class FavouriteCallback(private val bean: SentenceBean) : ApiCallback<FavouriteBean> {
        override fun onSuccess(any: FavouriteBean) {
            GlobalData.instance.needRefreshMine = true
            val msg = bean.getFavouriteHandleMsg(true)
            EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, msg))
        }

        override fun onFailure(e: ApiException) {
            val msg = bean.getFavouriteHandleMsg(false)
            EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, msg))
        }
    }
}
