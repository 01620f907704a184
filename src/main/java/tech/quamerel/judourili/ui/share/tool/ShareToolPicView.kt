/*
 * Hosts the picture picker: a horizontal row of category tabs above a container with one
 * ShareToolPicListView per category, created on first selection and cached by category id, with
 * only the current one visible. Lists ask for pages through requestPictures, which is passed on to
 * the data listener. Fetched pages come back through updatePictures, where the picture in use by
 * the ShareConfigureBean is marked selected before the page is shown. setConfigureBean must be
 * called before bindConfigure, whose first call selects the first server category and builds the
 * tabs. Taps on pictures update the configure bean and notify both listeners.
 */
package tech.quamerel.judourili.ui.share.tool

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.PicCateBean
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.viewmodel.PictureViewModel

class ShareToolPicView(context: Context) : ConstraintLayout(context), ShareToolPicListView.DataListener {

    interface DataListener {
        fun onPictureCategorySelected(isRefresh: Boolean, cateBean: PicCateBean?)
        fun onBackgroundChanged()
        fun onColorChanged()
        fun onPictureChanged(picture: PictureBean?)
        fun onPictureLoaded(picture: PictureBean, imageView: ImageView)
        fun onPictureClicked(picture: PictureBean)
        fun onPanelDismissed()
        fun onEditStarted()
    }

    interface ViewListener {
        fun onPictureSelectionChanged()
    }

    var dataListener: ShareToolDataListener? = null
    var viewListener: ShareToolViewListener? = null

    private val container: ConstraintLayout
    private val cateScroll: HorizontalScrollView
    private val cateContainer: LinearLayout

    private var configureBean: ShareConfigureBean? = null

    fun setConfigureBean(configureBean: ShareConfigureBean) {
        this.configureBean = configureBean
    }

    /**
     * Starts at -1 before the first bindConfigure, so the first bind always records the configured
     * template type.
     */
    private var templateType: Int = -1
    private var templateChanged: Boolean = false

    /**
     * List views keyed by category id; a list keeps its page state after its category is switched
     * away from.
     */
    private var listViews: HashMap<Int, ShareToolPicListView>? = null
    private var selectedCate: PicCateBean? = null
    /**
     * The PictureBean currently flagged selected; updateListState clears its flag before marking a
     * new one.
     */
    private var selectedPicture: PictureBean? = null

    private var currentListView: ShareToolPicListView? = null

    /**
     * One-shot flag so only the first bindConfigure starts the edit session and builds the tabs.
     */
    private var needsInit = true

    init {
        val view = inflate(context, R.layout.layout_share_tool_pic_view, this)

        container = view.findViewById(R.id.cl_share_tool_pic_container)
        cateScroll = view.findViewById(R.id.sv_share_tool_pic_cate)
        cateContainer = view.findViewById(R.id.ll_share_tool_pic_cate)

        setupViews()
    }

    private fun setupViews() {

    }

    fun onShow() {

    }

    fun bindConfigure() {
        // When the configured template differs from the last one bound, the new template type is
        // recorded and templateChanged is set.
        if (configureBean == null || templateType != configureBean!!.templateType) {
            templateType = configureBean!!.templateType
            templateChanged = true
        }

        if (needsInit) {
            needsInit = false
            dataListener?.onEditStarted()
            // picCateFromServer must return at least one category here; the first one becomes the
            // initial selection.
            switchCate(configureBean!!.picCateFromServer()[0])
            reloadPicCates()
        }

        // The selection is re-applied to the current list first. Every cached list is rebound so
        // each item redraws from its own selected flag.
        if (selectedPicture != configureBean!!.pictureBean) {
            refreshCurrentList()
            for ((_, value) in getListViews()) {
                value.refreshAdapter()
            }
        }
    }

    override fun onImageClick(bean: PictureBean?, imageView: ImageView) {
        // Null beans are ignored; otherwise the picture is passed on together with the pressed
        // ImageView.
        if (bean == null) {
            return
        }

        dataListener?.onPictureLoaded(bean, imageView)
    }

    override fun onPictureClick(bean: PictureBean?) {
        if (bean == null) {
            return
        }
        // dataType picks the action: 0 is a picture, which is applied to the configure bean unless
        // already selected, and a tap on the selected one reports onPictureClicked instead; 1
        // reports onColorChanged; 2 reports onPanelDismissed. The view listener is told afterwards
        // for every non-null bean, whatever its dataType.
        when (bean.dataType) {
            0 -> {
                if (bean.selected) {
                    dataListener?.onPictureClicked(bean)
                } else {
                    configureBean!!.setPicture(bean)
                    dataListener?.onBackgroundChanged()
                    dataListener?.onPictureChanged(bean)
                }
            }
            1 -> {
                dataListener?.onColorChanged()
            }
            2 -> {
                dataListener?.onPanelDismissed()
            }
        }
        viewListener?.onViewChanged()
    }

    override fun requestPictures(refresh: Boolean, cateBean: PicCateBean) {
        // This only forwards the request; the fetched page comes back through updatePictures.
        dataListener?.onPictureCategorySelected(refresh, cateBean)
    }

    private fun updateListState(cateBean: PicCateBean, isLoadMore: Boolean, pageBean: PictureViewModel.PageState) {
        // 将之前选中的图片的状态置为false
        selectedPicture?.selected = false
        selectedPicture = null

        // 选中当前正在使用的图片
        val pictureBean: PictureBean?
        if (configureBean!!.albumImage != null) {
            pictureBean = null
        } else if (configureBean!!.pictureBean != null) {
            pictureBean = configureBean!!.pictureBean
        } else if (configureBean!!.shareSourceBean?.pictures.isNullOrEmpty()) {
            pictureBean = null
        } else {
            pictureBean = configureBean!!.shareSourceBean!!.pictures!![0]
        }
        for (i in 0 until pageBean.pictures.size) {
            val temp = pageBean.pictures[i]
            // Matching is by URL, so a bean from a freshly fetched page is selected when it has
            // the same URL as the target picture, even if it is a different object.
            if (temp.url == pictureBean?.url ?: "") {
                selectedPicture = temp
                selectedPicture?.selected = true
            } else {
               temp.selected = false
            }
        }

        val listView = getListViews()[cateBean.id]
        // isLoadMore goes into showPage's first parameter; a page for a category with no list is
        // dropped.
        listView?.showPage(isLoadMore, pageBean)
    }

    private fun switchCate(cateBean: PicCateBean) {
        // The outgoing list is scrolled to the top and hidden before the tab flags change, so
        // coming back to it starts from its first item.
        currentListView?.scrollToTop()
        currentListView?.visibility = GONE

        selectedCate?.selected = false

        selectedCate = cateBean
        selectedCate!!.selected = true

        if (getListViews().containsKey(selectedCate!!.id)) {
            currentListView = getListViews()[selectedCate!!.id]
        } else {
            currentListView = ShareToolPicListView(context)
            // ConstraintSet needs a view id for the list, so the id is the category id plus 1000.
            // For example, category 3 gives 1003 and a null id gives 1000.
            currentListView!!.id = (selectedCate!!.id ?: 0) + 1000
            currentListView!!.dataListener = this
            currentListView!!.picCateBean = cateBean
            container.addView(currentListView)

            val constraintSet = ConstraintSet()
            constraintSet.connect(currentListView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            // The list fills the container except for a 40dp top inset, the same height
            // reloadPicCates gives the tabs.
            constraintSet.connect(currentListView!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, SizeUtils.dp2px(40f))
            constraintSet.connect(currentListView!!.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
            constraintSet.connect(currentListView!!.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
            constraintSet.applyTo(container)

            getListViews()[selectedCate!!.id ?: 0] = currentListView!!
        }
        // loadFirstPage requests only once per list, so a cached list is shown with the data it
        // already has, and refreshCurrentList then marks the selection again on it.
        currentListView!!.loadFirstPage()
        currentListView!!.visibility = VISIBLE
        refreshCurrentList()
    }

    private fun selectCate(cateBean: PicCateBean) {
        // Tapping the category that is already selected does nothing; otherwise the tabs are
        // redrawn so their colors follow the new selected flags.
        if (selectedCate == cateBean) return
        switchCate(cateBean)
        reloadPicCates()
    }

    private fun getListViews(): HashMap<Int, ShareToolPicListView> {
        if (listViews == null) {
            listViews = HashMap()
        }
        return listViews!!
    }

    private fun refreshCurrentList() {
        if (selectedCate == null || !getListViews().containsKey(selectedCate!!.id)) {
            return
        }

        // There is nothing to redraw until the current list has received a page.
        val pageState = currentListView?.pageState ?: return

        // Passing true makes showPage treat this as a refresh, so the footer state follows the
        // page's hasMore.
        updateListState(selectedCate!!, true, pageState)

    }

    private fun reloadPicCates() {
        val cates = configureBean!!.picCateFromServer()
        val height = SizeUtils.dp2px(40f)
        val margin = SizeUtils.dp2px(10f)

        for (i in 0 until cates.size) {
            val cate = cates[i]
            val tab: TextView
            // Tab TextViews are reused by index and are only created when there are more
            // categories than children. Example: 5 existing tabs and 3 categories reuse tabs 0 to
            // 2 and hide tabs 3 and 4 below.
            if (cateContainer.childCount > i) {
                // 有存在的标签
                tab = cateContainer.getChildAt(i) as TextView
                tab.visibility = VISIBLE
            } else {
                tab = TextView(context)
                tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                tab.gravity = Gravity.CENTER
                val padding = SizeUtils.dp2px(20f)
                tab.setPadding(padding, 0, padding, 0)
                cateContainer.addView(tab)

                val layoutParams = LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, height)
                // Only the first tab has no leading margin.
                layoutParams.marginStart = if (i == 0) 0 else margin
                tab.layoutParams = layoutParams
            }
            tab.text = cate.name ?: ""
            if (cate.selected) {
                tab.setTextColor(Color.parseColor("#333333"))
            } else {
                tab.setTextColor(Color.parseColor("#B2B2B2"))
            }

            // The click handler is set again on every pass so that a reused tab selects the
            // category now at its index.
            ViewClickHelper.setOnClick(tab) {
                selectCate(cate)
            }
        }
        if (cates.size < cateContainer.childCount) {
            for (i in cates.size until cateContainer.childCount) {
                val childAt = cateContainer.getChildAt(i)
                childAt.visibility = GONE
            }
        }
    }

    fun refreshCates() {
        reloadPicCates()
    }

    fun updatePictures(newCateBean: PicCateBean, isLoadMore: Boolean, newPageBean: PictureViewModel.PageState?) {
        // Pages for categories whose list was never created are ignored, and so are null pages.
        if (getListViews().containsKey(newCateBean.id) && newPageBean != null) {
            updateListState(newCateBean, isLoadMore, newPageBean)
        }
    }

    /**
     * 重新设置图片分类数据和已选中的图片同步
     */
    fun resetPictures() {
        // Requests a fresh first page for the first server category, then marks the selection
        // again on the current list's stored page.
        val cateBean = configureBean!!.picCateFromServer()[0]
        dataListener?.onPictureCategorySelected(true, cateBean)
        // Refresh unless the selected category has id 0
        if (selectedCate?.id == null || selectedCate!!.id!! != 0) {
            refreshCurrentList()
        }
    }
}
