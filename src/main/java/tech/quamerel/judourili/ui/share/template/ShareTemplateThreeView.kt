/*
 * Builds a share-card template from an inflated layout: a cover image, a text content block, an
 * author/reference caption with an avatar, and a seek bar that sets the cover mask's alpha.
 * setConfigureBean must run first, because every later hook reads mConfigureBean through a
 * non-null assertion. It passes the bean to the cover and text views, syncs the seek bar and fills
 * the caption. The seek bar writes its value back into the shared bean and asks the cover to
 * repaint, while the other overrides forward base-class events to the child views.
 */
package tech.quamerel.judourili.ui.share.template

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.model.ShareSourceBean
import tech.quamerel.judourili.ui.share.ShareImageView
import tech.quamerel.judourili.ui.share.ShareTemplateBaseView
import tech.quamerel.judourili.ui.share.ShareTextContentView
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.ImageSaveUtils

class ShareTemplateThreeView(context: Context) : ShareTemplateBaseView(context) {

    private var coverView: ShareImageView
    private var textView: ShareTextContentView
    private var avatarLayout: ConstraintLayout
    private var avatarView: ImageView
    private var authorView: TextView
    private var referenceView: TextView
    private var maskSeekBar: SeekBar
    /**
     * Last alpha written by the seek bar, in 0..1. Because it starts at 0, a first progress of 0
     * writes nothing.
     */
    private var maskAlpha = 0f
    
    init {
        val coverRootView: View = inflate(context, R.layout.layout_share_template_three_view, this)
        coverView = coverRootView.findViewById(R.id.iv_share_template_three_cover) as ShareImageView
        textView = coverRootView.findViewById(R.id.ll_share_template_three_text) as ShareTextContentView
        avatarLayout = coverRootView.findViewById(R.id.cl_share_template_three_avatar) as ConstraintLayout
        avatarView = coverRootView.findViewById(R.id.iv_share_template_three_avatar) as ImageView
        authorView = coverRootView.findViewById(R.id.tv_share_template_three_author) as TextView
        referenceView = coverRootView.findViewById(R.id.tv_share_template_three_reference) as TextView
        maskSeekBar = coverRootView.findViewById(R.id.sb_share_mask_alpha) as SeekBar
        // Minimum text height is two thirds of ScreenUtils.getAppScreenWidth() minus the text view's top and bottom
        // margins, clamped at 0. For example, 1800 gives 1200, and with 40px margins on each side
        // that leaves 1120.
        val contentHeight = ScreenUtils.getAppScreenWidth() * (2 / 3.0)
        var params = textView.layoutParams as ConstraintLayout.LayoutParams
        textView.setMinContentHeight(Math.max(0, (contentHeight - params.topMargin - params.bottomMargin).toInt()))

        maskSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, p: Int, b: Boolean) {
                // Progress is in hundredths, so 35 becomes an alpha of 0.35.
                val dAlpha = p.toFloat() / 100
                // Only a real change updates the bean and repaints the mask, so repeated progress
                // values cause no extra work.
                if (maskAlpha != dAlpha) {
                    maskAlpha = dAlpha
                    mConfigureBean!!.picMaskAlpha = maskAlpha
                    coverView.updateMaskAlpha()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
    }

    /**
     * Caption lines built by bindSourceText. referenceLine gets a value only when the combined
     * author-and-reference text needs two lines.
     */
    private var authorLine: String= ""
    private var referenceLine: String = ""

    /**
     * Builds the avatar URL and the caption text from the bean's source data, then loads the
     * avatar and lays out one or two caption lines. It asserts that the bean and its
     * shareSourceBean are both non-null.
     */
    private fun bindSourceText() {
        val authorBean: ShareSourceBean? = mConfigureBean!!.shareSourceBean

        // The avatar falls back from the author's cover to the reference's cover, then to an empty
        // URL.
        val authorAvatarUrl: String = if (!authorBean!!.authorCover.isNullOrEmpty()) {
            mConfigureBean!!.shareSourceBean!!.authorCover!!
        } else if (!authorBean!!.referenceCover.isNullOrEmpty()) {
            mConfigureBean!!.shareSourceBean!!.referenceCover!!
        } else {
            ""
        }

        // An author name equal to the nameless string counts as no author.
        val aName = if (!authorBean.authorName.isNullOrEmpty() && authorBean.authorName != StringUtils.getString(R.string.nameless)) {
            authorBean.authorName!!
        } else {
            ""
        }

        val referenceName = if (!authorBean.referenceName.isNullOrEmpty()) {
            authorBean.referenceName!!
        } else {
            ""
        }

        // For example, an 8-character author and a 3-character reference join into 12 characters
        // and stay on one line. One more character gives 13, which splits them. With no names at
        // all, the caption uses the nameless string.
        if (aName.isNotEmpty() && referenceName.isNotEmpty()) {
            authorLine = String.format("%s %s", aName, referenceName)
            // Too long for one line: show author and reference separately
            if (authorLine.length > 12) {
                authorLine = aName
                referenceLine = referenceName
            }
        } else if (aName.isNotEmpty()) {
            authorLine = aName
        } else if (referenceName.isNotEmpty()) {
            authorLine = referenceName
        } else {
            authorLine = StringUtils.getString(R.string.nameless)
        }

        if (NetworkUtils2.canLoadImage(context)) {
            // The thumbnail and the real request share the same center-crop and rounded-corner
            // options, so the default avatar has the same shape as a loaded one. The default
            // avatar also serves as the placeholder and the error image.
            var options = RequestOptions()
                    .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(27.5F)))
            val errorDrawable: RequestBuilder<Drawable> = Glide.with(context).load(R.drawable.ic_default_avatar)
                    .apply(options)
            val avaUrl = ImageSaveUtils.getThumbnailUrl(authorAvatarUrl, 0)
            Glide.with(context).load(avaUrl)
                    .apply(options)
                    .placeholder(R.drawable.ic_default_avatar)
                    .thumbnail(errorDrawable)
                    .error(R.drawable.ic_default_avatar)
                    .into(avatarView)
        }
        // Two lines appear only when the split above set a reference line. Otherwise the reference
        // view is hidden, and the single line gets a 14dp size and a 13dp top margin.
        if (authorLine.isNotEmpty() && referenceLine.isNotEmpty()) {
            authorView.text = authorLine
            referenceView.text = referenceLine
            // A reference containing the CJK title bracket 《 gets a 1dp start margin.
            if (referenceLine.contains("\u300a")) {
                val params = referenceView.layoutParams as ConstraintLayout.LayoutParams
                params.marginStart = SizeUtils.dp2px(1.0F)
                referenceView.layoutParams = params
            }
        } else {
            referenceView.visibility = View.GONE
            authorView.text = authorLine
            authorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F)
            val params = authorView.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = SizeUtils.dp2px(13.0F)
            authorView.layoutParams = params
        }
    }

    /**
     * super runs first so the bean is stored, and each child view receives the bean before it is
     * asked to load or restyle.
     */
    override fun setConfigureBean(configure: ShareConfigureBean) {
        super.setConfigureBean(configure)
        coverView!!.setConfigureBean(mConfigureBean!!)
        coverView!!.loadCover()
        // Max is set before progress so the progress isn't clamped to the old range. For example,
        // a max alpha of 0.6 gives 60 steps and an alpha of 0.25 gives a progress of 25. The
        // listener may then write the value back to the bean, truncated to hundredths.
        maskSeekBar.max = (mConfigureBean!!.picMaskMaxAlpha * 100).toInt()
        maskSeekBar.progress = (mConfigureBean!!.picMaskAlpha * 100).toInt()
        textView!!.setConfigureBean(mConfigureBean!!)
        textView!!.updateContentTextSize()
        textView!!.updateContentTypeface()
        textView!!.updateContentAlignment()
        textView!!.applyContentColor()
        textView!!.updateContentLineSpacing()
        bindSourceText()
        applyTypefaces()
    }

    private fun applyTypefaces() {
        authorView.typeface = mConfigureBean!!.currentTypeFace()
        referenceView.typeface = mConfigureBean!!.currentTypeFace()
    }

    /**
     * Content and caption typefaces are both re-applied from the bean.
     */
    override fun onRefresh() {
        super.onRefresh()
        textView.updateContentTypeface()
        applyTypefaces()
    }

    override fun prepareExport() {
        super.prepareExport()
        textView.updateContentAlignment()
    }

    override fun finishExport() {
        super.finishExport()
        textView.updateContentTextSize()
    }

    /**
     * The seek bar is hidden and shown together with the mask, so the alpha control is visible
     * only while the mask is.
     */
    override fun hideMask() {
        super.hideMask()
        maskSeekBar.visibility = View.GONE
    }

    override fun showMask() {
        super.showMask()
        maskSeekBar.visibility = View.VISIBLE
    }

    /**
     * Reloads the cover and re-syncs the seek bar with the bean, setting max before progress just
     * as setConfigureBean does.
     */
    override fun updateCover() {
        super.updateCover()
        coverView.loadCover()
        maskSeekBar.max = (mConfigureBean!!.picMaskMaxAlpha * 100).toInt()
        maskSeekBar.progress = (mConfigureBean!!.picMaskAlpha * 100).toInt()
    }

    override fun updateContentLineSpacing() {
        super.updateContentLineSpacing()
        textView.updateContentLineSpacing()
    }
}
