/*
 * Builds a share card from an inflated layout that holds a content text block, a title, an author
 * line and a watermark over a background. setConfigureBean first lets the base class store the
 * configuration, then hands it to the content view and applies that view's size, typeface,
 * alignment, color and line spacing. After that it fills in the title, author, colors and typeface
 * of the local views. Each overridden update hook calls the base version and then refreshes only
 * the parts that depend on that setting. Every helper reads mConfigureBean with !!, so they can
 * run only after a configuration has been set.
 */
package tech.quamerel.judourili.ui.share.template

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.blankj.utilcode.util.ColorUtils

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.ui.share.ShareTemplateBaseView
import tech.quamerel.judourili.ui.share.ShareTextContentView

class ShareTemplateEightView(context: Context) : ShareTemplateBaseView(context) {

    private var rootLayout: ConstraintLayout
    private var titleView: TextView
    private var authorView: TextView
    private var contentView: ShareTextContentView
    private var watermarkView: ImageView

    init {

        inflate(context, R.layout.layout_share_template_eight_view, this)
        rootLayout = findViewById(R.id.cl_share_template_eight_root)
        titleView = findViewById(R.id.tv_share_template_eight_title)
        authorView = findViewById(R.id.tv_share_template_eight_author)
        contentView = findViewById(R.id.ll_share_template_eight_content)
        watermarkView = findViewById(R.id.iv_share_template_eight_watermark)
    }

    override fun setConfigureBean(configure: ShareConfigureBean) {
        super.setConfigureBean(configure)
        contentView.setConfigureBean(mConfigureBean!!)
        contentView.updateContentTextSize()
        contentView.updateContentTypeface()
        contentView.updateContentAlignment()
        contentView.applyContentColor()
        contentView.updateContentLineSpacing()
        updateSourceText()
        applyColors()
        applyTypeface()
    }

    override fun resetContent() {
        super.resetContent()
        contentView.updateContentAlignment()
    }

    private fun updateSourceText() {
        // Requires shareSourceBean to be present; a null title is shown as empty text.
        val title = mConfigureBean!!.shareSourceBean!!.title
        titleView.text = title ?: ""
        val name = mConfigureBean!!.shareSourceBean!!.authorName
        val dynasty = mConfigureBean!!.shareSourceBean!!.dynasty
        // Joins both parts with a middle dot, dynasty first: dynasty "A" and name "B" give "A·B".
        // When only one part is present, that part is shown alone.
        val author = if (!name.isNullOrEmpty() && !dynasty.isNullOrEmpty()) {
            String.format("%s·%s", dynasty, name)
        } else if (!name.isNullOrEmpty()) {
            mConfigureBean!!.shareSourceBean!!.authorName!!
        } else if (!dynasty.isNullOrEmpty()) {
            dynasty
        } else {
            ""
        }
        // With neither part present, the author line is GONE, so it takes no space in the layout.
        if (author.isEmpty()) {
            authorView.visibility = View.GONE
        } else {
            authorView.visibility = View.VISIBLE
            authorView.text = author
        }
    }

    override fun updateTypefaces() {
        super.updateTypefaces()
        contentView.updateContentTypeface()
        applyTypeface()
    }

    override fun updateTextAlignment() {
        super.updateTextAlignment()
        contentView.updateContentLineSpacing()
    }

    override fun updateTextLayout() {
        super.updateTextLayout()
        contentView.updateContentTextSize()
    }

    override fun onStyleChanged() {
        super.onStyleChanged()
        contentView.applyContentColor()
        applyColors()
    }

    private fun applyColors() {
        // A missing or default color set falls back to fixed dark gray text, a white background
        // and the first watermark.
        if (mConfigureBean!!.colorBean == null || mConfigureBean!!.colorBean!!.isDefault) {
            titleView.setTextColor(Color.parseColor("#474A4D"))
            authorView.setTextColor(Color.parseColor("#474A4D"))
            rootLayout.setBackgroundColor(ColorUtils.getColor(R.color.colorWhite))
            watermarkView.setImageResource(R.drawable.ic_share_watermark_1)
        } else {
            // Custom colors are strings passed to Color.parseColor, which throws
            // IllegalArgumentException on text it cannot parse.
            titleView.setTextColor(Color.parseColor(mConfigureBean!!.colorBean!!.fontColor))
            authorView.setTextColor(Color.parseColor(mConfigureBean!!.colorBean!!.fontColor))
            rootLayout.setBackgroundColor(Color.parseColor(mConfigureBean!!.colorBean!!.bgColor))
            val resources: Resources = context.resources
            // The second watermark is tinted with the font color so it matches the text;
            // DrawableCompat.wrap lets setTintList take effect on older API levels too.
            val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_share_watermark_2, null)!!
            val wrappedDrawable = DrawableCompat.wrap(drawable)
            val colorState = ColorStateList.valueOf(Color.parseColor(mConfigureBean!!.colorBean!!.fontColor!!))
            DrawableCompat.setTintList(wrappedDrawable, colorState)
            watermarkView.setImageDrawable(wrappedDrawable)
        }
    }

    private fun applyTypeface() {
        titleView.typeface = mConfigureBean!!.currentTypeFace()
        authorView.typeface = mConfigureBean!!.currentTypeFace()
    }
}
