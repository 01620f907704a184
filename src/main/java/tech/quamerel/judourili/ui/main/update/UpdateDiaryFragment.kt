/*
 * Shows a paged list of diary entries, mixing plain diary rows with ad rows chosen per item, and
 * lets the user open, edit, delete, change the privacy of or report an entry. requestData asks
 * DiaryViewModel for a page, appendDiaries merges it into the shared items list, and refreshList
 * sets the load-more state and redraws. Privacy changes and deletes report their outcome as
 * MessageEvent posts on EventBus, and handleDiaryMessage applies a map of id, type, success and
 * data to the matching entry in items. The ad sequence number is taken from GDTManager in
 * onViewCreated and is later used to resume and release that fragment's ads.
 */
package tech.quamerel.judourili.ui.main.update

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.StringUtils
import com.google.gson.Gson
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import java.util.Collections
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.DiaryBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.ad.DiaryListDSPItemBinder
import tech.quamerel.judourili.ui.ad.DspCloseListener
import tech.quamerel.judourili.ui.base.BaseListFragment
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.diary.DiaryListItemBinder
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.viewmodel.DiaryViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel

class UpdateDiaryFragment : BaseListFragment(), DiaryListItemBinder.OnDiaryClickListener, DspCloseListener {

    /**
     * Both ViewModels are created lazily through the base class's viewModelFactory and scoped to
     * this fragment, so the first use must come after the fragment is attached.
     */
    private val diaryViewModel: DiaryViewModel by lazy { ViewModelProvider(this, viewModelFactory)[DiaryViewModel::class.java] }
    private val reportViewModel: ReportViewModel by lazy { ViewModelProvider(this, viewModelFactory)[ReportViewModel::class.java] }

    /**
     * Stays 0 until onViewCreated replaces it with a sequence from GDTManager. The same number is
     * then passed to the ad binder and to both ad managers.
     */
    private var dspPosition: Int = 0

    override fun setupList() {
        // Registers one-to-many: every DiaryBean can use either binder, and TypeSelector picks the
        // binder per item. This happens before super.setupList runs.
        adapter!!.register(DiaryBean::class.java).to(
                DiaryListItemBinder(0, this@UpdateDiaryFragment),
                DiaryListDSPItemBinder(this@UpdateDiaryFragment, dspPosition)).withClassLinker(TypeSelector)
        super.setupList()
    }

    override fun requestData(loading: Boolean, refresh: Boolean) {
        // Both outcomes hide the loading view first. A failure redraws with isEmpty true, so an
        // empty list shows the placeholder marked empty, and a list that already has entries
        // starts load more again.
        diaryViewModel.loadDiaryList(refresh, object : ApiCallback<Response<DiaryBean>> {
            override fun onFailure(e: ApiException) {
                showContent()
                refreshLayout?.refreshIfIdle()
                refreshList(true)
            }

            override fun onSuccess(any: Response<DiaryBean>) {
                showContent()
                refreshLayout?.refreshIfIdle()
                appendDiaries(any)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each ad manager is released by the same sequence taken in onViewCreated, so only this
        // fragment's ads are affected.
        CSJManager.getInstance().clearAds(dspPosition)
        GDTManager.getInstance().releaseAds(dspPosition)
    }

    override fun onCrownClick2() {
        // When isBindPhone is true, nothing opens.
        if (UserSessionUtil.isBindPhone()) return
        JumpRouter.openMember(requireActivity(), "badge_button")
    }

    override fun onUserClicked(bean: UserBean?) {
        // A null bean or null uid ends without navigation.
        val uid = bean?.uid ?: return
        JumpRouter.openUserDetail(requireActivity(), uid.toString())
    }

    override fun onResume() {
        super.onResume()
        // Resumes only the ads registered under this fragment's sequence.
        GDTManager.getInstance().resumeAds(dspPosition)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Taken before super.onViewCreated, so any list setup done in the base class there already
        // sees the real sequence rather than 0.
        this.dspPosition = GDTManager.getInstance().nextSequence()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * The order of branches matters. With no items, the placeholder is added and load more is
     * finished. With only the placeholder, load more is just finished. Otherwise isEmpty true
     * starts load more, no further pages stops it, and anything else pauses it. Every call resets
     * the adapter's items and redraws all rows.
     */
    private fun refreshList(isEmpty: Boolean) {
        when {
            items.size == 0 -> {
                items.add(emptyBean)
                emptyBean.checkEmpty(isEmpty)
                refreshLayout?.finishLoadMore()
            }
            items.size == 1 && items.first() is EmptyBean -> refreshLayout?.finishLoadMore()
            isEmpty -> refreshLayout?.startLoadMore()
            !diaryViewModel.isHasMore() -> refreshLayout?.stopLoadMore()
            else -> refreshLayout?.pauseLoadMore()
        }
        adapter?.setItems(items)
        adapter?.notifyDataSetChanged()
    }

    private fun appendDiaries(response: Response<DiaryBean>) {
        // A first page replaces the whole list, and later pages are appended.
        if (response.isFirstPage()) {
            items.clear()
        }
        if (!response.data.isNullOrEmpty()) {
            // The placeholder is removed before real entries are added, so it never sits above
            // data.
            if (items.isNotEmpty() && items.first() is EmptyBean) {
                items.removeAt(0)
            }
            items.addAll(response.data!!)
        }
        // An empty later page leaves items unchanged. With isEmpty false this reaches the hasMore
        // check, which stops load more when no pages remain.
        refreshList(false)
    }

    /**
     * The flag is changed and shown before the server answers. This method never restores it.
     * handleDiaryMessage reverses it when given type public or private with success false.
     */
    private fun setDiaryPrivate(bean: DiaryBean, isPrivate: Boolean) {
        bean.isPrivate = isPrivate
        adapter?.notifyDataSetChanged()
        // A missing id is sent as "0".
        diaryViewModel.updatePrivacy((bean.id ?: 0L).toString(), isPrivate, object : ApiCallback<DiaryBean> {
            override fun onFailure(e: ApiException) {
                EventBus.getDefault().post(MessageEvent(MessageType.DIARY_HANDLE_MSG, bean.getPrivacyHandleMsg(false)))
            }

            override fun onSuccess(any: DiaryBean) {
                GlobalData.instance.needRefreshDiary = true
                EventBus.getDefault().post(MessageEvent(MessageType.DIARY_HANDLE_MSG, bean.getPrivacyHandleMsg(true)))
            }
        })
    }

    private fun confirmDelete(diary: DiaryBean) {
        // No dialog is shown when the fragment is detached or the activity is finishing.
        activity ?: return
        if (requireActivity().isFinishing) return
        AlertViewDialog(requireContext(),
                getString(R.string.tips),
                getString(R.string.diary_delete_tips),
                getString(R.string.cancel),
                getString(R.string.confirm))
                .setListener(object : AlertViewDialog.AlertViewListener {
                    override fun onConfirm() {
                        showLoadingMessage(R.string.deleting)
                        diaryViewModel.delete((diary.id ?: 0L).toString(), object : ApiCallback<BlankBean> {
                            override fun onFailure(e: ApiException) {
                                showContent()
                            }

                            override fun onSuccess(any: BlankBean) {
                                showContent()
                                // The entry is not removed from items here. handleDiaryMessage
                                // removes it when given a map with type delete.
                                GlobalData.instance.needRefreshMine = true
                                EventBus.getDefault().post(MessageEvent(MessageType.DIARY_HANDLE_MSG, diary.deleteHandleMsg))
                                ToastUtils.showShort(R.string.delete_diary_success)
                            }
                        })
                    }
                })
                .show()
    }

    private fun loadReportOptions(bean: DiaryBean?) {
        bean ?: return
        // Ensures that at most one reason dialog is shown for this request, even if onSuccess is
        // delivered again.
        var dialogShown = false
        showLoadingMessage(R.string.loading)
        reportViewModel.fetchReportReasons("diary", object : ApiCallback<Response<String>> {
            override fun onFailure(e: ApiException) {
                showContent()
            }

            override fun onSuccess(any: Response<String>) {
                showContent()
                if (dialogShown) return
                if (any.data.isNullOrEmpty()) return
                // Checked before context!! below, so a detached fragment returns quietly.
                if (activity == null || activity!!.isFinishing) return
                dialogShown = true
                ReportReasonDialog(context!!, any.data!!.toTypedArray())
                        .setListener(object : ReportReasonDialog.ReportReasonListener {
                            override fun onReasonSelected(reason: String, index: Int) {
                                submitReport(reason, bean.id.toString())
                            }

                            override fun onCancel() {}
                        })
                        .show()
            }
        })
    }

    private fun submitReport(reason: String, answerId: String) {
        // Choosing the entry whose label is the cancel text ends without a request.
        if (reason == StringUtils.getString(R.string.report_cancel)) return
        showLoadingMessage(R.string.reporting)
        reportViewModel.report("diary", reason, answerId, object : ApiCallback<BlankBean> {
            override fun onFailure(e: ApiException) {
                showContent()
            }

            override fun onSuccess(any: BlankBean) {
                showContent()
                // A toast appears only when the server returns a non-empty message.
                if (any.message.isNullOrEmpty()) return
                ToastUtils.showShort(any.message!!)
            }
        })
    }

    /**
     * Requires the keys id and type. success is optional and defaults to false, and data carries
     * JSON for an edit. For example, {id=5, type=private, success=false} resets the matching entry
     * to not private if it is private now. Missing keys, a null map or no matching entry end with
     * no change. Rows are redrawn only when the flag actually changes.
     */
    fun handleDiaryMessage(map: HashMap<String, String>?) {
        map ?: return
        if (!map.containsKey("id")) return
        val id = map["id"]
        if (!map.containsKey("type")) return
        val type = map["type"]
        // String.toBoolean gives true only for "true" in any letter case. Any other value counts
        // as failure.
        val success = if (map.containsKey("success")) map["success"]!!.toBoolean() else false
        val bean = DiaryBean.findById(items, id!!)
        if (bean == null || type == null) return
        when (type) {
            "public" -> {
                if (success) {
                    if (bean.isPrivate == true) {
                        bean.isPrivate = false
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (bean.isPrivate != true) {
                        bean.isPrivate = true
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "private" -> {
                if (success) {
                    if (bean.isPrivate != true) {
                        bean.isPrivate = true
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (bean.isPrivate == true) {
                        bean.isPrivate = false
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "delete" -> {
                // Removing the last entry lets refreshList add the placeholder.
                items.remove(bean)
                refreshList(false)
            }
            "edit" -> {
                if (!map.containsKey("data")) return
                val dataMap = map["data"]
                // Empty JSON makes Gson return null, which ends the method.
                val diary = Gson().fromJson(dataMap, DiaryBean::class.java) ?: return
                // Replaces, at the same position, every element equal to the old entry.
                Collections.replaceAll(items, bean, diary)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onDiaryClick(bean: DiaryBean?) {
        bean ?: return
        JumpRouter.openDiaryDetail(requireActivity(), bean.id.toString(), bean)
    }

    override fun onMoreClick(diary: DiaryBean?) {
        diary ?: return
        // Deletable entries get edit, delete and the opposite privacy action, for example
        // set_public when the entry is private. All other entries get only report. This local
        // items hides the fragment's list.
        val items = if (diary.isDeleteable == true) {
            arrayOf(
                    StringUtils.getString(R.string.edit),
                    StringUtils.getString(R.string.delete),
                    StringUtils.getString(if (diary.isPrivate == true) R.string.set_public else R.string.set_private))
        } else {
            arrayOf(StringUtils.getString(R.string.report))
        }
        activity ?: return
        if (activity!!.isFinishing) return
        ActionSheetDialog(requireContext(), items).setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(selected: String, index: Int) {
                // Selection is matched by label text, so the labels must all be different.
                when (selected) {
                    StringUtils.getString(R.string.edit) -> {
                        // Each action first requires a valid session and otherwise opens login.
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(activity!!)
                            return
                        }
                        if (diary.isEditable == true) {
                            // 配置禁止发布时提示
                            if (ConfigUtil.getInstance().config?.forbiddenPublish == true) {
                                ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenPublishTips!!)
                                return
                            }
                            // When binding is required, the bind dialog opens instead of the
                            // editor.
                            if (ReviewPromptState.isBindRequired()) {
                                JumpRouter.showBindDialog(activity!!)
                                return
                            }
                            JumpRouter.openDiaryAddWithDiary(activity!!, diary)
                        } else {
                            ToastUtils.showShort(R.string.diary_can_not_edit)
                        }
                    }
                    StringUtils.getString(R.string.set_public) -> {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(activity!!)
                            return
                        }
                        setDiaryPrivate(diary, false)
                    }
                    StringUtils.getString(R.string.set_private) -> {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(activity!!)
                            return
                        }
                        setDiaryPrivate(diary, true)
                    }
                    StringUtils.getString(R.string.delete) -> {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(activity!!)
                            return
                        }
                        confirmDelete(diary)
                    }
                    StringUtils.getString(R.string.report) -> {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(activity!!)
                            return
                        }
                        loadReportOptions(diary)
                    }
                }
            }
        }).show()
    }

    /**
     * Closing an ad row shows a toast for users for whom isBindPhone is true. Everyone else goes
     * to the member page tagged "ad_button".
     */
    override fun onClose() {
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
            return
        }
        JumpRouter.openMember(requireActivity(), "ad_button")
    }

    private object TypeSelector : ClassLinker<DiaryBean> {
        /**
         * isAD true selects the ad binder, and false or null selects the diary binder.
         */
        override fun index(position: Int, bean: DiaryBean): Class<out ItemViewBinder<DiaryBean, *>> {
            return when (bean.isAD) {
                true -> DiaryListDSPItemBinder::class.java
                else -> DiaryListItemBinder::class.java
            }
        }
    }
}
