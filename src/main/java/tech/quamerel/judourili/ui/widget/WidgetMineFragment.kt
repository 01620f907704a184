/*
 * Lists the user's saved widgets in a pull-to-refresh list and handles the edit and delete actions
 * for each one. When the view is created, it shows a spinner and builds a multi-type adapter in
 * which each WidgetBean row gets a small, medium or large binder based on its size code. It then
 * loads every widget through WidgetViewModel. An empty or failed load shows a single EmptyBean row
 * instead. Confirming a delete runs two independent chains: one calls removeCate, deletes the
 * stored background bitmap and drops the row; the other resaves each data entry for the widget and
 * asks WidgetUtil to update it. initAdapter must run before fetchWidgets, because every callback
 * dereferences items, adapter and refreshLayout with !!.
 */
package tech.quamerel.judourili.ui.widget

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import com.kaopiz.kprogresshud.KProgressHUD
import dagger.android.support.DaggerFragment
import app.image.Reloadable
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.model.WidgetDataBean
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.WidgetUtil
import tech.quamerel.judourili.viewmodel.WidgetViewModel
import javax.inject.Inject

class WidgetMineFragment : DaggerFragment(), WidgetOperationCallback, Reloadable {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Lazy, so the injected factory is only read on first use, after DaggerFragment has injected
     * it.
     */
    private val viewModel: WidgetViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[WidgetViewModel::class.java]
    }

    private var recyclerView: RecyclerView? = null
    private var refreshLayout: CustomRefreshLayout? = null
    private var adapter: MultiTypeAdapter? = null
    private var progressHud: KProgressHUD? = null
    /**
     * Null until initAdapter runs; this list is the same instance handed to the adapter, and its
     * first WidgetBean is always flagged firstRow.
     */
    private var items: ArrayList<Any>? = null
    /**
     * A single cached placeholder shared by the empty and error states; each path overwrites its
     * tipString before showing it.
     */
    private var emptyBean: EmptyBean? = null
    private var clickListener: OnWidgetClickListener? = null

    interface OnWidgetClickListener {
        fun onWidgetClick(widget: WidgetBean?)
    }

    // Picks the item binder by the widget's size code
    private object WidgetTypeSelector : ClassLinker<WidgetBean> {
        /**
         * "sm" maps to the small binder and "md" to the medium one; any other value, including a
         * null size, falls to the large binder.
         */
        override fun index(position: Int, data: WidgetBean): Class<out ItemViewBinder<WidgetBean, *>> {
            return when (data.size) {
                "sm" -> WidgetMineSmallItemBinder::class.java
                "md" -> WidgetMineMediumItemBinder::class.java
                else -> WidgetMineLargeItemBinder::class.java
            }
        }
    }

    /**
     * Lets the spinner be cancelled without running any extra action.
     */
    private object NoOpCancelListener : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_widget_mine, container, false)
        recyclerView = rootView.findViewById(R.id.rv_base_list)
        refreshLayout = rootView.findViewById(R.id.refresh_layout)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        // The spinner is shown before the fetch starts and is dismissed by either fetch callback.
        showLoading()
        initAdapter()
        fetchWidgets()
        return rootView
    }

    fun refresh() {
        fetchWidgets()
    }

    fun setClickListener(clickListener: OnWidgetClickListener) {
        this.clickListener = clickListener
    }

    /**
     * Opens an action sheet with two options: index 0 edits the widget and index 1 asks to confirm
     * deletion.
     */
    override fun onAddWidget(widget: WidgetBean?) {
        if (requireActivity().isFinishing) return
        val optionTitles = arrayOf(getString(R.string.edit), getString(R.string.delete))
        ActionSheetDialog(requireContext(), optionTitles)
            .setListener(object : ActionSheetDialog.ActionSheetListener {
                override fun onItemSelected(title: String, index: Int) {
                    when (index) {
                        0 -> onEditWidget(widget)
                        1 -> showDeleteDialog(widget)
                    }
                }
            })
            .show()
    }

    override fun onEditWidget(widget: WidgetBean?) {
        widget ?: return
        JumpRouter.openWidgetEdit(requireActivity(), widget)
    }

    /**
     * Only forwards the widget to the registered listener; nothing is removed here.
     */
    override fun onDeleteWidget(widget: WidgetBean?) {
        clickListener?.onWidgetClick(widget)
    }

    override fun reload() {}

    private fun showDeleteDialog(widget: WidgetBean?) {
        widget ?: return
        if (requireActivity().isFinishing) return
        AlertViewDialog(
            requireContext(),
            StringUtils.getString(R.string.tips),
            StringUtils.getString(R.string.widget_delete_desc),
            StringUtils.getString(R.string.cancel),
            StringUtils.getString(R.string.confirm)
        ).setListener(object : AlertViewDialog.AlertViewListener {
            // Both calls start at once and neither waits for the other, so the data resave can
            // finish before or after the removal.
            override fun onConfirm() {
                clearWidgetBackground(widget)
                loadWidgetData(widget)
            }
        }).show()
    }

    private fun clearWidgetBackground(widget: WidgetBean?) {
        widget ?: return
        viewModel.removeCate(widget.localId, object : WidgetViewModel.ResultCallback<Any> {
            override fun onSuccess(o: Any) {
                // The bitmap key is built from localId, so localId 7 gives "widget_bg_7"; a failed
                // removeCate leaves both the file and the list row in place.
                WidgetUtil.deleteWidgetBitmap(requireContext(), "widget_bg_${widget.localId}")
                removeWidgetItem(widget)
            }

            override fun onFailure(ex: Throwable) {
                // no-op
            }
        })
    }

    private fun removeWidgetItem(bean: WidgetBean) {
        // If the removed row was the only one, the empty placeholder replaces it; otherwise the
        // new head row takes the firstRow flag.
        items!!.remove(bean)
        if (items.isNullOrEmpty()) {
            items!!.add(getOrCreateEmptyBean())
        } else {
            (items!![0] as WidgetBean).firstRow = true
        }
        // The adapter is rebound to the same list and fully redrawn rather than told which
        // position was removed.
        adapter!!.items = items!!
        adapter!!.notifyDataSetChanged()
    }

    private fun loadWidgetData(widget: WidgetBean?) {
        widget ?: return
        viewModel.getWidgetDataListById(widget.localId, object : WidgetViewModel.ResultCallback<Any> {
            override fun onSuccess(o: Any) {
                // An unchecked cast: a result that is not a list, or an empty list, ends the chain
                // silently.
                val widgetDataList = o as? List<WidgetDataBean> ?: return
                if (widgetDataList.isEmpty()) return
                widgetDataList.forEach {
                    // The widget's size string is passed as the path argument and throws if size
                    // is null.
                    saveWidgetImage(it, widget.size!!)
                }
            }

            override fun onFailure(ex: Throwable) {
                // no-op
            }
        })
    }

    private fun saveWidgetImage(bean: WidgetDataBean, path: String) {
        // Mutates the caller's entry in place; the widget update runs only if updateWidgetData
        // succeeds.
        bean.localId = 0
        viewModel.updateWidgetData(bean, object : WidgetViewModel.ResultCallback<Any> {
            override fun onSuccess(o: Any) {
                // widgetId!! throws if the entry has no widget id.
                WidgetUtil.updateWidget(context, bean.widgetId!!, path)
            }

            override fun onFailure(ex: Throwable) {
                // no-op
            }
        })
    }

    private fun initAdapter() {
        items = ArrayList()
        adapter = MultiTypeAdapter()
        adapter!!.register(EmptyBean::class.java, EmptyViewBinder(this))
        // All three binders are registered for one class, and WidgetTypeSelector picks one per
        // row.
        adapter!!.register(WidgetBean::class.java)
            .to(
                WidgetMineSmallItemBinder(this),
                WidgetMineMediumItemBinder(this),
                WidgetMineLargeItemBinder(this)
            )
            .withClassLinker(WidgetTypeSelector)
        // The adapter is wrapped for header/footer support; the footer is disabled, so only
        // pull-to-refresh triggers loading and load-more does nothing.
        recyclerView!!.adapter = RecyclerAdapterWithHF(adapter)
        refreshLayout!!.setFooterEnabled(false)
        refreshLayout!!.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                fetchWidgets()
            }

            override fun onLoadMore() {}

            override fun onHeaderPositionChanged(offset: Int) {}
        })
    }

    /**
     * Built once and then reused, so later changes to tipString persist across refreshes.
     */
    private fun getOrCreateEmptyBean(): EmptyBean {
        if (emptyBean == null) {
            emptyBean = EmptyBean().apply {
                clearBackground = true
                tipString = StringUtils.getString(R.string.widget_empty_tips)
                image = R.drawable.ic_placeholder_default
            }
        }
        return emptyBean!!
    }

    private fun fetchWidgets() {
        viewModel.getAllWidgets(object : WidgetViewModel.ResultCallback<Any> {
            override fun onSuccess(o: Any) {
                // Anything that is not a list becomes null and falls into the empty state.
                val widgets = o as? List<WidgetBean>
                items!!.clear()
                if (widgets.isNullOrEmpty()) {
                    // The tip is reset because an earlier failure may have left error text on the
                    // shared bean.
                    getOrCreateEmptyBean().tipString = StringUtils.getString(R.string.widget_empty_tips)
                    items!!.add(getOrCreateEmptyBean())
                } else {
                    // The flag is set on the first fetched bean before the beans are copied into
                    // items.
                    widgets[0].firstRow = true
                    items!!.addAll(widgets)
                }
                adapter!!.items = items!!
                adapter!!.notifyDataSetChanged()
                refreshLayout!!.refreshIfIdle()
                dismissProgress()
            }

            // A failure reuses the same placeholder with the error tip, replacing whatever rows
            // were shown before.
            override fun onFailure(ex: Throwable) {
                items!!.clear()
                getOrCreateEmptyBean().tipString = StringUtils.getString(R.string.widget_error_tips)
                items!!.add(getOrCreateEmptyBean())
                adapter!!.items = items!!
                adapter!!.notifyDataSetChanged()
                refreshLayout!!.refreshIfIdle()
                dismissProgress()
            }
        })
    }

    private fun getProgressHud(): KProgressHUD {
        if (progressHud == null) {
            // Created once and bound to the current activity, then reused for every later show.
            progressHud = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(NoOpCancelListener)
        }
        return progressHud!!
    }

    private fun showLoading() {
        // Skips the spinner when the fragment has no activity or the activity is finishing.
        if (activity == null || requireActivity().isFinishing) return
        // Falls back to an empty label if the string lookup returns null.
        getProgressHud().setLabel(StringUtils.getString(R.string.loading) ?: "")
        getProgressHud().show()
    }

    private fun dismissProgress() {
        // progressHud is null if the spinner was never created, and then nothing is dismissed.
        if (!isDetached) {
            progressHud?.dismiss()
        }
    }
}
