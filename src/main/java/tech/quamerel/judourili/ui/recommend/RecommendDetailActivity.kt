/*
 * Shows the sentences recommended for one date in a refreshable list and routes each row's actions
 * (copy, edit, delete, report, favourite, share, navigation) to dialogs, view models and
 * JumpRouter. onPreInit reads the RecommendDateBean extra, builds the MultiTypeAdapter and starts
 * fetchRecommendations, whose callbacks rebuild the shared items list through applyResponse and
 * updateItems. Favourite and delete results come back as SENTENCE_HANDLE_MSG events, which onEvent
 * passes to onHandleMessage to patch the matching bean in items and redraw it. Login and logout
 * events trigger a refetch. fetchRecommendations depends on onPreInit having already set
 * recommendDate and the views.
 */
package tech.quamerel.judourili.ui.recommend

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import java.util.HashMap
import javax.inject.Inject
import me.drakeet.multitype.MultiTypeAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.image.Reloadable
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.RecommendDateBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel

class RecommendDetailActivity : BaseActivity(), Reloadable,
    RecommendSentenceBinder.SentenceActionListener {

    companion object {
        /**
         * Stores the bean under the "data" key, which onPreInit reads back with
         * getParcelableExtra, so the two keys must stay the same.
         */
        fun startActivity(activity: Activity, recommendDateBean: RecommendDateBean) {
            val intent = Intent(activity, RecommendDetailActivity::class.java)
            intent.putExtra("data", recommendDateBean)
            activity.startActivity(intent)
        }
    }

    /**
     * Must be injected before any of the three lazy view models below is first read, because
     * reading a lateinit property before it is set throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    private val sentenceViewModel: SentenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SentenceViewModel::class.java)
    }
    private val reportViewModel: ReportViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ReportViewModel::class.java)
    }
    private val favouriteViewModel: FavouriteViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(
            FavouriteViewModel::class.java
        )
    }

    override fun usesEventBus(): Boolean {
        return true
    }

    private lateinit var titleView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: CustomRefreshLayout
    private lateinit var multiAdapter: MultiTypeAdapter
    /**
     * Shared by the adapter and onHandleMessage. After a fetch it holds either the date header
     * followed by its sentences, or a single EmptyBean.
     */
    private lateinit var items: ArrayList<Any>
    /**
     * Null until onPreInit reads the extra. Later code dereferences it with !!, and that is only
     * sound because onPreInit finishes the activity when it is missing.
     */
    private var recommendDate: RecommendDateBean? = null

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_recommend_detail)
        recommendDate = intent.getParcelableExtra("data")
        // Returning here leaves every lateinit view and the adapter unassigned, so nothing after
        // this point may run for a missing extra.
        if (recommendDate == null) {
            finish()
            return
        }
        titleView = findViewById(R.id.tv_action_bar_title)
        recyclerView = findViewById(R.id.rv_recommend)
        refreshLayout = findViewById(R.id.refresh_layout)
        recyclerView.layoutManager = LinearLayoutManager(this)
        titleView.text = recommendDate!!.title ?: ""
        findViewById<ActionBarItem>(R.id.view_action_bar_back).setOnClickListener { finish() }
        initAdapter()
        // Either fetch callback dismisses this progress indicator, unless the phone binding check
        // finishes the activity first.
        showProgress(R.string.loading)
        fetchRecommendations()
    }

    private fun initAdapter() {
        items = ArrayList()
        multiAdapter = MultiTypeAdapter()
        // The date bean is drawn as a header row. Sentence rows report their actions back to this
        // activity as SentenceActionListener, and the empty row gets this activity as its
        // Reloadable.
        multiAdapter.register(RecommendDateBean::class.java, RecommendDateItemBinder(null, true))
        multiAdapter.register(SentenceBean::class.java, RecommendSentenceBinder(this))
        multiAdapter.register(EmptyBean::class.java, EmptyViewBinder(this))
        recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)
        // The whole date's list arrives in one request, so the footer is off, onLoadMore does
        // nothing, and pull-to-refresh is the only way to refetch.
        refreshLayout.setFooterEnabled(false)
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                fetchRecommendations()
            }

            override fun onLoadMore() {}

            override fun onHeaderPositionChanged(topHeadHeight: Int) {}
        })
    }

    /**
     * Created on first access and then reused, so reload() reads the type of the same EmptyBean
     * instance that the list is showing.
     */
    private var emptyBean: EmptyBean? = null
    private val emptyBeanLazy: EmptyBean
        get() {
            if (emptyBean == null) {
                emptyBean = EmptyBean(true)
            }
            return emptyBean!!
        }

    /**
     * Adds the empty row only when items is empty, and tells it through checkEmpty whether a
     * failure caused that. Example: a failed first load leaves items empty, so one failure-state
     * row appears. A failed pull-to-refresh after a good load keeps the old rows, because
     * onFailure does not clear items.
     */
    private fun updateItems(isFailure: Boolean) {
        if (items.isEmpty()) {
            items.add(emptyBeanLazy)
            emptyBeanLazy.checkEmpty(isFailure)
        }
        // Assigns the same list instance every time and redraws everything, so any change to items
        // shows up only after this notify.
        multiAdapter.items = items
        multiAdapter.notifyDataSetChanged()
    }

    /**
     * Checks phone binding before the request and again in each callback, because the binding can
     * change while the request is in flight. When the user is unbound, the activity closes instead
     * of showing data. A null date is sent as an empty string.
     */
    private fun fetchRecommendations() {
        if (!UserSessionUtil.isBindPhone()) {
            finish()
            return
        }
        sentenceViewModel.loadRecommendations(recommendDate!!.date ?: "",
            object : ApiCallback<Response<SentenceBean>> {
                override fun onSuccess(response: Response<SentenceBean>) {
                    if (!UserSessionUtil.isBindPhone()) {
                        finish()
                        return
                    }
                    dismissProgress()
                    refreshLayout.refreshIfIdle()
                    applyResponse(response)
                }

                override fun onFailure(apiException: ApiException) {
                    if (!UserSessionUtil.isBindPhone()) {
                        finish()
                        return
                    }
                    dismissProgress()
                    refreshLayout.refreshIfIdle()
                    updateItems(true)
                }
            })
    }

    /**
     * Clears before filling, so a refresh replaces rows instead of appending them. Null or empty
     * data leaves items empty, and updateItems then inserts the empty row in its non-failure
     * state.
     */
    private fun applyResponse(response: Response<SentenceBean>) {
        items.clear()
        val beans = response.data
        if (!beans.isNullOrEmpty()) {
            if (!items.isEmpty() && items.first() is EmptyBean) {
                items.removeAt(0)
            }
            // The final sentence is flagged with isLast for its binder. Rows end up as the date
            // header, then the sentences in response order.
            beans.last().isLast = true
            items.add(recommendDate!!)
            items.addAll(beans)
        }
        updateItems(false)
    }

    /**
     * Called through the empty row. Apart from the login case it behaves like a pull-to-refresh,
     * but it also shows the progress indicator.
     */
    override fun reload() {
        // the empty view is asking the user to log in
        if (emptyBeanLazy.type == 1) {
            JumpRouter.openLogin(this)
            return
        }
        showProgress(R.string.loading)
        fetchRecommendations()
    }

    override fun onCopyClick(bean: SentenceBean?) {
        copySentence(bean)
    }

    /**
     * A null bean is ignored silently. An empty copyText shows the failure toast and leaves the
     * clipboard untouched.
     */
    private fun copySentence(bean: SentenceBean?) {
        if (bean == null) {
            return
        }
        val content = bean.copyText
        if (content.length > 0) {
            AppUtils.copyToClipboard(this, "sentence", content)
            ToastUtils.showShort(R.string.copy_success)
        } else {
            ToastUtils.showShort(R.string.copy_fail)
        }
    }

    /**
     * The menu depends on isEditable: true gives edit, copy, errata and delete, while false or
     * null gives report, copy and errata. The selection is matched by comparing label strings, so
     * every label must differ. The local items array shadows the field of the same name.
     */
    override fun onMoreClick(bean: SentenceBean?) {
        if (bean == null) {
            return
        }
        val editable = bean.isEditable
        val items = if (editable != null && editable) arrayOf(
            StringUtils.getString(R.string.edit),
            StringUtils.getString(R.string.copy),
            StringUtils.getString(R.string.errata),
            StringUtils.getString(R.string.delete)
        ) else arrayOf(
            StringUtils.getString(R.string.report),
            StringUtils.getString(R.string.copy),
            StringUtils.getString(R.string.errata)
        )
        // Stops here so no dialog is attached to an activity that is already finishing.
        if (isFinishing) {
            return
        }
        ActionSheetDialog(this, items)
            .setListener(object : ActionSheetDialog.ActionSheetListener {
                override fun onItemSelected(item: String, position: Int) {
                    // The edit gates run in a fixed order: valid session, then the config's
                    // forbiddenPublish flag with its tip as a toast, then the bind requirement.
                    // Only after all three pass does the editor open with this bean.
                    if (item == StringUtils.getString(R.string.edit)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@RecommendDetailActivity)
                            return
                        }
                        if (ConfigUtil.getInstance().config?.forbiddenPublish == true) {
                            val message =
                                ConfigUtil.getInstance().config!!.forbiddenPublishTips!!
                            ToastUtils.showShort(message)
                            return
                        }
                        if (ReviewPromptState.isBindRequired()) {
                            JumpRouter.showBindDialog(this@RecommendDetailActivity)
                            return
                        }
                        JumpRouter.openSentenceAddWith(this@RecommendDetailActivity, bean)
                    } else if (item == StringUtils.getString(R.string.copy)) {
                        copySentence(bean)
                    } else if (item == StringUtils.getString(R.string.errata)) {
                        // Errata records open without a session check, unlike edit, delete and
                        // report.
                        JumpRouter.openErrataRecords(
                            this@RecommendDetailActivity,
                            "sentence",
                            bean.uuid
                        )
                    } else if (item == StringUtils.getString(R.string.delete)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@RecommendDetailActivity)
                            return
                        }
                        if (isFinishing) {
                            return
                        }
                        // Nothing is deleted until the user confirms in this dialog.
                        val alertViewDialog = AlertViewDialog(
                            this@RecommendDetailActivity,
                            getString(R.string.tips),
                            getString(R.string.sentence_delete_tips),
                            getString(R.string.cancel),
                            getString(R.string.confirm)
                        )
                        alertViewDialog.setListener(object : AlertViewDialog.AlertViewListener {
                            override fun onConfirm() {
                                showProgress(R.string.deleting)
                                sentenceViewModel.delete(bean.uuid,
                                    object : ApiCallback<BlankBean> {
                                        // On success the mine data is flagged for refresh and the
                                        // bean's deleteHandleMsg is broadcast to listeners. On
                                        // failure the progress indicator is dismissed without a
                                        // toast.
                                        override fun onSuccess(response: BlankBean) {
                                            dismissProgress()
                                            GlobalData.instance.needRefreshMine = true
                                            val resultMsg = bean.deleteHandleMsg
                                            EventBus.getDefault()
                                                .post(MessageEvent(
                                                    MessageType.SENTENCE_HANDLE_MSG,
                                                    resultMsg
                                                ))
                                            ToastUtils.showShort(R.string.delete_sentence_success)
                                        }

                                        override fun onFailure(apiException: ApiException) {
                                            dismissProgress()
                                        }
                                    })
                            }
                        })
                        alertViewDialog.show()
                    } else if (item == StringUtils.getString(R.string.report)) {
                        if (!UserSessionUtil.isSessionValid()) {
                            JumpRouter.openLogin(this@RecommendDetailActivity)
                            return
                        }
                        // Lets the reason dialog be built at most once per menu click, even if
                        // onSuccess runs more than once.
                        var reasonSet = false
                        showProgress(R.string.loading)
                        reportViewModel.fetchReportReasons("sentence", object : ApiCallback<Response<String>> {
                            override fun onSuccess(response: Response<String>) {
                                dismissProgress()
                                if (reasonSet) {
                                    return
                                }
                                val reasons = response.data
                                // With no reasons from the server, the progress indicator has
                                // already been dismissed and nothing else is shown.
                                if (reasons.isNullOrEmpty()) {
                                    return
                                }
                                if (isFinishing) {
                                    return
                                }
                                reasonSet = true
                                ReportReasonDialog(
                                    this@RecommendDetailActivity,
                                    reasons.toTypedArray()
                                )
                                    .setListener(object : ReportReasonDialog.ReportReasonListener {
                                        override fun onCancel() {}
                                        override fun onReasonSelected(reason: String, position: Int) {
                                            // Picking the cancel label from the reason list closes
                                            // the list without sending a report.
                                            if (reason == StringUtils.getString(R.string.report_cancel)) {
                                                return
                                            }
                                            showProgress(R.string.reporting)
                                            reportViewModel.report(
                                                "sentence", reason, bean.uuid,
                                                object : ApiCallback<BlankBean> {
                                                    // The server's message is shown only when it is
                                                    // non-empty. A success with no message gives no
                                                    // visible feedback.
                                                    override fun onSuccess(res: BlankBean) {
                                                        dismissProgress()
                                                        val msg = res.message
                                                        if (!msg.isNullOrEmpty()) {
                                                            ToastUtils.showShort(msg)
                                                        }
                                                    }

                                                    override fun onFailure(apiException: ApiException) {
                                                        dismissProgress()
                                                    }
                                                }
                                            )
                                        }
                                    }).show()
                            }

                            override fun onFailure(apiException: ApiException) {
                                dismissProgress()
                            }
                        })
                    }
                }
            }).show()
    }

    /**
     * Opening the detail for comments needs a valid session, whereas onItemClick opens the same
     * screen without one.
     */
    override fun onCommentClick(bean: SentenceBean?) {
        if (bean == null) {
            return
        }
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(this)
            return
        }
        JumpRouter.openSentenceDetail(this, bean.uuid, bean)
    }

    override fun onFavouriteClick(bean: SentenceBean?) {
        if (bean == null) {
            return
        }
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(this)
            return
        }
        // The outcome is not handled here. FavouriteCallback posts an event, and onHandleMessage
        // updates the bean when that event arrives.
        favouriteViewModel.toggleFavourite(bean.uuid, "sentence",
            FavouriteCallback(bean))
        // Reads isFavourite right after starting the request. The mark dialog is offered only when
        // the bean reports itself as a favourite at this point.
        if (bean.isFavourite == true) {
            JumpRouter.showMarkDialogIfNeeded(this, true)
        }
    }

    override fun onShareClick(bean: SentenceBean?) {
        if (bean == null) {
            return
        }
        JumpRouter.shareSentence(this, bean)
    }

    override fun onItemClick(bean: SentenceBean?) {
        // The null-safe call covers both a null bean and a bean with no uuid.
        if (bean?.uuid == null) {
            return
        }
        JumpRouter.openSentenceDetail(this, bean.uuid, bean)
    }

    override fun onAuthorClick(bean: AuthorBean?) {
        // The id is turned into a string for the router, so a null id ends the method before the
        // conversion.
        if (bean?.id == null) {
            return
        }
        JumpRouter.openAuthorDetail(this, bean.id.toString(), bean)
    }

    override fun onReferenceClick(bean: ReferenceBean?) {
        if (bean?.id == null) {
            return
        }
        JumpRouter.openReferenceDetail(this, bean.id.toString(), bean)
    }

    /**
     * Delivered on the main thread, so onHandleMessage can notify the adapter directly. A login or
     * logout refetch may close the activity if the phone is no longer bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG -> fetchRecommendations()
            MessageType.SENTENCE_HANDLE_MSG -> onHandleMessage(event.data)
            else -> {}
        }
    }

    /**
     * Needs both the "uuid" and "type" keys. A missing "success" counts as false, and parseBoolean
     * treats anything other than "true" (ignoring case) as false too. The matching bean is found
     * in items, and its favourite state is set to what the result implies. The adapter is notified
     * only when that state actually changes. A uuid that is not in items, or any type other than
     * the two below, changes nothing.
     */
    fun onHandleMessage(map: HashMap<String, String>?) {
        if (map == null || !map.containsKey("uuid")) {
            return
        }
        val uuid = map["uuid"]
        if (!map.containsKey("type")) {
            return
        }
        val msgType = map["type"]
        val isSuccess =
            if (map.containsKey("success")) java.lang.Boolean.parseBoolean(map["success"]!!) else false
        val target = SentenceBean.CREATOR.findByUuid(items, uuid!!)
        if (target != null) {
            when (msgType) {
                "favourite" -> {
                    if (isSuccess) {
                        if (target.isFavourite != true) {
                            target.favouriteStateChanged(true)
                            multiAdapter.notifyDataSetChanged()
                        }
                    } else {
                        if (target.isFavourite == true) {
                            target.favouriteStateChanged(false)
                            multiAdapter.notifyDataSetChanged()
                        }
                    }
                }
                "not_favourite" -> {
                    if (isSuccess) {
                        if (target.isFavourite == true) {
                            target.favouriteStateChanged(false)
                            multiAdapter.notifyDataSetChanged()
                        }
                    } else {
                        if (target.isFavourite != true) {
                            target.favouriteStateChanged(true)
                            multiAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }
}
