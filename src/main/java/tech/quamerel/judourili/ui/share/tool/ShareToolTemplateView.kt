/*
 * Shows a horizontal strip of template items and, for share source type 1, a second strip of color
 * swatches, all driven by a ShareConfigureBean. setConfigureBean must run before loadTemplates or
 * any tap, because every method reads configureBean with !!. loadTemplates builds the TemplateBean
 * list from the configured template types and, when the template type changed, calls
 * refreshSelection, which creates or rebinds the item views and picks a default color. Taps go
 * through applyTemplate or applyColor, which move the selected flag between beans, write the
 * chosen color back into the configure bean, notify the listeners and redraw the strip. Locked
 * templates open a preview dialog instead, and its ad path remembers the template so
 * makeEditingTemplateFree can later mark it free.
 */
package tech.quamerel.judourili.ui.share.tool

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ColorBean
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.model.TemplateBean
import tech.quamerel.judourili.ui.dialog.TemplatePreviewDialog
import tech.quamerel.judourili.util.UserSessionUtil

class ShareToolTemplateView(context: Context) : ConstraintLayout(context) {

    private lateinit var templateScroll: HorizontalScrollView
    private lateinit var templateContainer: LinearLayout
    private lateinit var colorTitle: TextView
    private lateinit var colorScroll: HorizontalScrollView
    private lateinit var colorContainer: LinearLayout

    private var configureBean: ShareConfigureBean? = null
    var dataListener: ShareToolDataListener? = null
    var viewListener: ShareToolViewListener? = null
    private var templateArray: ArrayList<TemplateBean>? = null
    private var selectedTemplate: TemplateBean? = null
    private var editingTemplate: TemplateBean? = null
    private var selectedColor: ColorBean? = null
    /**
     * Starts at -1, so the first loadTemplates counts as a type change unless the configured type
     * is itself -1.
     */
    private var templateType = -1
    /**
     * Set by loadTemplates and cleared by refreshSelection, so a change triggers one rebuild of
     * the selection.
     */
    private var templateTypeChanged = false

    init {
        val view = View.inflate(context, R.layout.layout_share_tool_template_view, this)
        templateScroll = view.findViewById(R.id.sv_share_tool_template)
        templateContainer = view.findViewById(R.id.ll_share_tool_template)
        colorTitle = view.findViewById(R.id.tv_share_tool_color)
        colorScroll = view.findViewById(R.id.sv_share_tool_color)
        colorContainer = view.findViewById(R.id.ll_share_tool_color)
    }

    fun onReset() {

    }

    fun loadTemplates() {
        // For example, a stored -1 against a configured 6 stores 6 and raises the change flag.
        if (templateType != configureBean!!.templateType) {
            templateType = configureBean!!.templateType
            templateTypeChanged = true
        }
        // The list is built only while it is null, so later calls keep the same beans and their
        // selected and category state even if the configured types change.
        if (templateArray == null) {
            templateArray = ArrayList()
            for (i in 0 until configureBean!!.templates!!.size) {
                val type = configureBean!!.templates!![i]
                val t = TemplateBean(type)
                templateArray!!.add(t)
            }
            // With an empty template list nothing is selected and selectedTemplate stays null.
            if (templateArray!!.isNotEmpty()) {
                selectedTemplate =  templateArray!!.first()!!
                selectedTemplate!!.selected = true
            }
            // Source type 1 also shows the color picker.
            if (configureBean!!.shareSourceBean!!.sourceType == 1) {
                dataListener?.onImageCleared()
                adjustTemplateLayout()
            }
        }
        // When the type is unchanged, only a missing color is filled in, so a color the user
        // picked survives repeated loads.
        if (templateTypeChanged) {
            refreshSelection()
        } else {
            if (configureBean!!.shareSourceBean!!.sourceType == 1 && selectedColor == null) {
                selectDefaultColor()
            }
        }
    }

    fun setConfigureBean(configureBean: ShareConfigureBean) {
        this.configureBean = configureBean
    }

    fun reloadColorSelection() {
        selectDefaultColor()
    }

    /**
     * Clears the old flag first so that only one ColorBean is flagged selected. If the server list
     * is null or empty, selectedColor keeps its previous value and is flagged again.
     */
    private fun selectDefaultColor() {
        if (selectedColor != null) {
            selectedColor!!.selected = false
        }
        // Template type 6 uses gradient colors.
        if (configureBean?.templateType == 6) {
            selectedColor = configureBean!!.gradientColorArray()[0]
        } else {
            val colors = configureBean!!.colorsFromServer()
            if (!colors.isNullOrEmpty()) {
                selectedColor = configureBean!!.colorsFromServer()!![0]
            }
        }
        if (selectedColor != null) {
            selectedColor!!.selected = true
        }
        // The chosen color is written into the shared configure bean, which is how the choice
        // reaches the rest of the share flow.
        configureBean?.colorBean = selectedColor
        reloadColors()
    }

    private fun refreshSelection() {
        // The flag is cleared before reloading, so the next loadTemplates with the same type takes
        // the cheaper branch.
        templateTypeChanged = false
        reloadTemplates()
        if (configureBean!!.shareSourceBean!!.sourceType == 1) {
            selectDefaultColor()
        }
    }

    private fun reloadTemplates() {
        // The first call creates one item view per template. Later calls only rebind the existing
        // views, which assumes the template list has not changed size.
        val count = templateContainer.childCount
        if (count == 0) {
            val itemWidth: Int
            val itemHeight: Int
            val itemGap: Int
            if (configureBean!!.shareSourceBean!!.sourceType == 1) {
                // Source type 1 uses 48x73 dp items, which match the 73 dp strip height set in
                // adjustTemplateLayout. Other sources use 82x120 dp items.
                itemWidth = SizeUtils.dp2px(48f)
                itemHeight = SizeUtils.dp2px(73f)
                itemGap = SizeUtils.dp2px(8f)
            } else {
                itemWidth = SizeUtils.dp2px(82f)
                itemHeight = SizeUtils.dp2px(120f)
                itemGap = SizeUtils.dp2px(10f)
            }
            for (i in 0 until templateArray!!.size) {
                val template = templateArray!![i]
                val item = ShareToolTemplateItemView(context)
                item.setTemplateBean(template)
                // The index tag is how the rebind branch finds this view again with
                // findViewWithTag.
                item.tag = i
                templateContainer.addView(item)
                val params = LinearLayout.LayoutParams(itemWidth, itemHeight)
                // The first item gets no leading margin so the row starts flush with the strip's
                // edge.
                params.marginStart = if (i == 0) 0 else itemGap
                item.layoutParams = params
                item.setOnLongClickListener {
                    handleLongClick(template)
                    true
                }
                ViewClickHelper.setOnClick(item) {
                    applyTemplate(template)
                }
            }
        } else {
            for (i in 0 until templateArray!!.size) {
                val t = templateArray!![i]
                // Rebinding pushes the current bean into the view, which redraws its selected and
                // category state.
                val childView = templateContainer.findViewWithTag<ShareToolTemplateItemView>(i)
                childView.setTemplateBean(t)
            }
        }
    }

    /**
     * Reuses swatch views by index, creates only the missing ones and hides the extras. For
     * example, with 5 existing children and 3 colors, children 0 to 2 are rebound and children 3
     * and 4 are set GONE.
     */
    private fun reloadColors() {
        val colors = if (configureBean!!.templateType == 6) {
            configureBean!!.gradientColorArray()
        } else {
            configureBean!!.colorsFromServer()
        }
        // With no colors the existing swatches are left exactly as they were.
        if (colors.isNullOrEmpty()) {
            return
        }
        val itemWidth = SizeUtils.dp2px(56f)
        val itemHeight = SizeUtils.dp2px(32f)
        val itemGap = SizeUtils.dp2px(8f)
        for (i in 0 until colors.size) {
            val c = colors[i]
            val item: ShareToolColorItemView?
            if (colorContainer.childCount > i) {
                item = colorContainer.getChildAt(i) as ShareToolColorItemView
                item.visibility = VISIBLE
            } else {
                item = ShareToolColorItemView(context)
                colorContainer.addView(item)
                val params = LinearLayout.LayoutParams(itemWidth, itemHeight)
                params.marginStart = if (i == 0) 0 else itemGap
                item.layoutParams = params
            }
            item.setColorBean(c)
            // The click handler is set again on every reload so that it captures the bean now
            // bound at this index.
            ViewClickHelper.setOnClick(item) {
                applyColor(c)
            }
        }
        if (colors.size < colorContainer.childCount) {
            for (i in colors.size until colorContainer.childCount) {
                val item = colorContainer.getChildAt(i)
                item.visibility = GONE
            }
        }
    }

    /**
     * Shows the color row and shrinks the template strip to 73 dp with a 10 dp top margin, making
     * room below it.
     */
    private fun adjustTemplateLayout() {
        colorTitle.visibility = VISIBLE
        colorScroll.visibility = VISIBLE
        val params = templateScroll.layoutParams as LayoutParams
        params.topMargin = SizeUtils.dp2px(10f)
        params.height = SizeUtils.dp2px(73f)
        templateScroll.layoutParams = params
    }

    private fun applyColor(color: ColorBean?) {
        // If current selected color, just return.
        if (selectedColor == color) {
            return
        }

        // Set selected.
        if (selectedColor != null) {
            selectedColor!!.selected = false
        }
        selectedColor = color
        if (selectedColor != null) {
            selectedColor!!.selected = true
        }
        configureBean?.colorBean = selectedColor
        // The save request comes after colorBean is updated, so the listener sees the new color.
        dataListener?.onSaveRequested()
        // Reload colors to refresh selected color ui.
        reloadColors()
    }

    private fun applyTemplate(template: TemplateBean) {
        // If current selected template, just return.
        if (selectedTemplate == template) {
            return
        }
        // If not bind phone and it is a member or unlock template, show template preview dialog.
        if (!UserSessionUtil.isBindPhone() && (template.category == "member" || template.category == "unlock")) {
            if (context != null) {
                // The cast requires the view to be created with an Activity context.
                val activity = context as Activity
                if (!activity.isFinishing) {
                    val dialog = TemplatePreviewDialog(context, template)
                    dialog.setListener(object : TemplatePreviewDialog.TemplatePreviewListener {
                        override fun onMemberClick() {
                            viewListener?.onPanelHidden()
                        }

                        override fun onAdClick() {
                            // Remembered so that makeEditingTemplateFree knows which template to
                            // unlock after the ad flow.
                            editingTemplate = template
                            dataListener?.onElementToggled(true)
                        }
                    })
                    dialog.show()
                }
            }
            // The selection stays unchanged on the locked path, whatever the dialog does.
            return
        }
        viewListener?.onViewChanged()
        // Set selected.
        if (selectedTemplate != null) {
            selectedTemplate!!.selected = false
        }
        selectedTemplate = template
        selectedTemplate!!.selected = true
        // Notify listener of the selected template type.
        dataListener?.onTemplateSelected(template.templateType)
        // Reload templates to refresh selected template ui.
        refreshSelection()
    }

    private fun handleLongClick(template: TemplateBean) {
    }

    /**
     * editingTemplate is not cleared afterwards, so a second call marks the same template free and
     * records it again.
     */
    fun makeEditingTemplateFree() {
        if (editingTemplate == null) {
            return
        }
        editingTemplate!!.category = "free"
        // Records the unlock by identifier. refreshTemplateCategories calls refreshCategory on
        // each bean and then redraws the strip.
        TemplateBean.recordUnlock(editingTemplate!!.identifier)
        reloadTemplates()
    }

    fun refreshTemplateCategories() {
        // Does nothing until loadTemplates has built the list.
        if (templateArray == null) {
            return
        }
        for (i in 0 until templateArray!!.size) {
            val template = templateArray!![i]
            template.refreshCategory()
        }
        reloadTemplates()
    }
}
