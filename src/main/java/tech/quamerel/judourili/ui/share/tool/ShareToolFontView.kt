/*
 * Shows the share tool's font list. The first entry is a default font with id 0, followed by the
 * recent fonts and then the recommended fonts that are not already recent, all rendered through a
 * MultiTypeAdapter wrapped in a header/footer adapter. setConfigureBean must run before
 * refreshTemplate, updateFontList or a tap on a downloaded font, because those dereference
 * configureBean with !!. A tap branches on downloadState: 0 downloads the font, opens the member
 * panel or opens a preview dialog; 1 selects the font and writes it into the configuration; 2
 * shows a toast. Selection is kept both in each FontBean's selected flag and in selectedFont.
 */
package tech.quamerel.judourili.ui.share.tool

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.FontBean
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.ui.dialog.FontPreviewDialog
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.ADUploadUtil
import tech.quamerel.judourili.util.FontUtil
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil

class ShareToolFontView(context: Context) : ConstraintLayout(context), ShareToolFontItemBinder.OnFontClickListener {

    private val refreshLayout: CustomRefreshLayout
    private val recyclerView: RecyclerView
    private var items: ArrayList<FontBean>? = null
    var dataListener: ShareToolDataListener? = null
    var viewListener: ShareToolViewListener? = null
    private var adapter: MultiTypeAdapter? = null
    private var configureBean: ShareConfigureBean? = null
    /**
     * Set when the template type changes, and consumed once by the next refreshTemplate to reapply
     * the selected font.
     */
    private var selectionPending = false
    // 默认字体（id 为 0，无需下载）
    private var noneFont: FontBean? = null
    private var selectedFont: FontBean? = null
    // 预览弹窗中选择付费或广告后待下载的字体
    private var pendingFont: FontBean? = null
    /**
     * Starts at -1, so the first refreshTemplate counts as a change for any templateType other
     * than -1.
     */
    private var lastTemplateType = -1
    /**
     * Makes refreshTemplate fire onRefresh and onWatermarkChanged(true) only on its first call.
     */
    private var firstLoad = true

    init {
        val view = View.inflate(context, R.layout.layout_share_tool_font_view, this)
        refreshLayout = view.findViewById(R.id.refresh_layout)
        recyclerView = view.findViewById(R.id.rv_font_list)
        initViews()
    }

    /**
     * Creates the list lazily and returns the same instance every time, and that instance is what
     * the adapter is given.
     */
    private fun getItems(): ArrayList<FontBean> {
        if (items == null) {
            items = ArrayList()
        }
        return items!!
    }

    private fun initViews() {
        // The default font goes in first, so the list already has one entry before any
        // configuration arrives.
        getItems().add(getNoneFont())
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = MultiTypeAdapter()
        adapter?.register(FontBean::class.java, ShareToolFontItemBinder(this))
        recyclerView.adapter = RecyclerAdapterWithHF(adapter!!)
        refreshLayout.setFooterEnabled(true)
        // Pull-to-refresh is disabled, so only load-more is active, and it asks dataListener with
        // false.
        refreshLayout.setForbiddenRefresh(true)
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {}

            override fun onLoadMore() {
                dataListener?.onWatermarkChanged(false)
            }

            override fun onHeaderPositionChanged(i: Int) {}
        })
    }

    private fun getNoneFont(): FontBean {
        if (noneFont == null) {
            noneFont = FontBean()
            noneFont!!.id = 0
            // State 1 is the downloaded branch in onFontClick, so the default font can be selected
            // without a download.
            noneFont!!.downloadState = 1
        }
        return noneFont!!
    }

    private fun startDownload(bean: FontBean) {
        val u = bean.url
        // A font without a url is ignored: its state is unchanged, no listener is called and no ad
        // record is sent.
        if (u.isNullOrEmpty()) return

        bean.isDownloadable = true
        // State 2 sends later taps on this font to the downloading toast instead of starting
        // another download.
        bean.downloadState = 2
        FontUtil.getInstance().startDownload(bean.url!!, bean.fileName ?: "")
        bean.downloadTask = FontUtil.getInstance().getTask(bean.url!!)
        // 刷新展示
        adapter!!.items = getItems()
        adapter!!.notifyDataSetChanged()
        // The listener is told about the font as soon as its download starts, not when it
        // finishes.
        dataListener?.onFontSelected2(bean)
        // 上传广告数据
        val ad = ADBean().apply {
            this.type = "font"
            this.unitId = bean.unitId
        }
        // Each download started here also sends an ad-click record of type "font" carrying the
        // font's unitId.
        ADUploadUtil.getInstance().onAdClicked(ad)
    }

    private fun updateFontList(clear: Boolean, canLoadMore: Boolean) {
        if (clear) {
            // The footer is only touched when clear is true; the second argument then chooses
            // between pausing and stopping load-more.
            if (canLoadMore) refreshLayout.pauseLoadMore()
            else refreshLayout.stopLoadMore()
        }

        getItems().clear()
        getItems().add(getNoneFont())
        // 常用字体
        getItems().addAll(configureBean!!.recentFonts())
        // 推荐字体（排除已在常用中的）
        val temp = ArrayList<FontBean>()
        // Each element is cast to FontBean. For example, with recent ids {3} and recommended ids
        // [3, 5], only font 5 is appended after the recent fonts.
        for (i in 0 until configureBean!!.recommendFonts().size) {
            val fontBean = configureBean!!.recommendFonts()[i] as FontBean
            if (!configureBean!!.recentFontIds().containsKey(fontBean.id)) {
                temp.add(fontBean)
            }
        }
        getItems().addAll(temp)

        adapter!!.items = getItems()
        adapter!!.notifyDataSetChanged()
    }

    fun refreshFonts() {
        updateFontList(false, false)
    }

    fun downloadPendingFreeFont() {
        val font = pendingFont ?: return
        font.category = "free"
        startDownload(font)
    }

    fun downloadPendingFont() {
        val font = pendingFont ?: return
        font.category = "free"
        startDownload(font)
    }

    fun requestRefresh() {
        dataListener?.onWatermarkChanged(true)
    }

    /**
     * When needReloadFonts is false, this does nothing; clear is passed on as the canLoadMore
     * flag.
     */
    fun reloadFontsWithRefresh(needReloadFonts: Boolean, clear: Boolean) {
        if (needReloadFonts) {
            updateFontList(true, clear)
        }
    }

    fun onViewShown() {}

    fun refreshTemplate() {
        // For example, on the first call with templateType 2, -1 differs from 2, so
        // lastTemplateType becomes 2 and a selection is pending.
        if (lastTemplateType != configureBean?.templateType) {
            lastTemplateType = configureBean!!.templateType
            selectionPending = true
        }

        if (firstLoad) {
            firstLoad = false
            dataListener?.onRefresh()
            dataListener?.onWatermarkChanged(true)
        }

        if (selectionPending) {
            selectionPending = false
            // If the configuration has no font, the default font is selected and written back into
            // it.
            if (configureBean!!.fontBean == null) {
                selectedFont?.selected = false
                selectedFont = getNoneFont()
                selectedFont!!.selected = true
                configureBean!!.fontBean = selectedFont
            } else {
                selectedFont = configureBean!!.fontBean
                selectedFont!!.selected = true
            }
            adapter!!.items = getItems()
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Recomputes each font's download state and then redraws the whole list.
     */
    fun refreshDownloadStates() {
        for (i in 0 until getItems().size) {
            getItems()[i].checkDownloadState()
        }
        adapter!!.items = getItems()
        adapter!!.notifyDataSetChanged()
    }

    fun setConfigureBean(configureBean: ShareConfigureBean) {
        this.configureBean = configureBean
    }

    /**
     * Clears the flag on the previous font before marking the new one, and does not notify the
     * adapter.
     */
    fun selectFont(font: FontBean?) {
        if (font == null) return
        selectedFont?.selected = false
        selectedFont = font
        selectedFont!!.selected = true
    }

    override fun onFontClick(font: FontBean?) {
        if (font == null) return
        // Called for every non-null tap, before the download state is examined.
        viewListener?.onViewChanged()
        when (font.downloadState) {
            // 未下载
            0 -> {
                // A font downloads directly if it is downloadable, is in the free category, or the
                // user has a bound phone.
                if (font.isDownloadable == true || font.category == "free" || UserSessionUtil.isBindPhone()) {
                    startDownload(font)
                } else if (font.category == "member") {
                    viewListener?.onPanelShown()
                } else {
                    // The dialog needs a live Activity, so context is cast to one and nothing
                    // opens while it is finishing.
                    if (context == null || (context as Activity).isFinishing) return
                    FontPreviewDialog(context, font).setListener(object : FontPreviewDialog.FontPreviewListener {
                        override fun onPayClicked() {
                            // 存储 pending 字体，不触发 selectFont/onFontSelected2
                            pendingFont = font
                            viewListener?.onFontSelected(font)
                        }

                        override fun onAdClicked() {
                            // The font stays in pendingFont so that downloadPendingFont or
                            // downloadPendingFreeFont can start it later.
                            pendingFont = font
                            dataListener?.onElementToggled(false)
                        }

                        override fun onMemberClicked() {
                            viewListener?.onPanelShown()
                        }
                    }).show()
                }
            }
            // 已下载
            1 -> {
                // Tapping the font that is already selected does nothing; fonts are compared by
                // id.
                if (font.id == selectedFont?.id) return
                // A null id is stored as 0, which is the default font's id.
                SPUtil.getInstance().lastUsedFontId = font.id ?: 0
                selectFont(font)
                configureBean!!.fontBean = selectedFont
                dataListener?.onFontSelected2(font)
            }
            // 下载中
            2 -> {
                ToastUtils.showShort(R.string.share_font_downloading)
            }
        }
    }
}
