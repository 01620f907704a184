/*
 * Hosts five lazily built share-tool panels (template, picture, font, text, content) in one
 * container, showing the panel for the current tool type and hiding the one it replaces.
 * setToolType hides the old panel through onToolTypeChanged, then builds or refreshes the new one
 * and shows it; each panel is created on first use from the stored configure bean and the stored
 * listeners. Outer code pushes updates into whichever panels already exist; calls for a panel not
 * yet built do nothing. Panel events are forwarded out through ShareToolContainerClickListener,
 * and position changes go through the superclass's animateToPosition and mPositionType.
 */
package tech.quamerel.judourili.ui.share

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FontBean
import tech.quamerel.judourili.model.PicCateBean
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.ui.share.tool.ShareToolContentView
import tech.quamerel.judourili.ui.share.tool.ShareToolDataListener
import tech.quamerel.judourili.ui.share.tool.ShareToolFontView
import tech.quamerel.judourili.ui.share.tool.ShareToolPicView
import tech.quamerel.judourili.ui.share.tool.ShareToolTemplateView
import tech.quamerel.judourili.ui.share.tool.ShareToolTextView
import tech.quamerel.judourili.ui.share.tool.ShareToolViewListener
import tech.quamerel.judourili.viewmodel.PictureViewModel

class ShareToolContainerView(context: Context, attrs: AttributeSet) :
    ShareToolContainerSuperView(context, attrs), ShareToolViewListener {
    /**
     * Copied into each panel when that panel is created, so a later setDataListener call does not
     * reach panels that already exist.
     */
    private var dataListener: ShareToolDataListener? = null
    private var clickListener: ShareToolContainerClickListener? = null
    private lateinit var rootLayout: RelativeLayout
    private lateinit var titleBgView: View
    private lateinit var closeView: ImageView
    private lateinit var iconView: ImageView
    private lateinit var titleView: TextView
    interface ShareToolContainerClickListener {
        fun onFontSelected(bean: FontBean)
        fun onDismiss()
        fun onApply()
        fun onConfirm()
    }
    /**
     * Must be set before any panel is first built, because every lazy getter dereferences it with
     * !! and would throw otherwise.
     */
    private var configureBean: ShareConfigureBean? = null
    /**
     * Starts at 0, but no template panel exists yet; setToolType(0) changes nothing at this point,
     * and refreshCurrentTool is what builds and shows it.
     */
    private var toolType: Int = 0
    private var templateView: ShareToolTemplateView? = null
    private var textView: ShareToolTextView? = null
    private var fontView: ShareToolFontView? = null
    private var picView: ShareToolPicView? = null
    private var contentView: ShareToolContentView? = null

    init {
        View.inflate(context, R.layout.layout_share_tool_container_view, this).apply {
            rootLayout = findViewById(R.id.cl_share_tool_container_root)
            titleBgView = findViewById(R.id.view_share_tool_title_bg)
            closeView = findViewById(R.id.iv_share_tool_close)
            iconView = findViewById(R.id.iv_share_tool_icon)
            titleView = findViewById(R.id.tv_share_tool_title)
            // Closing only asks the superclass to move to position 2; it does not change toolType
            // or hide the current panel.
            closeView.onClick {
                animateToPosition(2)
            }
            titleBgView.onClick {
                // Taps on the title bar confirm only while the font tool (type 2) is selected, and
                // are ignored for every other tool.
                if (toolType == 2) {
                    clickListener?.onConfirm()
                }
            }
        }
    }

    // Tool types: 0 template, 1 picture, 2 font, 3 text, 4 content
    private fun onToolTypeChanged(type: Int, beChosen: Boolean) {
        when (type) {
            0 -> {
                if (beChosen) {
                    titleView.setText(R.string.share_tool_template)
                    titleView.setTextColor(Color.parseColor("#666666"))
                    iconView.setImageResource(R.drawable.ic_share_tool_small_template)
                    getTemplateView().loadTemplates()
                    getTemplateView().visibility = View.VISIBLE
                } else {
                    templateView?.onReset()
                    templateView?.visibility = View.GONE
                }
            }
            3 -> {
                if (beChosen) {
                    titleView.setText(R.string.share_tool_text)
                    titleView.setTextColor(Color.parseColor("#666666"))
                    iconView.setImageResource(R.drawable.ic_share_tool_small_text)
                    getTextView().updateViews()
                    getTextView().visibility = View.VISIBLE
                } else {
                    textView?.onReset()
                    textView?.visibility = View.GONE
                }
            }
            2 -> {
                if (beChosen) {
                    titleView.setText(R.string.share_tool_more_font)
                    titleView.setTextColor(Color.parseColor("#3680C7"))
                    iconView.setImageResource(R.drawable.ic_share_tool_small_font)
                    getFontView().refreshTemplate()
                    getFontView().visibility = View.VISIBLE
                } else {
                    fontView?.onViewShown()
                    fontView?.visibility = View.GONE
                }
            }
            1 -> {
                if (beChosen) {
                    titleView.setText(R.string.share_tool_pic)
                    titleView.setTextColor(Color.parseColor("#666666"))
                    iconView.setImageResource(R.drawable.ic_share_tool_small_pic)
                    getPicView().bindConfigure()
                    getPicView().visibility = View.VISIBLE
                } else {
                    picView?.onShow()
                    picView?.visibility = View.GONE
                }
            }
            4 -> {
                if (beChosen) {
                    titleView.setText(R.string.share_tool_content)
                    titleView.setTextColor(Color.parseColor("#666666"))
                    iconView.setImageResource(R.drawable.ic_share_tool_small_content)
                    getContentView().refreshTemplate()
                    getContentView().visibility = View.VISIBLE
                } else {
                    contentView?.onRefresh()
                    contentView?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Builds the panel once and reuses it afterwards. It is inserted at child index 0 so it draws
     * beneath the container's other children, matches the parent's size and sits 55dp below the
     * top of rootLayout.
     */
    private fun getTemplateView(): ShareToolTemplateView {
        if (templateView == null) {
            templateView = ShareToolTemplateView(context)
            templateView?.apply {
                dataListener = this@ShareToolContainerView.dataListener
                viewListener = this@ShareToolContainerView
                rootLayout.addView(this, 0)
                // Throws if setConfigureBean has not been called yet.
                setConfigureBean(this@ShareToolContainerView.configureBean!!)
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                params.topMargin = SizeUtils.dp2px(55f)
                layoutParams = params
            }
        }
        return templateView!!
    }

    private fun getTextView(): ShareToolTextView {
        if (textView == null) {
            textView = ShareToolTextView(context)
            textView?.apply {
                dataListener = this@ShareToolContainerView.dataListener
                viewListener = this@ShareToolContainerView
                rootLayout.addView(this, 0)
                setConfigureBean(this@ShareToolContainerView.configureBean!!)
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                params.topMargin = SizeUtils.dp2px(55f)
                layoutParams = params
            }
        }
        return textView!!
    }

    private fun getFontView(): ShareToolFontView {
        if (fontView == null) {
            fontView = ShareToolFontView(context)
            fontView?.apply {
                dataListener = this@ShareToolContainerView.dataListener
                viewListener = this@ShareToolContainerView
                rootLayout.addView(this, 0)
                setConfigureBean(this@ShareToolContainerView.configureBean!!)
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                params.topMargin = SizeUtils.dp2px(55f)
                layoutParams = params
            }
        }
        return fontView!!
    }

    private fun getPicView(): ShareToolPicView {
        if (picView == null) {
            picView = ShareToolPicView(context)
            picView?.apply {
                dataListener = this@ShareToolContainerView.dataListener
                viewListener = this@ShareToolContainerView
                rootLayout.addView(this, 0)
                setConfigureBean(this@ShareToolContainerView.configureBean!!)
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                params.topMargin = SizeUtils.dp2px(55f)
                layoutParams = params
            }
        }
        return picView!!
    }

    /**
     * Unlike the other four panels, this one is given neither the data listener nor this container
     * as its view listener, so it reports no events back through them.
     */
    private fun getContentView(): ShareToolContentView {
        if (contentView == null) {
            contentView = ShareToolContentView(context)
            contentView?.apply {
                rootLayout.addView(this, 0)
                setConfigureBean(this@ShareToolContainerView.configureBean!!)
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                params.topMargin = SizeUtils.dp2px(55f)
                layoutParams = params
            }
        }
        return contentView!!
    }

    /**
     * Only the template and font panels are refreshed here, and only if they already exist.
     */
    fun resetSubViews() {
        templateView?.refreshTemplateCategories()
        fontView?.requestRefresh()
    }

    fun refreshCurrentTool() {
        // Runs only the select branch, so the current panel is rebuilt if missing and refreshed
        // without first being hidden.
        onToolTypeChanged(toolType, true)
    }

    /**
     * Called back by a panel through ShareToolViewListener; it moves to position 1 only while the
     * container is at position 0.
     */
    override fun onViewChanged() {
        if (mPositionType == 0) {
            animateToPosition(1)
        }
    }

    fun refreshTemplates() {
        templateView?.reloadColorSelection()
    }

    fun applyFont(bean: FontBean?) {
        fontView?.selectFont(bean)
    }

    fun showFontTool() {
        animateToPosition(2)
    }

    fun updateFontPanel() {
        // Skipped while at position 2, the same position the close button moves to.
        if (mPositionType != 2) {
            fontView?.refreshDownloadStates()
        }
    }

    fun updateFontList() {
        fontView?.downloadPendingFont()
    }

    fun refreshPics() {
        picView?.refreshCates()
    }

    fun setPicCategory(cateBean: PicCateBean, switchCate: Boolean, curFoodBean: PictureViewModel.PageState?) {
        picView?.updatePictures(cateBean, switchCate, curFoodBean)
    }

    override fun onFontSelected(fontBean: FontBean) {
        clickListener?.onFontSelected(fontBean)
    }

    fun updateFontState(refetch: Boolean, refreshAll: Boolean) {
        fontView?.reloadFontsWithRefresh(refetch, refreshAll)
    }

    fun resetFontState() {
        fontView?.refreshFonts()
    }

    fun setClickListener(clickListener: ShareToolContainerClickListener) {
        this.clickListener = clickListener
    }

    /**
     * Panels that already exist get the new bean now, and panels built later read it from the
     * stored field.
     */
    fun setConfigureBean(configureBean: ShareConfigureBean) {
        this.configureBean = configureBean
        contentView?.setConfigureBean(configureBean)
        textView?.setConfigureBean(configureBean)
        fontView?.setConfigureBean(configureBean)
        picView?.setConfigureBean(configureBean)
        templateView?.setConfigureBean(configureBean)
    }

    fun setDataListener(dataListener: ShareToolDataListener) {
        this.dataListener = dataListener
    }

    /**
     * Example: switching from 0 to 3 resets and hides the template panel, stores 3, then builds
     * and shows the text panel. Calling it again with 3 skips both steps but still runs the
     * position check below.
     */
    fun setToolType(type: Int) {
        if (toolType != type) {
            onToolTypeChanged(toolType, false)
            toolType = type
            onToolTypeChanged(toolType, true)
        }
        // Choosing a tool while at position 2 moves the container to position 1, even if the type
        // did not change.
        if (mPositionType == 2) {
            animateToPosition(1)
        }
    }

    fun resetPics() {
        picView?.resetPictures()
    }

    /**
     * true acts on the template panel and false on the font panel; neither call happens if that
     * panel has not been built.
     */
    fun updatePanel(top: Boolean) {
        if (top) {
            templateView?.makeEditingTemplateFree()
        } else {
            fontView?.downloadPendingFreeFont()
        }
    }

    /**
     * The panel-shown callback is forwarded as onDismiss and panel-hidden as onApply, so outer
     * listeners receive these names reversed from the events.
     */
    override fun onPanelShown() {
        clickListener?.onDismiss()
    }

    override fun onPanelHidden() {
        clickListener?.onApply()
    }
}
