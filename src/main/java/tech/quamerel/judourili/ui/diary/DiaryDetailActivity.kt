/*
 * Displays one diary entry as a single-item list, taking it from the launching intent or fetching
 * it by id, and offers edit, delete, privacy and report actions from an action sheet. onPreInit
 * builds the views and adapter before reading the extras, so refreshItems always has a list and
 * adapter to work on. The diary field is the shared state: fetches, the privacy toggle and
 * DIARY_HANDLE_MSG events all replace or change it and then call refreshItems, which rebuilds the
 * list from it. Privacy changes are applied locally before the request, and the outcome is posted
 * as a DIARY_HANDLE_MSG event of the kind onEvent reconciles. A successful delete posts an event,
 * shows a toast and closes the screen shortly after.
 */
package tech.quamerel.judourili.ui.diary

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.Reloadable
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import com.google.gson.Gson
import javax.inject.Inject
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.DiaryBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.DiaryViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel

/**
 * Shows a single diary with its edit, delete, privacy and report actions.
 */
class DiaryDetailActivity : BaseActivity(), Reloadable, DiaryListItemBinder.OnDiaryClickListener {
    companion object {
        /**
         * When a bean is passed, onPreInit takes the id from the bean and ignores the id extra.
         */
        fun startActivity(activity: Activity, id: String?, bean: DiaryBean?) {
            val intent = Intent(activity, DiaryDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("data", bean)
            activity.startActivity(intent)
        }
    }

    /**
     * Created on first use by getEmptyBean, so every refresh reuses the same placeholder instance.
     */
    private var emptyBean: EmptyBean? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var multiAdapter: MultiTypeAdapter
    /**
     * The adapter holds this same list, so refreshItems clears and refills it in place and then
     * notifies the adapter.
     */
    private lateinit var items: ArrayList<Any>
    /**
     * Used by the fetch, privacy and delete requests. It stays empty when neither extra is
     * supplied.
     */
    private var diaryId = ""
    private var diary: DiaryBean? = null
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Lazy, so the provider is built only on first use, after viewModelFactory has been injected.
     */
    private val diaryViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[DiaryViewModel::class.java]
    }
    private val reportViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[ReportViewModel::class.java]
    }
    private lateinit var refreshLayout: CustomRefreshLayout

    override fun usesEventBus(): Boolean = true

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_diary_detail)
        recyclerView = findViewById(R.id.rv_diary_detail)
        refreshLayout = findViewById(R.id.refresh_layout)
        recyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<ActionBarItem>(R.id.view_action_bar_back).setOnClickListener {
            finish()
        }
        // Must run before refreshItems or fetchDiary, because items and multiAdapter are lateinit
        // and are set here.
        setupRecyclerView()
        diaryId = intent.getStringExtra("id") ?: ""
        diary = intent.getParcelableExtra("data")
        // A passed bean is shown at once with no request. Otherwise a progress dialog is shown and
        // the diary is fetched by id.
        if (diary != null) {
            diaryId = diary!!.id.toString()
            refreshItems()
        } else {
            showProgress(R.string.loading)
            fetchDiary()
        }
    }

    private fun setupRecyclerView() {
        items = arrayListOf()
        multiAdapter = MultiTypeAdapter()
        // This activity is the click listener, so onMoreClick, onUserClicked and onCrownClick2
        // below receive the item's callbacks.
        multiAdapter.register(DiaryBean::class.java, DiaryListItemBinder(1, this))
        // EmptyViewBinder gets this activity, which implements Reloadable, so the placeholder can
        // lead back to reload.
        multiAdapter.register(EmptyBean::class.java, EmptyViewBinder(this))
        // The header/footer wrapper is the adapter the RecyclerView sees, while refreshItems
        // notifies the inner multiAdapter.
        recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)
        multiAdapter.items = items
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                // Pull-to-refresh re-requests the same diaryId.
                fetchDiary()
            }

            override fun onLoadMore() {
                // do nothing
            }

            override fun onHeaderPositionChanged(i: Int) {
                // do nothing
            }
        })
    }

    private fun fetchDiary() {
        diaryViewModel.requestDiary(diaryId, object : ApiCallback<DiaryBean> {
            override fun onSuccess(response: DiaryBean) {
                dismissProgress()
                // Both callbacks dismiss the progress dialog and settle the refresh layout,
                // because a fetch can start from the initial load, reload or a pull.
                refreshLayout.refreshIfIdle()
                diary = response
                refreshItems()
            }

            // On failure diary is left unchanged, so an already shown diary stays visible and a
            // missing one is replaced by the empty placeholder.
            override fun onFailure(e: ApiException) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                refreshItems()
            }

        })
    }

    /**
     * Same as the initial fetch path, but can be triggered again from the placeholder.
     */
    override fun reload() {
        showProgress(R.string.loading)
        fetchDiary()
    }

    override fun onDiaryClick(bean: DiaryBean?) {

    }

    override fun onMoreClick(bean: DiaryBean?) {
        if (bean == null) return
        // The owner's options are edit, delete and a privacy toggle whose label follows the
        // current flag, for example isPrivate true gives "set public". Anyone else gets only
        // report.
        val actions = if (bean.isDeleteable == true)
            arrayOf(
                StringUtils.getString(R.string.edit),
                StringUtils.getString(R.string.delete),
                StringUtils.getString(if (bean.isPrivate == true) R.string.set_public else R.string.set_private)
            )
        else
            arrayOf(StringUtils.getString(R.string.report))
        // Guards against showing a dialog while the activity is closing.
        if (isFinishing) return
        ActionSheetDialog(this, actions).setListener(
            object : ActionSheetDialog.ActionSheetListener {
                override fun onItemSelected(item: String, position: Int) {
                    // The choice is matched by comparing its text with the resource strings, so
                    // these labels must stay distinct. Every branch sends the user to login when
                    // the session is invalid.
                    if (item == StringUtils.getString(R.string.edit)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@DiaryDetailActivity)
                        } else {
                            // Editing goes through three checks in order: the diary must be
                            // editable, publishing must not be forbidden by the global config, and
                            // a required bind shows the bind dialog instead of the editor.
                            if (bean.isEditable == true) {
                                val config = ConfigUtil.getInstance().config
                                if (config != null && config.forbiddenPublish == true) {
                                    ToastUtils.showShort(config.forbiddenPublishTips)
                                    // This only leaves onItemSelected. The editor is not opened.
                                    return
                                }
                                if (ReviewPromptState.isBindRequired()) {
                                    JumpRouter.showBindDialog(this@DiaryDetailActivity)
                                } else {
                                    JumpRouter.openDiaryAddWithDiary(this@DiaryDetailActivity, bean)
                                }
                            } else {
                                ToastUtils.showShort(R.string.diary_can_not_edit)
                            }
                        }
                    } else if (item == StringUtils.getString(R.string.set_public)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@DiaryDetailActivity)
                        } else {
                            setDiaryPrivate(false)
                        }
                    } else if (item == StringUtils.getString(R.string.set_private)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@DiaryDetailActivity)
                        } else {
                            setDiaryPrivate(true)
                        }
                    } else if (item == StringUtils.getString(R.string.delete)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@DiaryDetailActivity)
                        } else {
                            showDeleteConfirmDialog()
                        }
                    } else if (item == StringUtils.getString(R.string.report)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@DiaryDetailActivity)
                        } else {
                            showReportOptions(bean)
                        }
                    }
                }
            }
        ).show()
    }

    override fun onUserClicked(user: UserBean?) {
        // Does nothing when the user or its uid is null.
        val uid = user?.uid ?: return
        JumpRouter.openUserDetail(this, uid.toString())
    }

    override fun onCrownClick2() {
        // Returns early when isBindPhone is true. Otherwise it opens the member page with the
        // "badge_button" source.
        if (UserSessionUtil.isBindPhone()) return
        JumpRouter.openMember(this, "badge_button")
    }

    private fun setDiaryPrivate(value: Boolean) {
        // The flag is changed and redrawn before the request, so the UI updates without waiting
        // for the server.
        diary?.isPrivate = value
        refreshItems()
        diaryViewModel.updatePrivacy(diaryId, value, object : ApiCallback<DiaryBean> {
            override fun onSuccess(response: DiaryBean) {
                // Only success marks the global needRefreshDiary flag. Both outcomes post an event
                // built from the diary, and the boolean argument tells success from failure.
                GlobalData.getInstanceLazy().needRefreshDiary = true
                // If diary is null the posted data is null, and onEvent ignores it because the
                // cast to HashMap fails.
                val map = diary?.getPrivacyHandleMsg(true)
                EventBus.getDefault().post(MessageEvent(MessageType.DIARY_HANDLE_MSG, map))
            }

            override fun onFailure(e: ApiException) {
                val map = diary?.getPrivacyHandleMsg(false)
                EventBus.getDefault().post(MessageEvent(MessageType.DIARY_HANDLE_MSG, map))
            }

        })
    }

    private fun refreshItems() {
        // After this call the list holds exactly one item: the diary, or the empty placeholder.
        items.clear()
        if (diary != null) {
            items.add(diary!!)
        } else {
            items.add(getEmptyBean())
        }
        multiAdapter.notifyDataSetChanged()
    }

    private fun getEmptyBean(): EmptyBean {
        if (emptyBean == null) {
            emptyBean = EmptyBean()
            // checkEmpty(true) runs only when the placeholder is first created.
            emptyBean!!.checkEmpty(true)
        }
        return emptyBean!!
    }

    private fun showReportOptions(bean: DiaryBean?) {
        if (bean == null) return
        showProgress(R.string.loading)
        // Each request gets a new ReportOptionsCallback, so the once-only dialog guard applies per
        // request.
        reportViewModel.fetchReportReasons(
            "diary",
            ReportOptionsCallback(bean)
        )
    }

    private fun sendReport(reason: String, targetId: String) {
        // Choosing the cancel entry sends nothing.
        if (reason == StringUtils.getString(R.string.report_cancel)) return
        showProgress(R.string.reporting)
        reportViewModel.report(
            "diary",
            reason,
            targetId,
            object : ApiCallback<BlankBean> {
                override fun onFailure(e: ApiException) {
                    dismissProgress()
                }

                override fun onSuccess(response: BlankBean) {
                    dismissProgress()
                    val message = response.message
                    // The server's message is toasted only when it is non-empty.
                    if (!message.isNullOrEmpty()) {
                        ToastUtils.showShort(message)
                    }
                }
            })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.DIARY_HANDLE_MSG -> {
                // Events without a string map, an "id" or a "type" are ignored. A missing
                // "success" counts as false, and "true" is compared without regard to case.
                val map = event.data as? HashMap<String, String> ?: return
                if (!map.containsKey("id")) return
                val id = map["id"]
                if (!map.containsKey("type")) return
                val type = map["type"]
                var success = false
                if (map.containsKey("success")) {
                    success = map["success"]!!.toBoolean()
                }
                val d = diary
                // Only events about the diary currently shown are applied.
                if (d != null && id == d.id.toString() && type != null) {
                    when (type) {
                        "public" -> {
                            // A successful "public" change leaves the diary public, and a failed
                            // one restores private. The list is redrawn only when the flag
                            // actually changes.
                            if (success) {
                                if (d.isPrivate == true) {
                                    d.isPrivate = false
                                    refreshItems()
                                }
                            } else {
                                if (d.isPrivate != true) {
                                    d.isPrivate = true
                                    refreshItems()
                                }
                            }
                        }
                        "private" -> {
                            // Mirror of the "public" case: success leaves the diary private, and
                            // failure restores public.
                            if (success) {
                                if (d.isPrivate != true) {
                                    d.isPrivate = true
                                    refreshItems()
                                }
                            } else {
                                if (d.isPrivate == true) {
                                    d.isPrivate = false
                                    refreshItems()
                                }
                            }
                        }
                        "edit" -> {
                            // "data" carries the updated diary as JSON, and the whole bean
                            // replaces the current one.
                            if (map.containsKey("data")) {
                                val bean = Gson().fromJson(map["data"], DiaryBean::class.java)
                                if (bean != null) {
                                    diary = bean
                                    refreshItems()
                                }
                            }
                        }
                    }
                }
            }
            else -> {}
        }
    }

    private fun showDeleteConfirmDialog() {
        // Avoids showing a dialog on a finishing activity.
        if (isFinishing) return
        AlertViewDialog(
            this, getString(R.string.tips),
            getString(R.string.diary_delete_tips),
            getString(R.string.cancel), getString(R.string.confirm)
        ).setListener(object : AlertViewDialog.AlertViewListener {
            override fun onConfirm() {
                showProgress(R.string.deleting)
                diaryViewModel.delete(diaryId, object : ApiCallback<BlankBean> {
                    override fun onFailure(e: ApiException) {
                        dismissProgress()
                    }

                    override fun onSuccess(response: BlankBean) {
                        dismissProgress()
                        // Marks the global needRefreshMine flag, then posts the diary's delete
                        // event so other listeners can react.
                        GlobalData.getInstanceLazy().needRefreshMine = true
                        val map = diary?.deleteHandleMsg
                        EventBus.getDefault().post(
                            MessageEvent(
                                MessageType.DIARY_HANDLE_MSG,
                                map
                            )
                        )
                        ToastUtils.showShort(R.string.delete_diary_success)
                        // finish runs 350 ms later on the main looper instead of right away.
                        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 350)
                    }
                })
            }
        }).show()
    }

    /**
     * An inner class, so it can dismiss progress, check isFinishing and open dialogs on this
     * activity. It keeps the reported bean for the listener.
     */
    inner class ReportOptionsCallback(private val bean: DiaryBean) :
        ApiCallback<Response<String>> {

        // The reason dialog is shown at most once per request
        private var optionsShown = false

        override fun onFailure(e: ApiException) {
            dismissProgress()
        }

        override fun onSuccess(response: Response<String>) {
            dismissProgress()
            // A second onSuccess on the same callback shows nothing.
            if (optionsShown) return
            val data = response.data
            // An empty or null reason list, or a finishing activity, shows nothing and leaves
            // optionsShown false.
            if (data.isNullOrEmpty() || isFinishing) return
            optionsShown = true
            ReportReasonDialog(this@DiaryDetailActivity, data.toTypedArray()).setListener(
                ReportOptionListener()
            ).show()
        }

        inner class ReportOptionListener : ReportReasonDialog.ReportReasonListener {
            override fun onReasonSelected(reason: String, position: Int) {
                // The reason text goes to sendReport along with the kept bean's id. sendReport
                // ignores the cancel label.
                sendReport(reason, bean.id.toString())
            }

            override fun onCancel() {
                // do nothing
            }
        }

    }
}
