/*
 * Builds a share card with a cover image under an adjustable mask, a text block holding content
 * and author, and a slider for the mask strength. setConfigureBean gives the configuration to the
 * cover, which loads the image. It then syncs the slider with the stored mask alpha and its
 * maximum, and applies every content and author setting on the text view. Moving the slider writes
 * the new alpha back into mConfigureBean and asks the cover to redraw its mask, so the
 * configuration and the slider stay in step. Each update hook calls the base version first, then
 * refreshes the matching text parts.
 */
package tech.quamerel.judourili.ui.share.template

import android.content.Context
import android.view.View
import android.widget.SeekBar

import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.ScreenUtils

import kotlin.math.max

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.ui.share.ShareImageView
import tech.quamerel.judourili.ui.share.ShareTemplateBaseView
import tech.quamerel.judourili.ui.share.ShareTextContentView

class ShareTemplateFiveView(context: Context) : ShareTemplateBaseView(context) {

    private lateinit var coverView: ShareImageView
    private lateinit var textContentView: ShareTextContentView
    private lateinit var maskSeekBar: SeekBar

    private var maskAlpha = 0f

    init {
        inflate(context, R.layout.layout_share_template_five_view, this)
        coverView = findViewById(R.id.iv_share_template_five_cover)
        textContentView = findViewById(R.id.ll_share_template_five_text)
        maskSeekBar = findViewById(R.id.sb_share_mask_alpha)
        // The text area's minimum height is two thirds of ScreenUtils.getAppScreenWidth() minus the text view's vertical
        // margins, clamped to 0. For example, 1800 gives 1200, and with 100 + 100 margins the
        // minimum height is 1000.
        val rootHeight = ScreenUtils.getAppScreenWidth().toDouble() * 0.6666666666666666
        // The cast requires the text view to sit directly in a ConstraintLayout, whose layout
        // params supply the margins.
        val params = textContentView.layoutParams as ConstraintLayout.LayoutParams
        val textHeight = max(0, (rootHeight - params.topMargin - params.bottomMargin).toInt())
        textContentView.setMinContentHeight(textHeight)
        maskSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress counts in hundredths: a progress of 35 becomes an alpha of 0.35.
                val value = progress.toFloat() / 100
                // Repeated values are skipped, so setting the same progress again from code
                // neither writes back nor redraws the mask.
                if (maskAlpha != value) {
                    maskAlpha = value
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

    override fun setConfigureBean(configure: ShareConfigureBean) {
        super.setConfigureBean(configure)
        coverView.setConfigureBean(mConfigureBean!!)
        coverView.loadCover()
        // The maximum is set before the progress because SeekBar clamps progress to its current
        // max; picMaskMaxAlpha 0.8 gives a max of 80. Setting the progress also fires
        // onProgressChanged, which can write a truncated value back, so 0.357 becomes 0.35.
        maskSeekBar.max = (mConfigureBean!!.picMaskMaxAlpha * 100).toInt()
        maskSeekBar.progress = (mConfigureBean!!.picMaskAlpha * 100).toInt()
        textContentView.setConfigureBean(mConfigureBean!!)
        textContentView.updateContentTextSize()
        textContentView.updateContentTypeface()
        textContentView.updateContentAlignment()
        textContentView.applyContentColor()
        textContentView.updateContentLineSpacing()
        textContentView.updateAuthorText()
        textContentView.applyAuthorColor()
        textContentView.updateAuthorTextSize()
        textContentView.updateAuthorTypeface()
    }

    override fun updateTypefaces() {
        super.updateTypefaces()
        textContentView.updateContentTypeface()
        textContentView.updateAuthorTypeface()
    }

    override fun updateTextAlignment() {
        super.updateTextAlignment()
        textContentView.updateContentLineSpacing()
    }

    override fun updateTextMargins() {
        super.updateTextMargins()
        textContentView.updateAuthorText()
    }

    override fun updateTextLayout() {
        super.updateTextLayout()
        textContentView.updateContentTextSize()
        textContentView.updateAuthorTextSize()
    }

    override fun showMaskSlider() {
        super.showMaskSlider()
        maskSeekBar.visibility = View.VISIBLE
    }

    override fun hideMaskSlider() {
        super.hideMaskSlider()
        // GONE removes the slider from the layout as well as hiding it.
        maskSeekBar.visibility = View.GONE
    }

    override fun resetContent() {
        super.resetContent()
        textContentView.updateContentAlignment()
    }

    override fun refreshMask() {
        super.refreshMask()
        coverView.loadCover()
        // Reads the max and the alpha again from the configuration, max first for the same
        // clamping reason as in setConfigureBean.
        maskSeekBar.max = (mConfigureBean!!.picMaskMaxAlpha * 100).toInt()
        maskSeekBar.progress = (mConfigureBean!!.picMaskAlpha * 100).toInt()
    }

}
