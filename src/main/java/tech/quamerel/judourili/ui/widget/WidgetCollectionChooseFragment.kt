/*
 * Shows a bottom-anchored dialog that lists the user's collections page by page and reports the
 * one tapped. onCreateDialog keeps the layout's views in fields. Each onStart styles the window,
 * rebuilds the adapter over a fresh items list and requests the first page from userViewModel.
 * Results pass through handleResult into appendCollections and updateEmptyState, which change the
 * shared items list and hand it back to the adapter. Dragging moves chooseLayout, and a long drag
 * or a row tap dismisses the sheet, a tap first sending the row's id to the listener.
 */
package tech.quamerel.judourili.ui.widget

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import app.image.Reloadable
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.collection.CollectionChooseGestureView
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.viewmodel.CollectionViewModel
import tech.quamerel.judourili.viewmodel.UserViewModel

class WidgetCollectionChooseFragment : DialogFragment(), HasAndroidInjector, CollectionChooseGestureView.GestureListener, Reloadable, WidgetCollectionChooseItemBinder.ItemClickListener {
    @Inject
    lateinit var childFragmentInjector: DispatchingAndroidInjector<Any>

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Built lazily from the injected factory, so the first access must come after onAttach has run
     * injection; the first use is in onStart.
     */
    private val userViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(UserViewModel::class.java) }
    private val collectionViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(CollectionViewModel::class.java) }
    private var chooseLayout: LinearLayout? = null
    private var recyclerView: RecyclerView? = null
    private var refreshLayout: CustomRefreshLayout? = null
    private var adapter: MultiTypeAdapter? = null
    /**
     * Backing field for emptyItem; one instance is reused, so changing its tip changes the row
     * already in the list.
     */
    private var item: EmptyBean? = null
    private var items: ArrayList<Any>? = null
    private var category: String? = null
    /**
     * Rows whose id equals this value get isCollected set as each page arrives, which the binder
     * shows as the selection icon.
     */
    private var selectedId: Long? = null
    private var listener: CollectionChosenListener? = null

    override fun reload() {}

    interface CollectionChosenListener {
        fun onCollectionChosen(id: Long?)
    }

    override fun androidInjector() = childFragmentInjector

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, in the dagger-android order, so injected fields
        // are set before lifecycle code reads them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    /**
     * If the activity is gone, view is null and every later call on the cached views is skipped by
     * the safe calls.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val view = activity?.layoutInflater?.inflate(R.layout.fragment_widget_collection_choose, null)
        chooseLayout = view?.findViewById(R.id.cl_collection_choose)
        val gestureView = view?.findViewById<CollectionChooseGestureView>(R.id.ll_collection_choose_gesture_view)
        gestureView?.setListener(this)
        recyclerView = view?.findViewById(R.id.rv_collection_list)
        refreshLayout = view?.findViewById(R.id.refresh_layout)
        recyclerView?.setLayoutManager(LinearLayoutManager(context))
        builder.setView(view)
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Padding is removed and the width set to MATCH_PARENT so the sheet spans the screen; the
        // attributes are read, dimmed to 0.2 and written back.
        dialog?.window?.decorView?.setPadding(0, 0, 0, 0)
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val params = dialog?.window?.attributes
        params?.dimAmount = 0.2f
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.window?.attributes = params
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.window?.setWindowAnimations(R.style.ActionSheetDialogAnimation)
        // Runs on every start, so returning to the dialog replaces the list and adapter and
        // reloads from the first page.
        setupAdapter()
        loadCollections(true)
    }

    override fun onDragMove(y: Float) {
        chooseLayout?.setTranslationY(y)
        chooseLayout?.requestLayout()
    }

    override fun onDragEnd(distance: Float) {
        // A drag of at most SizeUtils.dp2px(50.0f) springs back over 250 ms, and anything longer closes the
        // sheet.
        if (distance <= SizeUtils.dp2px(50.0f)) {
            chooseLayout?.animate()?.setDuration(250)?.translationY(0.0f)?.start()
        } else {
            dismiss()
        }
    }

    private val isShowing: Boolean
        private get() {
            val dialog = dialog
            if (dialog != null) {
                if (dialog.isShowing) {
                    return true
                }
            }
            return false
        }

    /**
     * Guarded so that calls from onItemClick or onDragEnd do nothing once the dialog is gone or
     * hidden.
     */
    override fun dismiss() {
        if (isShowing) {
            super.dismiss()
        }
    }

    fun setCollectionChosenListener(listener: CollectionChosenListener) {
        this.listener = listener
    }

    /**
     * Read by every loadCollections call, so it must be set before the dialog starts to shape the
     * first page; null is sent as "".
     */
    fun setCategory(category: String) {
        this.category = category
    }

    fun setSelectedId(selectedId: Long?) {
        this.selectedId = selectedId
    }

    override fun onItemClick(item: CollectionBean?) {
        // A null row or a row without an id is ignored and the sheet stays open.
        if (item == null || item.id == null) return
        listener?.onCollectionChosen(item.id)
        dismiss()
    }

    private fun setupAdapter() {
        items = ArrayList()
        adapter = MultiTypeAdapter()
        adapter?.let {
            it.register(CollectionBean::class.java, WidgetCollectionChooseItemBinder(this))
            it.register(EmptyBean::class.java, EmptyViewBinder(this))
            // The adapter is wrapped in RecyclerAdapterWithHF before attaching; load-more asks for
            // a further page with refresh false, and pull-to-refresh restarts with true.
            recyclerView?.setAdapter(RecyclerAdapterWithHF(adapter))
            refreshLayout?.setFooterEnabled(true)
            refreshLayout?.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
                override fun onHeaderPositionChanged(position: Int) {}
                override fun onLoadMore() {
                    loadCollections(false)
                }

                override fun onRefresh() {
                    loadCollections(true)
                }

            })
            it.setItems(items!!)
            it.notifyDataSetChanged()
        }
    }

    private val emptyItem: EmptyBean
        private get() {
            if (item == null) {
                item = EmptyBean()
                item?.image = R.drawable.ic_placeholder_default
            }
            return item!!
        }

    /**
     * Both outcomes go to handleResult with the same refresh flag, so the callback never touches
     * the list itself.
     */
    private fun loadCollections(refresh: Boolean) {
        userViewModel.loadCollections(refresh, category
                ?: "", "", callback = object : ApiCallback<Response<CollectionBean>> {
            override fun onSuccess(response: Response<CollectionBean>) {
                handleResult(true, refresh, response.data)
            }

            override fun onFailure(exception: ApiException) {
                handleResult(false, refresh, null)
            }
        })
    }

    /**
     * On failure the list is kept even for a refresh, and only updateEmptyState sees failed as
     * true.
     */
    private fun handleResult(success: Boolean, refresh: Boolean, list: List<CollectionBean>?) {
        if (success) {
            refreshLayout?.refreshIfIdle()
            appendCollections(refresh, list)
        } else {
            refreshLayout?.refreshIfIdle()
            updateEmptyState(true)
        }
    }

    private fun appendCollections(refresh: Boolean, list: List<CollectionBean>?) {
        // A refresh drops earlier pages first; a null or empty page adds nothing but still reaches
        // updateEmptyState.
        if (refresh) {
            items?.clear()
        }
        if (list != null && list.isNotEmpty()) {
            // For example, with selectedId 7 and page ids 3 and 7, only the second row gets
            // isCollected true.
            list.forEach {
                if (it.id == selectedId) {
                    it.isCollected = true
                }
            }
            if ((items != null) && items!!.isNotEmpty() && (items!!.last() is EmptyBean)) items!!.removeAt(0)
            items?.addAll(list)
        }
        updateEmptyState(false)
    }

    // Shows the placeholder item when there is nothing to list, otherwise updates the load-more footer
    private fun updateEmptyState(failed: Boolean) {
        // Nothing to show, so the placeholder is added with a failure or empty tip and load-more
        // is finished.
        if (items == null || items!!.isEmpty()) {
            items?.add(emptyItem)
            if (failed) {
                emptyItem.tipString = StringUtils.getString(R.string.widget_collection_failed)
            } else {
                emptyItem.tipString = StringUtils.getString(R.string.widget_collection_empty)
            }
            refreshLayout?.finishLoadMore()
        } else if (items!!.size == 1 && items!!.last() is EmptyBean) {
            if (failed) {
                emptyItem.tipString = StringUtils.getString(R.string.widget_collection_failed)
            } else {
                emptyItem.tipString = StringUtils.getString(R.string.widget_collection_empty)
            }
            refreshLayout?.finishLoadMore()
        } else {
            if (failed) {
                refreshLayout?.startLoadMore()
            } else {
                if (!userViewModel.hasMore) {
                    refreshLayout?.stopLoadMore()
                } else {
                    refreshLayout?.pauseLoadMore()
                }
            }
        }
        // The list is set again and all rows redrawn after any of the three cases.
        adapter?.setItems(items!!)
        adapter?.notifyDataSetChanged()
    }
}
