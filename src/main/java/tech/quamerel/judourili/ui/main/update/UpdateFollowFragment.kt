/*
 * Shows the follow feed as a paged list of ActivityBean items, each drawn by one of four binders:
 * an ad slot, a follow entry, a sentence entry or a like entry. requestData asks followViewModel
 * for a page, handleActivityResponse merges it into the shared `items` list, and updateListState
 * sets the placeholder and load-more state before handing the list to the adapter. Taps on list
 * content open detail screens through JumpRouter, and the per-sentence menu chains action sheets
 * and dialogs into view-model calls. Favourite results and other sentence changes travel as
 * SENTENCE_HANDLE_MSG events, and handleSentenceMsg patches the matching feed item from such a
 * message map. adId is taken in onViewCreated and keys both ad rendering and ad cleanup.
 */
package tech.quamerel.judourili.ui.main.update

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import tech.quamerel.judourili.util.onClick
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
import tech.quamerel.judourili.model.ActivityBean
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BasePopDialogBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.DiaryBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.activity.ActivityFollowListItemBinder
import tech.quamerel.judourili.ui.activity.ActivityItemListener
import tech.quamerel.judourili.ui.activity.ActivityLikeListItemBinder
import tech.quamerel.judourili.ui.activity.ActivitySentenceListItemBinder
import tech.quamerel.judourili.ui.ad.ActivityListDSPItemBinder
import tech.quamerel.judourili.ui.ad.DspCloseListener
import tech.quamerel.judourili.ui.base.BaseListFragment
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.BasePopDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.sentence.SentenceListItemContentView
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.FollowViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel

class UpdateFollowFragment : BaseListFragment(), SentenceListItemContentView.ContentClickListener,
    DspCloseListener, ActivityItemListener {

    /**
     * Optional tips banner at the top of the list; null until onCreateView finds it, or if the
     * layout lacks that view.
     */
    private var tipsLayout: ConstraintLayout? = null
    private var closeButton: ImageView? = null
    /**
     * Sequence number from GDTManager, passed to the ad binder and used again to resume, clear and
     * release this fragment's ads; it stays 0 until onViewCreated runs.
     */
    private var adId: Int = 0

    /**
     * The view models are scoped to this fragment and created on first use through the base
     * class's viewModelFactory.
     */
    private val followViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FollowViewModel::class.java)
    }

    private val sentenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SentenceViewModel::class.java)
    }

    private val reportViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ReportViewModel::class.java)
    }

    private val favouriteViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FavouriteViewModel::class.java)
    }

    /**
     * Picks one of three list states, then always replaces the adapter's items and redraws in
     * full. An empty list gets the shared emptyBean placeholder. A list holding only the
     * placeholder just ends load-more. A real list either starts load-more, or it stops or pauses
     * depending on getHasMore; for example, 20 activities with hasMore false and prepareLoadMore
     * false lead to stopLoadMore.
     */
    private fun updateListState(prepareLoadMore: Boolean) {
        if (items.size == 0) {
            items.add(emptyBean)
            emptyBean.checkEmpty(prepareLoadMore)
            refreshLayout?.finishLoadMore()
        } else if (items.size == 1 && items.last() is EmptyBean) {
            refreshLayout?.finishLoadMore()
        } else {
            if (prepareLoadMore) {
                refreshLayout?.startLoadMore()
            } else {
                if (!followViewModel.getHasMore()) {
                    refreshLayout?.stopLoadMore()
                } else {
                    refreshLayout?.pauseLoadMore()
                }
            }
        }

        adapter?.setItems(items)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Type-checks each element, so placeholders and other beans are skipped, and only activities
     * whose sentence is present and has this uuid match. If several match, the last one wins; a
     * null list or no match gives null.
     */
    private fun findActivityBySentenceUuid(data: MutableList<*>?, uuid: String): ActivityBean? {
        val filterList = data?.filter { it is ActivityBean && it.sentence != null && it.sentence!!.uuid == uuid }
        return if (filterList.isNullOrEmpty()) {
            null
        } else {
            filterList.last() as ActivityBean
        }
    }

    /**
     * A first page replaces the feed, while later pages append. A first page with no data leaves
     * the list empty, so updateListState puts the placeholder back.
     */
    private fun handleActivityResponse(response: Response<ActivityBean>) {
        if (response.isFirstPage()) {
            items.clear()
        }

        if (!response.data.isNullOrEmpty()) {
            if (items.isNotEmpty() && (items.last() is EmptyBean)) {
                // Index 0 is the placeholder here, because updateListState only inserts it into an
                // empty list, which leaves it as the only element.
                items.removeAt(0)
            }
            items.addAll(response.data!!)
        }
        // Passing false lets the next-page state follow getHasMore instead of forcing load-more.
        updateListState(false)
    }

    private fun showFollowTipsDialog() {
        // requireActivity throws when the fragment is detached, so the null check has to come
        // first.
        if (activity == null || requireActivity().isFinishing) {
            return
        }
        val popDialogBean = BasePopDialogBean().apply {
            title = StringUtils.getString(R.string.update_follow_tips_desc)
        }

        BasePopDialog(requireContext(), StringUtils.getString(R.string.update_follow_tips),
            listOf(popDialogBean), null, listOf(StringUtils.getString(R.string.i_know)), null).showDialog()
    }

    /**
     * The stored flag makes later onCreateView calls hide the banner at once instead of wiring its
     * listeners.
     */
    private fun hideFollowTips() {
        SPUtil.getInstance().isUpdateFollowTipsClosed = true
        tipsLayout?.visibility = View.GONE
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_update_follow_list
    }

    override fun isFullScreenEmpty(): Boolean {
        return true
    }

    /**
     * A single ActivityBean class maps to four binders, and ActivityItemClassSelector picks one
     * per item. The ad binder captures the adId value that is current at this call.
     */
    override fun setupList() {
        adapter!!.register(ActivityBean::class.java)
            .to(ActivityListDSPItemBinder(this, adId), ActivitySentenceListItemBinder(2, this),
                ActivityFollowListItemBinder(this), ActivityLikeListItemBinder(this))
            .withClassLinker(ActivityItemClassSelector.instance)

        super.setupList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The id is assigned before super.onViewCreated, so any base-class setup during that call
        // sees the new id rather than 0.
        adId = GDTManager.getInstance().nextSequence()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        tipsLayout = view?.findViewById(R.id.cl_update_follow_tips)
        // Click handlers are attached only while the banner has not been dismissed; otherwise the
        // banner is hidden straight away.
        if (!SPUtil.getInstance().isUpdateFollowTipsClosed) {
            closeButton = view?.findViewById(R.id.iv_update_follow_close)
            tipsLayout?.onClick {
                showFollowTipsDialog()
            }
            closeButton?.onClick {
                hideFollowTips()
            }
        } else {
            tipsLayout?.visibility = View.GONE
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both ad managers release the resources held under this fragment's id.
        CSJManager.getInstance().clearAds(adId)
        GDTManager.getInstance().releaseAds(adId)
    }

    override fun onResume() {
        super.onResume()
        GDTManager.getInstance().resumeAds(adId)
    }

    /**
     * Without a valid session the feed is cleared and no request is made. updateListState(true)
     * then inserts the placeholder and calls checkEmpty(true) on it. Every path ends the loading
     * view and the refresh indicator.
     */
    override fun requestData(firstLoad: Boolean, isRefresh: Boolean) {
        if (!UserSessionUtil.isSessionValid()) {
            items.clear()
            updateListState(true)
            showContent()
            refreshLayout?.refreshIfIdle()
            return
        }

        followViewModel.loadFollowing(isRefresh, object : ApiCallback<Response<ActivityBean>> {
            override fun onFailure(e: ApiException) {
                showContent()
                refreshLayout?.refreshIfIdle()
                // On failure the existing items are kept, and the list is set up as if another
                // page is expected.
                updateListState(true)
            }

            override fun onSuccess(data: Response<ActivityBean>) {
                showContent()
                refreshLayout?.refreshIfIdle()
                handleActivityResponse(data)
            }
        })
    }

    /**
     * The click handlers below open a detail screen only when the bean and its identifier are
     * present, and a null tap is ignored.
     */
    override fun onSentenceClicked(bean: SentenceBean?) {
        bean?.uuid?.let {
            JumpRouter.openSentenceDetail(requireActivity(), it, bean)
        }
    }

    override fun onAuthorClicked(bean: AuthorBean?) {
        bean?.id?.let {
            JumpRouter.openAuthorDetail(requireActivity(), bean.id.toString(), bean)
        }
    }

    override fun onPoemClicked(bean: PoemBean?) {
        bean?.id?.let {
            JumpRouter.openPoemDetail(requireActivity(), bean.id.toString(), bean)
        }
    }

    override fun onStatusClicked(bean: StatusBean?) {
        bean?.id?.let {
            JumpRouter.openStatusDetail(requireActivity(), bean.id.toString(), bean)
        }
    }

    override fun onBuzzwordClicked(bean: BuzzwordBean?) {
        bean?.id?.let {
            JumpRouter.openBuzzwordDetail(requireActivity(), bean.id.toString(), bean)
        }
    }

    override fun onDiaryClicked(bean: DiaryBean?) {
        bean?.let {
            JumpRouter.openDiaryDetail(requireActivity(), it.id.toString(), it)
        }
    }

    override fun onPostClicked(bean: PostBean?) {
        bean?.id?.let {
            JumpRouter.openPostDetail(requireActivity(), it.toString(), bean)
        }
    }

    /**
     * Only the uid string is passed for users, with no bean attached.
     */
    override fun onUserClicked(bean: UserBean?) {
        bean?.uid?.let {
            JumpRouter.openUserDetail(requireActivity(), it.toString())
        }
    }

    override fun onTagClick(bean: TagBean?) {
        bean?.id?.let {
            JumpRouter.openTagDetail(requireActivity(), it.toString(), bean)
        }
    }

    override fun onReferenceClicked(bean: ReferenceBean?) {
        bean?.id?.let {
            JumpRouter.openReferenceDetail(requireActivity(), it.toString(), bean)
        }
    }

    /**
     * The menu depends on isEditable being exactly true; a null flag gets the report menu.
     * Selections are matched by comparing the chosen text with the same string resources, so the
     * position is never used.
     */
    override fun onMoreClick(bean: SentenceBean?) {
        if (bean == null) {
            return
        }

        val array = if (bean.isEditable == true) {
            arrayOf(StringUtils.getString(R.string.edit), StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.errata), StringUtils.getString(R.string.delete))
        } else {
            arrayOf(StringUtils.getString(R.string.report), StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.errata))
        }

        if (activity == null || requireActivity().isFinishing) {
            return
        }
        ActionSheetDialog(requireActivity(), array).setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(text: String, position: Int) {
                // Edit checks run in order: login first, then the config flag that forbids
                // publishing (which shows its tips text), then the bind requirement, and only then
                // the editor opens.
                if (text == StringUtils.getString(R.string.edit)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(activity!!)
                    } else {
                        if (ConfigUtil.getInstance().config?.forbiddenPublish == true) {
                            ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenPublishTips!!)
                        } else if (ReviewPromptState.isBindRequired()) {
                            JumpRouter.showBindDialog(activity!!)
                        } else {
                            JumpRouter.openSentenceAddWith(activity!!, bean)
                        }
                    }
                } else if (text == StringUtils.getString(R.string.copy)) {
                    val content = bean.copyText
                    // An empty copyText gives a failure toast instead of copying an empty string.
                    if (content.isNotEmpty()) {
                        AppUtils.copyToClipboard(activity!!, "sentence", content)
                        ToastUtils.showShort(R.string.copy_success)
                    } else {
                        ToastUtils.showShort(R.string.copy_fail)
                    }
                } else if (text == StringUtils.getString(R.string.errata)) {
                    JumpRouter.openErrataRecords(activity!!, "sentence", bean.uuid)
                } else if (text == StringUtils.getString(R.string.delete)) {
                    // Delete needs a session, then a confirmation, and the request is sent only
                    // after the user confirms.
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(activity!!)
                        return
                    }

                    if (activity == null || activity!!.isFinishing) {
                        return
                    }
                    AlertViewDialog(activity!!, getString(R.string.tips),
                        getString(R.string.sentence_delete_tips), getString(R.string.cancel),
                        getString(R.string.confirm)).setListener(object : AlertViewDialog.AlertViewListener {
                        override fun onConfirm() {
                            // Both callbacks call showContent so the loading message is always
                            // cleared.
                            showLoadingMessage(R.string.deleting)
                            sentenceViewModel.delete(bean.uuid, object : ApiCallback<BlankBean> {
                                override fun onFailure(e: ApiException) {
                                    showContent()
                                }

                                override fun onSuccess(data: BlankBean) {
                                    showContent()

                                    // The list is not edited here. Instead, needRefreshMine is
                                    // flagged and a SENTENCE_HANDLE_MSG event carrying
                                    // deleteHandleMsg is posted.
                                    GlobalData.getInstanceLazy().needRefreshMine = true
                                    EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG,
                                        bean.deleteHandleMsg))
                                    ToastUtils.showShort(R.string.delete_sentence_success)
                                }
                            })
                        }
                    }).show()
                } else if (text == StringUtils.getString(R.string.report)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(activity!!)
                        return
                    }

                    // The flag makes the reason dialog appear at most once, even if onSuccess is
                    // called more than once. It is set before the dialog is built.
                    var valid = false
                    showLoadingMessage(R.string.loading)
                    reportViewModel.fetchReportReasons("sentence", object : ApiCallback<Response<String>> {
                        override fun onFailure(e: ApiException) {
                            showContent()
                        }

                        override fun onSuccess(data: Response<String>) {
                            showContent()
                            // Failures and empty reason lists just clear the loading message, and
                            // no dialog is shown.
                            if (!valid && !data.data.isNullOrEmpty()) {
                                if (activity == null || activity!!.isFinishing) {
                                    return
                                }
                                valid = true
                                ReportReasonDialog(activity!!, data.data!!.toTypedArray()).
                                setListener(object : ReportReasonDialog.ReportReasonListener {

                                    override fun onReasonSelected(text: String, position: Int) {
                                        // Choosing the cancel entry closes the dialog without
                                        // sending a report.
                                        if (text == StringUtils.getString(R.string.report_cancel)) {
                                            return
                                        }

                                        showLoadingMessage(R.string.reporting)
                                        reportViewModel.report("sentence", text, bean.uuid, object : ApiCallback<BlankBean> {
                                            override fun onFailure(e: ApiException) {
                                                showContent()
                                            }

                                            override fun onSuccess(data: BlankBean) {
                                                showContent()
                                                // Only a non-empty server message is shown, and
                                                // otherwise the report finishes silently.
                                                if (!data.message.isNullOrEmpty()) {
                                                    ToastUtils.showShort(data.message!!)
                                                }
                                            }
                                        })
                                    }

                                    override fun onCancel() {

                                    }
                                }).show()
                            }
                        }
                    })

                }
            }
        }).show()
    }

    // Applies a broadcast sentence change (favourite, delete, edit, collect) to the matching list item
    fun handleSentenceMsg(map: HashMap<String, String>?) {
        // The message needs both "uuid" and "type" to be applied. "success" is read with
        // toBoolean, so only "true" in any letter case counts, and a missing key means false.
        if (map == null) {
            return
        }
        if (!map.containsKey("uuid")) {
            return
        }
        val uuid = map["uuid"]
        if (!map.containsKey("type")) {
            return
        }
        val type = map["type"]
        val success = if (map.containsKey("success")) {
            map["success"]!!.toBoolean()
        } else {
            false
        }

        // Messages for sentences not in this feed are ignored. The `!!` cannot fail, because the
        // finder only matches activities with a sentence.
        val activityBean = findActivityBySentenceUuid(items, uuid!!) ?: return
        val sentence = activityBean.sentence!!
        // Each favourite branch treats success as confirming the state it names, and failure as
        // restoring the opposite state. For example, "favourite" with success false while
        // isFavourite is true turns it back off. The list is redrawn only when the flag actually
        // changes.
        when (type) {
            "not_favourite" -> {
                if (success) {
                    if (sentence.isFavourite == true) {
                        sentence.favouriteStateChanged(false)
                        adapter?.notifyDataSetChanged()
                    }
                } else if (sentence.isFavourite != true) {
                    sentence.favouriteStateChanged(true)
                    adapter?.notifyDataSetChanged()
                }
            }

            "favourite" -> {
                if (success) {
                    if (sentence.isFavourite != true) {
                        sentence.favouriteStateChanged(true)
                        adapter?.notifyDataSetChanged()
                    }
                } else if (sentence.isFavourite == true) {
                    sentence.favouriteStateChanged(false)
                    adapter?.notifyDataSetChanged()
                }
            }

            "delete" -> {
                // Removing the last activity empties the list, so updateListState brings back the
                // placeholder.
                items.remove(activityBean)
                updateListState(false)
            }

            "edit" -> {
                if (map.containsKey("data")) {
                    // The edited sentence arrives as JSON under "data". The old tags are copied
                    // onto it before it replaces the activity's sentence.
                    val newSentence = Gson().fromJson(map["data"], SentenceBean::class.java)
                    if (newSentence != null) {
                        newSentence.tags = sentence.tags
                        activityBean.sentence = newSentence
                        adapter?.notifyDataSetChanged()
                    }
                }
            }

            "collect" -> {
                if (success && map.containsKey("is_collected")) {
                    // parseBoolean gives false for a null value or any text other than "true".
                    sentence.isCollected = java.lang.Boolean.parseBoolean(map["is_collected"])
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onRetry() {
        // Does nothing when isBindPhone is true, and otherwise opens the member page with the
        // "badge_button" source.
        if (UserSessionUtil.isBindPhone()) {
            return
        }

        JumpRouter.openMember(requireActivity(), "badge_button")
    }

    override fun onClose() {
        // Shows a toast when isBindPhone is true, and otherwise opens the member page with the
        // "ad_button" source.
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
        } else {
            JumpRouter.openMember(requireActivity(), "ad_button")
        }
    }

    override fun onHandle(bean: SentenceBean?, action: Int) {
        if (bean == null) {
            return
        }

        // Action codes: 0 toggles favourite, 1 opens detail, 2 opens the collection chooser and 3
        // shares. Only 3 works without login, and any other value does nothing.
        when (action) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                    return
                }

                // The list is not changed here; FavouriteCallback reports the outcome as an event.
                // isFavourite is read right after the request is sent, to decide whether to show
                // the mark dialog.
                favouriteViewModel.toggleFavourite(bean.uuid, "sentence", FavouriteCallback(bean))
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

                // A missing uuid is passed as an empty string, and a missing collected flag as
                // false.
                JumpRouter.showCollectionChooser(parentFragmentManager, "sentence", bean.uuid ?: "",
                    bean.isCollected ?: false)
            }

            3 -> {
                JumpRouter.shareSentence(requireActivity(), bean)
            }
        }
    }

    /**
     * As a nested class, not an inner one, it holds no reference to the fragment. It posts
     * getFavouriteHandleMsg(false) on failure, and on success it also flags needRefreshMine before
     * posting getFavouriteHandleMsg(true).
     */
    class FavouriteCallback(val bean: SentenceBean): ApiCallback<FavouriteBean> {
        override fun onFailure(e: ApiException) {
            EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, bean.getFavouriteHandleMsg(false)))
        }

        override fun onSuccess(data: FavouriteBean) {
            GlobalData.getInstanceLazy().needRefreshMine = true
            EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, bean.getFavouriteHandleMsg(true)))
        }
    }

    /**
     * Chooses the binder for each ActivityBean, so every class returned must be one of those
     * registered in setupList. The ad flag is checked first, so an item with isAD true and
     * activityType 7 still uses the ad binder. Types 1–3 use the follow binder, 7–8 the sentence
     * binder, and every other type, including null, falls to the like binder.
     */
    private class ActivityItemClassSelector : ClassLinker<ActivityBean> {

        override fun index(position: Int, bean: ActivityBean): Class<out ItemViewBinder<ActivityBean, *>> {
            return when {
                bean.isAD == true -> {
                    ActivityListDSPItemBinder::class.java
                }

                bean.activityType == 1 || bean.activityType == 2 || bean.activityType == 3 -> {
                    ActivityFollowListItemBinder::class.java
                }

                bean.activityType == 7 || bean.activityType == 8 -> {
                    ActivitySentenceListItemBinder::class.java
                }

                else -> {
                    ActivityLikeListItemBinder::class.java
                }
            }
        }

        companion object {
            /**
             * One shared stateless instance is reused for every registration.
             */
            val instance = ActivityItemClassSelector()
        }
    }
}
