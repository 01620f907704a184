/*
 * Provides a reusable list screen: it inflates a layout holding a RecyclerView inside a
 * CustomRefreshLayout, wires a MultiTypeAdapter wrapped in RecyclerAdapterWithHF, and sends
 * pull-to-refresh, load-more and scroll offsets to overridable hooks. Subclasses supply data by
 * overriding requestData, which gets a first-load flag and a refresh flag. Views are found in
 * onCreateView, then onViewCreated creates the adapter and calls setupList, and only then runs
 * loadData when loadOnCreate is set. The empty-view bean is built lazily from overridable
 * placeholder hooks, and reload either opens login or requests data again.
 */
package tech.quamerel.judourili.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import dagger.android.support.DaggerFragment
import javax.inject.Inject
import app.image.Reloadable
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.other.SpeedyLinearLayoutManager
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter

/** 应用的BaseFragment  */
open class BaseListFragment : DaggerFragment(), Reloadable {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    private var containerLayout: ConstraintLayout? = null

    var recyclerView: RecyclerView? = null
        private set

    var refreshLayout: CustomRefreshLayout? = null
        private set

    var adapter: MultiTypeAdapter? = null
        private set

    /**
     * Created on demand by items; peekItems reads it without creating it, so it stays null until
     * items is first accessed.
     */
    private var itemList: ArrayList<Any>? = null

    /** 列表滚动偏移量  */
    protected var scrollOffset = 0

    /** 加载数据时是否刷新列表  */
    private var refreshing = false

    /**
     * The flag is reset to false by the next loadData, so one call triggers at most one refresh.
     */
    fun setRefreshing(refreshing: Boolean) {
        this.refreshing = refreshing
    }

    /** 设置该字段以在视图创建时加载数据  */
    private var loadOnCreate = false

    fun setLoadOnCreate(loadOnCreate: Boolean) {
        this.loadOnCreate = loadOnCreate
    }

    /** RecyclerView空视图数据对象  */
    private var emptyBeanValue: EmptyBean? = null

    /** fragment是否处于可用状态  */
    private var active = false

    /** 加载数据时是否显示加载提示  */
    private var showLoading = true

    fun setShowLoading(showLoading: Boolean) {
        this.showLoading = showLoading
    }

    /** 是否第一次加载数据  */
    private var initialLoad = true

    open fun onScrollChanged(offset: Int) {}

    /** 刷新之前操作  */
    open fun onBeforeRefresh() {}

    /**
     * 获取布局ID
     *
     * @return 布局ID
     */
    open fun getLayoutId(): Int {
        return R.layout.fragment_base_list
    }

    /**
     * 获取空视图的占位图片
     *
     * @return 图片的ID
     */
    open fun getPlaceholderImage(): Int {
        return R.drawable.ic_placeholder_default
    }

    /**
     * 获取请求数据为空提示
     *
     * @return 提示字符串
     */
    open val noDataText: String
        get() = StringUtils.getString(R.string.placeholder_no_data)

    /**
     * 列表数据为空时是否全屏显示占位默认图
     *
     * @return 是否全屏显示Empty
     */
    open fun isFullScreenEmpty(): Boolean {
        return false
    }

    /** 显示正在加载Dialog  */
    fun showLoadingMessage(strId: Int) {
        (activity as BaseActivity?)?.showProgress(strId)
    }

    /** 加载数据  */
    open fun loadData() {
        // The initial branch clears refreshing, so the first call never also refreshes. For
        // example, setRefreshing(true) before the first loadData still gives only
        // requestData(true, true); a later loadData after setRefreshing(true) gives
        // requestData(false, true).
        active = true
        // 页面初始化加载数据
        if (initialLoad) {
            initialLoad = false
            refreshing = false
            if (showLoading) {
                showLoadingMessage(R.string.loading)
            }
            requestData(true, true)
        }
        // 刷新数据
        if (refreshing) {
            refreshing = false
            onBeforeRefresh()
            // Jumps to the top and reports offset 0 so scroll-driven UI is reset before the new
            // data arrives.
            recyclerView?.scrollToPosition(0)
            onScrollChanged(0)
            if (showLoading) {
                showLoadingMessage(R.string.loading)
            }
            requestData(false, true)
        }
    }

    /** 标识fragment不可用  */
    open fun markInactive() {
        active = false
    }

    /** RecyclerView空视图点击回调接口实现  */
    override fun reload() {
        // An empty bean of type 1 routes to login. Otherwise the request is retried as a refresh,
        // and the loading dialog is shown whatever showLoading says.
        if (emptyBean.type == 1) {
            JumpRouter.openLogin(requireActivity())
        } else {
            showLoadingMessage(R.string.loading)
            requestData(false, true)
        }
    }

    /** 设置列表  */
    open fun setupList() {
        // Register the EmptyViewBinder
        adapter!!.register(EmptyBean::class.java, EmptyViewBinder(this))
        // EmptyBean must be registered before the adapter is attached, so empty placeholders can
        // be bound.
        recyclerView!!.adapter = RecyclerAdapterWithHF(adapter)
        refreshLayout!!.setFooterEnabled(true)
        // 设置刷新监听
        refreshLayout!!.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            // Pull-to-refresh maps to requestData(false, true) and load-more to requestData(false,
            // false). The header position is forwarded unchanged, unlike the negated list offset.
            override fun onRefresh() {
                requestData(false, true)
            }

            override fun onLoadMore() {
                requestData(false, false)
            }

            override fun onHeaderPositionChanged(y: Int) {
                onScrollChanged(y)
            }
        })
    }

    /** 列表滚动到顶部  */
    fun scrollToTop() {
        // When the list is already at its top, a refresh is started instead of scrolling.
        if (recyclerView != null && recyclerView!!.computeVerticalScrollOffset() == 0) {
            refreshLayout?.autoRefresh(false, 400)
        } else {
            recyclerView?.smoothScrollToPosition(0)
        }
    }

    /**
     * 获取空视图数据对象
     *
     * @return 数据Bean
     */
    val emptyBean: EmptyBean
        get() {
            // Built once, so the placeholder hooks are read only on first access; later changes to
            // them do not affect the cached bean.
            if (emptyBeanValue == null) {
                emptyBeanValue = EmptyBean(isFullScreenEmpty())
                emptyBeanValue!!.noContentTipString = noDataText
                emptyBeanValue!!.noContentImage = getPlaceholderImage()
            }
            return emptyBeanValue!!
        }

    /**
     * 请求数据
     *
     * @param firstLoad  页面初始化？
     * @param isRefresh  刷新数据？
     */
    open fun requestData(firstLoad: Boolean, isRefresh: Boolean) {}

    /**
     * 返回列表数据
     *
     * @return ArrayList
     */
    protected fun peekItems(): ArrayList<Any>? {
        // May return null, unlike items, which creates the list.
        return itemList
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout from getLayoutId must contain these three ids, since recyclerView is
        // dereferenced with !! right after.
        val view = inflater.inflate(getLayoutId(), container, false)
        containerLayout = view.findViewById(R.id.cl_fragment_base_list_container)
        recyclerView = view.findViewById(R.id.rv_base_list)
        refreshLayout = view.findViewById(R.id.refresh_layout)
        recyclerView!!.layoutManager = SpeedyLinearLayoutManager(context)
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // 记录RecyclerView滚动距离
                scrollOffset = if (recyclerView.computeVerticalScrollOffset() == 0) 0 else scrollOffset + dy
                onScrollChanged(-scrollOffset)
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new adapter is created before setupList, which dereferences it with !!.
        adapter = MultiTypeAdapter()
        setupList()
        if (loadOnCreate) {
            loadData()
        }
    }

    /**
     * fragment是否可用
     *
     * @return boolean
     */
    val isActive: Boolean
        get() = active

    /** 隐藏加载提示并显示列表  */
    fun showContent() {
        (activity as BaseActivity?)?.dismissProgress()
        // Used after loading finishes: it dismisses the activity's progress dialog and shows the
        // list.
        refreshLayout?.visibility = View.VISIBLE
    }

    val items: ArrayList<Any>
        get() {
            // Created on first access, so callers always get a non-null list shared with
            // peekItems.
            if (itemList == null) {
                itemList = ArrayList()
            }
            return itemList!!
        }
}
