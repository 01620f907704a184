/*
 * Shows the user's collections in a two-column grid on top of the shared list-fragment base, and
 * keeps that grid in step with the detail screen. requestData loads pages through UserViewModel
 * with the current keyword. onListLoaded sends success to replaceItems and failure to
 * updateListState. Additions and removals end in updateListState, which adds the empty placeholder
 * and sets the load-more state before the adapter redraws. A tap opens the detail screen through a
 * launcher registered in onCreate, and its result deletes or replaces the matching bean in place.
 */
package tech.quamerel.judourili.ui.collection

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.blankj.utilcode.util.ColorUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.BaseListFragment
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.UserViewModel
import java.util.Collections

/**
 * 收藏夹
 */
class CollectionFragment : BaseListFragment(), CollectionListItemBinder.OnCollectionClickListener {
    /**
     * Created on first use with the base fragment's factory; updateListState also reads its
     * hasMore.
     */
    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(
            UserViewModel::class.java
        )
    }
    /**
     * Null until onCreate registers it; onCollectionClick does nothing while it is null.
     */
    private var resultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Search filter sent with every load and passed on to the detail screen.
     */
    var keyword: String = ""

    override fun isFullScreenEmpty(): Boolean = true

    @DrawableRes
    override fun getPlaceholderImage(): Int {
        return R.drawable.ic_placeholder_sentence
    }

    override fun setupList() {
        refreshLayout?.setBackgroundColor(ColorUtils.getColor(R.color.colorWhite))
        adapter!!.register(
            CollectionBean::class.java,
            CollectionListItemBinder(false, this)
        )
        super.setupList()
        val layoutManager = GridLayoutManager(context, 2)
        // Collection items take one column, every other row spans both.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Only CollectionBean rows take one column. The EmptyBean placeholder, any other
                // row, and positions past the list span both columns.
                if (peekItems().isNullOrEmpty()
                    || position >= peekItems()!!.size
                ) {
                    return 2
                }
                val bean = peekItems()!![position]
                return if (bean is CollectionBean) {
                    1
                } else 2
            }
        }
        recyclerView?.layoutManager = layoutManager
    }

    public override fun requestData(firstLoad: Boolean, isRefresh: Boolean) {
        // Without a valid session, the list is emptied and handled as a failed load, so the
        // placeholder appears and no request is made.
        if (!UserSessionUtil.isSessionValid()) {
            items.clear()
            onListLoaded(false, false, null)
            return
        }
        userViewModel.loadCollections(
            isRefresh,
            keyword, null,
            object : ApiCallback<Response<CollectionBean>> {
                override fun onSuccess(data: Response<CollectionBean>) {
                    // data.data may be null or empty; replaceItems then only updates the list
                    // state.
                    onListLoaded(true, isRefresh, data.data)
                }

                override fun onFailure(apiException: ApiException) {
                    onListLoaded(false, isRefresh, null)
                }
            })
    }

    /**
     * Both branches show the content and settle the refresh. A failure keeps the existing items
     * and always passes true to updateListState.
     */
    private fun onListLoaded(loadState: Boolean, isRefresh: Boolean, data: List<Any>?) {
        if (loadState) {
            showContent()
            refreshLayout?.refreshIfIdle()
            replaceItems(isRefresh, data)
        } else {
            showContent()
            refreshLayout?.refreshIfIdle()
            updateListState(true)
        }
    }

    private fun updateListState(isRefresh: Boolean) {
        // An empty list gets the placeholder and finishes load-more. A list holding only the
        // placeholder just finishes. Otherwise, isRefresh restarts load-more, or else hasMore
        // chooses between pause and stop. Since replaceItems passes false, a successful load
        // always takes the hasMore branch.
        if (items.size == 0) {
            items.add(emptyBean)
            emptyBean.checkEmpty(isRefresh)
            refreshLayout?.finishLoadMore()
        } else if (items.size == 1 && items.first() is EmptyBean) {
            refreshLayout?.finishLoadMore()
        } else {
            if (isRefresh) {
                refreshLayout?.startLoadMore()
            } else {
                if (!userViewModel.hasMore) {
                    refreshLayout?.stopLoadMore()
                } else {
                    refreshLayout?.pauseLoadMore()
                }
            }
        }
        adapter?.setItems(items)
        adapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate because the result API needs registration before the fragment
        // starts. Only result code 100 with both a handle_type and a CollectionBean extra reaches
        // onBeanResult.
        resultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (result.resultCode == 100) {
                    result.data?.getStringExtra("handle_type")?.let {
                        result.data?.getParcelableExtra<CollectionBean>("data")
                            ?.let { bean -> onBeanResult(it, bean) }
                    }
                }
            }
    }

    override fun onCollectionClick(item: CollectionBean?) {
        if (item == null || resultLauncher == null) {
            return
        }
        JumpRouter.openCollectionDetail(requireActivity(),
            resultLauncher!!, item, keyword)
    }

    private fun onBeanResult(action: String, bean: CollectionBean?) {
        // A null bean searches for id 0. No match means the result is ignored, and so are actions
        // other than delete and edit.
        val target = findBeanById(bean?.id ?: 0L)
        if (target != null) {
            when (action) {
                "delete" -> {
                    // Deleting the last bean leaves items empty, so updateListState adds the
                    // placeholder.
                    items.remove(target)
                    updateListState(false)
                }
                "edit" -> {
                    // replaceAll swaps every element equal to target for the returned bean at the
                    // same position.
                    Collections.replaceAll(items as MutableList<Any?>, target, bean)
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    private fun findBeanById(id: Long): CollectionBean? {
        // Collects every match but returns only the first, so with duplicate ids the earliest item
        // wins; rows that are not CollectionBean are skipped.
        val array = ArrayList<Any>()
        for (item in items) {
            if (item is CollectionBean) {
                if (item.id == id) {
                    array.add(item)
                }
            }
        }
        return if (array.isEmpty()) null else array.first() as CollectionBean
    }

    private fun replaceItems(isRefresh: Boolean, data: List<Any>?) {
        // A refresh discards the old rows, and an empty or null page then leaves the placeholder
        // to updateListState. A leading placeholder is dropped before appending, so [EmptyBean]
        // plus two beans becomes just those two beans.
        if (isRefresh) {
            items.clear()
        }
        if (!data.isNullOrEmpty()) {
            if (items.isNotEmpty() && items.first() is EmptyBean) {
                items.removeAt(0)
            }
            items.addAll(data)
        }
        updateListState(false)
    }

    fun addBeanToTop(bean: CollectionBean?) {
        if (bean == null) {
            return
        }
        // Puts the bean at index 0 and removes the placeholder first, so the placeholder never
        // sits beside real rows; a null bean is ignored.
        if (items.isEmpty()) {
            items.add(bean)
        } else {
            if (items.first() is EmptyBean) {
                items.removeAt(0)
            }
            items.add(0, bean)
        }
        updateListState(false)
    }
}
