/*
 * A bottom-sheet dialog that lets the user choose which collections hold one item, named by
 * category and detailId, and then sends those changes in a single request. onStart styles the
 * window, builds the list and loads the first page through UserViewModel. Each page goes through
 * handleCollectionPage into items, which start with a header row. Taps on rows flip isCollected
 * and keep pending additions and removals relative to what the server reported as collected.
 * submit posts the comma-joined ids through CollectionViewModel, broadcasts an EventBus message
 * for the category and closes the dialog. The header opens a create dialog, and a newly created
 * collection comes back preselected.
 */
package tech.quamerel.judourili.ui.collection

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF

import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import dagger.android.support.AndroidSupportInjection

import tech.quamerel.judourili.util.onClick

import javax.inject.Inject

import me.drakeet.multitype.MultiTypeAdapter

import tech.quamerel.judourili.event.MessageEvent

import org.greenrobot.eventbus.EventBus

import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.CollectResultBean
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.HeaderBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.viewmodel.CollectionViewModel
import tech.quamerel.judourili.viewmodel.UserViewModel

/**
 * Serves as the drag listener for the gesture view, the click listener for the header and item
 * binders, and the callback for the create dialog.
 */
class CollectionChooseListFragment: DialogFragment(),
        HasAndroidInjector,
        CollectionChooseGestureView.GestureListener,
        CollectionChooseHeaderBinder.HeaderClickListener,
        CollectionChooseItemBinder.ItemClickListener,
        CollectionChooseCreateFragment.ChooseListener {

    /**
     * The only view moved by drags and by the slide animations, so every translationY change
     * targets this layout.
     */
    private var containerLayout: LinearLayout? = null
    private var recyclerView: RecyclerView? = null
    private var refreshLayout: CustomRefreshLayout? = null

    private var adapter: MultiTypeAdapter? = null
    /**
     * Handed to the adapter by reference through setItems, so changes to this list appear after
     * notifyDataSetChanged.
     */
    private var items: ArrayList<Any>? = null
    private var header: HeaderBean? = null

    // Collections already containing the item, and the pending additions/removals chosen by the user
    private var initialSelectedIds: ArrayList<Long>? = null
    /**
     * onItemClick keeps these as net changes: selectedIds never gets an id already in
     * initialSelectedIds, and deselectedIds only gets such ids.
     */
    private var selectedIds: ArrayList<Long>? = null
    private var deselectedIds: ArrayList<Long>? = null

    /**
     * Both are read in onStart, loadData and submit, so setCategory and setDetailId only take
     * effect if called before the dialog starts; null is sent as an empty string.
     */
    private var category: String? = null
    private var detailId: String? = null

    @Inject
    lateinit var childInjector: DispatchingAndroidInjector<Any>

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(UserViewModel::class.java)
    }

    private val collectionViewModel: CollectionViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(CollectionViewModel::class.java)
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so viewModelFactory is set before either lazy view
        // model is first read.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // With no attached activity the view is null and every lookup below is skipped, leaving
        // the fields null.
        val view = activity?.layoutInflater?.inflate(R.layout.fragment_collection_choose_list, null)

        containerLayout = view?.findViewById(R.id.cl_collection_choose)
        view?.findViewById<CollectionChooseGestureView>(R.id.ll_collection_choose_gesture_view)?.setListener(this)
        view?.findViewById<TextView>(R.id.tv_collection_complete)?.onClick { submit() }

        recyclerView = view?.findViewById(R.id.rv_collection_list)
        refreshLayout = view?.findViewById(R.id.refresh_layout)
        recyclerView?.layoutManager = LinearLayoutManager(context)

        builder.setView(view)
        return builder.create()
    }

    /**
     * onStart runs each time the dialog becomes visible, so setupList replaces items and the
     * adapter and the first page is fetched again.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.decorView?.setPadding(0, 0, 0, 0)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val params = dialog?.window?.attributes
        params?.dimAmount = 0.2f
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.window?.attributes = params
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.window?.setWindowAnimations(R.style.ActionSheetDialogAnimation)
        setupList()
        loadData(true)
    }

    /**
     * The sheet follows the finger one to one; offset is applied as a vertical translation of the
     * container.
     */
    override fun onDragMove(offset: Float) {
        containerLayout?.translationY = offset
        containerLayout?.requestLayout()
    }

    override fun onDragEnd(offset: Float) {
        // At or below SizeUtils.dp2px(50f) the sheet snaps back over 250 ms. Any further drag closes it.
        if (offset <= SizeUtils.dp2px(50f)) {
            containerLayout?.animate()?.setDuration(250)?.translationY(0f)?.start()
        } else {
            dismiss()
        }
    }

    override fun androidInjector(): AndroidInjector<Any> = childInjector

    fun setCategory(category: String) {
        this.category = category
    }

    fun setDetailId(detailId: String) {
        this.detailId = detailId
    }

    /**
     * Slides the sheet 450 dp down so the create dialog has room, and leaves it there;
     * onCollectionCreated is what slides it back.
     */
    override fun onHeaderClick() {
        val height = SizeUtils.dp2px(450f)
        containerLayout?.animate()?.setDuration(250)?.translationY(height.toFloat())?.start()

        val createFragment = CollectionChooseCreateFragment()
        createFragment.setListener(this)
        createFragment.setCategory(category ?: "")
        createFragment.show(parentFragmentManager, "CollectionChooseCreateFragment")
    }

    override fun onCollectionCreated(collection: CollectionBean) {
        // Runs on the main thread after 250 ms, the same length as the slide animations.
        Handler(Looper.getMainLooper()).postDelayed({
            // The new id goes straight into selectedIds, so the reload below shows it as collected
            // and submit adds the item to it; a null id throws.
            ensureSelectedIds().add(collection.id!!)
            containerLayout?.animate()?.setDuration(250)?.translationY(0f)?.start()
            loadData(true)
        }, 250)
    }

    /**
     * dismiss is reached from dragging, cancelling and submitting, and the guard skips it when the
     * dialog is absent or already hidden.
     */
    override fun dismiss() {
        if (isShowing()) {
            super.dismiss()
        }
    }

    /**
     * Tracks only net changes. Example: id 7 collected at load is tapped, so 7 goes into
     * deselectedIds; a second tap removes it, and 7 is not added to selectedIds because it is in
     * initialSelectedIds. Id 9 not collected at load goes into selectedIds on the first tap and
     * leaves it on the second.
     */
    override fun onItemClick(bean: CollectionBean?) {
        if (bean?.id == null) {
            return
        }

        if (bean.isCollected == true) {
            if (ensureSelectedIds().contains(bean.id!!)) {
                ensureSelectedIds().remove(bean.id!!)
            }
            if (ensureInitialSelectedIds().contains(bean.id!!)) {
                ensureDeselectedIds().add(bean.id!!)
            }
        } else {
            if (ensureDeselectedIds().contains(bean.id!!)) {
                ensureDeselectedIds().remove(bean.id!!)
            }
            if (!ensureInitialSelectedIds().contains(bean.id!!)) {
                ensureSelectedIds().add(bean.id!!)
            }
        }
        // The flip comes after the bookkeeping because both branches above choose by the old
        // value.
        bean.isCollected = !(bean.isCollected ?: false)
        adapter?.notifyDataSetChanged()
    }

    override fun onCancel() {
        dismiss()
    }

    /**
     * Asks the server for the opposite of the row's current default flag. When the server reports
     * the row as default, every loaded row is cleared first, so at most one loaded row stays
     * default. Failures are ignored and the row is unchanged.
     */
    override fun onSetDefault(b: CollectionBean?) {
        if (b?.id == null) {
            return
        }
        collectionViewModel.updateCollection(b.id!!, null, null, b.isDefault != true, null, null, object: ApiCallback<CollectionBean?> {
            override fun onFailure(e: ApiException) { }

            override fun onSuccess(any: CollectionBean?) {
                if (any == null) {
                    return
                }
                if (any.isDefault == true) {
                    items!!.forEach {
                        if (it is CollectionBean) {
                            it.isDefault = false
                        }
                    }
                }
                b.isDefault = any.isDefault

                // The redraw waits 250 ms before notifying the adapter.
                Handler(Looper.getMainLooper()).postDelayed({ adapter?.notifyDataSetChanged() }, 250)
            }
        })
    }

    /**
     * isRefresh true asks for the first page and false for the next one. Both outcomes call
     * refreshIfIdle; failures go to updateView(true) and results to handleCollectionPage.
     */
    private fun loadData(isRefresh: Boolean) {
       userViewModel.loadCollections(isRefresh, category ?: "", detailId ?: "", object: ApiCallback<Response<CollectionBean>> {
           override fun onFailure(e: ApiException) {
               refreshLayout?.refreshIfIdle()
               updateView(true)
           }

           override fun onSuccess(any: Response<CollectionBean>) {
               refreshLayout?.refreshIfIdle()
               handleCollectionPage(any)
           }
       })
    }

    /**
     * Joins pending ids with commas, so selectedIds [3, 5] gives "3,5"; a list with no entries
     * leaves its string null. With no changes at all the dialog closes without a request. On
     * failure the dialog stays open and nothing is shown.
     */
    private fun submit() {
        var addIds: String? = null
        var removeIds: String? = null

        var shouldPost = false
        if (ensureSelectedIds().isNotEmpty()) {
            addIds = ensureSelectedIds().joinToString(separator = ",")
            shouldPost = true
        }

        if (ensureDeselectedIds().isNotEmpty()) {
            removeIds = ensureDeselectedIds().joinToString(separator = ",")
            shouldPost = true
        }

        if (!shouldPost) {
            dismiss()
            return
        }

        collectionViewModel.collect(detailId ?: "", category ?: "", addIds, removeIds, object: ApiCallback<CollectResultBean> {
            override fun onFailure(e: ApiException) { }

            override fun onSuccess(any: CollectResultBean) {
                ToastUtils.showLong(R.string.collection_handle_success)
                postHandleMessage(any.isCollected == true)
                dismiss()
            }

        })
    }

    /**
     * A first page clears the list and puts the header back at the top, so later pages only append
     * rows.
     */
    private fun handleCollectionPage(response: Response<CollectionBean>) {
        if (response.isFirstPage()) {
            items?.clear()
            items?.add(ensureHeader())
        }

        val dataList = response.data
        if (dataList?.isNotEmpty() == true) {
            dataList.forEach {
                // Rows without an id are still listed but are not tracked.
                it.id?.run {
                    if (it.isCollected == true) {
                        // initialSelectedIds is never cleared, so reloads can add the same id
                        // again; only contains checks read it, so repeats are harmless.
                        ensureInitialSelectedIds().add(this)
                    }
                    // Pending choices win over the server flag, so a reload or next page keeps the
                    // user's unsent picks on screen.
                    if (ensureSelectedIds().contains(this)) {
                        it.isCollected = true
                    }
                    if (ensureDeselectedIds().contains(this)) {
                        it.isCollected = false
                    }
                }
            }
            items?.addAll(dataList)
        }

        updateView(false)
    }

    /**
     * Picks the footer state: startLoadMore after an error, pauseLoadMore when
     * userViewModel.hasMore is false, and stopLoadMore otherwise.
     */
    private fun updateView(isError: Boolean) {
        if (isError) {
            refreshLayout?.startLoadMore()
        } else {
            if (!userViewModel.hasMore) {
                refreshLayout?.pauseLoadMore()
            } else {
                refreshLayout?.stopLoadMore()
            }
        }
        // Throws if called before setupList has created items.
        adapter?.setItems(items!!)
        adapter?.notifyDataSetChanged()
        refreshLayout?.visibility = View.VISIBLE
    }

    /**
     * The MultiTypeAdapter picks a binder by the row's class, HeaderBean or CollectionBean, and
     * sits inside RecyclerAdapterWithHF. Pull to refresh reloads the first page, and load more
     * fetches the next one.
     */
    private fun setupList() {
        items = arrayListOf()
        adapter = MultiTypeAdapter()
        adapter?.register(HeaderBean::class.java, CollectionChooseHeaderBinder(this))
        adapter?.register(CollectionBean::class.java, CollectionChooseItemBinder(this))
        recyclerView?.adapter = RecyclerAdapterWithHF(adapter)

        refreshLayout?.setFooterEnabled(true)
        refreshLayout?.setCustomRefreshListener(object: CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                loadData(true)
            }

            override fun onHeaderPositionChanged(headerHeight: Int) {
            }

            override fun onLoadMore() {
                loadData(false)
            }

        })

        adapter?.setItems(items!!)
        // The header is shown at once, before any data arrives.
        items?.add(ensureHeader())
        adapter?.notifyDataSetChanged()
    }

    private fun isShowing(): Boolean {
        // dialog is null before onCreateDialog has run.
        return dialog != null && dialog!!.isShowing
    }

    /**
     * This and the three ensure helpers below create their object on first use and then return the
     * same instance, so every first page re-adds the same HeaderBean.
     */
    private fun ensureHeader(): HeaderBean {
        if (header == null) {
            header = HeaderBean()
        }
        return header!!
    }

    private fun ensureInitialSelectedIds(): ArrayList<Long> {
        if (initialSelectedIds == null) {
            initialSelectedIds = arrayListOf()
        }
        return initialSelectedIds!!
    }

    private fun ensureSelectedIds(): ArrayList<Long> {
        if (selectedIds == null) {
            selectedIds = arrayListOf()
        }
        return selectedIds!!
    }

    private fun ensureDeselectedIds(): ArrayList<Long> {
        if (deselectedIds == null) {
            deselectedIds = arrayListOf()
        }
        return deselectedIds!!
    }

    /**
     * Each known category has its own message builder and MessageType, and any other category
     * posts nothing. A null detailId throws here, after the request has already succeeded.
     */
    private fun postHandleMessage(isCollected: Boolean) {
        when (category) {
            "post" -> {
                val msg = PostBean.getCollectHandleMsg(detailId!!, true, isCollected)
                EventBus.getDefault().post(MessageEvent(MessageType.POST_HANDLE_MSG, msg))
            }
            "poem" -> {
                val msg = PoemBean.buildCollectParams(detailId!!, true, isCollected)
                EventBus.getDefault().post(MessageEvent(MessageType.POEM_HANDLE_MSG, msg))
            }
            "comment" -> {
                val msg = CommentBean.buildCollectParams(detailId!!, true, isCollected)
                EventBus.getDefault().post(MessageEvent(MessageType.COMMENT_HANDLE_MSG, msg))
            }
            "buzzword" -> {
                val msg = BuzzwordBean.getCollectHandleMsg(detailId!!, true, isCollected)
                EventBus.getDefault().post(MessageEvent(MessageType.BUZZWORD_HANDLE_MSG, msg))
            }
            "sentence" -> {
                val msg = SentenceBean.buildCollectHandleMsg(detailId!!, true, isCollected)
                EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, msg))
            }
        }
    }
}
