/*
 * Builds a share card with a title, an author line and a text area over a two-colour top-to-bottom
 * gradient. The constructor only inflates the layout and caches views. setConfigureBean passes the
 * configuration to the text view, applies all text styles, fills the title and author from the
 * configuration's source entry and paints the gradient. The base-class hooks then redo single
 * aspects such as alignment, colour with background, size, line spacing or typefaces. The private
 * helpers read mConfigureBean with !!, so they need it to be set first.
 */
package tech.quamerel.judourili.ui.share.template

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.ui.share.ShareTemplateBaseView
import tech.quamerel.judourili.ui.share.ShareTextContentView

class ShareTemplateSevenView @JvmOverloads constructor(context: Context) : ShareTemplateBaseView(context) {
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var titleView: TextView
    private lateinit var authorView: TextView
    private lateinit var contentView: ShareTextContentView

    init {
        val inflatedView = inflate(context, R.layout.layout_share_template_seven_view, this)
        rootLayout = inflatedView.findViewById(R.id.cl_share_template_seven_root)
        titleView = inflatedView.findViewById(R.id.tv_share_template_seven_title)
        authorView = inflatedView.findViewById(R.id.tv_share_template_seven_author)
        contentView = inflatedView.findViewById(R.id.ll_share_template_seven_content)
    }

    /**
     * A missing colour entry or colour falls back to white, so a null colorBean gives a plain
     * white background. Color.parseColor throws IllegalArgumentException on a string it cannot
     * parse.
     */
    private fun applyGradientBackground() {
        val gradientDrawable = GradientDrawable()
        val configure = mConfigureBean!!
        val gradientType = GradientDrawable.LINEAR_GRADIENT
        val colorBean = configure.colorBean
        val startColor = colorBean?.startColor ?: "#FFFFFF"
        val endColor = colorBean?.endColor ?: "#FFFFFF"
        val colors = intArrayOf(Color.parseColor(startColor), Color.parseColor(endColor))
        gradientDrawable.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        gradientDrawable.setGradientType(gradientType)
        gradientDrawable.colors = colors
        rootLayout.background = gradientDrawable
    }

    private fun applyTypefaces() {
        titleView.typeface = mConfigureBean!!.currentTypeFace()
        authorView.typeface = mConfigureBean!!.currentTypeFace()
    }

    /**
     * shareSourceBean must be non-null here; a null title is shown as empty text.
     */
    private fun bindSourceText() {
        val source = mConfigureBean!!.shareSourceBean!!
        titleView.text = source.title ?: ""
        val author = source.authorName
        val dynasty = source.dynasty
        val authorString = when {
            // With both values, the dynasty goes in brackets before the name: dynasty A and author
            // B give [A]B. With only one, that one is shown alone.
            !author.isNullOrEmpty() && !dynasty.isNullOrEmpty() -> "[%s]%s".format(dynasty, author)
            !author.isNullOrEmpty() -> author
            !dynasty.isNullOrEmpty() -> dynasty
            else -> ""
        }
        // With neither value, the author line is removed from layout instead of showing an empty
        // line.
        if (authorString.isEmpty()) {
            authorView.visibility = View.GONE
        } else {
            authorView.visibility = View.VISIBLE
            authorView.text = authorString
        }
    }

    override fun refreshTextContent() {
        super.refreshTextContent()
        contentView.updateContentAlignment()
    }

    /**
     * The text colour is re-applied together with the gradient, so a new colour entry updates
     * both.
     */
    override fun refreshBackground() {
        super.refreshBackground()
        contentView.applyContentColor()
        applyGradientBackground()
    }

    override fun onStartContent() {
        super.onStartContent()
        contentView.updateContentTextSize()
    }

    override fun onEndContent() {
        super.onEndContent()
        contentView.updateContentLineSpacing()
    }

    /**
     * Calling super first stores mConfigureBean before the !! reads below; after the text styles,
     * the title, author and gradient are each read from the same configuration.
     */
    override fun setConfigureBean(configure: ShareConfigureBean) {
        super.setConfigureBean(configure)
        contentView.setConfigureBean(mConfigureBean!!)
        contentView.updateContentTextSize()
        contentView.updateContentTypeface()
        contentView.updateContentAlignment()
        contentView.applyContentColor()
        contentView.updateContentLineSpacing()

        bindSourceText()
        applyTypefaces()
        applyGradientBackground()
    }

    /**
     * Typeface hook: refreshes the text view's content typeface and the title and author
     * typefaces.
     */
    override fun onBindContent() {
        super.onBindContent()
        contentView.updateContentTypeface()
        applyTypefaces()
    }
}
