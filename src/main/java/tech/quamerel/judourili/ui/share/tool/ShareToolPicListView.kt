/*
 * Shows one picture category as a four-column grid inside a footer-only refresh layout, and leaves
 * all data fetching to a DataListener. The host assigns picCateBean and dataListener, then calls
 * loadFirstPage or reload to request page one; further pages are requested by the footer's
 * load-more callback. Results come back through showPage, which replaces the item list with the
 * page's pictures and falls back to a single shared EmptyBean when there are none. It then sets
 * the footer state and rebinds the adapter. Item taps reported by ShareToolPicItemBinder are
 * passed straight on to the listener.
 */
package tech.quamerel.judourili.ui.share.tool

import android.content.Context
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import me.drakeet.multitype.MultiTypeAdapter
import app.image.Reloadable
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.PicCateBean
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.viewmodel.PictureViewModel

class ShareToolPicListView(context: Context) : ConstraintLayout(context), Reloadable, ShareToolPicItemBinder.PictureActionListener {

    interface DataListener {
        fun requestPictures(refresh: Boolean, cateBean: PicCateBean)
        fun onImageClick(bean: PictureBean?, imageView: ImageView)
        fun onPictureClick(bean: PictureBean?)
    }

    private val refreshLayout: CustomRefreshLayout
    private val recyclerView: RecyclerView

    var dataListener: DataListener? = null
    var picCateBean: PicCateBean? = null

    /**
     * Last page state given to showPage, exposed read-only as pageState so the host can show it
     * again later.
     */
    private var pageBean: PictureViewModel.PageState? = null
    private var items: ArrayList<Any>? = null
    private var adapter: MultiTypeAdapter? = null
    private var emptyBean: EmptyBean? = null

    /**
     * One-shot flag for loadFirstPage; it stays true until a request is actually sent with a
     * category set.
     */
    private var needsInitialLoad = true

    init {
        val view = inflate(context, R.layout.layout_share_tool_pic_list_view, this)
        refreshLayout = view.findViewById(R.id.refresh_layout)
        recyclerView = view.findViewById(R.id.rv_pic_list)
        initViews()
    }

    private fun initViews() {
        val gridLayoutManager = GridLayoutManager(context, 4)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // A PictureBean takes one of the four spans, while the EmptyBean and any position
                // past the item list span the full row. Example: items = [EmptyBean] gives
                // position 0 a span of 4.
                return if (position < getItems().size && getItems()[position] is PictureBean) {
                    1
                } else {
                    4
                }
            }
        }
        recyclerView.layoutManager = gridLayoutManager

        adapter = MultiTypeAdapter()

        adapter!!.register(PictureBean::class.java, ShareToolPicItemBinder(this))
        adapter!!.register(EmptyBean::class.java, EmptyViewBinder(this))

        // The MultiTypeAdapter is wrapped for header and footer support, and the inner adapter
        // stays in the field because refreshAdapter sets items and notifies through it.
        val recyclerAdapter = RecyclerAdapterWithHF(adapter!!)
        recyclerView.adapter = recyclerAdapter

        refreshLayout.setFooterEnabled(true)
        // Pull-to-refresh is disabled, so onRefresh stays empty and only the footer's load-more
        // pages forward; reload is how page one is fetched again.
        refreshLayout.setForbiddenRefresh(true)
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
            }

            override fun onLoadMore() {
                // Load-more asks for the next page (refresh=false) and does nothing until a
                // category is assigned.
                picCateBean?.let {
                    dataListener?.requestPictures(false, it)
                }
            }

            override fun onHeaderPositionChanged(position: Int) {
            }
        })
    }

    val pageState: PictureViewModel.PageState?
        get() = pageBean

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    override fun reload() {
        picCateBean?.let {
            dataListener?.requestPictures(true, it)
        }
    }

    /**
     * A long press is reported to the listener as onImageClick, together with the pressed
     * ImageView.
     */
    override fun onPictureLongClick(bean: PictureBean?, imageView: ImageView) {
        dataListener?.onImageClick(bean, imageView)
    }

    override fun onPictureClick(bean: PictureBean?) {
        dataListener?.onPictureClick(bean)
    }

    fun showPage(isRefresh: Boolean, pageBean: PictureViewModel.PageState) {
        this.pageBean = pageBean

        // The list is rebuilt from the page's pictures rather than appended to, so exactly the
        // pictures the page state carries are shown.
        getItems().clear()
        if (pageBean.pictures.isNotEmpty()) {
            getItems().addAll(pageBean.pictures)
        }
        // The flag is inverted on the way down: isRefresh=true reaches updateRefreshState as
        // isLoadMore=false, which lets the footer state follow hasMore.
        if (isRefresh) {
            updateRefreshState(false, pageBean)
        } else {
            updateRefreshState(true, pageBean)
        }
    }

    /**
     * A single EmptyBean, created on first use and reused by every empty page.
     */
    private val emptyItems: EmptyBean
        get() {
            if (emptyBean == null) {
                emptyBean = EmptyBean()
            }
            return emptyBean!!
        }

    private fun getItems(): ArrayList<Any> {
        if (items == null) {
            items = ArrayList()
        }
        return items!!
    }

    private fun updateRefreshState(isLoadMore: Boolean, pageBean: PictureViewModel.PageState) {
        // With no pictures, the empty placeholder is shown, told whether this was a load-more, and
        // the footer's loading is ended.
        if (getItems().size == 0) {
            getItems().add(emptyItems)
            emptyItems.checkEmpty(isLoadMore)
            refreshLayout.finishLoadMore()
        } else if (getItems().size == 1 && getItems().last() is EmptyBean) {
            refreshLayout.finishLoadMore()
        } else if (isLoadMore) {
            refreshLayout.startLoadMore()
        } else if (!pageBean.hasMore) {
            refreshLayout.stopLoadMore()
        } else {
            refreshLayout.pauseLoadMore()
        }
        refreshAdapter()
    }

    fun refreshAdapter() {
        adapter?.setItems(getItems())
        adapter?.notifyDataSetChanged()
    }

    fun loadFirstPage() {
        // The flag is cleared only when a request can be sent, so calling this before picCateBean
        // is assigned still leaves the first load pending.
        if (needsInitialLoad && picCateBean != null) {
            needsInitialLoad = false
            dataListener?.requestPictures(true, picCateBean!!)
        }
    }
}
