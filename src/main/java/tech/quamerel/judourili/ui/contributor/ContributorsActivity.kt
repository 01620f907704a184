/*
 * Shows a paged, pull-to-refresh list of contributors for the host and contributor type read from
 * the launching Intent, with an optional creator row pinned on top. onPreInit reads the extras,
 * builds the list and starts the first load. loadContributors asks the view model for a page and
 * sends success to appendResponse and failure to updateList(true). appendResponse rebuilds or
 * extends the shared items list. updateList then sets the footer's load-more state and pushes that
 * same list into the adapter.
 */
package tech.quamerel.judourili.ui.contributor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import javax.inject.Inject
import app.image.Reloadable
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.ContributorBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.viewmodel.ContributorViewModel

class ContributorsActivity : BaseActivity(), Reloadable, ContributorsItemBinder.OnContributorClickListener {

    companion object Navigator {
        /**
         * The three values go in as extras under keys that onPreInit reads back, so the key
         * strings must match in both places; creator is read back with getParcelableExtra.
         */
        fun startActivity(activity: Activity, contributorType: String?, hostId: String?, creator: UserBean?) {
            val intent = Intent(activity, ContributorsActivity::class.java)
            intent.putExtra("contributor_type", contributorType)
            intent.putExtra("host_id", hostId)
            intent.putExtra("creator", creator)
            activity.startActivity(intent)
        }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Built on first access in loadContributors, and needs viewModelFactory injected by then, or
     * the lateinit access throws.
     */
    private val viewModel: ContributorViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ContributorViewModel::class.java)
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: CustomRefreshLayout
    private lateinit var multiAdapter: MultiTypeAdapter
    /**
     * Single backing list mutated by appendResponse and updateList and handed to the adapter on
     * every update.
     */
    private lateinit var items: ArrayList<Any>
    private var emptyBean: EmptyBean? = null

    private var contributorType: String? = null
    private var hostId: String? = null
    /**
     * Synthetic row for the creator, built only when a creator extra is present and re-inserted at
     * the head of every first page.
     */
    private var creatorBean: ContributorBean? = null

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)

        val intent = intent
        contributorType = intent.getStringExtra("contributor_type")
        hostId = intent.getStringExtra("host_id")
        val creator: UserBean? = intent.getParcelableExtra<UserBean>("creator")
        // The creator is wrapped as a ContributorBean with a fixed content string, and firstItem
        // set so the binder hides its divider.
        if (creator != null) {
            creatorBean = ContributorBean()
            creatorBean!!.user = creator
            creatorBean!!.content = StringUtils.getString(R.string.created_content)
            creatorBean!!.firstItem = true
        }

        setContentView(R.layout.activity_contributors)
        recyclerView = findViewById(R.id.rv_contributors)
        refreshLayout = findViewById(R.id.refresh_layout)
        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<ActionBarItem>(R.id.view_action_bar_back).setOnClickListener {
            finish()
        }

        // Must run before loading, since the load callbacks use the lateinit items and
        // multiAdapter.
        setupList()
        showProgress(R.string.loading)
        loadContributors(true)
    }

    private fun setupList() {
        items = ArrayList()
        multiAdapter = MultiTypeAdapter()
        multiAdapter.register(ContributorBean::class.java, ContributorsItemBinder(this))
        multiAdapter.register(EmptyBean::class.java, EmptyViewBinder(this))
        recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)
        refreshLayout.setFooterEnabled(true)
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                loadContributors(true)
            }

            override fun onLoadMore() {
                loadContributors(false)
            }

            override fun onHeaderPositionChanged(status: Int) {
            }
        })
    }

    /**
     * isRefresh true asks the view model for the first page. On failure the current items stay and
     * updateList(true) shows the placeholder only if nothing is loaded.
     */
    private fun loadContributors(isRefresh: Boolean) {
        viewModel.contributors(contributorType, hostId, isRefresh, object : ApiCallback<Response<ContributorBean>> {
            override fun onFailure(ex: ApiException) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                updateList(true)
            }

            override fun onSuccess(result: Response<ContributorBean>) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                appendResponse(result)
            }
        })
    }

    private fun appendResponse(response: Response<ContributorBean>) {
        var firstPage = false
        // A first page replaces the list rather than appending. With a creator and three results
        // the list becomes [creator, c1, c2, c3].
        if (response.isFirstPage()) {
            firstPage = true
            items.clear()
            if (creatorBean != null) items.add(creatorBean!!)
        }

        // 有数据则直接添加，无数据则显示空提示
        if (response.data != null && response.data!!.size > 0) {
            // Drops an empty placeholder left at index 0 by an earlier empty result before real
            // rows are added.
            if (items.isNotEmpty() && items.first() is EmptyBean) {
                items.removeAt(0)
            }
            items.addAll(response.data!!)
            // items.first() is the creator row when present (already flagged), otherwise the first
            // fetched contributor, whose divider is then hidden.
            if (firstPage) {
                (items.first() as ContributorBean).firstItem = true
            }
        }

        // Empty successful pages also reach here with isEmpty false, so an empty list shows the
        // placeholder with checkEmpty(false).
        updateList(false)
    }

    private fun updateList(isEmpty: Boolean) {
        // Branch order matters: no rows adds the placeholder; only the placeholder finishes
        // load-more; a failure with rows keeps load-more active; no further pages stops it;
        // otherwise it pauses, e.g. after a full first page with more to come.
        if (items.size == 0) {
            items.add(getEmptyBean())
            getEmptyBean().checkEmpty(isEmpty)
            refreshLayout.finishLoadMore()
        } else if (items.size == 1 && items.first() is EmptyBean) {
            refreshLayout.finishLoadMore()
        } else if (isEmpty) {
            refreshLayout.startLoadMore()
        } else if (!viewModel.isHasMore()) {
            refreshLayout.stopLoadMore()
        } else {
            refreshLayout.pauseLoadMore()
        }
        multiAdapter.setItems(items)
        multiAdapter.notifyDataSetChanged()
    }

    /**
     * Returns one shared instance, so the object added to items is the same one checkEmpty is
     * called on.
     */
    private fun getEmptyBean(): EmptyBean {
        if (emptyBean == null) {
            emptyBean = EmptyBean()
        }
        return emptyBean!!
    }

    /**
     * Same path as the initial load: progress shown, then the first page requested, which clears
     * and rebuilds the list.
     */
    override fun reload() {
        showProgress(R.string.loading)
        loadContributors(true)
    }

    override fun onContributorClick(contributor: ContributorBean?) {
        // Rows without a user do nothing; otherwise the user detail opens with the uid converted
        // to a string.
        contributor?.user ?: return
        JumpRouter.openUserDetail(this, contributor.user!!.uid.toString())
    }
}
