/*
 * Shows a feed of status posts with three sort tabs and keeps each post's favourite, privacy and
 * edit state in step with the server. A header tab sets sortType, and sortKey turns that into the
 * key for StatusViewModel's cached square data. applyTab swaps the visible list to that cache and
 * fetches only when the cache is flagged for reload. requestData loads pages and drops replies
 * that arrive after the tab has changed. Item actions change the post in place before the request
 * finishes, and their callbacks post STATUS_HANDLE_MSG events; handleStatusEvent applies
 * id/type/success maps to the matching list entry.
 */
package tech.quamerel.judourili.ui.main.update

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.google.gson.Gson
import tech.quamerel.judourili.event.MessageEvent
import java.util.Collections
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.ad.DspCloseListener
import tech.quamerel.judourili.ui.ad.StatusListDSPItemBinder
import tech.quamerel.judourili.ui.base.BaseListFragment
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.status.StatusListItemBinder
import tech.quamerel.judourili.ui.status.StatusListItemContentView
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.StatusViewModel

/**
 * Acts as the list fragment, the per-item action listener and the close listener for the ad rows
 * mixed into the feed.
 */
class UpdateSquareFragment: BaseListFragment(), StatusListItemContentView.OnStatusActionListener, DspCloseListener {

    private var headerView: ConstraintLayout? = null
    private var latestPublishView: TextView? = null
    private var latestCommentView: TextView? = null
    private var nobodyCaresView: TextView? = null

    /**
     * Sequence number from GDTManager; it identifies this fragment's ads to the ad managers on
     * resume and destroy, and to the ad row binder.
     */
    private var adId = 0
    private var sortType = 0 // 0：最新发布 1：最新评论 2：无人问津

    private val statusViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(StatusViewModel::class.java) }
    private val reportViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(ReportViewModel::class.java) }
    private val favouriteViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(FavouriteViewModel::class.java) }

    /**
     * Both start at 44dp converted to pixels for the current screen density.
     */
    private var currentHeight = SizeUtils.dp2px(44f)
    private var initialHeight = currentHeight

    override fun getLayoutId(): Int = R.layout.fragment_update_square_list

    /**
     * Header views are looked up after the base inflates the layout; each may be null if the
     * layout lacks the id, so every later use goes through ?.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        headerView = rootView?.findViewById(R.id.ll_square_header_view)
        latestPublishView = rootView?.findViewById(R.id.tv_square_latest_publish)
        latestCommentView = rootView?.findViewById(R.id.tv_square_latest_comment)
        nobodyCaresView = rootView?.findViewById(R.id.tv_square_nobody_cares)

        val latestPublishLayout = rootView?.findViewById<LinearLayout>(R.id.ll_square_header_latest_publish)
        val latestCommentLayout = rootView?.findViewById<LinearLayout>(R.id.ll_square_header_latest_comment)
        val nobodyCaresLayout = rootView?.findViewById<LinearLayout>(R.id.ll_square_header_nobody_cares)
        // Header rows go straight to applyTab, so tapping the active tab still scrolls the list to
        // the top.
        latestPublishLayout?.let { ViewClickHelper.setOnClick(it) { applyTab(0) } }
        latestCommentLayout?.let { ViewClickHelper.setOnClick(it) { applyTab(1) } }
        nobodyCaresLayout?.let { ViewClickHelper.setOnClick(it) { applyTab(2) } }
        return rootView
    }

    /**
     * Releases this fragment's ads in both ad managers when the fragment is destroyed.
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

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The id is taken before super runs, so anything the base does during view creation reads
        // this sequence and not the initial 0.
        adId = GDTManager.getInstance().nextSequence()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Registers two binders for StatusBean and chooses between them per item, then lets the base
     * finish list setup.
     */
    override fun setupList() {
        val type = StatusBean::class.java
        adapter!!.register(type).to(
            StatusListItemBinder(0, this),
            StatusListDSPItemBinder(this, adId)
        ).withClassLinker(object : ClassLinker<StatusBean> {
            override fun index(i: Int, t: StatusBean): Class<out ItemViewBinder<StatusBean, *>> {
                // isAD is nullable; null counts as a normal post, so only an explicit true gets
                // the ad row.
                return if (t.isAD == true) {
                    StatusListDSPItemBinder::class.java
                } else {
                    StatusListItemBinder::class.java
                }
            }
        })
        super.setupList()
    }

    /**
     * The sort key is captured when the request starts and compared with the current key in both
     * callbacks. For example, a request for the newest tab (key null) that returns after the user
     * picked the comment tab ("last_comment") updates that cache's refreshing flag but leaves the
     * visible list alone.
     */
    override fun requestData(isFirstLoad: Boolean, isRefresh: Boolean) {
        val sortKey = sortKey
        val data = statusViewModel.getSquareData(sortKey)
        // Clearing these flags marks this key as fetched, so applyTab won't fetch it again on a
        // tab switch until onBeforeRefresh sets hasNext again.
        data.hasNext = false
        data.hasPrev = false
        statusViewModel.loadStatusList(sortKey, isRefresh, object : ApiCallback<List<StatusBean>?> {
            override fun onSuccess(t: List<StatusBean>?) {
                showContent()
                refreshLayout?.refreshIfIdle()
                data.refreshing = false
                if (sortKey != this@UpdateSquareFragment.sortKey) return
                setStatuses(isRefresh, t, sortKey)
            }

            override fun onFailure(exception: ApiException) {
                showContent()
                refreshLayout?.refreshIfIdle()
                // A failed load leaves refreshing true on the cached entry; applyTab later passes
                // that flag to updateLoadState as isLoadMore.
                data.refreshing = true
                if (sortKey != this@UpdateSquareFragment.sortKey) return
                updateLoadState(true, sortKey)
            }
        })
    }

    /**
     * Public entry point for changing tabs. Unlike a header tap, choosing the current tab does
     * nothing, not even the scroll to top.
     */
    fun selectTab(index: Int) {
        if (sortType == index) {
            return
        }
        applyTab(index)
    }

    /**
     * A pull-to-refresh marks every cached sort key for reload, so each tab fetches again the next
     * time it is shown.
     */
    override fun onBeforeRefresh() {
        super.onBeforeRefresh()
        for (entry in statusViewModel.squareDataMap2().entries) {
            entry.value.hasNext = true
        }
    }

    override fun onScrollChanged(scrollY: Int) {
    }

    /**
     * Called when an ad row is closed. Users with a bound phone get a toast; everyone else is sent
     * to the membership page tagged "ad_button".
     */
    override fun onClose() {
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
        } else {
            JumpRouter.openMember(requireActivity(), "ad_button")
        }
    }

    /**
     * Ignores users without a uid; the uid is passed on as a string.
     */
    override fun onUserClicked(user: UserBean?) {
        if (user == null || user.uid == null) {
            return
        }
        JumpRouter.openUserDetail(requireActivity(), user.uid.toString())
    }

    /**
     * Action 0 toggles favourite and action 1 opens the detail page, and both need a valid
     * session. Action 3 shares with no login check. Any other code is ignored. A missing id is
     * sent as "0".
     */
    override fun onHandleAction(status: StatusBean?, action: Int) {
        if (status == null) {
            return
        }
        when (action) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                    return
                }
                favouriteViewModel.toggleFavourite(
                    (status.id ?: 0).toString(), "status",
                    FavouriteCallback(status)
                )
                // isFavourite is read right after the toggle request is issued; the mark dialog is
                // offered only when it reads true.
                if (status.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(requireActivity(), true)
                }
            }
            1 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                    return
                }
                JumpRouter.openStatusDetail(requireActivity(), (status.id ?: 0).toString(), status)
            }
            3 -> {
                JumpRouter.shareStatus(requireActivity(), status)
            }
        }
    }

    override fun onCrownClick2() {
        if (UserSessionUtil.isBindPhone()) {
            return
        }
        JumpRouter.openMember(requireActivity(), "badge_button")
    }

    /**
     * Unlike action 1 in onHandleAction, tapping the item body opens the detail page without a
     * session check, but it needs a non-null id.
     */
    override fun onContainerClick(status: StatusBean?) {
        if (status == null || status.id == null) {
            return
        }
        JumpRouter.openStatusDetail(requireActivity(), status.id.toString(), status)
    }

    /**
     * Applies a change described by a string map: "id" and "type" are required, "success" is
     * optional and defaults to false, and "data" holds JSON for edits. Kotlin's toBoolean yields
     * true only for "true", ignoring case. The entry is found among non-ad items. Each branch
     * notifies the adapter only when the stored flag actually changes. A failed action sets the
     * opposite state, so "favourite" with success false leaves the post not favourite.
     */
    fun handleStatusEvent(status: HashMap<String, String>?) {
        if (status == null) {
            return
        }
        if (!status.containsKey("id")) {
            return
        }
        val id = status["id"]
        if (!status.containsKey("type")) {
            return
        }
        val type = status["type"]
        var success = false
        if (status.containsKey("success")) {
            success = status["success"]!!.toBoolean()
        }
        val current = StatusBean.findNonAdById(items, id!!) ?: return
        if (type == null) {
            return
        }
        when (type) {
            "favourite" -> {
                if (success) {
                    if (current.isFavourite != true) {
                        current.favouriteStateChanged(true)
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (current.isFavourite == true) {
                        current.favouriteStateChanged(false)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "not_favourite" -> {
                if (success) {
                    if (current.isFavourite == true) {
                        current.favouriteStateChanged(false)
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (current.isFavourite != true) {
                        current.favouriteStateChanged(true)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "edit" -> {
                if (!status.containsKey("data")) {
                    return
                }
                val json = status["data"]
                // The edited post arrives as StatusBean JSON; a null parse result leaves the list
                // unchanged.
                val new = Gson().fromJson<StatusBean>(json, StatusBean::class.java)
                if (new != null) {
                    // replaceAll swaps every element equal to current, using StatusBean's equals,
                    // for the parsed copy.
                    Collections.replaceAll(items, current, new)
                    adapter?.notifyDataSetChanged()
                }
            }
            "private" -> {
                if (success) {
                    if (current.isPrivate != true) {
                        current.isPrivate = true
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (current.isPrivate == true) {
                        current.isPrivate = false
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "public" -> {
                if (success) {
                    if (current.isPrivate == true) {
                        current.isPrivate = false
                        adapter?.notifyDataSetChanged()
                    }
                } else {
                    if (current.isPrivate != true) {
                        current.isPrivate = true
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            "delete" -> {
                // updateLoadState also re-sets the adapter items, shows the empty view if this was
                // the last post, and notifies.
                items.remove(current)
                updateLoadState(false, sortKey)
            }
        }
    }

    /**
     * Owners get copy, delete and a privacy toggle; other users get report and copy. The choice is
     * matched by comparing the selected text with the string resources, so the index isn't used.
     */
    override fun onMoreClick(status: StatusBean?) {
        if (status == null) {
            return
        }
        // This local array shadows the fragment's items list inside this method and its listeners.
        val items: Array<String>
        items = if (status.isEditable == true) {
            arrayOf(
                StringUtils.getString(R.string.copy),
                StringUtils.getString(R.string.delete),
                StringUtils.getString(if (status.isPrivate == true) R.string.set_public else R.string.set_private)
            )
        } else {
            arrayOf(
                StringUtils.getString(R.string.report),
                StringUtils.getString(R.string.copy)
            )
        }
        // No dialog is built once the fragment is detached or its activity is finishing;
        // requireActivity would throw when detached.
        if (activity == null || requireActivity().isFinishing) return
        ActionSheetDialog(
            requireContext(),
            items
        ).setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(text: String, index: Int) {
                // copyText comes from the status itself; an empty string shows the failure toast
                // and leaves the clipboard unchanged.
                if (text == StringUtils.getString(R.string.copy)) {
                    val copyText = status.copyText
                    if (copyText.isNotEmpty()) {
                        AppUtils.copyToClipboard(context!!, "status", copyText)
                        ToastUtils.showShort(R.string.copy_success)
                    } else {
                        ToastUtils.showShort(R.string.copy_fail)
                    }
                } else if (text == StringUtils.getString(R.string.delete)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(activity!!)
                        return
                    }
                    if (activity == null || requireActivity().isFinishing) return
                    AlertViewDialog(
                            context!!,
                            getString(R.string.tips),
                            getString(R.string.status_delete_tips),
                            getString(R.string.cancel),
                            getString(R.string.confirm)
                    ).setListener(object : AlertViewDialog.AlertViewListener {
                        // On success this method doesn't edit the list itself; it flags "mine" for
                        // refresh and posts the status's delete message as a STATUS_HANDLE_MSG
                        // event.
                        override fun onConfirm() {
                            showLoadingMessage(R.string.deleting)
                            statusViewModel.delete((status.id ?: 0).toString(), object : ApiCallback<BlankBean> {
                                override fun onSuccess(t: BlankBean) {
                                    showContent()
                                    GlobalData.getInstanceLazy().needRefreshMine = true
                                    val msg = status.deleteHandleMsg
                                    EventBus.getDefault().post(
                                        MessageEvent(MessageType.STATUS_HANDLE_MSG, msg)
                                    )
                                    ToastUtils.showShort(R.string.delete_status_success)
                                }

                                override fun onFailure(exception: ApiException) {
                                    showContent()
                                }
                            })
                        }
                    }).show()
                } else if (text == StringUtils.getString(R.string.set_public)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(activity!!)
                        return
                    }
                    setStatusPrivacy(status, false)
                } else if (text == StringUtils.getString(R.string.set_private)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(activity!!)
                        return
                    }
                    setStatusPrivacy(status, true)
                } else if (text == StringUtils.getString(R.string.report)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(activity!!)
                        return
                    }
                    // Guards the reason dialog so that it is shown at most once within this
                    // callback object.
                    var isShowingReason = false
                    showLoadingMessage(R.string.loading)
                    reportViewModel.fetchReportReasons("status", object : ApiCallback<Response<String>> {
                        override fun onSuccess(t: Response<String>) {
                            showContent()
                            if (isShowingReason) return
                            val reasons = t.data
                            // A null or empty reason list closes the loading state and shows
                            // nothing.
                            if (reasons == null || reasons.isEmpty()) return
                            if (activity == null || requireActivity().isFinishing) return
                            isShowingReason = true
                            ReportReasonDialog(
                                context!!,
                                reasons.toTypedArray()
                            ).setListener(object : ReportReasonDialog.ReportReasonListener {
                                override fun onCancel() {
                                }

                                override fun onReasonSelected(reason: String, index: Int) {
                                    // The cancel entry is one of the listed reasons and is handled
                                    // here as a no-op.
                                    if (reason == StringUtils.getString(R.string.report_cancel)) {
                                        return
                                    }
                                    showLoadingMessage(R.string.reporting)
                                    reportViewModel.report("status", reason, (status.id ?: 0).toString(), object : ApiCallback<BlankBean> {
                                        override fun onSuccess(t: BlankBean) {
                                            showContent()
                                            val message = t.message
                                            if (!message.isNullOrEmpty()) {
                                                ToastUtils.showShort(message)
                                            }
                                        }

                                        override fun onFailure(exception: ApiException) {
                                            showContent()
                                        }
                                    })
                                }
                            }).show()
                        }

                        override fun onFailure(exception: ApiException) {
                            showContent()
                        }
                    })
                }
            }
        }).show()
    }

    /**
     * Flips privacy locally and redraws before the request. PrivacyCallback then posts a success
     * or failure message, which handleStatusEvent can use to set the final state.
     */
    private fun setStatusPrivacy(status: StatusBean, isPrivate: Boolean) {
        status.isPrivate = isPrivate
        adapter?.notifyDataSetChanged()
        statusViewModel.updatePrivacy((status.id ?: 0).toString(), isPrivate, PrivacyCallback(status))
    }

    /**
     * Highlights the chosen tab label and greys the other two. For a new tab it replaces the
     * visible items with that key's cached list and refetches only if hasNext is set. It always
     * ends with a smooth scroll to the top.
     */
    private fun applyTab(index: Int) {
        if (sortType != index) {
            sortType = index
            when (index) {
                0 -> {
                    nobodyCaresView?.setTextColor(Color.parseColor("#666666"))
                    latestCommentView?.setTextColor(Color.parseColor("#666666"))
                    latestPublishView?.setTextColor(ColorUtils.getColor(R.color.colorHighlight))
                }
                1 -> {
                    nobodyCaresView?.setTextColor(Color.parseColor("#666666"))
                    latestPublishView?.setTextColor(Color.parseColor("#666666"))
                    latestCommentView?.setTextColor(ColorUtils.getColor(R.color.colorHighlight))
                }
                else -> {
                    latestPublishView?.setTextColor(Color.parseColor("#666666"))
                    latestCommentView?.setTextColor(Color.parseColor("#666666"))
                    nobodyCaresView?.setTextColor(ColorUtils.getColor(R.color.colorHighlight))
                }
            }
            // 切换数据列表
            items.clear()
            // The adapter gets the emptied list and the list jumps to the top before the cached
            // items for the new key are added.
            adapter?.setItems(items)
            recyclerView?.scrollToPosition(0)
            val data = statusViewModel.getSquareData(sortKey)
            items.addAll(data.items)
            // The cache's refreshing flag is used as isLoadMore here, so a key whose last load
            // failed restarts load-more.
            updateLoadState(data.refreshing, sortKey)
            if (data.hasNext) {
                showLoadingMessage(R.string.loading)
                // hasPrev is passed as isFirstLoad; the request is always made with isRefresh =
                // true.
                requestData(data.hasPrev, true)
            }
        }
        // Runs even when the tab did not change, which makes a tap on the active header row a
        // scroll-to-top.
        recyclerView?.smoothScrollToPosition(0)
    }

    /**
     * A refresh replaces the list and anything else appends to it. An empty or null page adds
     * nothing, but updateLoadState still runs and shows the empty view if the list ends up empty.
     */
    private fun setStatuses(isRefresh: Boolean, list: List<StatusBean>?, sortKey: String?) {
        if (isRefresh) {
            items.clear()
        }
        if (!list.isNullOrEmpty()) {
            if (items.isNotEmpty() && items.last() is EmptyBean) {
                items.removeAt(0)
            }
            items.addAll(list)
        }
        updateLoadState(false, sortKey)
    }

    /**
     * Has three outcomes. An empty list gets emptyBean, checked with isLoadMore. A list holding
     * only the empty marker just finishes load-more. Otherwise load-more is started when
     * isLoadMore is true, and when it is false it is stopped or paused depending on whether the
     * cache's hasMore flag is set. The adapter is always re-set and notified at the end.
     */
    private fun updateLoadState(isLoadMore: Boolean, sortKey: String?) {
        val data = statusViewModel.getSquareData(sortKey)
        if (items.size == 0) {
            // 没有任何数据
            items.add(emptyBean)
            emptyBean.checkEmpty(isLoadMore)
            refreshLayout?.finishLoadMore()
        } else if (items.size == 1 && items.last() is EmptyBean) {
            // 无数据页面已展示
            refreshLayout?.finishLoadMore()
        } else {
            if (isLoadMore) {
                refreshLayout?.startLoadMore() // 开始下拉加载
            } else {
                if (!data.hasMore) { // 没有更多数据了
                    refreshLayout?.stopLoadMore()
                } else { // 下拉加载暂停
                    refreshLayout?.pauseLoadMore()
                }
            }
        }
        adapter?.setItems(items)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Maps sortType to the key used for StatusViewModel's square data and requests: 1 gives
     * "last_comment", 2 gives "nobody_cares", and 0 or any other value gives null.
     */
    private val sortKey: String?
        private get() {
            var key: String? = null
            when (sortType) {
                1 -> key = "last_comment"
                2 -> key = "nobody_cares"
            }
            return key
        }

    /**
     * A nested, non-inner callback, so it keeps only the status and no reference to the fragment.
     * Success flags "mine" for refresh and posts the favourite message built with true; failure
     * posts the one built with false.
     */
    class FavouriteCallback(val status: StatusBean): ApiCallback<FavouriteBean> {
        override fun onSuccess(t: FavouriteBean) {
            GlobalData.getInstanceLazy().needRefreshMine = true
            val msg = status.getFavouriteHandleMsg(true)
            EventBus.getDefault().post(
                MessageEvent(MessageType.STATUS_HANDLE_MSG, msg)
            )
        }

        override fun onFailure(exception: ApiException) {
            val msg = status.getFavouriteHandleMsg(false)
            EventBus.getDefault().post(
                MessageEvent(MessageType.STATUS_HANDLE_MSG, msg)
            )
        }
    }

    /**
     * Works like FavouriteCallback for privacy updates, except that success flags the square, not
     * "mine", for refresh.
     */
    class PrivacyCallback(val status: StatusBean): ApiCallback<StatusBean> {
        override fun onSuccess(t: StatusBean) {
            GlobalData.getInstanceLazy().needRefreshSquare = true
            val msg = status.getPrivacyHandleMsg(true)
            EventBus.getDefault().post(MessageEvent(MessageType.STATUS_HANDLE_MSG, msg))
        }

        override fun onFailure(exception: ApiException) {
            val msg = status.getPrivacyHandleMsg(false)
            EventBus.getDefault().post(MessageEvent(MessageType.STATUS_HANDLE_MSG, msg))
        }
    }

}
