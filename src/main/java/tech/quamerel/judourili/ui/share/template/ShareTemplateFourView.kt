/*
 * Builds a share template from a cover image, a text block and a seek bar that sets how opaque the
 * mask over the cover is. The seek bar counts in hundredths: setConfigureBean and refreshCover set
 * its max and progress from picMaskMaxAlpha and picMaskAlpha times 100, and the listener divides
 * progress by 100, stores it back in the configure bean and has the cover redraw its mask. Each
 * lifecycle hook calls super first, then refreshes only the text properties it affects. The
 * listener dereferences mConfigureBean with !!, so the bean must be set before the bar can move.
 */
package tech.quamerel.judourili.ui.share.template

import android.content.Context
import android.view.View
import android.widget.SeekBar
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.ui.share.ShareImageView
import tech.quamerel.judourili.ui.share.ShareTemplateBaseView
import tech.quamerel.judourili.ui.share.ShareTextContentView

class ShareTemplateFourView(context: Context) : ShareTemplateBaseView(context) {

    private val coverView: ShareImageView
    private val textView: ShareTextContentView
    private val maskSeekBar: SeekBar
    /**
     * Last alpha written to the bean; it starts at 0, so a first callback with progress 0 writes
     * nothing.
     */
    private var maskAlpha = 0f

    init {
        View.inflate(context, R.layout.layout_share_template_four_view, this).run {
            coverView = findViewById(R.id.iv_share_template_four_cover)
            textView = findViewById(R.id.ll_share_template_four_text)
            maskSeekBar = findViewById(R.id.sb_share_mask_alpha)
            maskSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // For example, progress 50 gives 0.5.
                    val alpha = progress.toFloat() / 100
                    // Skips the write and redraw when the value has not changed, such as when
                    // progress is set again to the same value.
                    if (maskAlpha != alpha) {
                        maskAlpha = alpha
                        mConfigureBean!!.picMaskAlpha = maskAlpha
                        coverView.updateMaskAlpha()
                    }
                }

                override fun onStartTrackingTouch(bar: SeekBar?) {}
                override fun onStopTrackingTouch(bar: SeekBar?) {}
            })
        }
    }

    override fun onRecycle() {
        super.onRecycle()
        textView.updateContentAlignment()
    }

    override fun onPrepareShare() {
        super.onPrepareShare()
        textView.updateAuthorText()
    }

    override fun onCapture() {
        super.onCapture()
        textView.updateContentTextSize()
        textView.updateAuthorTextSize()
    }

    override fun setConfigureBean(configure: ShareConfigureBean) {
        super.setConfigureBean(configure)
        coverView.setConfigureBean(mConfigureBean!!)
        coverView.loadCover()
        // Max is set before progress because SeekBar clamps progress to the current max. For
        // example, picMaskMaxAlpha 0.8 gives max 80, and picMaskAlpha 0.5 then gives progress 50;
        // toInt truncates any fraction.
        maskSeekBar.max = (mConfigureBean!!.picMaskMaxAlpha * 100f).toInt()
        // This assignment can fire onProgressChanged, which is safe here because
        // super.setConfigureBean has already run.
        maskSeekBar.progress = (mConfigureBean!!.picMaskAlpha * 100f).toInt()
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

    override fun onStartEdit() {
        super.onStartEdit()
        textView.updateContentTypeface()
        textView.updateAuthorTypeface()
    }

    override fun hideMask() {
        super.hideMask()
        // The slider is hidden and shown together with the mask.
        maskSeekBar.visibility = View.GONE
    }

    override fun refreshCover() {
        super.refreshCover()
        coverView.loadCover()
        // A new cover can carry new mask limits, so the bar range and position are read from the
        // bean again.
        maskSeekBar.max = (mConfigureBean!!.picMaskMaxAlpha * 100f).toInt()
        maskSeekBar.progress = (mConfigureBean!!.picMaskAlpha * 100f).toInt()
    }

    override fun onEndEdit() {
        super.onEndEdit()
        textView.updateContentLineSpacing()
    }

    override fun showMask() {
        super.showMask()
        maskSeekBar.visibility = View.VISIBLE
    }
}
