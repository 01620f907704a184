/*
 * Keeps one template view per type in templates, created on first use and reused after that, and
 * shows only current as its single child. setConfigureBean and setTemplateType both hand the
 * latest bean to the template on screen, so they may be called in either order. The update methods
 * forward to current and do nothing while no template is shown. captureBitmap draws current at its
 * laid-out size.
 */
package tech.quamerel.judourili.ui.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.ScrollView
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.ui.share.template.ShareTemplateEightView
import tech.quamerel.judourili.ui.share.template.ShareTemplateFiveView
import tech.quamerel.judourili.ui.share.template.ShareTemplateFourView
import tech.quamerel.judourili.ui.share.template.ShareTemplateNineView
import tech.quamerel.judourili.ui.share.template.ShareTemplateOneView
import tech.quamerel.judourili.ui.share.template.ShareTemplateSevenView
import tech.quamerel.judourili.ui.share.template.ShareTemplateSixView
import tech.quamerel.judourili.ui.share.template.ShareTemplateThreeView
import tech.quamerel.judourili.ui.share.template.ShareTemplateTwoView

/**
 * Scrollable host of the share card. It shows the template of the current type (the
 * ShareConfigureBean.SHARE_TEMPLATE_* values), passes setting changes on to it and draws it into
 * the bitmap that is shared. A tap on the card asks the listener for the text tools.
 */
class ShareTemplateContainerView(context: Context, attrs: AttributeSet) : ScrollView(context, attrs) {

    interface TemplateListener {
        fun onToolRefresh()
    }

    /**
     * Views are cached, so switching back to a type reuses the same view with whatever state it
     * kept.
     */
    private val templates = HashMap<Int, ShareTemplateBaseView>()
    private var current: ShareTemplateBaseView? = null
    private var configureBean: ShareConfigureBean? = null
    private var listener: TemplateListener? = null

    /**
     * Takes a TemplateListener, so this overload only stores the tool callback and sets no click
     * listener on the container itself.
     */
    fun setOnClickListener(listener: TemplateListener) {
        this.listener = listener
    }

    fun setConfigureBean(bean: ShareConfigureBean) {
        configureBean = bean
        // Before any template is shown the bean is only stored; setTemplateType passes it on
        // later.
        current?.setConfigureBean(bean)
    }

    fun setTemplateType(type: Int) {
        // getOrPut is inline, so for an unknown type the return leaves setTemplateType at once:
        // nothing is cached and the current template stays on screen.
        val template = templates.getOrPut(type) { createTemplate(type) ?: return }
        // Identity check: choosing the type already shown skips the remove and re-add and only
        // applies the bean again.
        if (template !== current) {
            // A ScrollView holds at most one direct child, so the old template has to go first.
            removeAllViews()
            addView(template, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            // The lambda reads the listener field when the tap happens, so a listener set after
            // this still receives taps.
            template.setOnClickListener { listener?.onToolRefresh() }
            current = template
        }
        configureBean?.let { template.setConfigureBean(it) }
    }

    /**
     * Any value other than the nine constants gives null.
     */
    private fun createTemplate(type: Int): ShareTemplateBaseView? = when (type) {
        ShareConfigureBean.SHARE_TEMPLATE_ONE -> ShareTemplateOneView(context)
        ShareConfigureBean.SHARE_TEMPLATE_TWO -> ShareTemplateTwoView(context)
        ShareConfigureBean.SHARE_TEMPLATE_THREE -> ShareTemplateThreeView(context)
        ShareConfigureBean.SHARE_TEMPLATE_FOUR -> ShareTemplateFourView(context)
        ShareConfigureBean.SHARE_TEMPLATE_FIVE -> ShareTemplateFiveView(context)
        ShareConfigureBean.SHARE_TEMPLATE_SIX -> ShareTemplateSixView(context)
        ShareConfigureBean.SHARE_TEMPLATE_SEVEN -> ShareTemplateSevenView(context)
        ShareConfigureBean.SHARE_TEMPLATE_EIGHT -> ShareTemplateEightView(context)
        ShareConfigureBean.SHARE_TEMPLATE_NINE -> ShareTemplateNineView(context)
        else -> null
    }

    fun updateFont() = current?.updateFont()

    fun updateFontSize() = current?.updateFontSize()

    fun updateLineSpace() = current?.updateLineSpace()

    fun updateAlignment() = current?.updateAlignment()

    fun updateAttribution() = current?.updateAttribution()

    /** The picture, background or colour changed. */
    fun refreshTemplates() = current?.refreshCoverAndColors()

    /** The colour changed; the card is redrawn before it is captured again. */
    fun prepareSave() = current?.refreshCoverAndColors()

    /** The mask slider shows only while the card has its full height. */
    fun setLayoutExpanded(expanded: Boolean) = current?.setMaskSliderVisible(expanded)

    /** The card as a bitmap, drawn without its mask slider; null before a template is shown. */
    fun captureBitmap(): Bitmap? {
        val template = current ?: return null
        // A template that has not been laid out has zero size, and createBitmap throws on a zero
        // dimension, so null is returned instead.
        if (template.width == 0 || template.height == 0) return null
        // The slider is hidden only for the draw and then shown again, whatever state it was in
        // before.
        template.setMaskSliderVisible(false)
        // The bitmap takes the template's full laid-out height, not just the part the scroll view
        // shows.
        val bitmap = Bitmap.createBitmap(template.width, template.height, Bitmap.Config.ARGB_8888)
        template.draw(Canvas(bitmap))
        template.setMaskSliderVisible(true)
        return bitmap
    }
}
