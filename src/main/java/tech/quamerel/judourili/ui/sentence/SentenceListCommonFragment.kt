/*
 * Shows one category's sentences as a RecyclerView list made of an optional HeaderBean at index 0,
 * sentence or ad items, and one shared EmptyBean placeholder. The fragment never fetches data
 * itself: refresh, load-more, reload and loadInitialData all ask the SentenceListListener to
 * loadPage, and the host answers through onDataLoaded, which rebuilds recyclerViewItems and resets
 * the empty and load-more state. Scroll movement from the RecyclerView and from the refresh layout
 * both go through dispatchHeaderOffset to the listener. The setters must run before onViewCreated,
 * because initViews reads header and keepHeaderWhenRefresh and onViewCreated reads autoLoad.
 */
package tech.quamerel.judourili.ui.sentence

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.Reloadable
import com.blankj.utilcode.util.ToastUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import com.google.gson.Gson
import java.util.Collections
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.HeaderBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.ui.ad.DspCloseListener
import tech.quamerel.judourili.ui.ad.SentenceListDSPItemBinder
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

class SentenceListCommonFragment : Fragment(), Reloadable,
    SentenceListItemContentView.ContentClickListener,
    SentenceListCommonHeaderBinder.HeaderTouchListener, DspCloseListener{

    /**
     * Chooses the binder for each SentenceBean from isAD alone, and a null isAD counts as a normal
     * sentence because only == true picks the ad binder.
     */
    internal class SentenceTypeSelector : ClassLinker<SentenceBean> {
        override fun index(position: Int, sentenceBean: SentenceBean): Class<out ItemViewBinder<SentenceBean, *>> {
            return if (sentenceBean.isAD == true) {
                SentenceListDSPItemBinder::class.java
            } else {
                SentenceListItemBinder::class.java
            }
        }
        companion object {
            /**
             * Holds no state, so one shared instance serves every adapter.
             */
            val instance = SentenceTypeSelector()
        }
    }

    /**
     * Implemented by the host, which does the actual loading and reacts to clicks and header
     * movement that this fragment forwards.
     */
    interface SentenceListListener {
        fun onHeaderScrolled(category_id: Int, pixel_number: Int)
        fun loadPage(category_id: Int, is_refresh: Boolean, clear_data: Boolean)
        fun onSentenceClick(sentenceBean: SentenceBean?, position: Int)
        fun onSentenceLongClick(sentenceBean: SentenceBean?)
        fun onTouchUp(x: Float, y: Float)
    }

    private var categoryId = 0
    private var autoLoad = false
    /**
     * Starts true so the first loadInitialData call loads, and a host can set it false to skip
     * that load.
     */
    private var initialLoadPending = true
    private var keepHeaderWhenRefresh = false
    private var header: HeaderBean? = null
    private var listener: SentenceListListener? = null

    private var rv_content: RecyclerView? = null
    private var refresh_layout: CustomRefreshLayout? = null
    private var adapter: MultiTypeAdapter? = null

    private var recyclerViewItems: ArrayList<Any>? = null
    private var emptyBean: EmptyBean? = null

    /** 当前已滚动的高度 */
    private var scrollY = 0
    /** Header 是否已经完全滑出屏幕 */
    private var headerScrolledOut = false

    /** 是否没有更多数据 */
    private var noMoreData = false

    /**
     * A sequence number taken from GDTManager in each onViewCreated, which keys this list's ads in
     * both the GDT and CSJ managers.
     */
    private var adPosition: Int = 0

    /**
     * Throws if read before initViews has run.
     */
    private val recyclerView: RecyclerView
        get() = rv_content!!

    private val refreshLayout: CustomRefreshLayout
        get() = refresh_layout!!

    fun setKeepHeaderWhenRefresh(keepHeaderWhenRefresh: Boolean) {
        this.keepHeaderWhenRefresh = keepHeaderWhenRefresh
    }

    fun setAutoLoad(autoLoad: Boolean) {
        this.autoLoad = autoLoad
    }

    fun setInitialLoadPending(initialLoadPending: Boolean) {
        this.initialLoadPending = initialLoadPending
    }

    fun setHeader(header: HeaderBean?) {
        this.header = header
    }

    fun getHeader(): HeaderBean? = header

    fun setCategoryId(categoryId: Int) {
        this.categoryId = categoryId
    }

    fun getCategoryId(): Int = categoryId

    fun setListener(l: SentenceListListener?) {
        this.listener = l
    }

    fun getListener(): SentenceListListener? = listener

    val scrollOffset: Int get() = scrollY

    /**
     * Runs at most once, because the flag is cleared before loadPage (not a refresh, clear
     * existing data) is called.
     */
    fun loadInitialData() {
        if (initialLoadPending) {
            initialLoadPending = false
            listener?.loadPage(categoryId, false, true)
        }
    }

    fun onPageReserved() {
    }

    override fun reload() {
        listener?.loadPage(categoryId, true, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sentence_list_common, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Taken before initViews, because setupAdapter passes it to SentenceListDSPItemBinder.
        adPosition = GDTManager.getInstance().nextSequence()
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        if (autoLoad) {
            loadInitialData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        CSJManager.getInstance().clearAds(adPosition)
        GDTManager.getInstance().releaseAds(adPosition)
    }

    override fun onResume() {
        super.onResume()
        GDTManager.getInstance().resumeAds(adPosition)
    }

    private fun initViews(view: View) {
        rv_content = view.findViewById(R.id.rv_sentence_list_common)
        refresh_layout = view.findViewById(R.id.refresh_layout)
        recyclerView.layoutManager = LinearLayoutManager(context)

        refreshLayout.setKeepHeaderWhenRefresh(keepHeaderWhenRefresh)

        // RecyclerView 滚动监听，回调 Header 的偏移量
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Summing dy can drift, so the sum is reset whenever the list is really at the
                // top. The value is negated, so scrolling 120 px down sends an offset of -120.
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    scrollY = 0
                } else {
                    scrollY += dy
                }
                dispatchHeaderOffset(-scrollY)
            }
        })

        // 构建数据列表
        recyclerViewItems = ArrayList()
        // The header goes first, and updateEmptyState relies on index 0 holding it.
        header?.let{recyclerViewItems!!.add(it)}

        // 初始化 adapter
        adapter = MultiTypeAdapter()
        setupAdapter()
        // The inner adapter is wrapped for the refresh layout's header and footer, while
        // refreshAdapter notifies the inner adapter.
        recyclerView.adapter = RecyclerAdapterWithHF(adapter)

        // 初始化上拉刷新
        refreshLayout.setFooterEnabled(true)
        // Pull-to-refresh asks for a cleared reload, and load-more asks for a page appended to the
        // current items.
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                listener?.loadPage(categoryId, true, true)
            }

            override fun onLoadMore() {
                listener?.loadPage(categoryId, false, false)
            }

            override fun onHeaderPositionChanged(offset: Int) {
                dispatchHeaderOffset(offset)
            }
        })

        // 添加空状态项并设置数据
        recyclerViewItems!!.add(getEmptyBean())
        // Until the first onDataLoaded, the list shows the header (if any) followed by the
        // placeholder.
        adapter!!.setItems(recyclerViewItems!!)

        refreshLayout.stopLoadMore()

        refreshAdapter()
    }

    private fun setupAdapter() {
        // Register the binders with matching types and their linker, as plain register calls per
        // type are not used for SentenceBean.
        adapter!!.register(HeaderBean::class.java, SentenceListCommonHeaderBinder(this))
        adapter!!.register(SentenceBean::class.java)
            .to(SentenceListItemBinder(0, this), SentenceListDSPItemBinder(this, adPosition))
            .withClassLinker(SentenceTypeSelector.instance)

        adapter!!.register(EmptyBean::class.java, EmptyViewBinder(this))
    }

    /**
     * 根据 offset 计算当前的 headerScrolledOut 的值，然后回调给 listener
     */
    private fun dispatchHeaderOffset(offset: Int) {
        // With headerHeight 300, an offset of -300 counts as scrolled out but -299 does not, and
        // with no header any offset of 0 or less counts.
        headerScrolledOut = offset <= -(header?.headerHeight ?: 0)
        listener?.onHeaderScrolled(categoryId, offset)
    }

    /**
     * When clearData is set, the list restarts from the header. Null or empty data adds nothing,
     * and updateEmptyState then adds or removes the placeholder.
     */
    private fun applyData(clearData: Boolean, data: List<Any>?) {
        if (clearData) {
            recyclerViewItems?.clear()
            header?.let { recyclerViewItems?.add(it) }
        }
        if (data != null && !data.isEmpty()) {
            recyclerViewItems?.addAll(data)
        }
        updateEmptyState(false)
    }

    /**
     * Created once and reused, so remove(getEmptyBean()) in updateEmptyState finds the same
     * placeholder object that was added.
     */
    private fun getEmptyBean(): EmptyBean {
        if (this.emptyBean == null) {
            this.emptyBean = EmptyBean()
        }
        return this.emptyBean!!
    }

    private fun updateFooterPadding() {
        // 延迟 100 毫秒后计算
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    val listContentScrollRange = recyclerView.computeVerticalScrollRange()
                    var headerHideableHeight = 0
                    val header = this@SentenceListCommonFragment.header
                    if (header != null) {
                        headerHideableHeight = header.headerHeight
                    } else {
                        headerHideableHeight += recyclerView.height
                    }

                    // 滚动范围减去底部留白，即列表内容本身的高度
                    val heightValue = (listContentScrollRange
                            - refreshLayout.getFooterPaddingBottom())
                    if (heightValue > headerHideableHeight) {
                        refreshLayout.setFooterPaddingBottom(0)
                    } else {
                        refreshLayout.setFooterPaddingBottom(headerHideableHeight - heightValue)
                    }
                }
            }, 100)
    }

    fun refreshAdapter() {
        adapter?.notifyDataSetChanged()
        updateFooterPadding()
    }

    /**
     * 滚动列表
     * @param toHeader true: 滚动到 Header 刚好滑出的位置；false: 滚动到 offset 位置
     */
    fun scrollToHeader(toHeader: Boolean, offset: Int) {
        // Both branches scroll by the difference from the tracked scrollY. With toHeader, scrollY
        // 100 and headerHeight 300 give scrollBy 200 and no scroll when already scrolled out,
        // otherwise offset 50 and scrollY 200 give -150.
        if (toHeader) {
            if (!headerScrolledOut) {
                headerScrolledOut = true
                recyclerView.scrollBy(0,
                    -scrollY + (header?.headerHeight ?: 0))
            }
        } else {
            headerScrolledOut = false
            recyclerView.scrollBy(0,
                offset - scrollY)
        }
    }

    /**
     * Expects the keys uuid and type, and optionally success, data and is_collected. It returns
     * without change when a required key is missing or no listed sentence has that uuid.
     */
    fun handleEventUpdate(map: HashMap<String, String>?) {
        if (map == null) {
            return
        }
        if (!map.containsKey("uuid")) {
            return
        }
        val uuid = map["uuid"]
        if (!map.containsKey("type")) {
            return
        }
        val type = map["type"]

        var success = false
        if (map.containsKey("success")) {
            // parseBoolean gives true only for "true" in any letter case, so any other value
            // counts as failure.
            success = java.lang.Boolean.parseBoolean(map["success"]!!)
        }
        val targetData = SentenceBean.CREATOR.findByUuid(recyclerViewItems, uuid!!)
        if (targetData == null) {
            return
        }

        // A successful favourite sets the state to true and a failed one puts it back to false,
        // while not_favourite mirrors this. The adapter is refreshed only when the state actually
        // changes.
        when (type) {
            "favourite" -> if (success) {
                if (targetData.isFavourite != true) {
                    targetData.favouriteStateChanged(true)
                    refreshAdapter()
                }
            } else {
                if (targetData.isFavourite == true) {
                    targetData.favouriteStateChanged(false)
                    refreshAdapter()
                }
            }
            "not_favourite" -> if (success) {
                if (targetData.isFavourite == true) {
                    targetData.favouriteStateChanged(false)
                    refreshAdapter()
                }
            } else {
                if (targetData.isFavourite != true) {
                    targetData.favouriteStateChanged(true)
                    refreshAdapter()
                }
            }
            "delete" -> {
                recyclerViewItems?.remove(targetData)
                if (recyclerViewItems == null) recyclerViewItems = ArrayList()
                // The header is added back only if the list is empty, after which updateEmptyState
                // appends the placeholder if no sentences remain.
                if (recyclerViewItems!!.isEmpty() && header != null) recyclerViewItems!!.add(header!!)
                updateEmptyState(false)
            }
            "edit" -> {
                if (map.containsKey("data")) {
                    // The parsed sentence takes the old item's list slot and tags, and replaceAll
                    // matches the old item by equals.
                    val updatedData = Gson().fromJson(map["data"], SentenceBean::class.java)
                    if (updatedData != null) {
                        // 保留原有的标签
                        updatedData.tags = targetData.tags
                        Collections.replaceAll(recyclerViewItems!!, targetData, updatedData)
                        refreshAdapter()
                    }
                }
            }
            "collect" -> if (success && map.containsKey("is_collected")) {
                // Updated only when the event succeeded and carries is_collected.
                targetData.isCollected =
                    java.lang.Boolean.parseBoolean(map["is_collected"])
                refreshAdapter()
            }
        }
    }

    private fun updateEmptyState(clickReloadButtonOrError: Boolean) {
        // Rule: index 0 holds the header when there is one, so an EmptyBean right after it (or at
        // index 0 without a header) is a stale placeholder. For example, [header, empty, s1] becomes [header, s1].
        val base = if (recyclerViewItems?.firstOrNull() is HeaderBean) 1 else 0
        if ((recyclerViewItems?.size ?: 0) > base) {
            if (recyclerViewItems!![base] is EmptyBean) {
                recyclerViewItems?.remove(getEmptyBean())
            }
        }
        // No items past the header position means only the header (or nothing) is left. The placeholder is
        // appended, gets the error flag, and load-more is finished.
        if ((recyclerViewItems?.size ?: 0) <= base) {
            recyclerViewItems?.add(getEmptyBean())
            // The placeholder receives the error flag, so it can show a failed load differently
            // from a list that is simply empty.
            getEmptyBean().checkEmpty(clickReloadButtonOrError)
            refreshLayout.finishLoadMore()
        } else {
            // When items remain, the load-more state is chosen as follows: an error calls
            // startLoadMore, more data available calls stopLoadMore, and the no-more-data case
            // calls pauseLoadMore.
            if (clickReloadButtonOrError) {
                refreshLayout.startLoadMore()
            } else if (!noMoreData) {
                refreshLayout.stopLoadMore()
            } else {
                refreshLayout.pauseLoadMore()
            }
        }
        refreshAdapter()
    }

    /**
     * 数据加载结束后的回调
     */
    fun onDataLoaded(clearData: Boolean, success: Boolean, data: List<Any>?, noMoreData: Boolean) {
        // noMoreData is stored before applyData because updateEmptyState reads it. On failure, the
        // current items stay and only the state is updated with the error flag set.
        if (success) {
            this.noMoreData = noMoreData
            refreshLayout.refreshIfIdle()
            applyData(clearData, data)
        } else {
            refreshLayout.refreshIfIdle()
            updateEmptyState(true)
        }
    }

    // ==========================================
    // ContentClickListener：列表适配器等点击回调接口实现
    // ==========================================

    override fun onSentenceClicked(bean: SentenceBean?) {
        // Each navigation callback does nothing when the bean or its id is null.
        bean?.uuid?.let { JumpRouter.openSentenceDetail(requireActivity(), it, bean) }
    }

    override fun onUserClicked(user: UserBean?) {
        user?.uid?.let { JumpRouter.openUserDetail(requireActivity(), it.toString()) }
    }

    override fun onReferenceClicked(reference: ReferenceBean?) {
        reference?.id?.let { JumpRouter.openReferenceDetail(requireActivity(), it.toString(), reference) }
    }

    override fun onTagClick(tag: TagBean?) {
        tag?.id?.let { JumpRouter.openTagDetail(requireActivity(), it.toString(), tag) }
    }

    override fun onAuthorClicked(author: AuthorBean?) {
        author?.id?.let { JumpRouter.openAuthorDetail(requireActivity(), it.toString(), author) }
    }

    /**
     * Plain clicks and the more button are passed to the host, which decides what to do.
     */
    override fun onHandle(sentenceBean: SentenceBean?, position: Int) {
        listener?.onSentenceClick(sentenceBean, position)
    }

    override fun onMoreClick(bean: SentenceBean?) {
        listener?.onSentenceLongClick(bean)
    }

    override fun onClose() {
        // A user with a bound phone gets a toast, and any other user is sent to the member page
        // with "ad_button" as the source.
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
        } else {
            JumpRouter.openMember(requireActivity(), "ad_button")
        }
    }

    // ==========================================
    // HeaderTouchListener：Header 触摸事件的回调接口实现
    // ==========================================

    override fun onHeaderTouchUp(x: Float, y: Float) {
        listener?.onTouchUp(x, y)
    }
}
