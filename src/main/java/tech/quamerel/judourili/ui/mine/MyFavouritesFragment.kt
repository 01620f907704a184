/*
 * Shows a signed-in user's favourites of one content kind in a paged list and handles the taps,
 * menus and edits on its rows. The kind is a string resource id set through setContentType, and
 * requestData uses it to pick one of seven UserViewModel loaders. Every result goes through
 * handleLoadResult and appendItems into the shared items list, and updateListState then sets the
 * footer and redraws the adapter. Favourite, delete and report actions call the view models and
 * post EventBus messages. onSentenceHandleMessage and onStatusHandleMessage apply change maps back
 * onto the loaded items.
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
import java.util.Collections
import java.util.HashMap

/**
 * Acts as the listener for every binder registered in setupList, so row taps, handle buttons, more
 * menus and ad close buttons all land in the methods below.
 */
class MyFavouritesFragment : BaseListFragment(),
    SentenceListItemContentView.ContentClickListener,
    StatusListItemContentView.OnStatusActionListener,
    PostClickListener,
    SubjectClickListener,
    BuzzwordListItemBinder.ClickListener,
    PoemListItemBinder.ItemClickListener,
    DspCloseListener,
    CollectionCommentItemBinder.CommentActionListener {

    /**
     * Each view model is created lazily from viewModelFactory on first use and scoped to this
     * fragment, so every loader call and every hasMore read below uses the same UserViewModel
     * instance.
     */
    private val userViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(UserViewModel::class.java)
    }
    private val sentenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SentenceViewModel::class.java)
    }
    private val statusViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(StatusViewModel::class.java)
    }
    private val reportViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ReportViewModel::class.java)
    }
    private val favouriteViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FavouriteViewModel::class.java)
    }
    /**
     * String resource id used as the switch key in requestData and as the noun in noDataText; it
     * defaults to the sentence list and must be one of the seven ids matched in requestData, or no
     * request is sent.
     */
    private var contentType = R.string.sentence
    /**
     * Ad slot sequence shared by the ad binders and the CSJ and GDT managers; it stays 0 until
     * onViewCreated takes the next value from GDTManager.
     */
    private var adPosition = 0

    /**
     * Takes effect on the next requestData call; items already shown are not cleared here.
     */
    fun setContentType(contentType: Int) {
        this.contentType = contentType
    }

    /**
     * Joins the prefix directly to the content noun with no separator, e.g. with contentType
     * R.string.poem the text is the prefix string followed by the poem string.
     */
    override val noDataText: String
        get() = String.format(
            "%s%s",
            StringUtils.getString(R.string.favourites_no_content_prefix),
            StringUtils.getString(this.contentType)
        )

    override fun getPlaceholderImage(): Int = R.drawable.ic_placeholder_favourite

    override fun isFullScreenEmpty(): Boolean = true

    /**
     * Common landing point for every loader callback: both paths call showContent and
     * refreshIfIdle first, then success appends the page while failure keeps the rows already
     * shown and only recomputes the footer in the error state.
     */
    private fun handleLoadResult(success: Boolean, isRefresh: Boolean, list: List<Any>?) {
        if (success) {
            showContent()
            refreshLayout?.refreshIfIdle()
            appendItems(isRefresh, list)
        } else {
            showContent()
            refreshLayout?.refreshIfIdle()
            updateListState(true)
        }
    }

    // Picks the footer state of the list and hands the items to the adapter
    private fun updateListState(isError: Boolean) {
        // An empty list gets the shared emptyBean as its only row, and checkEmpty is told whether
        // this state comes from an error.
        if (items.isEmpty()) {
            items.add(emptyBean)
            emptyBean.checkEmpty(isError)
            refreshLayout?.finishLoadMore()
        } else if (items.size == 1 && items.first() is EmptyBean) {
            refreshLayout?.finishLoadMore()
        } else if (isError) {
            refreshLayout?.startLoadMore()
        } else if (!userViewModel.hasMore) {
            refreshLayout?.stopLoadMore()
        } else {
            refreshLayout?.pauseLoadMore()
        }
        // The whole list is handed over and redrawn each time, so every caller, including the
        // change-message handlers, leaves the adapter in step with items.
        adapter?.setItems(items)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Example: a refresh returning three beans clears items, adds the three and shows them; a
     * refresh returning an empty or null list leaves items empty, so updateListState adds the
     * placeholder with checkEmpty(false).
     */
    private fun appendItems(isRefresh: Boolean, list: List<Any>?) {
        if (isRefresh) {
            items.clear()
        }
        if (!list.isNullOrEmpty()) {
            // The placeholder is only ever added to an empty list, so it sits at index 0; removing
            // it here keeps it from staying above real data.
            if (items.isNotEmpty() && items.first() is EmptyBean) {
                items.removeAt(0)
            }
            items.addAll(list)
        }
        updateListState(false)
    }

    /**
     * Each navigation handler below ignores a null bean or a null id, so a row without an id does
     * nothing when tapped; the id is passed as a string, with the bean where the router takes one.
     */
    override fun onAuthorClicked(bean: AuthorBean?) {
        if (bean == null || bean.id == null) return
        JumpRouter.openAuthorDetail(requireActivity(), bean.id.toString(), bean)
    }

    override fun onItemClick(bean: BuzzwordBean?) {
        if (bean == null || bean.id == null) return
        JumpRouter.openBuzzwordDetail(requireActivity(), bean.id.toString(), bean)
    }

    /**
     * Comment rows open their detail by id only, without passing the bean.
     */
    override fun onItemClick(bean: CommentBean?) {
        if (bean == null || bean.id == null) return
        JumpRouter.openCommentDetail(requireActivity(), bean.id.toString())
    }

    /**
     * More taps on comment rows are accepted and ignored.
     */
    override fun onMoreClick(comment: CommentBean?) {}

    override fun onItemClick(bean: PoemBean?) {
        if (bean == null || bean.id == null) return
        JumpRouter.openPoemDetail(requireActivity(), bean.id.toString(), bean)
    }

    /**
     * Comment favourites need a valid session, otherwise login opens; a null comment id is sent as
     * the string 0.
     */
    override fun onFavouriteClick(bean: CommentBean?) {
        if (bean == null) return
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(requireActivity())
            return
        }
        val id = bean.id
        favouriteViewModel.toggleFavourite(
            id?.toString() ?: "0",
            "comment", object : ApiCallback<FavouriteBean> {
                // Only the mine-refresh flag is set on success; no EventBus message is posted for
                // comments, unlike sentences and statuses.
                override fun onSuccess(data: FavouriteBean) {
                    GlobalData.instance.needRefreshMine = true
                }

                // Rolls the row back by inverting the bean's current state, e.g. a bean whose
                // isFavourite is true is set to false, then the whole list is redrawn.
                override fun onFailure(exception: ApiException) {
                    bean.favouriteStateChanged(bean.isFavourite != true)
                    adapter?.notifyDataSetChanged()
                }
            })
    }

    override fun onPostClick(bean: PostBean?) {
        if (bean == null || bean.id == null) return
        JumpRouter.openPostDetail(requireActivity(), bean.id.toString(), bean)
    }

    /**
     * Sentences are keyed by uuid, not id, so a missing uuid blocks the tap.
     */
    override fun onSentenceClicked(bean: SentenceBean?) {
        if (bean == null || bean.uuid == null) return
        JumpRouter.openSentenceDetail(requireActivity(), bean.uuid, bean)
    }

    override fun onContainerClick(bean: StatusBean?) {
        if (bean == null || bean.id == null) return
        JumpRouter.openStatusDetail(requireActivity(), bean.id.toString(), bean)
    }

    override fun onSubjectClicked(bean: SubjectBean?) {
        if (bean == null || bean.id == null) return
        JumpRouter.openSubjectDetail(requireActivity(), bean.id.toString(), bean)
    }

    override fun onTagClick(bean: TagBean?) {
        if (bean == null || bean.id == null) return
        JumpRouter.openTagDetail(requireActivity(), bean.id.toString(), bean)
    }

    override fun onReferenceClicked(bean: ReferenceBean?) {
        if (bean == null || bean.id == null) return
        JumpRouter.openReferenceDetail(requireActivity(), bean.id.toString(), bean)
    }

    /**
     * UserBean is keyed by uid; onUserClick below receives the uid directly.
     */
    override fun onUserClicked(bean: UserBean?) {
        if (bean == null || bean.uid == null) return
        JumpRouter.openUserDetail(requireActivity(), bean.uid.toString())
    }

    override fun onUserClick(uid: Long?) {
        if (uid == null) return
        JumpRouter.openUserDetail(requireActivity(), uid.toString())
    }

    /**
     * Both crown handlers act alike: when isBindPhone is true nothing happens, otherwise the
     * member screen opens tagged badge_button.
     */
    override fun onCrownClick2() {
        if (UserSessionUtil.isBindPhone()) return
        JumpRouter.openMember(requireActivity(), "badge_button")
    }

    override fun onCrownClick() {
        if (UserSessionUtil.isBindPhone()) return
        JumpRouter.openMember(requireActivity(), "badge_button")
    }

    /**
     * handleType 0 toggles favourite, 1 opens the detail, 2 opens the collection chooser and 3
     * shares; any other value is ignored. Every type but share first requires a valid session and
     * otherwise opens login.
     */
    override fun onHandle(bean: SentenceBean?, handleType: Int) {
        if (bean == null) return
        when (handleType) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                    return
                }
                // The list is not changed here; the outcome is posted as SENTENCE_HANDLE_MSG with
                // the bean's favourite message built with true on success and false on failure.
                favouriteViewModel.toggleFavourite(
                    bean.uuid, "sentence",
                    object : ApiCallback<FavouriteBean> {
                        override fun onSuccess(data: FavouriteBean) {
                            GlobalData.instance.needRefreshMine = true
                            val sentenceHandleMsg =
                                bean.getFavouriteHandleMsg(true)
                            EventBus.getDefault().post(
                                MessageEvent(
                                    MessageType.SENTENCE_HANDLE_MSG,
                                    sentenceHandleMsg
                                )
                            )
                        }

                        override fun onFailure(exception: ApiException) {
                            val sentenceHandleMsg =
                                bean.getFavouriteHandleMsg(false)
                            EventBus.getDefault().post(
                                MessageEvent(
                                    MessageType.SENTENCE_HANDLE_MSG,
                                    sentenceHandleMsg
                                )
                            )
                        }
                    })
                // This check runs right after the request is sent, not in its callback, so it
                // reads isFavourite as the bean holds it at that moment rather than the server
                // result.
                if (bean.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(requireActivity(), true)
                }
            }
            1 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                    return
                }
                // Opens the same screen as a row tap, but unlike onSentenceClicked it requires a
                // session.
                JumpRouter.openSentenceDetail(requireActivity(), bean.uuid, bean)
            }
            2 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                    return
                }
                // A null uuid becomes an empty string and a null isCollected becomes false before
                // the chooser is shown on the parent fragment manager.
                val uuid = bean.uuid ?: ""
                val isCollected = bean.isCollected ?: false
                JumpRouter.showCollectionChooser(parentFragmentManager, "sentence", uuid, isCollected)
            }
            3 -> {
                // Sharing needs no session.
                JumpRouter.shareSentence(requireActivity(), bean)
            }
        }
    }

    /**
     * Editable sentences offer edit, copy, errata and delete; others offer report, copy and
     * errata. The choice is matched by its text against the same resource strings, not by index,
     * so the array order can change without breaking dispatch.
     */
    override fun onMoreClick(bean: SentenceBean?) {
        if (bean == null) return
        val items = if (bean.isEditable == true) {
            arrayOf<String>(
                StringUtils.getString(R.string.edit), StringUtils.getString(
                    R.string.copy
                ), StringUtils.getString(R.string.errata), StringUtils.getString(R.string.delete)
            )
        } else {
            arrayOf<String>(
                StringUtils.getString(R.string.report),
                StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.errata)
            )
        }
        // The sheet is not shown when the fragment has no activity or the activity is finishing.
        if (activity == null || requireActivity().isFinishing) return
        ActionSheetDialog(requireContext(), items).apply {
            setListener(object : ActionSheetDialog.ActionSheetListener {
                override fun onItemSelected(text: String, index: Int) {
                    // Edit passes three gates in order: a valid session, publishing not forbidden
                    // by the remote config (whose tip is toasted instead) and no bind requirement;
                    // only then does the add screen open with the bean to edit.
                    if (text == StringUtils.getString(R.string.edit)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(requireActivity())
                            return
                        }
                        val config = ConfigUtil.getInstance().config
                        if (config?.forbiddenPublish == true) {
                            val tips = ConfigUtil.getInstance().config!!.forbiddenPublishTips!!
                            ToastUtils.showShort(tips)
                            return
                        }
                        if (ReviewPromptState.isBindRequired()) {
                            JumpRouter.showBindDialog(requireActivity())
                            return
                        }
                        JumpRouter.openSentenceAddWith(requireActivity(), bean)
                    } else if (text == StringUtils.getString(R.string.copy)) {
                        // An empty copyText gives the failure toast instead of an empty clipboard
                        // entry.
                        val copy = bean.copyText
                        if (copy.isNotEmpty()) {
                            AppUtils.copyToClipboard(
                                requireContext(),
                                "sentence", copy
                            )
                            ToastUtils.showShort(R.string.copy_success)
                        } else {
                            ToastUtils.showShort(R.string.copy_fail)
                        }
                    } else if (text == StringUtils.getString(R.string.errata)) {
                        // Errata records open without a session check, unlike edit, delete and
                        // report.
                        JumpRouter.openErrataRecords(
                            requireActivity(),
                            "sentence",
                            bean.uuid
                        )
                    } else if (text == StringUtils.getString(R.string.delete)) {
                        // Deleting asks for confirmation first; on success this method does not
                        // touch items itself but sets the mine-refresh flag, posts the bean's
                        // deleteHandleMsg and shows a toast.
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(requireActivity())
                            return
                        }
                        if (activity != null && !requireActivity().isFinishing) {
                            AlertViewDialog(
                                requireContext(), getString(R.string.tips),
                                getString(R.string.sentence_delete_tips),
                                getString(R.string.cancel),
                                getString(R.string.confirm)
                            )
                                .setListener(object : AlertViewDialog.AlertViewListener {
                                    override fun onConfirm() {
                                        // The loading overlay is cleared by showContent in both
                                        // callbacks, so every path ends with the content visible
                                        // again.
                                        showLoadingMessage(R.string.deleting)
                                        sentenceViewModel.delete(
                                            bean.uuid,
                                            object : ApiCallback<BlankBean> {
                                                override fun onFailure(exception: ApiException) {
                                                    showContent()
                                                }

                                                override fun onSuccess(data: BlankBean) {
                                                    showContent()
                                                    GlobalData.instance.needRefreshMine = true
                                                    val sentenceHandleMsg =
                                                        bean.deleteHandleMsg
                                                    EventBus.getDefault().post(
                                                        MessageEvent(
                                                            MessageType.SENTENCE_HANDLE_MSG,
                                                            sentenceHandleMsg
                                                        )
                                                    )
                                                    ToastUtils.showShort(R.string.delete_sentence_success)
                                                }
                                            })
                                    }
                                }).show()
                        }
                    } else if (text == StringUtils.getString(R.string.report)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(requireActivity())
                            return
                        }
                        // isShowDialog is local to this selection and set before the dialog opens,
                        // so a second success callback for the same fetch does not stack another
                        // reasons dialog.
                        var isShowDialog = false
                        showLoadingMessage(R.string.loading)
                        reportViewModel.fetchReportReasons("sentence", object : ApiCallback<Response<String>> {
                            override fun onSuccess(data: Response<String>) {
                                showContent()
                                if (isShowDialog) return
                                val list = data.data
                                // No dialog when the server returns no reasons or the activity is
                                // gone; the loading overlay has already been cleared above.
                                if (list == null || list.isEmpty() || activity == null || requireActivity().isFinishing) return
                                isShowDialog = true
                                ReportReasonDialog(
                                    requireContext(),
                                    list.toTypedArray()
                                ).apply {
                                    setListener(object : ReportReasonDialog.ReportReasonListener {
                                        override fun onReasonSelected(text: String, index: Int) {
                                            // A reason whose text equals the report_cancel string
                                            // closes without reporting; any other text is sent
                                            // verbatim as the reason together with the sentence
                                            // uuid.
                                            if (text == StringUtils.getString(R.string.report_cancel)) {
                                                return
                                            }
                                            showLoadingMessage(R.string.reporting)
                                            reportViewModel.report(
                                                "sentence",
                                                text,
                                                bean.uuid,
                                                object : ApiCallback<BlankBean> {
                                                    override fun onSuccess(data: BlankBean) {
                                                        showContent()
                                                        // Only a non-empty server message is toasted; a
                                                        // success without a message is silent.
                                                        val message = data.message
                                                        if (!message.isNullOrEmpty()) {
                                                            ToastUtils.showShort(message)
                                                        }
                                                    }

                                                    override fun onFailure(exception: ApiException) {
                                                        showContent()
                                                    }
                                                })
                                        }

                                        override fun onCancel() {}
                                    })
                                    show()
                                }
                            }

                            override fun onFailure(exception: ApiException) {
                                showContent()
                            }
                        })
                    }
                }
            })
            show()
        }
    }

    /**
     * Status menus differ from sentence menus: editable statuses get copy and delete, others get
     * report and copy, and there is no edit or errata entry.
     */
    override fun onMoreClick(bean: StatusBean?) {
        if (bean == null) return
        val items = if (bean.isEditable == true) {
            arrayOf(
                StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.delete)
            )
        } else {
            arrayOf(
                StringUtils.getString(R.string.report),
                StringUtils.getString(R.string.copy)
            )
        }
        if (activity == null || requireActivity().isFinishing) return
        ActionSheetDialog(requireContext(), items).apply {
            setListener(
                object : ActionSheetDialog.ActionSheetListener {
                    override fun onItemSelected(text: String, index: Int) {
                        // Actions are matched by text, as in the sentence menu.
                        if (text == StringUtils.getString(R.string.copy)) {
                            val copy = bean.copyText
                            if (copy.isNotEmpty()) {
                                // Copied under the label status, whereas sentence copies use
                                // sentence.
                                AppUtils.copyToClipboard(requireContext(), "status", copy)
                                ToastUtils.showShort(R.string.copy_success)
                            } else {
                                ToastUtils.showShort(R.string.copy_fail)
                            }
                        } else if (text == StringUtils.getString(R.string.delete)) {
                            if (!UserSessionUtil.isSessionValid()) {
                                JumpRouter.openLogin(requireActivity())
                                return
                            }
                            if (activity != null && !requireActivity().isFinishing) {
                                AlertViewDialog(
                                    requireContext(),
                                    getString(R.string.tips),
                                    getString(R.string.status_delete_tips),
                                    getString(R.string.cancel),
                                    getString(R.string.confirm)
                                )
                                    .setListener(object : AlertViewDialog.AlertViewListener {
                                        override fun onConfirm() {
                                            showLoadingMessage(R.string.deleting)
                                            // A null status id is sent as 0, for delete and report
                                            // alike.
                                            statusViewModel.delete(
                                                (bean.id ?: 0L).toString(),
                                                object : ApiCallback<BlankBean> {
                                                    override fun onSuccess(data: BlankBean) {
                                                        showContent()
                                                        GlobalData.instance.needRefreshMine =
                                                            true
                                                        val sentenceHandleMsg =
                                                            bean.deleteHandleMsg
                                                        EventBus.getDefault().post(
                                                            MessageEvent(
                                                                MessageType.STATUS_HANDLE_MSG,
                                                                sentenceHandleMsg
                                                            )
                                                        )
                                                        ToastUtils.showShort(R.string.delete_status_success)
                                                    }

                                                    override fun onFailure(exception: ApiException) {
                                                        showContent()
                                                    }
                                                })
                                        }
                                    })
                                    .show()
                            }
                        } else if (text == StringUtils.getString(R.string.report)) {
                            if (!UserSessionUtil.isSessionValid()) {
                                JumpRouter.openLogin(requireActivity())
                                return
                            }
                            // Same single-dialog guard, cancel handling and message toast as the
                            // sentence report flow, with the type string status.
                            var isShowDialog = false
                            showLoadingMessage(R.string.loading)
                            reportViewModel.fetchReportReasons("status", object : ApiCallback<Response<String>> {
                                override fun onSuccess(data: Response<String>) {
                                    showContent()
                                    if (isShowDialog) return
                                    val list = data.data
                                    if (list == null || list.isEmpty() || activity == null || requireActivity().isFinishing) return
                                    isShowDialog = true
                                    ReportReasonDialog(
                                        requireContext(),
                                        list.toTypedArray()
                                    ).apply {
                                        setListener(object : ReportReasonDialog.ReportReasonListener {
                                            override fun onReasonSelected(text: String, index: Int) {
                                                if (text == StringUtils.getString(R.string.report_cancel)) {
                                                    return
                                                }
                                                showLoadingMessage(R.string.reporting)
                                                reportViewModel.report(
                                                    "status", text,
                                                    (bean.id ?: 0L).toString(),
                                                    object :
                                                        ApiCallback<BlankBean> {
                                                        override fun onSuccess(data: BlankBean) {
                                                            showContent()
                                                            val message = data.message
                                                            if (!message.isNullOrEmpty()) {
                                                                ToastUtils.showShort(message)
                                                            }
                                                        }

                                                        override fun onFailure(exception: ApiException) {
                                                            showContent()
                                                        }
                                                    })
                                            }

                                            override fun onCancel() {}
                                        })
                                        show()
                                    }
                                }

                                override fun onFailure(exception: ApiException) {
                                    showContent()
                                }
                            })
                        }
                    }
                })
            show()
        }
    }

    /**
     * Sentence and status rows each map one bean class to two binders, and the class linkers at
     * the end pick between them per item; the other five types map to one binder each.
     * Registration runs before super.setupList so all mappings exist when the base setup
     * continues.
     */
    override fun setupList() {
        adapter!!.also {
            // The ad binders receive adPosition as it stands when setupList runs.
            it.register(SentenceBean::class.java).to(
                SentenceListItemBinder(0, this),
                SentenceListDSPItemBinder(this, adPosition)
            ).withClassLinker(SentenceTypeSelector)
            it.register(StatusBean::class.java).to(
                StatusListItemBinder(0, this),
                StatusListDSPItemBinder(this, adPosition)
            ).withClassLinker(StatusTypeSelector)
            it.register(CommentBean::class.java, CollectionCommentItemBinder(false, this))
            it.register(PoemBean::class.java, PoemListItemBinder(this))
            it.register(PostBean::class.java, PostListItemBinder(this))
            it.register(SubjectBean::class.java, SubjectListItemBinder(this))
            it.register(BuzzwordBean::class.java, BuzzwordListItemBinder(this))
        }
        super.setupList()
    }

    /**
     * Without a valid session the list is emptied and shown in the error state, so the user sees
     * the placeholder with checkEmpty(true), and no request is made.
     */
    override fun requestData(firstLoad: Boolean, isRefresh: Boolean) {
        if (!UserSessionUtil.isSessionValid()) {
            items.clear()
            showContent()
            refreshLayout?.refreshIfIdle()
            updateListState(true)
            return
        }
        // Seven content types are routed to seven loaders, each forwarding isRefresh; a
        // contentType outside these ids sends nothing and calls none of the list updates.
        when (contentType) {
            R.string.buzzword ->
                userViewModel.loadBuzzwordList(isRefresh, object : ApiCallback<Response<BuzzwordBean>> {
                    override fun onSuccess(data: Response<BuzzwordBean>) {
                        // Success hands the page's data list, which may be null, to
                        // handleLoadResult; failures pass null and never clear the list, even on a
                        // refresh.
                        handleLoadResult(true, isRefresh, data.data)
                    }

                    override fun onFailure(exception: ApiException) {
                        handleLoadResult(false, isRefresh, null)
                    }
                })
            R.string.comment ->
                userViewModel.loadCommentFeed(isRefresh, object : ApiCallback<Response<CommentBean>> {
                    override fun onSuccess(data: Response<CommentBean>) {
                        handleLoadResult(true, isRefresh, data.data)
                    }

                    override fun onFailure(exception: ApiException) {
                        handleLoadResult(false, isRefresh, null)
                    }
                })
            // The dynamic content type loads statuses.
            R.string.dynamic ->
                userViewModel.loadStatuses(isRefresh, object : ApiCallback<Response<StatusBean>> {
                    override fun onSuccess(data: Response<StatusBean>) {
                        handleLoadResult(true, isRefresh, data.data)
                    }

                    override fun onFailure(exception: ApiException) {
                        handleLoadResult(false, isRefresh, null)
                    }
                })
            R.string.poem ->
                userViewModel.loadPoemList(isRefresh, object : ApiCallback<Response<PoemBean>> {
                    override fun onSuccess(data: Response<PoemBean>) {
                        handleLoadResult(true, isRefresh, data.data)
                    }

                    override fun onFailure(exception: ApiException) {
                        handleLoadResult(false, isRefresh, null)
                    }
                })
            R.string.post ->
                userViewModel.loadPostList(isRefresh, object : ApiCallback<Response<PostBean>> {
                    override fun onSuccess(data: Response<PostBean>) {
                        handleLoadResult(true, isRefresh, data.data)
                    }

                    override fun onFailure(exception: ApiException) {
                        handleLoadResult(false, isRefresh, null)
                    }
                })
            R.string.sentence ->
                userViewModel.loadSentenceList(
                    isRefresh,
                    object : ApiCallback<Response<SentenceBean>> {
                        override fun onSuccess(data: Response<SentenceBean>) {
                            handleLoadResult(true, isRefresh, data.data)
                        }

                        override fun onFailure(exception: ApiException) {
                            handleLoadResult(false, isRefresh, null)
                        }
                    })
            R.string.subject ->
                userViewModel.loadSubjectList(isRefresh, object : ApiCallback<Response<SubjectBean>> {
                    override fun onSuccess(data: Response<SubjectBean>) {
                        handleLoadResult(true, isRefresh, data.data)
                    }

                    override fun onFailure(exception: ApiException) {
                        handleLoadResult(false, isRefresh, null)
                    }
                })
        }
    }

    /**
     * Both ad managers release this fragment's slot after the base teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        CSJManager.getInstance().clearAds(adPosition)
        GDTManager.getInstance().releaseAds(adPosition)
    }

    /**
     * GDT ads of this slot are resumed on every resume; no CSJ call is made here.
     */
    override fun onResume() {
        super.onResume()
        GDTManager.getInstance().resumeAds(adPosition)
    }

    /**
     * The slot sequence is taken before super.onViewCreated, so anything the base class runs from
     * that call already sees the new adPosition.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adPosition = GDTManager.getInstance().nextSequence()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Same scheme as onHandle for sentences, but keyed by the status id (null sent as 0) and with
     * no case 2, so handleType 2 is ignored.
     */
    override fun onHandleAction(bean: StatusBean?, handleType: Int) {
        if (bean == null) return
        when (handleType) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                    return
                }
                favouriteViewModel.toggleFavourite(
                    bean.id?.toString() ?: "0",
                    "status",
                    object : ApiCallback<FavouriteBean> {
                        override fun onSuccess(data: FavouriteBean) {
                            GlobalData.instance.needRefreshMine = true
                            val statusHandleMsg = bean.getFavouriteHandleMsg(true)
                            EventBus.getDefault().post(
                                MessageEvent(
                                    MessageType.STATUS_HANDLE_MSG,
                                    statusHandleMsg
                                )
                            )
                        }

                        override fun onFailure(exception: ApiException) {
                            val statusHandleMsg = bean.getFavouriteHandleMsg(false)
                            EventBus.getDefault().post(
                                MessageEvent(
                                    MessageType.STATUS_HANDLE_MSG,
                                    statusHandleMsg
                                )
                            )
                        }
                    })
                // As in the sentence flow, isFavourite is read right after sending, not from the
                // callback.
                if (bean.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(requireActivity(), true)
                }
            }
            1 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                    return
                }
                JumpRouter.openStatusDetail(
                    requireActivity(),
                    (bean.id ?: 0L).toString(),
                    bean
                )
            }
            3 -> {
                JumpRouter.shareStatus(requireActivity(), bean)
            }
        }
    }

    /**
     * Applies a change map to the loaded sentence with the given uuid. Keys uuid and type are
     * required, success defaults to false, and a uuid not found in items ends the call with no
     * change.
     */
    fun onSentenceHandleMessage(msgMap: HashMap<String, String>?) {
        if (msgMap == null) return
        if (!msgMap.containsKey("uuid")) return
        val uuid = msgMap["uuid"]
        if (!msgMap.containsKey("type")) return
        val type = msgMap["type"]
        var success = false
        if (msgMap.containsKey("success")) {
            // Kotlin's toBoolean is true only for the text true in any letter case, e.g. TRUE
            // gives true while 1 or yes give false.
            success = msgMap["success"]!!.toBoolean()
        }
        val sentence = SentenceBean.findByUuid(items, uuid!!)
        if (sentence == null || type == null) return
        // For favourite and not_favourite, success applies the named state and failure the
        // opposite; each branch redraws only on a real change, e.g. a failed favourite on a
        // sentence that is already not favourite does nothing.
        when (type) {
            "favourite" -> {
                if (success) {
                    if (sentence.isFavourite != true) {
                        sentence.favouriteStateChanged(true)
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (sentence.isFavourite == true) {
                        sentence.favouriteStateChanged(false)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "not_favourite" -> {
                if (success) {
                    if (sentence.isFavourite == true) {
                        sentence.favouriteStateChanged(false)
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (sentence.isFavourite != true) {
                        sentence.favouriteStateChanged(true)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "delete" -> {
                // Removal goes through updateListState, so deleting the last row brings back the
                // placeholder.
                items.remove(sentence)
                updateListState(false)
            }
            "edit" -> {
                if (msgMap.containsKey("data")) {
                    // The data value is parsed as a JSON sentence whose tags are taken from the
                    // old bean; replaceAll then swaps every item equal to the old bean for the new
                    // one.
                    val bean = Gson().fromJson(msgMap["data"], SentenceBean::class.java)
                    if (bean != null) {
                        bean.tags = sentence.tags
                        Collections.replaceAll(items, sentence, bean)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "collect" -> {
                // isCollected changes only on success with an is_collected value; a failed collect
                // leaves the bean untouched.
                if (success && msgMap.containsKey("is_collected")) {
                    val isCollected = msgMap["is_collected"]!!.toBoolean()
                    sentence.isCollected = isCollected
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Status counterpart of onSentenceHandleMessage, keyed by id and looked up with
     * StatusBean.findNonAdById; it adds the public and private types and carries no fields over on
     * edit.
     */
    fun onStatusHandleMessage(msgMap: HashMap<String, String>?) {
        if (msgMap == null) return
        if (!msgMap.containsKey("id")) return
        val id = msgMap["id"]
        if (!msgMap.containsKey("type")) return
        val type = msgMap["type"]
        var success = false
        if (msgMap.containsKey("success")) {
            success = msgMap["success"]!!.toBoolean()
        }
        val status = StatusBean.findNonAdById(items, id!!)
        if (status == null || type == null) return
        when (type) {
            "favourite" -> {
                if (success) {
                    if (status.isFavourite != true) {
                        status.favouriteStateChanged(true)
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (status.isFavourite == true) {
                        status.favouriteStateChanged(false)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "not_favourite" -> {
                if (success) {
                    if (status.isFavourite == true) {
                        status.favouriteStateChanged(false)
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (status.isFavourite != true) {
                        status.favouriteStateChanged(true)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "delete" -> {
                // Same placeholder rule as the sentence delete.
                items.remove(status)
                updateListState(false)
            }
            "public" -> {
                // public and private mirror each other: success sets isPrivate to the named state,
                // failure to the opposite, and only a real change redraws.
                if (success) {
                    if (status.isPrivate == true) {
                        status.isPrivate = false
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (status.isPrivate != true) {
                        status.isPrivate = true
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "private" -> {
                if (success) {
                    if (status.isPrivate != true) {
                        status.isPrivate = true
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (status.isPrivate == true) {
                        status.isPrivate = false
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "edit" -> {
                if (msgMap.containsKey("data")) {
                    val bean = Gson().fromJson(msgMap["data"], StatusBean::class.java)
                    if (bean != null) {
                        // Unlike the sentence edit, the parsed bean replaces the old one as is,
                        // with no tags copied over.
                        Collections.replaceAll(items, status, bean)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * This fragment is the DspCloseListener passed to both ad binders in setupList; isBindPhone
     * true gives a toast, otherwise the member screen opens tagged ad_button.
     */
    override fun onClose() {
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
        } else {
            JumpRouter.openMember(requireActivity(), "ad_button")
        }
    }

    /**
     * Picks the binder class per sentence: isAD true gives the ad binder, false or null the normal
     * one; both classes are the ones registered for SentenceBean in setupList.
     */
    private object SentenceTypeSelector : ClassLinker<SentenceBean> {
        override fun index(position: Int, item: SentenceBean): Class<out ItemViewBinder<SentenceBean, *>> {
            return if (item.isAD == true) SentenceListDSPItemBinder::class.java
            else SentenceListItemBinder::class.java
        }
    }

    /**
     * Same rule for statuses, choosing between the two binders registered for StatusBean.
     */
    private object StatusTypeSelector : ClassLinker<StatusBean> {
        override fun index(position: Int, item: StatusBean): Class<out ItemViewBinder<StatusBean, *>> {
            return if (item.isAD == true) StatusListDSPItemBinder::class.java
            else StatusListItemBinder::class.java
        }
    }
}
