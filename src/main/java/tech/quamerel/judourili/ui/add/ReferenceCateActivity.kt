/*
 * Shows reference categories in a three-column grid and returns the one tapped to the caller.
 * onBaseCreate builds the adapters, shows progress and calls loadCategories, which asks
 * ReferenceViewModel for the list and hands it to updateCategories; pull-to-refresh and reload
 * take the same path. items is the one list that both the adapter and the span lookup read, with
 * an EmptyBean placeholder standing in when it holds nothing. A tap returns the category under
 * "reference_cate" with result code 100. The close button and the back key go through handleClose,
 * which asks for confirmation only when the caller passed no category.
 */
package tech.quamerel.judourili.ui.add

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import me.drakeet.multitype.MultiTypeAdapter
import app.image.Reloadable
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.ReferenceCateBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.viewmodel.ReferenceViewModel
import javax.inject.Inject

class ReferenceCateActivity : BaseActivity(), ReferenceCateItemBinder.OnCategoryClickListener,
        Reloadable {

    companion object Starter {

        /**
         * Launches through the caller's launcher so the chosen category comes back to its
         * callback; cate may be null and is stored as initialCate.
         */
        fun startActivity(activity: Activity,
                          launcher: ActivityResultLauncher<Intent>,
                          cate: ReferenceCateBean?) {
            launcher.launch(Intent(activity, ReferenceCateActivity::class.java).apply {
                putExtra("reference_cate", cate)
            })
            activity.overridePendingTransition(R.anim.anim_activity_present, R.anim.anim_activity_silent)
        }

    }

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    private val referenceViewModel: ReferenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ReferenceViewModel::class.java)
    }

    private lateinit var categoryRecyclerView: RecyclerView
    private lateinit var refreshLayout: CustomRefreshLayout
    private lateinit var multiAdapter: MultiTypeAdapter
    private lateinit var items: ArrayList<Any>

    private var initialCate: ReferenceCateBean? = null

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        super.onBaseCreate(savedInstanceState)

        setContentView(R.layout.activity_reference_cate)

        categoryRecyclerView = findViewById(R.id.rv_reference_categories)
        refreshLayout = findViewById(R.id.refresh_layout)

        findViewById<ActionBarItem>(R.id.view_action_bar_close).setOnClickListener {
            handleClose()
        }

        setupAdapters()

        this.showProgress(R.string.loading)
        loadCategories()

        // Read after the first fetch has been started; it is used only by handleClose.
        initialCate = intent?.getParcelableExtra("reference_cate")
    }

    private var emptyBean: EmptyBean? = null
    /**
     * One EmptyBean is created on first use and then reused, so each empty state updates the same
     * object.
     */
    private fun getEmptyBean(): EmptyBean {
        if (emptyBean == null) { emptyBean = EmptyBean() }
        return emptyBean!!
    }

    private fun setupAdapters() {
        this.items = ArrayList()
        this.multiAdapter = MultiTypeAdapter()
        this.multiAdapter.register(ReferenceCateBean::class.java, ReferenceCateItemBinder(this))
        this.multiAdapter.register(EmptyBean::class.java, EmptyViewBinder(this))
        this.categoryRecyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)
        // Categories fill one of three columns, every other item spans the whole row
        this.categoryRecyclerView.layoutManager = GridLayoutManager(this, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Positions past the end of items take the full row: with four categories in
                    // items, positions 0 to 3 get span 1 and position 4 gets 3.
                    return if (position >= items.size) 3 else {
                        when (items[position]) {
                            is ReferenceCateBean -> 1
                            else -> 3
                        }
                    }
                }
            }
        }

        // Only pull-down refresh is used: the footer is turned off and load-more does nothing.
        this.refreshLayout.setFooterEnabled(false)
        this.refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {

            override fun onRefresh() {
                loadCategories()
            }

            override fun onLoadMore() {}
            override fun onHeaderPositionChanged(offset: Int) { }

        })
    }

    override fun reload() {
        this.showProgress(R.string.loading)
        loadCategories()
    }

    private fun loadCategories() {
        referenceViewModel.fetchCategories(object : ApiCallback<List<ReferenceCateBean>?> {

            override fun onSuccess(bean: List<ReferenceCateBean>?) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                this@ReferenceCateActivity.updateCategories(bean)
            }

            // On failure items is left as it was, so an earlier list stays on screen; only an
            // empty list gets the placeholder, checked with true.
            override fun onFailure(e: ApiException) {
                dismissProgress()
                refreshLayout.refreshIfIdle()
                updateEmptyState(true)
            }

        })
    }

    /**
     * The list is replaced rather than appended to; a null or empty result leaves items empty, so
     * updateEmptyState adds the placeholder, checked with false.
     */
    private fun updateCategories(list: List<ReferenceCateBean>?) {
        this.items.clear()
        if (!list.isNullOrEmpty()) {
            if (this.items.isNotEmpty()) {
                if (this.items.last() is EmptyBean) {
                    this.items.removeAt(0)
                }
            }
            this.items.addAll(list)
        }
        updateEmptyState(false)
    }

    /**
     * The placeholder is added only when items is empty; then the whole list is handed to the
     * adapter and every row is redrawn.
     */
    private fun updateEmptyState(hasNetwork: Boolean) {
        if (this.items.size == 0) {
            this.items.add(getEmptyBean())
            getEmptyBean().checkEmpty(hasNetwork)
        }
        this.multiAdapter.setItems(this.items)
        this.multiAdapter.notifyDataSetChanged()
    }

    /**
     * A null category returns early, leaving the screen open with no result set; otherwise code
     * 100 matches what ReferenceAddActivity's cateLauncher checks for.
     */
    override fun onCategoryClick(category: ReferenceCateBean?) {
        category?.let { cate ->
            Intent().also {
                Bundle().also { bundle ->
                    bundle.putParcelable("reference_cate", cate)
                    it.putExtras(bundle)
                }
                setResult(100, it)
            }
        } ?: run { return }
        finishWithTransition()
    }

    /**
     * Back is consumed and routed through handleClose, so it gets the same confirmation as the
     * close button; other keys keep the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleClose()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // Without a category chosen before, leaving has to be confirmed first
    private fun handleClose() {
        if (initialCate == null) {
            // No dialog is shown once the activity is already finishing.
            if (!isFinishing) {
                AlertViewDialog(this,
                        StringUtils.getString(R.string.tips),
                        StringUtils.getString(R.string.quit_choose_reference_cate_desc),
                        StringUtils.getString(R.string.cancel),
                        StringUtils.getString(R.string.confirm)
                ).setListener(object : AlertViewDialog.AlertViewListener {

                    // Only onConfirm closes the screen here, and it sets no result.
                    override fun onConfirm() {
                        finishWithTransition()
                    }
                }).show()
            }
            return
        }
        finishWithTransition()
    }

    /**
     * The dismiss animation mirrors the present animation used when the screen was opened.
     */
    private fun finishWithTransition() {
        finish()
        overridePendingTransition(R.anim.anim_activity_silent, R.anim.anim_activity_dismiss)
    }

}
