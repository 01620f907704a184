/*
 * Shows a dimmed sheet at the bottom of the screen that lists regions loaded through an
 * AuthViewModel and reports the tapped region to a pick listener. onCreate sets up the window and
 * starts the first load. fetchRegions fills the shared items list from the result, and updateItems
 * then hands that list to the MultiTypeAdapter, adding one reusable EmptyBean placeholder when the
 * list is empty. A row tap arrives in onRegionSelected, which forwards the bean and dismisses, and
 * the empty view can call reload to fetch again. setModelProvider must be called before the dialog
 * is created, or no load happens.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.Reloadable
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.RegionBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.viewmodel.AuthViewModel

class RegionChooseDialog(context: Context) : Dialog(context, R.style.Dialog), RegionChooseItemBinder.OnRegionSelectedListener,
    Reloadable {
    private lateinit var container: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: CustomRefreshLayout
    private lateinit var items: ArrayList<Any>
    private lateinit var adapter: MultiTypeAdapter
    /**
     * Created lazily by getEmptyItem and then reused, so the list holds at most one placeholder,
     * and always the same instance across loads.
     */
    private var emptyItem: EmptyBean? = null
    private var pickListener: RegionPickListener? = null
    /**
     * While this is null, fetchRegions does nothing, so the list stays empty and does not even get
     * the placeholder.
     */
    private var modelProvider: ViewModelProvider2? = null

    /**
     * The placeholder is added only when the list is empty, so a failed reload keeps any regions
     * already shown. isRefresh is false after a success and true after a failure, and it is passed
     * on to checkEmpty. Example: a success with zero regions leaves one EmptyBean and calls
     * checkEmpty(false).
     */
    private fun updateItems(isRefresh: Boolean) {
        if (items.size == 0) {
            items.add(getEmptyItem())
            getEmptyItem().checkEmpty(isRefresh)
        }
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    private fun getEmptyItem(): EmptyBean {
        if (emptyItem == null) {
            emptyItem = EmptyBean()
        }
        return emptyItem!!
    }

    private fun setupRecyclerView() {
        // Passing this sends row taps to onRegionSelected and gives the empty view this dialog as
        // its Reloadable, whose reload calls autoRefresh.
        adapter.register(RegionBean::class.java, RegionChooseItemBinder(this))
        adapter.register(EmptyBean::class.java, EmptyViewBinder(this))
        recyclerView.adapter = RecyclerAdapterWithHF(adapter)
        adapter.items = items
        // Only pull-to-refresh is used; onLoadMore below is left empty.
        refreshLayout.setFooterEnabled(false)
    }

    private fun fetchRegions(isRefresh: Boolean) {
        // The first load from onCreate passes true, while a pull-to-refresh passes false.
        modelProvider?.getViewModel()?.loadRegions(isRefresh, object : ApiCallback<List<RegionBean>> {
            override fun onSuccess(t: List<RegionBean>) {
                items.clear()
                items.addAll(t)
                refreshLayout.refreshIfIdle()
                updateItems(false)
            }

            // The list is not cleared here, so earlier results stay on screen; only an empty list
            // gets the placeholder.
            override fun onFailure(exception: ApiException) {
                refreshLayout.refreshIfIdle()
                updateItems(true)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_region_choose_dialog)
        container = findViewById(R.id.ll_region_choose)
        titleView = findViewById(R.id.tv_region_title)
        recyclerView = findViewById(R.id.rv_regions)
        refreshLayout = findViewById(R.id.refresh_layout)
        recyclerView.layoutManager = LinearLayoutManager(context)
        titleView.setTypeface(null, Typeface.BOLD)
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                fetchRegions(false)
            }

            override fun onLoadMore() {

            }

            override fun onHeaderPositionChanged(percent: Int) {

            }

        })

        // Leave 100dp free above the sheet
        val lp = container.layoutParams
        // Example: a 2000px app height and 100dp at 3x density (300px) give a 1700px sheet.
        lp.height = ScreenUtils.getAppScreenHeight() - SizeUtils.dp2px(100f)
        container.layoutParams = lp

        // Removing the decor padding lets the MATCH_PARENT width reach the screen edges.
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val lpChild = window?.attributes
        lpChild?.dimAmount = 0.5f
        window?.attributes = lpChild
        window?.setGravity(Gravity.BOTTOM)
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setWindowAnimations(R.style.ActionSheetDialogAnimation)

        // Both lateinit fields are set before fetchRegions runs, because its callbacks read items
        // and adapter.
        items = ArrayList()
        adapter = MultiTypeAdapter()
        fetchRegions(true)
        setupRecyclerView()
    }

    fun setModelProvider(modelProvider: ViewModelProvider2): RegionChooseDialog {
        this.modelProvider = modelProvider
        return this
    }

    interface ViewModelProvider2 {
        fun getViewModel(): AuthViewModel
    }

    /**
     * Needs onCreate to have run first, because refreshLayout is lateinit.
     */
    override fun reload() {
        refreshLayout.autoRefresh()
    }

    interface RegionPickListener {
        /**
         * The empty default body lets implementers leave this callback out.
         */
        fun onRegionPicked(bean: RegionBean?) {

        }
    }

    fun setPickListener(pickListener: RegionPickListener): RegionChooseDialog {
        this.pickListener = pickListener
        return this
    }

    /**
     * bean may be null and is passed on unchanged; the dialog closes after every selection, even
     * when no pick listener is set.
     */
    override fun onRegionSelected(bean: RegionBean?) {
        pickListener?.onRegionPicked(bean)
        dismiss()
    }

}
