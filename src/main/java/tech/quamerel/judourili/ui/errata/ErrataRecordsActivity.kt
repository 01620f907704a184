/*
 * Shows a paged, pull-to-refresh list of errata records for one type and host, and lets a
 * logged-in user add one. onPreInit reads the extras, builds the adapter and starts the first
 * load; refresh and load-more both go through requestRecords, which passes results to
 * handleResponse, or goes straight to updateList on failure. items is the list the adapter shows,
 * holding ErrataBean rows with only the top one flagged firstItem, or a single EmptyBean
 * placeholder. A record created in ErrataAddActivity returns through resultLauncher and is put at
 * the top without refetching.
 */
package tech.quamerel.judourili.ui.errata

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import javax.inject.Inject
import me.drakeet.multitype.MultiTypeAdapter
import app.image.Reloadable
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.ErrataBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.ErrataViewModel

class ErrataRecordsActivity : BaseActivity(), Reloadable {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: CustomRefreshLayout

    private lateinit var multiAdapter: MultiTypeAdapter
    /**
     * Holds either ErrataBean rows or one EmptyBean, because the placeholder is removed whenever
     * records are added.
     */
    private lateinit var items: ArrayList<Any>
    private var emptyBean: EmptyBean? = null
    private var errataType: String? = null
    private var hostId: String? = null

    private val viewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ErrataViewModel::class.java)
    }

    /**
     * Registered in a property initializer because registerForActivityResult has to run before the
     * activity is started.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(),
        object : ActivityResultCallback<ActivityResult> {
            override fun onActivityResult(result: ActivityResult?) {
                // 100 is the result code ErrataAddActivity sets after a successful submit
                if (result?.resultCode == 100) {
                    // The new record becomes the top row: an empty list just gets it, a
                    // placeholder is replaced by it, and otherwise the old top row loses firstItem
                    // so only one row hides its divider.
                    result.data?.extras?.getParcelable<ErrataBean>("errata_data")?.let {
                        it.firstItem = true
                        if (items.size == 0) {
                            items.add(it)
                        } else if (items.first() is EmptyBean) {
                            items.clear()
                            items.add(it)
                        } else {
                            (items.first() as ErrataBean).firstItem = false
                            items.add(0, it)
                        }
                        // Passing false lets the footer state follow isHasMore instead of
                        // restarting load-more.
                        updateList(false)
                    }
                }
            }
        })

    /**
     * Chooses the footer state from the list and the flag. For example, a failure with no rows
     * adds the placeholder and calls checkEmpty(true), a failure with rows calls startLoadMore,
     * and a success with rows calls stopLoadMore when isHasMore is false or pauseLoadMore
     * otherwise.
     */
    private fun updateList(empty: Boolean) {
        if (items.size == 0) {
            items.add(getEmptyBean())
            // The placeholder gets true only after a failed request and false after a successful
            // one that returned no records.
            getEmptyBean().checkEmpty(empty)
            refreshLayout.finishLoadMore()
        } else if (items.size == 1 && items.first() is EmptyBean) {
            refreshLayout.finishLoadMore()
        } else if (empty) {
            refreshLayout.startLoadMore()
        } else if (!viewModel.isHasMore()) {
            refreshLayout.stopLoadMore()
        } else {
            refreshLayout.pauseLoadMore()
        }
        // The adapter gets the same list each time and is fully redrawn, so in-place changes such
        // as firstItem flags also appear.
        multiAdapter.setItems(items)
        multiAdapter.notifyDataSetChanged()
    }

    private fun setupAdapters() {
        items = ArrayList()
        multiAdapter = MultiTypeAdapter()
        multiAdapter.register(ErrataBean::class.java, ErrataRecordsItemBinder())
        multiAdapter.register(EmptyBean::class.java, EmptyViewBinder(this))
        recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)
        refreshLayout.setFooterEnabled(true)
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onHeaderPositionChanged(moved: Int) {

            }

            // Refresh passes true and load-more passes false; requestRecords forwards that flag to
            // fetchRecords.
            override fun onRefresh() {
                requestRecords(true)
            }

            override fun onLoadMore() {
                requestRecords(false)
            }
        })
    }

    /**
     * A single placeholder instance is reused across reloads and created on first need.
     */
    private fun getEmptyBean(): EmptyBean {
        if (emptyBean == null) {
            emptyBean = EmptyBean()
        }
        return emptyBean!!
    }

    private fun requestRecords(empty: Boolean) {
        viewModel.fetchRecords(errataType, hostId, empty, object : ApiCallback<Response<ErrataBean>> {
            override fun onSuccess(any: Response<ErrataBean>) {
                dismissProgress()
                // Both paths dismiss the progress and call refreshIfIdle before the list is
                // updated.
                refreshLayout.refreshIfIdle()
                handleResponse(any)
            }

            override fun onFailure(e: ApiException) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                updateList(true)
            }
        })
    }

    private fun handleResponse(response: Response<ErrataBean>) {
        // A first page drops all existing rows, and later pages are appended.
        val firstPage = response.isFirstPage()
        if (firstPage) {
            items.clear()
        }
        response.data?.let {
            if (it.isNotEmpty()) {
                // A placeholder at the front is removed before real records are appended.
                if (items.isNotEmpty() && items.first() is EmptyBean) {
                    items.removeAt(0)
                }
                items.addAll(it)
                // Only the first page marks the top row; appended pages leave the flags alone.
                if (firstPage) {
                    (items.first() as ErrataBean).firstItem = true
                }
            }
        }
        // If a first page had no data, items is empty here and updateList adds the placeholder.
        updateList(false)
    }

    private fun openAddPage() {
        // Without a valid session the login screen opens instead, and the add page is not started.
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(this)
            return
        }
        ErrataAddActivity.startActivity(this, resultLauncher, errataType, hostId)
    }

    override fun onPreInit(bundle: Bundle?) {
        super.onPreInit(bundle)
        errataType = intent.getStringExtra("errata_type")
        hostId = intent.getStringExtra("host_id")

        setContentView(R.layout.activity_errata_records)
        recyclerView = findViewById(R.id.rv_errata_records)
        refreshLayout = findViewById(R.id.refresh_layout)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val backView = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val addView = findViewById<ActionBarItem>(R.id.view_action_bar_add)
        backView.setOnClickListener { finish() }
        addView.setOnClickListener { openAddPage() }

        setupAdapters()
        showProgress(R.string.loading)
        requestRecords(true)
    }

    /**
     * Repeats the initial load: shows progress and requests the first page again.
     */
    override fun reload() {
        showProgress(R.string.loading)
        requestRecords(true)
    }

    companion object {

        /**
         * Started without a result; the two extras are read in onPreInit and forwarded to the add
         * page.
         */
        fun startActivity(activity: Activity, errataType: String?, hostId: String?) {
            val intent = Intent(activity, ErrataRecordsActivity::class.java)
            intent.putExtra("errata_type", errataType)
            intent.putExtra("host_id", hostId)
            activity.startActivity(intent)
        }
    }
}
