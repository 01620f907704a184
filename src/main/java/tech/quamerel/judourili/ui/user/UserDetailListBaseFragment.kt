/*
 * Shows one tab of a user's profile as a scrolling list. The list has a user row on top, then a
 * category header on the collection tab, then loaded items or an empty or placeholder row. The
 * host sets the content type, header height, ban and closed flags and placeholder before the view
 * is built, because initViews, registerItemBinders and getUser read them once. It then calls
 * loadFirstPage and passes each page back through onDataLoaded. Refresh, load-more and category
 * changes call back into UserDetailListener.loadPage, and scroll positions go back through
 * onScrollChanged. Status and sentence events arrive as string maps and patch the matching item in
 * place.
 */
package tech.quamerel.judourili.ui.user

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.Reloadable
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ColorUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.HeaderBean
import tech.quamerel.judourili.model.PlaceholderBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.ui.ad.DspCloseListener
import tech.quamerel.judourili.ui.ad.SentenceListDSPItemBinder
import tech.quamerel.judourili.ui.ad.StatusListDSPItemBinder
import tech.quamerel.judourili.ui.collection.CollectionListItemBinder
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.ui.sentence.SentenceListItemBinder
import tech.quamerel.judourili.ui.sentence.SentenceListItemContentView
import tech.quamerel.judourili.ui.status.StatusListItemBinder
import tech.quamerel.judourili.ui.status.StatusListItemContentView
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

class UserDetailListBaseFragment : Fragment(), StatusListItemContentView.OnStatusActionListener,
    SentenceListItemContentView.ContentClickListener, DspCloseListener,
    CollectionListItemBinder.OnCollectionClickListener,
    UserDetailCollectionCateBinder.CateSelectionListener, Reloadable {

    /**
     * A string resource id used as a tag. The code branches on R.string.dynamic, R.string.sentence
     * and R.string.user_collection to choose the layout manager, the item binders and the fixed
     * rows, so it must be set before onViewCreated runs.
     */
    private var contentType = R.string.dynamic
    /**
     * Lets loadFirstPage send its request only once, until setFirstLoad(true) arms it again.
     */
    private var firstLoad = true
    private var recyclerView: RecyclerView? = null
    private var refreshLayout: CustomRefreshLayout? = null
    private var adapter: MultiTypeAdapter? = null
    /**
     * The backing list shared with the adapter. Index 0 holds the user row, and on the collection
     * tab index 1 holds the category header; each method that rebuilds the list puts those rows
     * back in that order.
     */
    private var items: ArrayList<Any?>? = null
    private var listener: UserDetailListener? = null
    private var user: UserBean? = null
    private var emptyItem: EmptyBean? = null
    private var header: HeaderBean? = null
    private var resultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Running vertical scroll distance, summed from onScrolled deltas and reset to 0 whenever the
     * list reports an offset of 0.
     */
    private var scrollOffset = 0
    /**
     * Height of the host's header in pixels. It is copied into the user row, used to decide when
     * the header counts as collapsed, and used to size the footer padding.
     */
    private var headerHeight = 0
    /**
     * Slot number taken from the ad manager in onViewCreated. It is passed to the ad binders and
     * used later to resume, clear and release that slot's ads.
     */
    private var adPosition = 0
    /**
     * banned and closed default to true and only seed the user row when getUser first creates it;
     * later changes go through updateUser.
     */
    private var banned = true
    private var closed = true
    private var userId: Long = 0
    /**
     * Taken from the last successful page; refreshFooter uses it to choose between stopping and
     * pausing load-more.
     */
    private var hasMore = false
    /**
     * True while the list is scrolled at least headerHeight past its top; scrollToHeader reads it
     * so a collapse is not repeated.
     */
    private var headerCollapsed = false
    /**
     * When set before initViews, this row is shown in place of the empty row and load-more is
     * finished.
     */
    private var placeholder: PlaceholderBean? = null

    /**
     * Callbacks into the host. onRefresh and reload pass refresh and reset as true, load-more
     * passes both as false, and loadFirstPage and onCategorySelected pass refresh false with reset
     * true.
     */
    interface UserDetailListener {
        fun loadPage(contentType: Int, refresh: Boolean, reset: Boolean)
        fun onCateChanged(cate: String)
        fun onStatusClick(item: StatusBean?)
        fun onStatusAction(item: StatusBean?, type: Int)
        fun onSentenceClick(item: SentenceBean?)
        fun onSentenceAction(item: SentenceBean?, type: Int)
        fun onScrollChanged(contentType: Int, offset: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The result of the opened page is not used
        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            result.resultCode
        }
    }

    /**
     * adPosition is taken before initViews because registerItemBinders passes it to the ad
     * binders.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adPosition = GDTManager.getInstance().nextSequence()
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    private fun initViews(view: View) {
        recyclerView = view.findViewById(R.id.rv_user_detail)
        refreshLayout = view.findViewById(R.id.refresh_layout)
        // The collection tab uses a white two-column grid; the other tabs use a single column.
        if (contentType == R.string.user_collection) {
            recyclerView?.setBackgroundColor(ColorUtils.getColor(R.color.colorWhite))
            recyclerView?.layoutManager = GridLayoutManager(activity, 2).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Collection cards take one column so two sit side by side, and every
                        // other row spans both. A position equal to items.size lies past the list
                        // and also spans both. For example, with [user, header, c1, c2, c3],
                        // positions 2 to 4 get span 1 and position 5 gets span 2.
                        return if (items.isNullOrEmpty()) 2 else if (position == items?.size) 2
                        else if (items?.get(position) is CollectionBean) 1
                        else 2
                    }
                }
            }
        } else {
            recyclerView?.layoutManager = LinearLayoutManager(context)
        }
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Adds dy to the running offset, and resets it when the list is back at its top so
                // drift does not build up. Two downward scrolls of 30 px give an offset of 60 and
                // send -60, the same sign used by onHeaderPositionChanged.
                scrollOffset = if (recyclerView.computeVerticalScrollOffset() == 0) 0
                else scrollOffset + dy
                dispatchScroll(-scrollOffset)
            }
        })
        // The first list is the user row, then the header on the collection tab, then the
        // placeholder if one is set, otherwise an empty row. The dynamic tab gets no empty row
        // here.
        items = ArrayList()
        items?.add(getUser())
        adapter = MultiTypeAdapter()
        registerItemBinders()
        // The MultiTypeAdapter is wrapped so that the refresh layout can attach its footer.
        recyclerView?.adapter = RecyclerAdapterWithHF(adapter)
        refreshLayout?.setFooterEnabled(true)
        refreshLayout?.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                listener?.loadPage(contentType, true, true)
            }

            override fun onLoadMore() {
                listener?.loadPage(contentType, false, false)
            }

            override fun onHeaderPositionChanged(position: Int) {
                dispatchScroll(position)
            }
        })
        if (contentType == R.string.user_collection) {
            items?.add(getHeader())
        }
        if (placeholder != null) {
            items?.add(placeholder)
            refreshLayout?.finishLoadMore()
        } else if (contentType != R.string.dynamic) {
            items?.add(getEmpty())
        }
        // Load-more is finished on every path, so the footer starts idle until the first page
        // arrives.
        refreshLayout?.finishLoadMore()
        adapter?.items = items!!
        adapter?.notifyDataSetChanged()
        updateFooterPadding()
    }

    /**
     * On the dynamic and sentence tabs, one bean class maps to two binders, and the class linker
     * picks the ad binder when isAD is true. The user, empty and placeholder binders are
     * registered for every content type; a type outside the three branches gets only those.
     */
    private fun registerItemBinders() {
        adapter?.run {
            when (contentType) {
                R.string.dynamic -> {
                    register(StatusBean::class.java)
                        .to(StatusListItemBinder(0, this@UserDetailListBaseFragment), StatusListDSPItemBinder(this@UserDetailListBaseFragment, adPosition))
                        .withClassLinker { _, bean -> if (bean.isAD == true) StatusListDSPItemBinder::class.java else StatusListItemBinder::class.java }
                }
                R.string.sentence -> {
                    register(SentenceBean::class.java)
                        .to(SentenceListItemBinder(0, this@UserDetailListBaseFragment), SentenceListDSPItemBinder(this@UserDetailListBaseFragment, adPosition))
                        .withClassLinker { _, bean -> if (bean.isAD == true) SentenceListDSPItemBinder::class.java else SentenceListItemBinder::class.java }
                }
                R.string.user_collection -> {
                    register(HeaderBean::class.java, UserDetailCollectionCateBinder(this@UserDetailListBaseFragment))
                    register(CollectionBean::class.java, CollectionListItemBinder(true, this@UserDetailListBaseFragment))
                }
            }
            register(EmptyBean::class.java, EmptyViewBinder(this@UserDetailListBaseFragment))
            register(UserBean::class.java, UserDetailContentBinder())
            register(PlaceholderBean::class.java, UserDetailPlaceholderBinder())
        }
    }

    /**
     * On refresh, clears the list and rebuilds the fixed rows before appending the page; otherwise
     * the page is appended to what is there. A null or empty page appends nothing, so
     * refreshFooter may then add the empty row.
     */
    private fun refreshItems(refresh: Boolean, newItems: List<Any?>?) {
        if (refresh) {
            items?.clear()
            items?.add(getUser())
            if (contentType == R.string.user_collection) {
                items?.add(getHeader())
            }
        }
        if (!newItems.isNullOrEmpty()) {
            items?.addAll(newItems)
        }
        refreshFooter(false)
    }

    /**
     * emptyIndex is the first slot after the fixed rows: 2 on the collection tab (user and
     * header), 1 elsewhere. An EmptyBean in that slot is removed first, so the size check below
     * only counts real content. For example, [user, header, empty] has size 3, the empty row is
     * removed, size 2 is not above 2, and the else branch adds the empty row back and finishes
     * load-more.
     */
    fun refreshFooter(isLoadingMore: Boolean) {
        val emptyIndex = if (contentType == R.string.user_collection) 2 else 1
        if (items != null && (items?.size ?: 0) > emptyIndex) {
            if (items?.get(emptyIndex) is EmptyBean) {
                items?.remove(getEmpty())
            }
        }
        if (items != null && (items?.size ?: 0) > emptyIndex) {
            // A placeholder right after the fixed rows ends load-more outright. Otherwise the footer starts
            // loading while a page is pending, stops when the last page had no more, and pauses
            // when more can be requested.
            if (items?.get(emptyIndex) is PlaceholderBean) {
                refreshLayout?.finishLoadMore()
            } else if (isLoadingMore) {
                refreshLayout?.startLoadMore()
            } else if (!hasMore) {
                refreshLayout?.stopLoadMore()
            } else {
                refreshLayout?.pauseLoadMore()
            }
        } else {
            // Only fixed rows remain, so the shared empty row is appended and given the loading
            // flag.
            items?.add(getEmpty())
            getEmpty().checkEmpty(isLoadingMore)
            refreshLayout?.finishLoadMore()
        }
        adapter?.notifyDataSetChanged()
        updateFooterPadding()
    }

    // Pads the footer so that the content is at least as tall as the header plus the list
    private fun updateFooterPadding() {
        // Padding is left unchanged entirely while the user row is marked as banned.
        if (getUser().isBaned == true) return
        if (recyclerView != null && refreshLayout != null) {
            // Posted 100 ms later so the RecyclerView can lay out the changed rows before its
            // scroll range and height are read.
            Handler(Looper.getMainLooper()).postDelayed({
                val scrollRange = recyclerView!!.computeVerticalScrollRange()
                val minHeight = headerHeight + recyclerView!!.height
                // The current padding is subtracted so it does not count toward itself. With
                // headerHeight 300 and a list height of 1000, minHeight is 1300; a scroll range of
                // 1500 with padding 400 gives realHeight 1100, so the padding becomes 200.
                val realHeight = scrollRange - refreshLayout!!.getFooterPaddingBottom()
                if (realHeight > minHeight)
                    refreshLayout!!.setFooterPaddingBottom(0)
                else
                    refreshLayout!!.setFooterPaddingBottom(minHeight - realHeight)
            }, 100)
        }
    }

    /**
     * isAdd scrolls by headerHeight minus the current offset, which brings the offset to
     * headerHeight, and does so only while the header is not already collapsed. With headerHeight
     * 300 and an offset of 120 it scrolls 180. Otherwise it scrolls to scrollY: from an offset of
     * 250 with scrollY 0 it scrolls -250.
     */
    fun scrollToHeader(isAdd: Boolean, scrollY: Int) {
        if (isAdd) {
            if (!headerCollapsed) {
                headerCollapsed = true
                recyclerView?.scrollBy(0, headerHeight - scrollOffset)
            }
        } else {
            headerCollapsed = false
            recyclerView?.scrollBy(0, scrollY - scrollOffset)
        }
    }

    private fun dispatchScroll(position: Int) {
        // position is a negative distance, so the header counts as collapsed at or beyond
        // -headerHeight. With headerHeight 300, -300 is collapsed and -299 is not.
        headerCollapsed = position <= -headerHeight
        listener?.onScrollChanged(contentType, position)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_detail, container, false)
    }

    /**
     * Only the collection tab has the category header. The list is reset to its fixed rows and the
     * empty row, and the host learns the new category before the page request is sent.
     */
    override fun onCategorySelected(cate: String) {
        items?.clear()
        items?.add(getUser())
        items?.add(getHeader())
        refreshFooter(false)
        listener?.onCateChanged(cate)
        listener?.loadPage(contentType, false, true)
    }

    /**
     * Both id and type must be present. success goes through toBoolean, so a missing value or
     * anything other than "true" in any letter case counts as a failure. Only a non-ad status is
     * matched.
     */
    fun handleStatusEvent(event: HashMap<String, String>?) {
        if (event == null) return
        if (!event.containsKey("id")) return
        val statusId = event["id"]
        if (!event.containsKey("type")) return
        val eventType = event["type"]
        val result = event["success"].toBoolean()
        val find = StatusBean.findNonAdById(items, statusId!!)
        if (find != null && eventType != null) {
            when (eventType) {
                "favourite" -> {
                    if (result) {
                        if (find.isFavourite != true) {
                            find.favouriteStateChanged(true)
                            adapter?.notifyDataSetChanged()
                            updateFooterPadding()
                        }
                    } else {
                        if (find.isFavourite == true) {
                            find.favouriteStateChanged(false)
                            adapter?.notifyDataSetChanged()
                            updateFooterPadding()
                        }
                    }
                }
                "not_favourite" -> {
                    if (result) {
                        if (find.isFavourite == true) {
                            find.favouriteStateChanged(false)
                            adapter?.notifyDataSetChanged()
                            updateFooterPadding()
                        }
                    } else {
                        if (find.isFavourite != true) {
                            find.favouriteStateChanged(true)
                            adapter?.notifyDataSetChanged()
                            updateFooterPadding()
                        }
                    }
                }
                "public" -> {
                    if (result) {
                        if (find.isPrivate == true) {
                            find.isPrivate = false
                            adapter?.notifyDataSetChanged()
                        }
                    } else {
                        if (find.isPrivate != true) {
                            find.isPrivate = true
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
                "private" -> {
                    if (result) {
                        if (find.isPrivate != true) {
                            find.isPrivate = true
                            adapter?.notifyDataSetChanged()
                        }
                    } else {
                        if (find.isPrivate == true) {
                            find.isPrivate = false
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
                "delete" -> {
                    // If removal leaves the list empty, the user row is added back, and
                    // refreshFooter then shows the empty row when only fixed rows remain.
                    items?.remove(find)
                    if (items == null) {
                        items = ArrayList()
                    }
                    if (items!!.isEmpty()) {
                        items?.add(getUser())
                    }
                    refreshFooter(false)
                }
                "edit" -> {
                    if (event.containsKey("data")) {
                        // The replacement is parsed from the JSON in "data", and
                        // Collections.replaceAll swaps every element equal to the found item.
                        val data = Gson().fromJson(event["data"], StatusBean::class.java)
                        if (data != null) {
                            Collections.replaceAll(items, find, data)
                            adapter?.notifyDataSetChanged()
                            updateFooterPadding()
                        }
                    }
                }
            }
        }
    }

    fun handleSentenceEvent(event: HashMap<String, String>?) {
        // Sentences are matched by uuid. "collect" only acts on success and only when is_collected
        // is present, reading that value with the same toBoolean rule.
        if (event == null || !event.containsKey("uuid")) return
        val uuid = event["uuid"]
        if (!event.containsKey("type")) return
        val eventType = event["type"]
        val find = SentenceBean.findByUuid(items, uuid!!)
        val result = event["success"].toBoolean()
        if (find != null && eventType != null) {
            when (eventType) {
                "collect" -> {
                    if (result) {
                        if (event.containsKey("is_collected")) {
                            find.isCollected = event["is_collected"].toBoolean()
                            adapter?.notifyDataSetChanged()
                            updateFooterPadding()
                        }
                    }
                }
                "favourite" -> {
                    if (result) {
                        if (find.isFavourite != true) {
                            find.favouriteStateChanged(true)
                            adapter?.notifyDataSetChanged()
                            updateFooterPadding()
                        }
                    } else {
                        if (find.isFavourite == true) {
                            find.favouriteStateChanged(false)
                            adapter?.notifyDataSetChanged()
                            updateFooterPadding()
                        }
                    }
                }
                "not_favourite" -> {
                    if (result) {
                        if (find.isFavourite == true) {
                            find.favouriteStateChanged(false)
                            adapter?.notifyDataSetChanged()
                            updateFooterPadding()
                        }
                    } else {
                        if (find.isFavourite != true) {
                            find.favouriteStateChanged(true)
                            adapter?.notifyDataSetChanged()
                            updateFooterPadding()
                        }
                    }
                }
                "delete" -> {
                    items?.remove(find)
                    if (items == null) {
                        items = ArrayList()
                    }
                    if (items!!.isEmpty()) {
                        items!!.add(getUser())
                    }
                    refreshFooter(false)
                }
                "edit" -> {
                    if (event.containsKey("data")) {
                        val data = Gson().fromJson(event["data"], SentenceBean::class.java)
                        if (data != null) {
                            // The parsed sentence keeps the tags of the item it replaces.
                            data.tags = find.tags
                            Collections.replaceAll(items, find, data)
                            adapter?.notifyDataSetChanged()
                            updateFooterPadding()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears and releases this fragment's ad slot in both ad managers.
        CSJManager.getInstance().clearAds(adPosition)
        GDTManager.getInstance().releaseAds(adPosition)
    }

    override fun onResume() {
        super.onResume()
        GDTManager.getInstance().resumeAds(adPosition)
    }

    fun setListener(listener: UserDetailListener?) {
        this.listener = listener
    }

    override fun onCrownClick2() {
        // Returns without action when isBindPhone is true; otherwise opens the member page with
        // the "badge_button" source.
        if (UserSessionUtil.isBindPhone()) return
        JumpRouter.openMember(requireActivity(), "badge_button")
    }

    fun getListener(): UserDetailListener? {
        return listener
    }

    /**
     * Sends the first page request at most once per arming of firstLoad, with refresh false and
     * reset true.
     */
    fun loadFirstPage() {
        if (firstLoad) {
            firstLoad = false
            listener?.loadPage(contentType, false, true)
        }
    }

    /**
     * Copies only the ban and closed flags onto this fragment's own user row. A null user sets
     * both to null.
     */
    fun updateUser(user: UserBean?) {
        getUser().isBaned = user?.isBaned
        getUser().isClosed = user?.isClosed
        adapter?.notifyDataSetChanged()
    }

    /**
     * Unlike setHeaderHeight, this also pushes the height into the user row, redraws the list and
     * recomputes the footer padding.
     */
    fun updateHeaderHeight(headerHeight: Int) {
        this.headerHeight = headerHeight
        getUser().headerHeight = this.headerHeight
        adapter?.notifyDataSetChanged()
        updateFooterPadding()
    }

    /**
     * Creates the user row lazily and reuses it, so every rebuild of the list puts back the same
     * instance.
     */
    private fun getUser(): UserBean {
        if (user == null) {
            user = UserBean()
            user?.headerHeight = headerHeight
            user?.isBaned = banned
            user?.isClosed = closed
        }
        return user!!
    }

    /**
     * A single empty row instance is kept so that refreshFooter's remove(getEmpty()) finds the one
     * already in the list.
     */
    private fun getEmpty(): EmptyBean {
        if (emptyItem == null) {
            emptyItem = EmptyBean()
        }
        return emptyItem!!
    }

    private fun getHeader(): HeaderBean {
        if (header == null) {
            header = HeaderBean()
        }
        return header!!
    }

    /**
     * Sentence and status actions are passed to the host, while detail pages below are opened
     * directly and skipped when the id is null.
     */
    override fun onHandle(item: SentenceBean?, type: Int) {
        listener?.onSentenceAction(item, type)
    }

    override fun onHandleAction(item: StatusBean?, type: Int) {
        listener?.onStatusAction(item, type)
    }

    override fun onSentenceClicked(item: SentenceBean?) {
        val uuid = item?.uuid ?: return
        JumpRouter.openSentenceDetail(requireActivity(), uuid, item)
    }

    override fun onContainerClick(item: StatusBean?) {
        val id = item?.id ?: return
        JumpRouter.openStatusDetail(requireActivity(), id.toString(), item)
    }

    override fun onUserClicked(item: UserBean?) {
        val uid = item?.uid ?: return
        JumpRouter.openUserDetail(requireActivity(), uid.toString())
    }

    override fun onMoreClick(item: SentenceBean?) {
        listener?.onSentenceClick(item)
    }

    override fun onMoreClick(item: StatusBean?) {
        listener?.onStatusClick(item)
    }

    override fun onTagClick(item: TagBean?) {
        val id = item?.id ?: return
        JumpRouter.openTagDetail(requireActivity(), id.toString(), item)
    }

    override fun onReferenceClicked(item: ReferenceBean?) {
        val id = item?.id ?: return
        JumpRouter.openReferenceDetail(requireActivity(), id.toString(), item)
    }

    override fun onAuthorClicked(item: AuthorBean?) {
        val id = item?.id ?: return
        JumpRouter.openAuthorDetail(requireActivity(), id.toString(), item)
    }

    override fun onCollectionClick(item: CollectionBean?) {
        if (item != null && resultLauncher != null) {
            // Opens through the launcher registered in onCreate; a null category is passed as an
            // empty string.
            JumpRouter.openCollectionDetail(requireActivity(), resultLauncher!!, item, item.category ?: "")
        }
    }

    /**
     * Triggers the same request as pull-to-refresh.
     */
    override fun reload() {
        listener?.loadPage(contentType, true, true)
    }

    override fun onClose() {
        // When isBindPhone is true, shows a toast; otherwise opens the member page with the
        // "ad_button" source.
        if (UserSessionUtil.isBindPhone()) ToastUtils.showShort(R.string.you_are_vip_already)
        else JumpRouter.openMember(requireActivity(), "ad_button")
    }

    /**
     * Only stores the value and does not redraw; the value reaches the user row if getUser creates
     * it later, or through updateHeaderHeight.
     */
    fun setHeaderHeight(headerHeight: Int) {
        this.headerHeight = headerHeight
    }

    fun getHeaderHeight(): Int {
        return headerHeight
    }

    fun setClosed(closed: Boolean) {
        this.closed = closed
    }

    fun setBanned(banned: Boolean) {
        this.banned = banned
    }

    fun setUserId(userId: Long) {
        this.userId = userId
    }

    fun setContentType(contentType: Int) {
        this.contentType = contentType
    }

    fun getContentType(): Int {
        return contentType
    }

    fun currentScrollOffset(): Int {
        return scrollOffset
    }

    fun setFirstLoad(firstLoad: Boolean) {
        this.firstLoad = firstLoad
    }

    fun emptyHook() {

    }

    fun setPlaceholder(placeholder: PlaceholderBean?) {
        this.placeholder = placeholder
    }

    /**
     * On success, stores hasMore before refreshItems so that refreshFooter sees the new value. On
     * failure, the list is left unchanged and refreshFooter(true) is called: with content the
     * footer starts loading, and with only fixed rows the empty row gets checkEmpty(true).
     */
    fun onDataLoaded(refresh: Boolean, success: Boolean, data: List<Any?>?, hasMore: Boolean) {
        if (success) {
            this.hasMore = hasMore
            refreshLayout?.refreshIfIdle()
            refreshItems(refresh, data)
        } else {
            refreshLayout?.refreshIfIdle()
            refreshFooter(true)
        }
    }

}
