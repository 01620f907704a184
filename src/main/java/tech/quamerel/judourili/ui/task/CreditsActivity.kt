/*
 * Shows a paged list of credit detail records in a RecyclerView, with pull-to-refresh and
 * load-more driven by a CustomRefreshLayout. onPreInit builds the adapter and makes the first
 * request. Refresh, reload and a TASK_HANDLE_SUCCESS_MSG event all call requestCredits(true),
 * while load-more passes false. Each callback dismisses the progress dialog, then
 * handleCreditsResponse merges the page into the shared items list. updateItemsView then picks the
 * footer state and hands that list to the MultiTypeAdapter. When the list ends up empty, a single
 * EmptyBean row is shown in place of records.
 */
package tech.quamerel.judourili.ui.task

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import tech.quamerel.judourili.event.MessageEvent
import app.image.Reloadable
import me.drakeet.multitype.MultiTypeAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import javax.inject.Inject
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.CreditsDetailBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.viewmodel.TaskViewModel

class CreditsActivity : BaseActivity(), Reloadable {
    companion object {
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, CreditsActivity::class.java)
            activity.startActivity(intent)
        }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Resolved on first read, so viewModelFactory must already be injected by then. The first read
     * happens in requestCredits, called from onPreInit.
     */
    private val taskViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(TaskViewModel::class.java) }

    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: CustomRefreshLayout
    private lateinit var multiAdapter: MultiTypeAdapter
    /**
     * The one list handed to the adapter. It holds either CreditsDetailBean rows or a lone
     * EmptyBean.
     */
    private lateinit var items: ArrayList<Any>
    private var emptyBean: EmptyBean? = null

    /**
     * Creates the EmptyBean once and returns that same instance afterwards, so every empty state
     * reuses one object.
     */
    private val emptyObj: EmptyBean
        get() {
            if (emptyBean == null) {
                emptyBean = EmptyBean()
            }
            return emptyBean!!
        }

    override fun usesEventBus(): Boolean {
        return true
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_credits)
        recyclerView = findViewById(R.id.rv_credits)
        refreshLayout = findViewById(R.id.refresh_layout)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val backView = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val exchangeView = findViewById<ActionBarItem>(R.id.view_action_bar_credits_exchange)
        backView.setOnClickListener {
            finish()
        }
        exchangeView.setOnClickListener {
            navigateToExchange()
        }
        // initAdapters must run before requestCredits, because the callbacks read the lateinit
        // items, multiAdapter and refreshLayout.
        initAdapters()
        showProgress(R.string.loading)
        requestCredits(true)
    }

    override fun reload() {
        showProgress(R.string.loading)
        requestCredits(true)
    }

    private fun initAdapters() {
        items = arrayListOf()
        multiAdapter = MultiTypeAdapter()
        multiAdapter.register(CreditsDetailBean::class.java, CreditsItemBinder())
        multiAdapter.register(EmptyBean::class.java, EmptyViewBinder(this))
        recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)
        // Enables the footer so that onLoadMore can fire and fetch the next page with isSilent set
        // to false.
        refreshLayout.setFooterEnabled(true)
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                requestCredits(true)
            }

            override fun onLoadMore() {
                requestCredits(false)
            }

            override fun onHeaderPositionChanged(loadMorePosition: Int) {

            }

        })
    }

    /**
     * Both outcomes dismiss the progress dialog and call refreshIfIdle before touching the list,
     * so neither leaves a spinner running.
     */
    private fun requestCredits(isSilent: Boolean) {
        taskViewModel.fetchCreditsDetails(isSilent, object : ApiCallback<Response<CreditsDetailBean>> {
            override fun onSuccess(result: Response<CreditsDetailBean>) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                handleCreditsResponse(result)
            }

            override fun onFailure(exception: ApiException) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                // Passing true here is the only way isEmpty becomes true. With no rows this shows
                // the empty view; with existing rows it calls startLoadMore instead.
                updateItemsView(true)
            }
        })
    }

    /**
     * A first page clears the list before appending. For example, a first page of 3 records gives
     * [r1, r2, r3] with r1.firstItem set, and a later page of 2 appends r4 and r5 with no flag
     * change. A first page with null or empty data leaves items empty, so updateItemsView inserts
     * the EmptyBean.
     */
    private fun handleCreditsResponse(response: Response<CreditsDetailBean>) {
        var isFirst = false
        if (response.isFirstPage()) {
            items.clear()
            isFirst = true
        }
        val creditsDetailList = response.data
        if (creditsDetailList != null && creditsDetailList.isNotEmpty()) {
            // Drops an EmptyBean left from an earlier empty state. Only index 0 is checked because
            // the empty row is only added to an empty list.
            if (items.isNotEmpty() && items[0] is EmptyBean) {
                items.removeAt(0)
            }
            items.addAll(creditsDetailList)
            if (isFirst) {
                // The top item of the first page hides its divider line
                val firstItemBean = items[0] as CreditsDetailBean
                firstItemBean.firstItem = true
            }
        }
        updateItemsView(false)
    }

    /**
     * Footer state follows this order: an empty list calls finishLoadMore; a failure with rows
     * calls startLoadMore; no further pages calls stopLoadMore; otherwise pauseLoadMore.
     */
    private fun updateItemsView(isEmpty: Boolean) {
        if (items.size == 0) {
            items.add(emptyObj)
            emptyObj.checkEmpty(isEmpty)
            refreshLayout.finishLoadMore()
        } else {
            if (isEmpty) {
                refreshLayout.startLoadMore()
            } else if (!taskViewModel.isHasMore()) {
                refreshLayout.stopLoadMore()
            } else {
                refreshLayout.pauseLoadMore()
            }
        }
        // The same list instance is set each time, followed by a full data-set refresh rather than
        // item-level updates.
        multiAdapter.setItems(items)
        multiAdapter.notifyDataSetChanged()
    }

    private fun navigateToExchange() {
        JumpRouter.openExchange(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(message: MessageEvent) {
        when (message.type) {
            // Posted by ExchangeActivity after a successful exchange. It reloads from the first
            // page with a progress dialog.
            MessageType.TASK_HANDLE_SUCCESS_MSG -> {
                showProgress(R.string.loading)
                requestCredits(true)
            }
            else -> {}
        }
    }

}
