/*
 * Shows a paged, pull-to-refresh list of posts. onPreInit wires the views and the adapter and then
 * requests the first page. Refresh, load-more and reload all go through fetchPosts, whose callback
 * merges results into the shared items list via onPostsLoaded and then lets updateList pick the
 * footer state and refresh the adapter. The first post of a first page is flagged so that the
 * class linker renders it with the header binder, and an EmptyBean placeholder stands in when the
 * list is empty. Tapping a post opens its detail screen.
 */
package tech.quamerel.judourili.ui.post

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.Reloadable
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import me.drakeet.multitype.MultiTypeAdapter
import javax.inject.Inject
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.viewmodel.PostViewModel

class PostListActivity : BaseActivity(), Reloadable, PostClickListener {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Declared lazy so that the injected factory is only read on first use, which happens in
     * fetchPosts.
     */
    private val viewModel: PostViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(PostViewModel::class.java)
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: CustomRefreshLayout

    private lateinit var multiAdapter: MultiTypeAdapter

    /**
     * Single backing list, mutated in place and handed to the adapter on every updateList. It
     * holds posts plus at most one EmptyBean, and that EmptyBean is only ever at index 0.
     */
    private lateinit var items: ArrayList<Any>

    /**
     * Cached placeholder that is created by getEmptyItem on first need and reused after that.
     */
    private var emptyItem: EmptyBean? = null

    companion object {
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, PostListActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_post_list)
        recyclerView = findViewById(R.id.rv_post_list)
        refreshLayout = findViewById(R.id.refresh_layout)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val actionBarBack = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val actionBarSearch = findViewById<ActionBarItem>(R.id.view_action_bar_search)
        actionBarBack.setOnClickListener { finish() }
        actionBarSearch.setOnClickListener { openSearch() }
        // initAdapter has to run before fetchPosts, because the callback uses items and
        // multiAdapter, which are created there.
        initAdapter()
        showProgress(R.string.loading)
        fetchPosts(true)
    }

    override fun reload() {
        showProgress(R.string.loading)
        fetchPosts(true)
    }

    private fun initAdapter() {
        items = ArrayList()
        multiAdapter = MultiTypeAdapter()
        multiAdapter.apply {
            // Both binders are registered for PostBean. The linker picks PostListHeaderBinder for
            // a bean with firstItem set and PostListItemBinder for any other bean.
            register(PostBean::class.java).to(PostListHeaderBinder(this@PostListActivity), PostListItemBinder(this@PostListActivity))
                    .withClassLinker { _, post -> if (post.firstItem) PostListHeaderBinder::class.java else PostListItemBinder::class.java }
            register(EmptyBean::class.java, EmptyViewBinder(this@PostListActivity))
        }
        // The MultiTypeAdapter is wrapped in RecyclerAdapterWithHF, while updateList notifies the
        // inner adapter directly.
        recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)
        refreshLayout.setFooterEnabled(true)
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onHeaderPositionChanged(i: Int) {
                // NOOP
            }

            override fun onRefresh() {
                // Pull-to-refresh passes refresh = true, and onLoadMore below passes false.
                fetchPosts(true)
            }

            override fun onLoadMore() {
                fetchPosts(false)
            }
        })
    }

    private fun fetchPosts(refresh: Boolean) {
        viewModel.loadPosts(refresh, object : ApiCallback<Response<PostBean>> {

            override fun onSuccess(any: Response<PostBean>) {
                dismissProgress()
                // Both outcomes dismiss the progress and call refreshIfIdle before the list is
                // updated. A failure keeps the existing items and only passes isError = true to
                // updateList.
                refreshLayout.refreshIfIdle()
                onPostsLoaded(any)
            }

            override fun onFailure(e: ApiException) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                updateList(true)
            }
        })
    }

    private fun onPostsLoaded(response: Response<PostBean>) {
        var isFirstPage = false
        // A first page replaces the list. For example, after two pages of 10 posts, a refresh that
        // returns 10 posts leaves exactly those 10, with the first one flagged as header.
        if (response.isFirstPage()) {
            isFirstPage = true
            items.clear()
        }
        if (!response.data.isNullOrEmpty()) {
            // The placeholder is removed only when real posts arrive, so an empty page keeps it.
            if (items.isNotEmpty()) {
                if (items.first() is EmptyBean) {
                    items.removeAt(0)
                }
            }
            items.addAll(response.data!!)
            // Only the first post of a first page gets firstItem set here, and posts from later
            // pages keep whatever value they arrived with.
            if (isFirstPage) {
                (items.first() as PostBean).firstItem = true
            }
        }
        updateList(false)
    }

    private fun getEmptyItem(): EmptyBean {
        if (emptyItem == null) {
            emptyItem = EmptyBean()
        }
        return emptyItem!!
    }

    private fun updateList(isError: Boolean) {
        // If nothing is loaded, the placeholder is added and its state is set from isError. If the
        // list holds only the placeholder, that placeholder is left unchanged. Otherwise an error
        // calls startLoadMore, no further pages calls stopLoadMore, and more pages calls
        // pauseLoadMore.
        if (items.size == 0) {
            items.add(getEmptyItem())
            getEmptyItem().checkEmpty(isError)
            refreshLayout.finishLoadMore()
        } else if (items.size == 1 && items.first() is EmptyBean) {
            refreshLayout.finishLoadMore()
        } else {
            if (isError) {
                refreshLayout.startLoadMore()
            } else {
                if (!viewModel.hasMore) {
                    refreshLayout.stopLoadMore()
                } else {
                    refreshLayout.pauseLoadMore()
                }
            }
        }
        // The same list reference is assigned every time, so the full notifyDataSetChanged is what
        // makes the in-place changes show.
        multiAdapter.items = items
        multiAdapter.notifyDataSetChanged()
    }

    private fun openSearch() {
        JumpRouter.openSearch(this, 1)
    }

    override fun onPostClick(post: PostBean?) {
        // A null bean or a null id is ignored. Otherwise the id is passed as a string together
        // with the bean.
        if (post?.id == null) {
            return
        }
        JumpRouter.openPostDetail(this, post.id.toString(), post)
    }

}
