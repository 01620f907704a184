/*
 * Gives each share template a set of empty hook methods and the public update calls that run them
 * in groups. A caller stores a bean through setConfigureBean and then calls the update for the
 * setting that changed. The hooks take no arguments, so anything a template applies must come from
 * state it already holds, such as mConfigureBean.
 */
package tech.quamerel.judourili.ui.share

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.model.ShareConfigureBean

/**
 * Base of the share card templates. ShareTemplateContainerView asks the current template to
 * re-apply one setting of mConfigureBean (font, size, alignment, line spacing, attribution, cover
 * and colours) or to show or hide its mask slider. Each template overrides the hooks of a group
 * under its own names, so a group runs all of its hooks; the ones a template leaves alone do
 * nothing, and every hook only re-applies the bean, so running one twice is harmless.
 */
open class ShareTemplateBaseView(context: Context) : ConstraintLayout(context) {

    /**
     * Null until setConfigureBean runs; it is public and mutable, so a hook sees whatever bean was
     * stored last.
     */
    var mConfigureBean: ShareConfigureBean? = null

    /**
     * Open so a template can react to a new bean; the base only stores it and runs no hook.
     */
    open fun setConfigureBean(configure: ShareConfigureBean) {
        mConfigureBean = configure
    }

    fun updateFont() {
        // The hooks run one after another in the listed order.
        onRefresh(); onBindContent(); onStartEdit(); updateTypefaces(); refreshFonts()
    }

    fun updateFontSize() {
        finishExport(); onStartContent(); onCapture(); updateTextLayout(); refreshTextLayout()
    }

    fun updateAlignment() {
        prepareExport(); refreshTextContent(); onRecycle(); resetContent(); clearTextContent()
    }

    fun updateLineSpace() {
        // Ends with refreshTextContent, which updateAlignment runs too, so a template that
        // overrides it reacts to both changes.
        updateContentLineSpacing(); onEndContent(); onEndEdit(); updateTextAlignment(); refreshTextContent()
    }

    fun updateAttribution() {
        updateAuthorText(); onResumeContent(); onPrepareShare(); updateTextMargins(); refreshReferences()
    }

    fun refreshCoverAndColors() {
        updateCover(); refreshCoverAndMask(); refreshCover(); refreshMask(); refreshBackground(); onStyleChanged()
    }

    /**
     * The container's captureBitmap calls this with false before drawing and with true afterwards.
     */
    fun setMaskSliderVisible(visible: Boolean) {
        if (visible) {
            showMask(); showMaskSlider(); showMaskBar()
        } else {
            hideMask(); hideMaskSlider(); hideMaskBar()
        }
    }

    // font
    open fun onRefresh() {}
    open fun onBindContent() {}
    open fun onStartEdit() {}
    open fun updateTypefaces() {}
    open fun refreshFonts() {}

    // text size
    open fun finishExport() {}
    open fun onStartContent() {}
    open fun onCapture() {}
    open fun updateTextLayout() {}
    open fun refreshTextLayout() {}

    // alignment
    open fun prepareExport() {}
    open fun refreshTextContent() {}
    open fun onRecycle() {}
    open fun resetContent() {}
    open fun clearTextContent() {}

    // line spacing
    open fun updateContentLineSpacing() {}
    open fun onEndContent() {}
    open fun onEndEdit() {}
    open fun updateTextAlignment() {}

    // author and reference
    open fun updateAuthorText() {}
    open fun onResumeContent() {}
    open fun onPrepareShare() {}
    open fun updateTextMargins() {}
    open fun refreshReferences() {}

    // cover, mask and colours
    open fun updateCover() {}
    open fun refreshCoverAndMask() {}
    open fun refreshCover() {}
    open fun refreshMask() {}
    open fun refreshBackground() {}
    open fun onStyleChanged() {}

    // mask slider
    open fun showMask() {}
    open fun hideMask() {}
    open fun showMaskSlider() {}
    open fun hideMaskSlider() {}
    open fun showMaskBar() {}
    open fun hideMaskBar() {}
}
