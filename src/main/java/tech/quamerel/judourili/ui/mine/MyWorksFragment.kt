/*
 * Shows one of three kinds of works in a single list: sentences, statuses or diaries, chosen by
 * the `type` resource id. requestData asks UserViewModel for a page of the chosen kind, applyItems
 * merges that page into the base class's shared `items` list, and updateLoadState picks the
 * placeholder and load-more state before handing `items` to the adapter. Click and action-sheet
 * callbacks from the item binders open screens, toggle favourites, change privacy, delete or
 * report, and post their outcomes as MessageEvents on EventBus. The handle*Event methods apply
 * string maps back onto `items` in place. Three ClassLinker classes send beans flagged as ads to
 * ad binders keyed by adPosition.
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
import java.util.Collections
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.DiaryBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.ad.DiaryListDSPItemBinder
import tech.quamerel.judourili.ui.ad.DspCloseListener
import tech.quamerel.judourili.ui.ad.SentenceListDSPItemBinder
import tech.quamerel.judourili.ui.ad.StatusListDSPItemBinder
import tech.quamerel.judourili.ui.base.BaseListFragment
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.diary.DiaryListItemBinder
import tech.quamerel.judourili.ui.sentence.SentenceListItemBinder
import tech.quamerel.judourili.ui.sentence.SentenceListItemContentView
import tech.quamerel.judourili.ui.status.StatusListItemBinder
import tech.quamerel.judourili.ui.status.StatusListItemContentView
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.viewmodel.DiaryViewModel
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel
import tech.quamerel.judourili.viewmodel.StatusViewModel
import tech.quamerel.judourili.viewmodel.UserViewModel

/**
 * Acts as the listener for every binder it registers, because `this` is passed into each binder
 * and into the ad close callback. The list content, the adapter and refreshLayout come from
 * BaseListFragment. This class only fills, edits and redraws `items`.
 */
class MyWorksFragment : BaseListFragment(),
    SentenceListItemContentView.ContentClickListener,
    StatusListItemContentView.OnStatusActionListener,
    DiaryListItemBinder.OnDiaryClickListener,
    DspCloseListener {

    /**
     * Holds a string resource id that works as a mode key. It is compared against R.string ids and
     * is never displayed. The default is the sentence mode. setType must be called before the
     * first requestData for another mode to be loaded.
     */
    private var type = R.string.sentence_collect

    /**
     * Each view model is created lazily on first use and scoped to this fragment through the base
     * class's viewModelFactory. mUserViewModel also supplies the `hasMore` flag that
     * updateLoadState reads, whatever kind of list is shown.
     */
    private val mUserViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(UserViewModel::class.java)
    }
    private val mSentenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SentenceViewModel::class.java)
    }
    private val mStatusViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(StatusViewModel::class.java)
    }
    private val mDiaryViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(DiaryViewModel::class.java)
    }
    private val mReportViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ReportViewModel::class.java)
    }
    private val mFavouriteViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FavouriteViewModel::class.java)
    }
    /**
     * The sentence placeholder image is returned for every mode, including the status and diary
     * lists.
     */
    override fun getPlaceholderImage(): Int = R.drawable.ic_placeholder_sentence

    /**
     * Chooses the empty-list message from the current mode. A type outside the three known ids
     * falls back to the base class text.
     */
    override val noDataText: String get() {
        return when (type) {
            R.string.sentence_collect -> {
                StringUtils.getString(R.string.works_no_sentence)
            }
            R.string.dynamic -> {
                StringUtils.getString(R.string.works_no_status)
            }
            R.string.diary -> {
                StringUtils.getString(R.string.works_no_diary)
            }
            else -> super.noDataText
        }
    }

    /**
     * Asks the base list to stretch its empty state over the whole screen rather than a single
     * row.
     */
    override fun isFullScreenEmpty() = true

    /**
     * Registers each bean class with a pair of binders: a normal one and an ad one. The class
     * linker then picks between them per item. The ad binders are built with the current
     * adPosition, so it must already be assigned when this runs; onViewCreated takes care of that
     * before it calls super.
     */
    override fun setupList() {
        // The adapter must exist when this method runs, because `!!` throws if it is still null.
        adapter!!.register(SentenceBean::class.java)
            .to(
                SentenceListItemBinder(0, this),
                SentenceListDSPItemBinder(this, adPosition),
            )
            .withClassLinker(SentenceTypeSelector())
        adapter!!.register(StatusBean::class.java)
            .to(
                StatusListItemBinder(0, this),
                StatusListDSPItemBinder(this, adPosition),
            )
            .withClassLinker(StatusTypeSelector())
        adapter!!.register(DiaryBean::class.java)
            .to(
                DiaryListItemBinder(2, this),
                DiaryListDSPItemBinder(this, adPosition),
            )
            .withClassLinker(DiaryTypeSelector())
        // The base setup runs only after all three bean types are registered with the adapter.
        super.setupList()
    }

    /**
     * Loads one page for the current mode. isRefresh tells the view model to start over, and on
     * success it tells applyItems to clear the list first. With no valid session, no request is
     * made: the list is emptied and shown with the placeholder. A `type` matching none of the
     * three ids falls through the `when`, so nothing is requested and no callback ever ends the
     * refresh.
     */
    override fun requestData(isFirstLoad: Boolean, isRefresh: Boolean) {
        if (!UserSessionUtil.isSessionValid()) {
            // A signed-out user sees no cached works. Clearing here makes updateLoadState add the
            // empty placeholder on the next line.
            items.clear()
            showContent()
            refreshLayout?.refreshIfIdle()
            // Passing true means an empty list gets the placeholder with checkEmpty(true), the
            // same flag the failure callbacks use.
            updateLoadState(true)
        } else {
            when (type) {
                R.string.sentence_collect -> {
                    mUserViewModel.loadSentenceFeed(
                        isRefresh,
                        object : ApiCallback<Response<SentenceBean>> {
                            // A failed load keeps whatever is already listed. If the list still
                            // has real entries, updateLoadState(true) calls startLoadMore instead
                            // of judging hasMore.
                            override fun onFailure(e: ApiException) {
                                showContent()
                                refreshLayout?.refreshIfIdle()
                                updateLoadState(true)
                            }

                            // `any.data` may be null or empty. applyItems treats both as "no new
                            // rows".
                            override fun onSuccess(any: Response<SentenceBean>) {
                                showContent()
                                refreshLayout?.refreshIfIdle()
                                applyItems(isRefresh, any.data)
                            }
                        })
                }
                R.string.dynamic -> {
                    mUserViewModel.loadStatusFeed(
                        isRefresh,
                        object : ApiCallback<Response<StatusBean>> {
                            // Same failure handling as the sentence branch, applied to the status
                            // feed.
                            override fun onFailure(e: ApiException) {
                                showContent()
                                refreshLayout?.refreshIfIdle()
                                updateLoadState(true)
                            }

                            // On success, only `data` from the response is used. Other response
                            // fields are ignored here.
                            override fun onSuccess(any: Response<StatusBean>) {
                                showContent()
                                refreshLayout?.refreshIfIdle()
                                applyItems(isRefresh, any.data)
                            }
                        })
                }
                R.string.diary -> {
                    mUserViewModel.loadDiaries(
                        isRefresh,
                        object : ApiCallback<Response<DiaryBean>> {
                            // Same failure handling as the other two modes, applied to the diary
                            // list.
                            override fun onFailure(e: ApiException) {
                                showContent()
                                refreshLayout?.refreshIfIdle()
                                updateLoadState(true)
                            }

                            // Diary pages are merged into `items` exactly like sentence and status
                            // pages.
                            override fun onSuccess(any: Response<DiaryBean>) {
                                showContent()
                                refreshLayout?.refreshIfIdle()
                                applyItems(isRefresh, any.data)
                            }
                        })
                }
            }
        }
    }

    /**
     * Merges one page into `items`. A refresh clears the list first. A non-empty page removes a
     * leading placeholder and appends its rows, while a null or empty page appends nothing. For
     * example, a refresh returning 0 rows leaves `items` empty, so updateLoadState(false) adds the
     * placeholder. A load-more page of 10 on a list of 20 gives 30 rows, after which hasMore
     * decides whether paging stops or pauses.
     */
    private fun applyItems(isRefresh: Boolean, items: List<Any>?) {
        if (isRefresh) {
            this.items.clear()
        }
        if (!items.isNullOrEmpty()) {
            // Only index 0 is checked. updateLoadState adds the placeholder only when the list is
            // empty, so it can only sit first and be the sole entry.
            if (this.items.isNotEmpty() && this.items.first() is EmptyBean) {
                this.items.removeAt(0)
            }
            this.items.addAll(items)
        }
        updateLoadState(false)
    }

    /**
     * Settles the list's final shape and the refresh layout's load-more state, then pushes `items`
     * to the adapter. There are three cases: an empty list gets the shared emptyBean; a list
     * holding only the placeholder is left as is; a list with real rows chooses its paging state
     * from shouldAddEmpty and then hasMore.
     */
    private fun updateLoadState(shouldAddEmpty: Boolean) {
        if (items.isEmpty()) {
            // emptyBean is a single shared instance. Because it is added only to an empty list, a
            // later call sees size 1 and takes the next branch instead of adding a second one.
            items.add(emptyBean)
            emptyBean.checkEmpty(shouldAddEmpty)
            refreshLayout?.finishLoadMore()
        } else if (items.size == 1 && items.first() is EmptyBean) {
            refreshLayout?.finishLoadMore()
        } else {
            // True comes from the failure paths and the signed-out path. Real rows plus a failed
            // page restart load-more rather than ending it.
            if (shouldAddEmpty) {
                refreshLayout?.startLoadMore()
            } else {
                // hasMore is read from mUserViewModel even after a local delete event, so paging
                // follows the last page the view model loaded.
                if (!mUserViewModel.hasMore) {
                    refreshLayout?.stopLoadMore()
                } else {
                    refreshLayout?.pauseLoadMore()
                }
            }

        }
        // The adapter gets the same list object every time, followed by a full redraw. Any change
        // to `items` needs a notify call to become visible.
        adapter?.setItems(items)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Only stores the mode. Nothing reloads here, so the caller decides when requestData runs with
     * the new value.
     */
    fun setType(targetType: Int) {
        this.type = targetType
    }

    /**
     * Applies a sentence event map onto a listed sentence, looked up by the "uuid" key. "type"
     * names the action. "success" counts as true only when its value reads "true", ignoring case;
     * if the key is missing, it counts as false. A missing key returns early. An unknown uuid or
     * type changes nothing. Every branch calls notify only when a value really changes, except
     * "edit", which always redraws after a successful parse.
     */
    fun handleSentenceEvent(data: HashMap<String, String>?) {
        data?.run {
            // `run` is inline, so this `return` leaves handleSentenceEvent itself, not just the
            // lambda.
            if (!containsKey("uuid")) return
            val uuid = this["uuid"]
            if (!containsKey("type")) return
            // This local `type` shadows the fragment's `type` field for the rest of the block. The
            // `when` below reads the event action, not the list mode.
            val type = this["type"]
            val isSuccess = if (containsKey("success")) {
                this["success"]!!.toBoolean()
            } else false
            // The lookup goes by uuid through SentenceBean.findByUuid over the mixed `items` list.
            val existBean = SentenceBean.findByUuid(items, uuid!!)
            if (existBean != null && type != null) {
                when (type) {
                    "favourite" -> {
                        // For "favourite", success sets the bean to favourite, and failure makes
                        // sure it is not. A null isFavourite counts as not favourite. For example,
                        // a bean showing favourite plus success=false is set back to false and
                        // redrawn.
                        if (isSuccess) {
                            if (existBean.isFavourite != true) {
                                existBean.favouriteStateChanged(true)
                                adapter?.notifyDataSetChanged()
                            }
                        } else {
                            if (existBean.isFavourite == true) {
                                existBean.favouriteStateChanged(false)
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    "not_favourite" -> {
                        // The mirror of "favourite": success clears the flag, and failure makes
                        // sure it is set again.
                        if (isSuccess) {
                            if (existBean.isFavourite == true) {
                                existBean.favouriteStateChanged(false)
                                adapter?.notifyDataSetChanged()
                            }
                        } else {
                            if (existBean.isFavourite != true) {
                                existBean.favouriteStateChanged(true)
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    "delete" -> {
                        // Removing the last real row leaves `items` empty, so updateLoadState adds
                        // the placeholder and finishes load-more.
                        items.remove(existBean)
                        updateLoadState(false)
                    }
                    "edit" -> {
                        if (containsKey("data")) {
                            // "data" carries a whole sentence as JSON, parsed with Gson. The new
                            // bean keeps the old bean's tags, replacing whatever tags the JSON
                            // held. Collections.replaceAll swaps every element equal to the old
                            // bean by `equals`, not only the first one.
                            val sentenceBean =
                                Gson().fromJson(this["data"], SentenceBean::class.java)
                            if (sentenceBean != null) {
                                sentenceBean.tags = existBean.tags
                                Collections.replaceAll(items, existBean, sentenceBean)
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    "collect" -> {
                        if (isSuccess) {
                            if (containsKey("is_collected")) {
                                // Collection state changes only after success, and only when
                                // "is_collected" is present. A null value reads as false through
                                // Kotlin's String?.toBoolean().
                                existBean.isCollected = this["is_collected"].toBoolean()
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The status version of handleSentenceEvent, keyed by "id". It adds "public" and "private"
     * branches that set isPrivate. StatusBean.findNonAdById skips ad entries, so an event can
     * never change an ad row.
     */
    fun handleStatusEvent(data: HashMap<String, String>?) {
        data?.run {
            if (!containsKey("id")) return
            val id = this["id"]
            if (!containsKey("type")) return
            val type = this["type"]
            val isSuccess = if (containsKey("success")) {
                this["success"]!!.toBoolean()
            } else false
            // `id!!` does not fail here, because the map's value type is non-null String and the
            // key was checked above.
            val existBean = StatusBean.findNonAdById(items, id!!)
            if (existBean != null && type != null) {
                when (type) {
                    "favourite" -> {
                        // Same favourite rule as for sentences: success applies the named state,
                        // failure restores its opposite, and null counts as not favourite.
                        if (isSuccess) {
                            if (existBean.isFavourite != true) {
                                existBean.favouriteStateChanged(true)
                                adapter?.notifyDataSetChanged()
                            }
                        } else {
                            if (existBean.isFavourite == true) {
                                existBean.favouriteStateChanged(false)
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    "not_favourite" -> {
                        if (isSuccess) {
                            if (existBean.isFavourite == true) {
                                existBean.favouriteStateChanged(false)
                                adapter?.notifyDataSetChanged()
                            }
                        } else {
                            if (existBean.isFavourite != true) {
                                existBean.favouriteStateChanged(true)
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    "delete" -> {
                        items.remove(existBean)
                        updateLoadState(false)
                    }
                    "edit" -> {
                        if (containsKey("data")) {
                            // Unlike the sentence edit, the parsed status replaces the old one as
                            // it is, tags included.
                            val statusBean = Gson().fromJson(this["data"], StatusBean::class.java)
                            if (statusBean != null) {
                                Collections.replaceAll(items, existBean, statusBean)
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    "public" -> {
                        // For "public", success makes the status public, and failure keeps or
                        // restores it as private. A null isPrivate counts as public. For example,
                        // isPrivate=true with success=true sets it to false and redraws.
                        if (isSuccess) {
                            if (existBean.isPrivate == true) {
                                existBean.isPrivate = false
                                adapter?.notifyDataSetChanged()
                            }
                        } else {
                            if (existBean.isPrivate != true) {
                                existBean.isPrivate = true
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    "private" -> {
                        // For "private", success makes it private, and failure keeps or restores
                        // it as public.
                        if (isSuccess) {
                            if (existBean.isPrivate != true) {
                                existBean.isPrivate = true
                                adapter?.notifyDataSetChanged()
                            }
                        } else {
                            if (existBean.isPrivate == true) {
                                existBean.isPrivate = false
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The diary version, keyed by "id" through DiaryBean.findById. It has no favourite or collect
     * branches, so "success" matters only for the two privacy actions.
     */
    fun handleDiaryEvent(data: HashMap<String, String>?) {
        data?.run {
            if (!containsKey("id")) return
            val id = this["id"]
            if (!containsKey("type")) return
            val type = this["type"]
            val isSuccess = if (containsKey("success")) {
                this["success"]!!.toBoolean()
            } else false
            val existBean = DiaryBean.findById(items, id!!)
            if (existBean != null && type != null) {
                when (type) {
                    "delete" -> {
                        items.remove(existBean)
                        updateLoadState(false)
                    }
                    "edit" -> {
                        if (containsKey("data")) {
                            val diaryBean = Gson().fromJson(this["data"], DiaryBean::class.java)
                            if (diaryBean != null) {
                                // The parsed diary replaces every equal entry as it is. A null
                                // parse result leaves the list untouched.
                                Collections.replaceAll(items, existBean, diaryBean)
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    "public" -> {
                        // Same privacy rule as statuses: success applies the named visibility, and
                        // failure restores the other one.
                        if (isSuccess) {
                            if (existBean.isPrivate == true) {
                                existBean.isPrivate = false
                                adapter?.notifyDataSetChanged()
                            }
                        } else {
                            if (existBean.isPrivate != true) {
                                existBean.isPrivate = true
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    "private" -> {
                        if (isSuccess) {
                            if (existBean.isPrivate != true) {
                                existBean.isPrivate = true
                                adapter?.notifyDataSetChanged()
                            }
                        } else {
                            if (existBean.isPrivate == true) {
                                existBean.isPrivate = false
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the new visibility on the bean and redraws before the request is sent, so the row
     * changes at once. The outcome is reported only through a STATUS_HANDLE_MSG event built by
     * getPrivacyHandleMsg, with true on success and false on failure. A null id is sent as "0".
     */
    private fun updateStatusPrivacy(statusBean: StatusBean, isPrivate: Boolean) {
        statusBean.isPrivate = isPrivate
        adapter?.notifyDataSetChanged()
        mStatusViewModel.updatePrivacy(
            (statusBean.id ?: 0L).toString(),
            isPrivate,
            object : ApiCallback<StatusBean> {
                override fun onFailure(e: ApiException) {
                    EventBus.getDefault().post(
                        MessageEvent(
                            MessageType.STATUS_HANDLE_MSG,
                            statusBean.getPrivacyHandleMsg(false)
                        )
                    )
                }

                override fun onSuccess(any: StatusBean) {
                    // Only success marks the square as needing a refresh. A failure posts its
                    // message and leaves the flag alone.
                    GlobalData.instance.needRefreshSquare = true
                    EventBus.getDefault().post(
                        MessageEvent(
                            MessageType.STATUS_HANDLE_MSG,
                            statusBean.getPrivacyHandleMsg(true)
                        )
                    )
                }
            })
    }

    /**
     * The diary counterpart of updateStatusPrivacy. It changes the row at once, reports through
     * DIARY_HANDLE_MSG, and sends a null id as "0".
     */
    private fun updateDiaryPrivacy(diaryBean: DiaryBean, isPrivate: Boolean) {
        diaryBean.isPrivate = isPrivate
        adapter?.notifyDataSetChanged()
        mDiaryViewModel.updatePrivacy(
            (diaryBean.id ?: 0L).toString(),
            isPrivate,
            object : ApiCallback<DiaryBean> {
                override fun onFailure(e: ApiException) {
                    EventBus.getDefault().post(
                        MessageEvent(
                            MessageType.DIARY_HANDLE_MSG,
                            diaryBean.getPrivacyHandleMsg(false)
                        )
                    )
                }

                override fun onSuccess(any: DiaryBean) {
                    // Success sets needRefreshDiary, not needRefreshSquare as the status path
                    // does.
                    GlobalData.instance.needRefreshDiary = true
                    EventBus.getDefault().post(
                        MessageEvent(
                            MessageType.DIARY_HANDLE_MSG,
                            diaryBean.getPrivacyHandleMsg(true)
                        )
                    )
                }
            })
    }

    /**
     * Sends a diary report with the chosen reason title. Picking the reason whose text equals
     * report_cancel aborts before any loading message. Both callbacks hide the loading view. A
     * non-empty server message is shown as a toast, and a failure shows nothing more.
     */
    private fun submitReport(type: String, id: String) {
        if (type == StringUtils.getString(R.string.report_cancel)) return
        showLoadingMessage(R.string.reporting)
        mReportViewModel.report(
            "diary",
            type,
            id,
            object : ApiCallback<BlankBean> {
                override fun onFailure(e: ApiException) {
                    showContent()
                }

                override fun onSuccess(any: BlankBean) {
                    showContent()
                    val message = any.message
                    if (!message.isNullOrEmpty()) {
                        ToastUtils.showShort(message)
                    }
                }
            })

    }

    /**
     * Fetches the diary report reasons and then shows them in a dialog. A selection goes to
     * submitReport with the diary id, or "0" when the id is null.
     */
    private fun showDiaryReportOptions(diaryBean: DiaryBean?) {
        if (diaryBean == null) return
        // Keeps the reason dialog from being shown more than once
        var showed = false
        // The loading view is cleared in both callbacks, including when no dialog follows.
        showLoadingMessage(R.string.loading)
        val model = mReportViewModel
        model.fetchReportReasons("diary", object : ApiCallback<Response<String>> {
            override fun onFailure(e: ApiException) {
                showContent()
            }

            override fun onSuccess(any: Response<String>) {
                showContent()
                if (!showed) {
                    val types = any.data
                    // A null or empty reason list, or an activity that is gone or finishing, just
                    // leaves the loading view hidden and shows no dialog.
                    if (!types.isNullOrEmpty() && activity != null && !requireActivity().isFinishing) {
                        showed = true
                        ReportReasonDialog(requireContext(), types.toTypedArray())
                            .setListener(object : ReportReasonDialog.ReportReasonListener {
                                override fun onReasonSelected(title: String, position: Int) {
                                    submitReport(title, (diaryBean.id ?: 0L).toString())
                                }

                                // Cancelling the reason dialog does nothing; no report is sent.
                                override fun onCancel() {
                                }
                            })
                            .show()
                    }
                }
            }
        })
    }

    /**
     * Asks for confirmation before deleting a diary. The request runs only from onConfirm. On
     * success it marks the "mine" data for refresh and posts the bean's delete message. This
     * method does not edit `items` itself. Nothing is shown while the activity is missing or
     * finishing.
     */
    private fun showDiaryDeleteDialog(diaryBean: DiaryBean) {
        if (activity != null && !requireActivity().isFinishing) {
            AlertViewDialog(
                requireContext(),
                getString(R.string.tips),
                getString(R.string.diary_delete_tips),
                getString(R.string.cancel),
                getString(R.string.confirm)
            )
                .setListener(object : AlertViewDialog.AlertViewListener {
                    override fun onConfirm() {
                        showLoadingMessage(R.string.deleting)
                        mDiaryViewModel.delete(
                            (diaryBean.id ?: 0L).toString(),
                            object : ApiCallback<BlankBean> {
                                override fun onFailure(e: ApiException) {
                                    // A failed delete only hides the loading view; the row and the
                                    // flags stay as they were.
                                    showContent()
                                }

                                override fun onSuccess(any: BlankBean) {
                                    showContent()
                                    GlobalData.instance.needRefreshMine = true
                                    EventBus.getDefault().post(
                                        MessageEvent(
                                            MessageType.DIARY_HANDLE_MSG,
                                            diaryBean.deleteHandleMsg
                                        )
                                    )
                                    ToastUtils.showShort(R.string.delete_diary_success)
                                }
                            })
                    }
                })
                .show()
        }
    }

    override fun onAuthorClicked(bean: AuthorBean?) {
        // Inside `run`, the receiver is the author id, so `toString()` turns that id into the
        // route argument. A null bean or id opens nothing.
        bean?.id?.run {
            JumpRouter.openAuthorDetail(requireActivity(), toString(), bean)
        }
    }

    override fun onReferenceClicked(bean: ReferenceBean?) {
        // Same pattern as the author link: the reference id becomes the route argument, and a null
        // skips navigation.
        bean?.id?.run {
            JumpRouter.openReferenceDetail(requireActivity(), toString(), bean)
        }
    }

    override fun onSentenceClicked(bean: SentenceBean?) {
        // Here `this` is the uuid string itself, passed through unchanged.
        bean?.uuid?.run {
            JumpRouter.openSentenceDetail(requireActivity(), this, bean)
        }
    }

    /**
     * Handles a sentence's action row by position: 0 favourite, 1 comment, 2 collect, 3 share. Any
     * other position does nothing. The first three send a signed-out user to login instead of
     * acting, while sharing works without a session.
     */
    override fun onHandle(sentenceBean: SentenceBean?, position: Int) {
        if (sentenceBean == null) return
        if (position == 0) {        // Favourite
            if (!UserSessionUtil.isSessionValid()) {
                JumpRouter.openLogin(requireActivity())
                return
            }
            // The favourite is toggled on the server and the result is posted as
            // SENTENCE_HANDLE_MSG. Success also marks the "mine" data for refresh. This method
            // does not change isFavourite itself.
            mFavouriteViewModel.toggleFavourite(
                sentenceBean.uuid,
                "sentence",
                object : ApiCallback<FavouriteBean> {
                    override fun onFailure(e: ApiException) {
                        EventBus.getDefault().post(
                            MessageEvent(
                                MessageType.SENTENCE_HANDLE_MSG,
                                sentenceBean.getFavouriteHandleMsg(false)
                            )
                        )
                    }

                    override fun onSuccess(any: FavouriteBean) {
                        GlobalData.instance.needRefreshMine = true
                        EventBus.getDefault().post(
                            MessageEvent(
                                MessageType.SENTENCE_HANDLE_MSG,
                                sentenceBean.getFavouriteHandleMsg(true)
                            )
                        )
                    }
                })
            // isFavourite is read right after the request is started, not inside its callback, so
            // it reflects whatever state the bean has at that moment.
            if (sentenceBean.isFavourite == true) {
                JumpRouter.showMarkDialogIfNeeded(requireActivity(), true)
            }
        } else if (position == 1) { // Comment
            if (!UserSessionUtil.isSessionValid()) {
                JumpRouter.openLogin(requireActivity())
                return
            }
            JumpRouter.openSentenceDetail(requireActivity(), sentenceBean.uuid, sentenceBean)
        } else if (position == 2) { // Collect
            if (!UserSessionUtil.isSessionValid()) {
                JumpRouter.openLogin(requireActivity())
                return
            }
            // A missing uuid is passed as "" and a missing collected flag as false, so the chooser
            // always gets non-null values.
            JumpRouter.showCollectionChooser(
                parentFragmentManager,
                "sentence",
                sentenceBean.uuid ?: "",
                sentenceBean.isCollected ?: false
            )
        } else if (position == 3) { // Share
            JumpRouter.shareSentence(requireActivity(), sentenceBean)
        }
    }

    /**
     * Builds the status action sheet. An editable status offers copy, delete and a privacy switch
     * labelled from its current state; any other status offers report and copy. The chosen title
     * is matched against the same string resources, so two actions with identical text would all
     * run the first matching branch.
     */
    override fun onMoreClick(statusBean: StatusBean?) {
        if (statusBean == null) return
        val actions = if (statusBean.isEditable == true) {
            arrayOf(
                StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.delete),
                StringUtils.getString(
                    if (statusBean.isPrivate == true) {
                        R.string.set_public
                    } else {
                        R.string.set_private
                    }
                )
            )
        } else {
            arrayOf(
                StringUtils.getString(R.string.report),
                StringUtils.getString(R.string.copy)
            )
        }
        if (activity != null && !requireActivity().isFinishing) {
            ActionSheetDialog(requireContext(), actions)
                .setListener(object : ActionSheetDialog.ActionSheetListener {
                    // A `return` inside this listener ends only onItemSelected, closing that
                    // action without touching the rest of the fragment.
                    override fun onItemSelected(title: String, position: Int) {
                        when (title) {
                            StringUtils.getString(R.string.report) -> {
                                if (!UserSessionUtil.isSessionValid()) {
                                    JumpRouter.openLogin(requireActivity())
                                    return
                                }
                                // Each report tap gets its own `showed` flag, captured by the
                                // callback below, so at most one reason dialog opens per fetch.
                                var showed = false
                                showLoadingMessage(R.string.loading)
                                mReportViewModel.fetchReportReasons(
                                    "status",
                                    object : ApiCallback<Response<String>> {
                                        override fun onFailure(e: ApiException) {
                                            showContent()
                                        }

                                        override fun onSuccess(any: Response<String>) {
                                            showContent()
                                            if (!showed) {
                                                val types = any.data
                                                // The reason dialog needs a non-empty reason list
                                                // and an activity that is still alive; otherwise the
                                                // fetch just ends quietly.
                                                if (!types.isNullOrEmpty() && activity != null && !requireActivity().isFinishing) {
                                                    showed = true
                                                    ReportReasonDialog(
                                                        requireContext(),
                                                        types.toTypedArray()
                                                    )
                                                        .setListener(object :
                                                            ReportReasonDialog.ReportReasonListener {
                                                            override fun onReasonSelected(
                                                                title: String,
                                                                position: Int
                                                            ) {
                                                                // Same cancel check as submitReport, inlined because
                                                                // this report uses the "status" kind and the status
                                                                // id.
                                                                if (title == StringUtils.getString(R.string.report_cancel)) return
                                                                showLoadingMessage(R.string.reporting)
                                                                mReportViewModel.report(
                                                                    "status",
                                                                    title,
                                                                    (statusBean.id ?: 0L).toString(),
                                                                    object : ApiCallback<BlankBean> {
                                                                        override fun onFailure(
                                                                            e: ApiException
                                                                        ) {
                                                                            showContent()
                                                                        }

                                                                        override fun onSuccess(
                                                                            any: BlankBean
                                                                        ) {
                                                                            showContent()
                                                                            val message =
                                                                                any.message
                                                                            if (!message.isNullOrEmpty()) {
                                                                                ToastUtils.showShort(
                                                                                    message
                                                                                )
                                                                            }
                                                                        }
                                                                    })
                                                            }

                                                            override fun onCancel() {
                                                            }
                                                        })
                                                        .show()
                                                }
                                            }
                                        }
                                    })

                            }
                            StringUtils.getString(R.string.set_private) -> {
                                if (!UserSessionUtil.isSessionValid()) {
                                    JumpRouter.openLogin(requireActivity())
                                    return
                                }
                                // Runs only after the session check; the row flips to private
                                // immediately through updateStatusPrivacy.
                                updateStatusPrivacy(statusBean, true)
                            }
                            StringUtils.getString(R.string.set_public) -> {
                                if (!UserSessionUtil.isSessionValid()) {
                                    JumpRouter.openLogin(requireActivity())
                                    return
                                }
                                updateStatusPrivacy(statusBean, false)
                            }
                            StringUtils.getString(R.string.delete) -> {
                                if (!UserSessionUtil.isSessionValid()) {
                                    JumpRouter.openLogin(requireActivity())
                                    return
                                }
                                // Delete opens a confirmation dialog; the server call waits for
                                // onConfirm.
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
                                                mStatusViewModel.delete(
                                                    (statusBean.id ?: 0L).toString(),
                                                    object : ApiCallback<BlankBean> {
                                                        override fun onFailure(e: ApiException) {
                                                            showContent()
                                                        }

                                                        override fun onSuccess(any: BlankBean) {
                                                            showContent()
                                                            // Success marks the "mine" data for refresh, then
                                                            // posts the bean's delete message and toasts
                                                            // success.
                                                            GlobalData.instance.needRefreshMine =
                                                                true
                                                            EventBus.getDefault().post(
                                                                MessageEvent(
                                                                    MessageType.STATUS_HANDLE_MSG,
                                                                    statusBean.deleteHandleMsg
                                                                )
                                                            )
                                                            ToastUtils.showShort(R.string.delete_status_success)
                                                        }
                                                    })
                                            }
                                        })
                                        .show()
                                }
                            }
                            StringUtils.getString(R.string.copy) -> {
                                // Only non-empty copyText goes to the clipboard; an empty one
                                // shows the failure toast instead.
                                val status = statusBean.copyText
                                if (status.isNotEmpty()) {
                                    AppUtils.copyToClipboard(
                                        requireContext(),
                                        "status",
                                        status
                                    )
                                    ToastUtils.showShort(R.string.copy_success)
                                } else {
                                    ToastUtils.showShort(R.string.copy_fail)
                                }
                            }
                        }
                    }
                })
                .show()
        }
    }

    /**
     * Handles a status action row by index: 0 favourite, 1 comment, 3 share. Index 2 and any other
     * value have no branch and do nothing. Favourite and comment need a valid session, while share
     * does not.
     */
    override fun onHandleAction(bean: StatusBean?, index: Int) {
        if (bean == null) return
        when (index) {
            0 -> { // favourite
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                    return
                }
                // A null status id is sent as "0". Success marks the "mine" data for refresh and
                // posts STATUS_HANDLE_MSG with true, and failure posts it with false.
                mFavouriteViewModel.toggleFavourite(
                    (bean.id ?: 0L).toString(),
                    "status",
                    object : ApiCallback<FavouriteBean> {
                        override fun onFailure(e: ApiException) {
                            EventBus.getDefault().post(
                                MessageEvent(
                                    MessageType.STATUS_HANDLE_MSG,
                                    bean.getFavouriteHandleMsg(false)
                                )
                            )
                        }

                        override fun onSuccess(any: FavouriteBean) {
                            GlobalData.instance.needRefreshMine = true
                            EventBus.getDefault().post(
                                MessageEvent(
                                    MessageType.STATUS_HANDLE_MSG,
                                    bean.getFavouriteHandleMsg(true)
                                )
                            )
                        }
                    })
                // As in onHandle, the flag is read right after the request starts, not in its
                // callback.
                if (bean.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(requireActivity(), true)
                }
            }
            1 -> { // comment
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                    return
                }
                JumpRouter.openStatusDetail(requireActivity(), (bean.id ?: 0L).toString(), bean)
            }
            3 -> { // share
                JumpRouter.shareStatus(requireActivity(), bean)
            }
        }
    }

    override fun onContainerClick(bean: StatusBean?) {
        // The status id becomes the route argument for the detail screen. A null bean or id does
        // nothing.
        bean?.id?.run {
            JumpRouter.openStatusDetail(requireActivity(), toString(), bean)
        }
    }

    override fun onTagClick(bean: TagBean?) {
        // Tag taps open the tag detail by id and are ignored when the id is null.
        bean?.id?.run {
            JumpRouter.openTagDetail(requireActivity(), toString(), bean)
        }
    }

    override fun onUserClicked(author: UserBean?) {
        // Uses `uid`, not an `id` field. Only the uid string is passed on, not the bean.
        author?.uid?.run {
            JumpRouter.openUserDetail(requireActivity(), toString())
        }
    }

    /**
     * Builds the diary action sheet. isDeleteable decides between the owner's actions (edit,
     * delete, privacy switch) and report alone. Every action checks the session first. Edit also
     * requires isEditable and passes the publish-ban and bind checks before the editor opens.
     */
    override fun onMoreClick(bean: DiaryBean?) {
        if (bean == null) return
        val actions = if (bean.isDeleteable == true) {
            arrayOf(
                StringUtils.getString(R.string.edit),
                StringUtils.getString(R.string.delete),
                StringUtils.getString(
                    if (bean.isPrivate == true) {
                        R.string.set_public
                    } else {
                        R.string.set_private
                    }
                )
            )
        } else {
            arrayOf(
                StringUtils.getString(R.string.report)
            )
        }
        if (activity != null && !requireActivity().isFinishing) {
            ActionSheetDialog(requireContext(), actions)
                .setListener(object : ActionSheetDialog.ActionSheetListener {
                    override fun onItemSelected(title: String, position: Int) {
                        when (title) {
                            StringUtils.getString(R.string.report) -> {
                                if (!UserSessionUtil.isSessionValid()) {
                                    JumpRouter.openLogin(requireActivity())
                                    return
                                }
                                // Reporting is delegated to showDiaryReportOptions, which fetches
                                // reasons and submits the report.
                                showDiaryReportOptions(bean)
                            }
                            StringUtils.getString(R.string.set_private) -> {
                                if (!UserSessionUtil.isSessionValid()) {
                                    JumpRouter.openLogin(requireActivity())
                                    return
                                }
                                updateDiaryPrivacy(bean, true)
                            }
                            StringUtils.getString(R.string.set_public) -> {
                                if (!UserSessionUtil.isSessionValid()) {
                                    JumpRouter.openLogin(requireActivity())
                                    return
                                }
                                updateDiaryPrivacy(bean, false)
                            }
                            StringUtils.getString(R.string.delete) -> {
                                if (!UserSessionUtil.isSessionValid()) {
                                    JumpRouter.openLogin(requireActivity())
                                    return
                                }
                                showDiaryDeleteDialog(bean)
                            }
                            StringUtils.getString(R.string.edit) -> {
                                if (!UserSessionUtil.isSessionValid()) {
                                    JumpRouter.openLogin(requireActivity())
                                    return
                                }
                                // A deletable diary can still refuse editing: isEditable false
                                // shows the can't-edit toast.
                                if (bean.isEditable == true) {
                                    val config = ConfigUtil.getInstance().config
                                    // When publishing is banned, the tips text is shown and the
                                    // editor stays closed. That text must be non-null whenever
                                    // forbiddenPublish is true, since `!!` throws otherwise.
                                    if (config?.forbiddenPublish == true) {
                                        ToastUtils.showShort(config.forbiddenPublishTips!!)
                                        return
                                    }
                                    // An account that needs binding gets the bind dialog, and the
                                    // editor does not open.
                                    if (ReviewPromptState.isBindRequired()) {
                                        JumpRouter.showBindDialog(requireActivity())
                                        return
                                    }
                                    JumpRouter.openDiaryAddWithDiary(requireActivity(), bean)
                                } else {
                                    ToastUtils.showShort(R.string.diary_can_not_edit)
                                }
                            }
                        }
                    }
                })
                .show()
        }
    }

    /**
     * Builds the sentence action sheet. An editable sentence gets edit, copy, errata and delete;
     * any other gets report, copy and errata. Report, delete and edit need a session, while copy
     * and errata do not. Matching by title works the same way as in the status sheet.
     */
    override fun onMoreClick(sentenceBean: SentenceBean?) {
        if (sentenceBean == null) return
        val actions = if (sentenceBean.isEditable == true) {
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
        if (activity != null && !requireActivity().isFinishing) {
            ActionSheetDialog(requireContext(), actions)
                .setListener(object : ActionSheetDialog.ActionSheetListener {
                    override fun onItemSelected(title: String, position: Int) {
                        when (title) {
                            StringUtils.getString(R.string.report) -> {
                                if (!UserSessionUtil.isSessionValid()) {
                                    JumpRouter.openLogin(requireActivity())
                                    return
                                }
                                // A fresh `showed` flag for this tap keeps the reason dialog from
                                // opening twice for one fetch.
                                var showed = false
                                showLoadingMessage(R.string.loading)
                                mReportViewModel.fetchReportReasons(
                                    "sentence",
                                    object : ApiCallback<Response<String>> {
                                        override fun onFailure(e: ApiException) {
                                            showContent()
                                        }

                                        override fun onSuccess(any: Response<String>) {
                                            showContent()
                                            if (!showed) {
                                                val types = any.data
                                                if (!types.isNullOrEmpty() && activity != null && !requireActivity().isFinishing) {
                                                    showed = true
                                                    ReportReasonDialog(
                                                        requireContext(),
                                                        types.toTypedArray()
                                                    )
                                                        .setListener(object :
                                                            ReportReasonDialog.ReportReasonListener {
                                                            override fun onReasonSelected(
                                                                title: String,
                                                                position: Int
                                                            ) {
                                                                // Choosing the cancel reason stops here, before any
                                                                // loading view or request.
                                                                if (title == StringUtils.getString(R.string.report_cancel)) return
                                                                showLoadingMessage(R.string.reporting)
                                                                // The sentence is reported by uuid, not by a numeric
                                                                // id.
                                                                mReportViewModel.report(
                                                                    "sentence",
                                                                    title,
                                                                    sentenceBean.uuid,
                                                                    object : ApiCallback<BlankBean> {
                                                                        override fun onFailure(
                                                                            e: ApiException
                                                                        ) {
                                                                            showContent()
                                                                        }

                                                                        override fun onSuccess(
                                                                            any: BlankBean
                                                                        ) {
                                                                            showContent()
                                                                            val message =
                                                                                any.message
                                                                            if (!message.isNullOrEmpty()) {
                                                                                ToastUtils.showShort(
                                                                                    message
                                                                                )
                                                                            }
                                                                        }
                                                                    })
                                                            }

                                                            override fun onCancel() {
                                                            }
                                                        })
                                                        .show()
                                                }
                                            }
                                        }
                                    }
                                )
                            }
                            StringUtils.getString(R.string.delete) -> {
                                if (!UserSessionUtil.isSessionValid()) {
                                    JumpRouter.openLogin(requireActivity())
                                    return
                                }
                                // The delete confirmation appears only while the activity is
                                // alive; the request runs from onConfirm.
                                if (activity != null && !requireActivity().isFinishing) {
                                    AlertViewDialog(
                                        requireContext(),
                                        getString(R.string.tips),
                                        getString(R.string.sentence_delete_tips),
                                        getString(R.string.cancel),
                                        getString(R.string.confirm)
                                    )
                                        .setListener(object : AlertViewDialog.AlertViewListener {
                                            override fun onConfirm() {
                                                showLoadingMessage(R.string.deleting)
                                                mSentenceViewModel.delete(
                                                    sentenceBean.uuid,
                                                    object : ApiCallback<BlankBean> {
                                                        override fun onFailure(e: ApiException) {
                                                            showContent()
                                                        }

                                                        override fun onSuccess(any: BlankBean) {
                                                            showContent()
                                                            // Success marks the "mine" data for refresh and
                                                            // posts the sentence's delete message. Failure only
                                                            // hides the loading view.
                                                            GlobalData.instance.needRefreshMine =
                                                                true
                                                            EventBus.getDefault().post(
                                                                MessageEvent(
                                                                    MessageType.SENTENCE_HANDLE_MSG,
                                                                    sentenceBean.deleteHandleMsg
                                                                )
                                                            )
                                                            ToastUtils.showShort(R.string.delete_sentence_success)
                                                        }
                                                    })
                                            }
                                        })
                                        .show()
                                }
                            }
                            StringUtils.getString(R.string.copy) -> {
                                val copyText = sentenceBean.copyText
                                if (copyText.isNotEmpty()) {
                                    AppUtils.copyToClipboard(
                                        requireContext(),
                                        "sentence",
                                        copyText
                                    )
                                    ToastUtils.showShort(R.string.copy_success)
                                } else {
                                    ToastUtils.showShort(R.string.copy_fail)
                                }
                            }
                            StringUtils.getString(R.string.edit) -> {
                                if (!UserSessionUtil.isSessionValid()) {
                                    JumpRouter.openLogin(requireActivity())
                                    return
                                }
                                // Sentence editing relies on the menu for editability and applies
                                // the same publish-ban and bind checks as diary editing before
                                // opening the editor.
                                val config = ConfigUtil.getInstance().config
                                if (config?.forbiddenPublish == true) {
                                    ToastUtils.showShort(config.forbiddenPublishTips!!)
                                    return
                                }
                                if (ReviewPromptState.isBindRequired()) {
                                    JumpRouter.showBindDialog(requireActivity())
                                    return
                                }
                                JumpRouter.openSentenceAddWith(requireActivity(), sentenceBean)
                            }
                            StringUtils.getString(R.string.errata) -> {
                                // Errata records open by uuid with no session check.
                                JumpRouter.openErrataRecords(
                                    requireActivity(),
                                    "sentence",
                                    sentenceBean.uuid
                                )
                            }
                        }
                    }
                })
                .show()
        }
    }

    override fun onDiaryClick(diaryBean: DiaryBean?) {
        // The diary id becomes the route argument, and the bean is passed along too. A null id
        // does nothing.
        diaryBean?.id?.run {
            JumpRouter.openDiaryDetail(requireActivity(), toString(), diaryBean)
        }
    }

    override fun onCrownClick2() {
        // When isBindPhone() is true, nothing happens; otherwise the member screen opens with the
        // "badge_button" source.
        if (UserSessionUtil.isBindPhone()) return
        val activity = requireActivity()
        JumpRouter.openMember(activity, "badge_button")
    }

    // -------------------------- ad --------------------------

    private var adPosition: Int = 0

    /**
     * Frees this fragment's ads in both managers after the base teardown. The adPosition given to
     * both is the one drawn in onViewCreated.
     */
    override fun onDestroy() {
        super.onDestroy()
        CSJManager.getInstance().clearAds(adPosition)
        GDTManager.getInstance().releaseAds(adPosition)
    }

    override fun onResume() {
        super.onResume()
        // Resumes only the GDT ads for this key; the CSJ manager is not called here.
        GDTManager.getInstance().resumeAds(adPosition)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each view creation draws a fresh sequence number before super runs, so anything the base
        // class builds during view setup, such as binders from setupList, sees the new key.
        adPosition = GDTManager.getInstance().nextSequence()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Called when the close button of an ad row is tapped. When isBindPhone() is true, it only
     * shows the already-member toast; otherwise it opens the member screen with the "ad_button"
     * source.
     */
    override fun onClose() {
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
        } else {
            JumpRouter.openMember(requireActivity(), "ad_button")
        }
    }
}

/**
 * Chooses the binder for one sentence. Only isAD == true selects the ad binder, so a null or false
 * flag gets the normal sentence row. The position is not used.
 */
class SentenceTypeSelector : ClassLinker<SentenceBean> {
    override fun index(
        position: Int,
        t: SentenceBean
    ): Class<out ItemViewBinder<SentenceBean, *>> {
        return if (t.isAD == true) {
            SentenceListDSPItemBinder::class.java
        } else {
            SentenceListItemBinder::class.java
        }
    }
}

/**
 * Same rule for statuses: only an explicit true isAD picks the ad binder.
 */
class StatusTypeSelector : ClassLinker<StatusBean> {
    override fun index(
        position: Int,
        t: StatusBean
    ): Class<out ItemViewBinder<StatusBean, *>> {
        return if (t.isAD == true) {
            StatusListDSPItemBinder::class.java
        } else {
            StatusListItemBinder::class.java
        }
    }
}

/**
 * Same rule for diaries: isAD true routes to the ad binder, and anything else uses the normal
 * diary binder.
 */
class DiaryTypeSelector : ClassLinker<DiaryBean> {
    override fun index(
        position: Int,
        t: DiaryBean
    ): Class<out ItemViewBinder<DiaryBean, *>> {
        return if (t.isAD == true) {
            DiaryListDSPItemBinder::class.java
        } else {
            DiaryListItemBinder::class.java
        }
    }
}
