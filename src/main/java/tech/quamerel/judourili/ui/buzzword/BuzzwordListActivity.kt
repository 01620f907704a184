/*
 * Shows a paged, pull-to-refresh list of buzzwords and opens a detail page on tap. onPreInit
 * builds the views, wires the back and search buttons and starts the first load. Every load goes
 * through requestBuzzwords to the view model, whose callback feeds handleResponse or, on failure,
 * updateItems. The single items list is shared with the MultiTypeAdapter and rebuilt in place, and
 * one EmptyBean stands in when it holds no buzzwords. updateItems picks the footer's load-more
 * state from the list size, the refresh flag and viewModel.hasMore.
 */
package tech.quamerel.judourili.ui.buzzword

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.image.Reloadable

import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF

import javax.inject.Inject

import me.drakeet.multitype.MultiTypeAdapter

import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.viewmodel.BuzzwordViewModel

class BuzzwordListActivity : BaseActivity(), Reloadable, BuzzwordListItemBinder.ClickListener {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Created on first use, so viewModelFactory must be injected by then or reading the lateinit
     * property throws.
     */
    private val viewModel: BuzzwordViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(BuzzwordViewModel::class.java)
    }
    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: CustomRefreshLayout
    private lateinit var multiAdapter: MultiTypeAdapter
    private lateinit var items: ArrayList<Any>
    private var emptyBean: EmptyBean? = null

    override fun onPreInit(bundle: Bundle?) {
        super.onPreInit(bundle)
        setContentView(R.layout.activity_buzzword_list)
        recyclerView = findViewById(R.id.rv_buzzword_list)
        refreshLayout = findViewById(R.id.refresh_layout)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val backBtn = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val searchBtn = findViewById<ActionBarItem>(R.id.view_action_bar_search)
        backBtn.setOnClickListener { finish() }
        searchBtn.setOnClickListener { launchSearch() }
        setupViews()
        showProgress(R.string.loading)
        // true asks for the first page; the progress indicator is dismissed in either callback.
        requestBuzzwords(true)
    }

    override fun reload() {
        showProgress(R.string.loading)
        requestBuzzwords(true)
    }

    override fun onItemClick(bean: BuzzwordBean?) {
        // Items without an id are ignored, since the id string is the detail route's first
        // argument.
        if (bean?.id == null) {
            return
        }
        JumpRouter.openBuzzwordDetail(
            this,
            bean.id.toString(),
            bean
        )
    }

    private fun setupViews() {
        items = ArrayList()
        multiAdapter = MultiTypeAdapter()
        // Both item types share one adapter, so BuzzwordBean rows and the EmptyBean placeholder
        // can sit in the same list.
        multiAdapter.register(
            BuzzwordBean::class.java,
            BuzzwordListItemBinder(this)
        )
        multiAdapter.register(EmptyBean::class.java, EmptyViewBinder(this))
        recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)
        refreshLayout.setFooterEnabled(true)
        // Pull-down reloads from the first page, and reaching the footer requests more with
        // refresh set to false.
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                requestBuzzwords(true)
            }

            override fun onLoadMore() {
                requestBuzzwords(false)
            }

            override fun onHeaderPositionChanged(pos: Int) {}
        })
    }

    private fun getEmptyBean(): EmptyBean {
        // One placeholder is created lazily and reused, so each empty state adds the same object.
        if (emptyBean == null) {
            emptyBean = EmptyBean()
        }
        return emptyBean!!
    }

    private fun requestBuzzwords(refresh: Boolean) {
        viewModel.loadBuzzwords(refresh, object : ApiCallback<Response<BuzzwordBean>> {
            override fun onSuccess(response: Response<BuzzwordBean>) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                handleResponse(response)
            }

            override fun onFailure(e: ApiException) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                updateItems(true)
            }
        })
    }

    private fun handleResponse(response: Response<BuzzwordBean>) {
        // A first page replaces the list, and later pages append to it.
        if (response.isFirstPage()) {
            items.clear()
        }
        val data = response.data
        // An empty or null page leaves the list as is, so updateItems alone decides whether the
        // placeholder appears.
        if (data != null && data.isNotEmpty()) {
            if (items.isNotEmpty() && items.last() is EmptyBean) {
                items.removeAt(0)
            }
            items.addAll(response.data!!)
        }
        updateItems(false)
    }

    private fun updateItems(refresh: Boolean) {
        // Worked cases: a failure with nothing loaded adds the placeholder and calls checkEmpty
        // with true. A list holding only the placeholder just finishes loading more. A failure
        // with buzzwords already shown takes the refresh branch. Otherwise hasMore chooses between
        // stopping and pausing the footer.
        if (items.size == 0) {
            items.add(getEmptyBean())
            getEmptyBean().checkEmpty(refresh)
            refreshLayout.finishLoadMore()
        } else if (items.size == 1 && items.last() is EmptyBean) {
            refreshLayout.finishLoadMore()
        } else if (refresh) {
            refreshLayout.startLoadMore()
        } else if (!viewModel.hasMore) {
            refreshLayout.stopLoadMore()
        } else {
            refreshLayout.pauseLoadMore()
        }
        // The adapter gets the same list object each time, and notifyDataSetChanged redraws every
        // row because no finer change is tracked.
        multiAdapter.setItems(items)
        multiAdapter.notifyDataSetChanged()
    }

    private fun launchSearch() {
        JumpRouter.openSearch(this, 3)
    }

    companion object {
        /**
         * Uses a bare explicit intent with no extras, because onPreInit starts loading on its own.
         */
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, BuzzwordListActivity::class.java))
        }
    }
}
