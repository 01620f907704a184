/*
 * Shows a paged list of poems that the user can pull to refresh, extend by loading more, and tap
 * to open. The activity builds the views and a MultiTypeAdapter in onPreInit, then requests the
 * first page through PoemViewModel. appendPoems merges each result into mItems, and updateList
 * sets the footer state from the list contents and hasMore before redrawing. mItems is the
 * adapter's only data source and holds either poems or a single EmptyBean placeholder.
 */
package tech.quamerel.judourili.ui.poem

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.Reloadable
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.viewmodel.PoemViewModel
import javax.inject.Inject

class PoemListActivity : BaseActivity(), Reloadable, PoemListItemBinder.ItemClickListener {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mRefreshLayout: CustomRefreshLayout
    private lateinit var mItems: ArrayList<Any>
    private lateinit var mMultiAdapter: MultiTypeAdapter
    /**
     * Created once by getEmptyBean and then reused, so the same instance is added to the list and
     * then given the error state.
     */
    private var emptyBean: EmptyBean? = null

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * The factory is read on first access, which is the first requestPoems call, so
     * viewModelFactory must be set by then.
     */
    private val viewModel: PoemViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(PoemViewModel::class.java)
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)

        setContentView(R.layout.activity_poem_list)

        mRecyclerView = findViewById(R.id.rv_poem_list)
        mRefreshLayout = findViewById(R.id.refresh_layout)
        mRecyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<ActionBarItem>(R.id.view_action_bar_back)
                .setOnClickListener { finish() }

        findViewById<ActionBarItem>(R.id.view_action_bar_search)
                .setOnClickListener { openSearch() }

        // The adapter and mItems must exist before the first request, because its callbacks write
        // to them.
        initAdapter()
        showProgress(R.string.loading)
        requestPoems(true)
    }

    /**
     * Chooses the footer state from the list. An empty list gets the placeholder and load-more is
     * finished, and a list holding only the placeholder is finished too. Otherwise an error calls
     * startLoadMore, no further pages calls stopLoadMore, and further pages calls pauseLoadMore.
     */
    private fun updateList(hasError: Boolean) {
        if (mItems.size == 0) {
            mItems.add(getEmptyBean())
            // getEmptyBean returns the cached instance, so this updates the item that was just
            // added.
            getEmptyBean().checkEmpty(hasError)
            mRefreshLayout.finishLoadMore()
        } else if (mItems.size == 1 && mItems.last() is EmptyBean) {
            mRefreshLayout.finishLoadMore()
        } else {
            if (hasError) {
                mRefreshLayout.startLoadMore()
            } else {
                if (!viewModel.hasMore) {
                    mRefreshLayout.stopLoadMore()
                } else {
                    mRefreshLayout.pauseLoadMore()
                }
            }
        }

        mMultiAdapter.items = mItems
        mMultiAdapter.notifyDataSetChanged()
    }

    private fun initAdapter() {
        mItems = ArrayList()
        mMultiAdapter = MultiTypeAdapter()
        mMultiAdapter.register(PoemBean::class.java, PoemListItemBinder(this))
        mMultiAdapter.register(EmptyBean::class.java, EmptyViewBinder(this))
        mRecyclerView.adapter = RecyclerAdapterWithHF(mMultiAdapter)

        mRefreshLayout.setFooterEnabled(true)
        mRefreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                requestPoems(true)
            }

            override fun onLoadMore() {
                requestPoems(false)
            }

            override fun onHeaderPositionChanged(i: Int) {
            }
        })
    }

    override fun reload() {
        showProgress(R.string.loading)
        requestPoems(true)
    }

    private fun getEmptyBean(): EmptyBean {
        if (emptyBean == null) {
            emptyBean = EmptyBean()
        }
        return emptyBean!!
    }

    /**
     * isRefresh is true for the first load, pull to refresh and reload, and false for load more.
     */
    private fun requestPoems(isRefresh: Boolean) {
        viewModel.loadPoems(isRefresh, object : ApiCallback<Response<PoemBean>> {
            override fun onSuccess(response: Response<PoemBean>) {
                // Both outcomes hide the progress and call refreshIfIdle on the layout before the
                // list changes.
                dismissProgress()
                mRefreshLayout.refreshIfIdle()

                appendPoems(response)
            }

            override fun onFailure(apiException: ApiException) {
                dismissProgress()
                mRefreshLayout.refreshIfIdle()

                updateList(true)
            }
        })
    }

    private fun appendPoems(response: Response<PoemBean>) {
        // A first page replaces everything. A refresh that returns no poems leaves mItems empty,
        // and updateList then shows the placeholder.
        if (response.isFirstPage()) {
            mItems.clear()
        }

        val poems = response.data
        // Null or empty data adds nothing, but the list and footer are still updated below.
        if (poems != null && poems.isNotEmpty()) {
            // Drop the empty placeholder before real items are added
            if (mItems.isNotEmpty()) {
                val lastItem = mItems.last()
                if (lastItem is EmptyBean) {
                    mItems.removeAt(0)
                }
            }
            mItems.addAll(poems)
        }

        updateList(false)
    }

    override fun onItemClick(bean: PoemBean?) {
        // A null bean or a poem without an id is ignored.
        if (bean?.id == null) {
            return
        }

        val poemId = bean.id.toString()
        JumpRouter.openPoemDetail(this, poemId, bean)
    }

    private fun openSearch() {
        JumpRouter.openSearch(this, 4)
    }

    companion object {

        /**
         * Starts the list with a plain intent that carries no extras.
         */
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, PoemListActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
