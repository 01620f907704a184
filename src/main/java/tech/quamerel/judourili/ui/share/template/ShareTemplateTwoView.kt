/*
 * Builds a share-card template made of a cover image and a text content block that also carries
 * the author line. setConfigureBean must come first. After super stores the bean, it passes the
 * bean to both child views, loads the cover, and applies the content and author styling. The other
 * overrides forward base-class events, such as refresh, export, line spacing, author text and
 * cover changes, to the matching child-view updates, each after the super call.
 */
package tech.quamerel.judourili.ui.share.template

import android.content.Context
import android.view.View

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.ui.share.ShareImageView
import tech.quamerel.judourili.ui.share.ShareTemplateBaseView
import tech.quamerel.judourili.ui.share.ShareTextContentView

class ShareTemplateTwoView(context: Context) : ShareTemplateBaseView(context) {
    private var coverView: ShareImageView
    private var textView: ShareTextContentView

    init {
        val coverRootView: View = inflate(context, R.layout.layout_share_template_two_view, this)
        coverView = coverRootView.findViewById(R.id.iv_share_template_two_cover) as ShareImageView
        textView = coverRootView.findViewById(R.id.ll_share_template_two_text) as ShareTextContentView
    }

    /**
     * Each child view gets the bean before any load or update call is made on it.
     */
    override fun setConfigureBean(configure: ShareConfigureBean) {
        super.setConfigureBean(configure)
        coverView.setConfigureBean(mConfigureBean!!)
        coverView.loadCover()
        textView.setConfigureBean(mConfigureBean!!)
        textView.updateContentTextSize()
        textView.updateContentTypeface()
        textView.updateContentAlignment()
        textView.applyContentColor()
        textView.updateContentLineSpacing()
        textView.updateAuthorText()
        textView.applyAuthorColor()
        textView.updateAuthorTextSize()
        textView.updateAuthorTypeface()
    }

    /**
     * A refresh re-applies typefaces to both the content and the author text.
     */
    override fun onRefresh() {
        super.onRefresh()
        textView.updateContentTypeface()
        textView.updateAuthorTypeface()
    }

    override fun prepareExport() {
        super.prepareExport()
        textView.updateContentAlignment()
    }

    /**
     * After export, the content and author text sizes are applied again.
     */
    override fun finishExport() {
        super.finishExport()
        textView.updateContentTextSize()
        textView.updateAuthorTextSize()
    }

    override fun updateContentLineSpacing() {
        super.updateContentLineSpacing()
        textView.updateContentLineSpacing()
    }

    override fun updateAuthorText() {
        super.updateAuthorText()
        textView.updateAuthorText()
    }

    override fun updateCover() {
        super.updateCover()
        coverView.loadCover()
    }
}
