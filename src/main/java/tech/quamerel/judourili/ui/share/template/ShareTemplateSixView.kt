/*
 * Builds a share card with a cover image, a text block, a colored bar, one or two source lines,
 * and a slider for the cover's mask alpha. setConfigureBean must run first, because every later
 * method reads mConfigureBean with `!!`. It passes the bean to the cover and text views and syncs
 * the slider, source lines and typefaces. Each refresh override calls the base class, then
 * reapplies only the affected part. The slider writes its value back into the shared bean and asks
 * the cover to redraw its mask.
 */
package tech.quamerel.judourili.ui.share.template

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import kotlin.math.max
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.ui.share.ShareImageView
import tech.quamerel.judourili.ui.share.ShareTemplateBaseView
import tech.quamerel.judourili.ui.share.ShareTextContentView

class ShareTemplateSixView(context: Context) : ShareTemplateBaseView(context) {
    private lateinit var coverView: ShareImageView
    private lateinit var textContent: ShareTextContentView
    private lateinit var shareBar: View
    private lateinit var firstReferText: TextView
    private lateinit var secondReferText: TextView
    private lateinit var maskSeekBar: SeekBar
    /**
     * Last alpha taken from the slider, as progress / 100. Starting at 0 means a first progress of
     * 0 changes nothing.
     */
    private var maskAlpha = 0f

    init {
        val baseView = inflate(context, R.layout.layout_share_template_six_view, this)

        coverView = baseView.findViewById(R.id.iv_share_template_six_cover)
        textContent = baseView.findViewById(R.id.ll_share_template_six_text)
        shareBar = baseView.findViewById(R.id.view_share_template_six_bar)
        firstReferText = baseView.findViewById(R.id.tv_share_template_six_refer_1)
        secondReferText = baseView.findViewById(R.id.tv_share_template_six_refer_2)
        maskSeekBar = baseView.findViewById(R.id.sb_share_mask_alpha)

        // The cover reports a color once loaded, and the bar uses it as its background.
        coverView.loadListener = object : ShareImageView.LoadListener {
            override fun onColorReady(color: Int) {
                shareBar.setBackgroundColor(color)
            }
        }
        //测量
        val coverHeight = (ScreenUtils.getAppScreenWidth() / 1.21f)
        val layoutParams = textContent.layoutParams as ConstraintLayout.LayoutParams
        textContent.setMinContentHeight(
            max(
                0,
                (coverHeight - layoutParams.topMargin - layoutParams.bottomMargin).toInt()
            )
        )
        maskSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                // Progress 35 gives alpha 0.35. The bean and the mask change only when the value
                // differs, so repeated callbacks with the same progress do nothing.
                val newAlpha = p1.toFloat() / 100
                if (maskAlpha != newAlpha) {
                    maskAlpha = newAlpha
                    mConfigureBean!!.picMaskAlpha = maskAlpha
                    coverView.updateMaskAlpha()
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })
    }


    private fun updateReferences() {
        // Both lines show only when both flags are on and both names are non-empty. The shorter
        // name goes first. For an author of 6 characters and a reference of 12, the author goes
        // left. Equal lengths put the reference left.
        if (mConfigureBean!!.showAuthor && !mConfigureBean!!.shareSourceBean!!.authorName.isNullOrEmpty() && mConfigureBean!!.showReference && !mConfigureBean!!.shareSourceBean!!.referenceName.isNullOrEmpty()) {
            firstReferText.visibility = VISIBLE
            secondReferText.visibility = VISIBLE
            //书名长，作者短，作者在左，书名在右
            if (mConfigureBean!!.shareSourceBean!!.referenceName!!.length > mConfigureBean!!.shareSourceBean!!.authorName!!.length) {
                firstReferText.text = mConfigureBean!!.shareSourceBean!!.authorName
                secondReferText.text = mConfigureBean!!.shareSourceBean!!.referenceName
                // A reference starting with the 《 bracket gets a -6dp start margin on whichever
                // view shows it. This happens here and in the two branches below.
                if (mConfigureBean!!.shareSourceBean!!.referenceName!!.startsWith("《")) {
                    val layoutParams = (secondReferText.layoutParams as LinearLayout.LayoutParams)
                    layoutParams.marginStart = SizeUtils.dp2px(-6f)
                    secondReferText.layoutParams = layoutParams
                }
            } else { //书名不比作者长，书名在左，作者在右
                firstReferText.text = mConfigureBean!!.shareSourceBean!!.referenceName
                secondReferText.text = mConfigureBean!!.shareSourceBean!!.authorName
                if (mConfigureBean!!.shareSourceBean!!.referenceName!!.startsWith("《")) {
                    val layoutParams = (firstReferText.layoutParams as LinearLayout.LayoutParams)
                    layoutParams.marginStart = SizeUtils.dp2px(-6f)
                    firstReferText.layoutParams = layoutParams
                }
            }
        } else if (mConfigureBean!!.showReference && !mConfigureBean!!.shareSourceBean!!.referenceName.isNullOrEmpty()) {
            //只显示书名，书名在左
            firstReferText.visibility = VISIBLE
            secondReferText.visibility = GONE
            firstReferText.text = mConfigureBean!!.shareSourceBean!!.referenceName
            if (mConfigureBean!!.shareSourceBean!!.referenceName!!.startsWith("《")) {
                val layoutParams = (firstReferText.layoutParams as LinearLayout.LayoutParams)
                layoutParams.marginStart = SizeUtils.dp2px(-6f)
                firstReferText.layoutParams = layoutParams
            }
        } else if (mConfigureBean!!.showAuthor && !mConfigureBean!!.shareSourceBean!!.authorName.isNullOrEmpty()) {
            //只显示作者
            firstReferText.visibility = VISIBLE
            secondReferText.visibility = GONE
            firstReferText.text = mConfigureBean!!.shareSourceBean!!.authorName
        } else {
            firstReferText.visibility = GONE
            secondReferText.visibility = GONE
        }
    }


    /**
     * After the base call stores the bean, this pushes it to the children. Max is set before
     * progress because SeekBar clamps progress to max. For example, picMaskMaxAlpha 0.8 gives a
     * max of 80, and picMaskAlpha 0.5 gives a progress of 50. Setting progress fires
     * onProgressChanged, which writes 0.5 back and updates the mask when it differs from
     * maskAlpha.
     */
    override fun setConfigureBean(configure: ShareConfigureBean) {
        super.setConfigureBean(configure)
        coverView.setConfigureBean(mConfigureBean!!)
        coverView.loadCover()
        maskSeekBar.max = (mConfigureBean!!.picMaskMaxAlpha * 100).toInt()
        maskSeekBar.progress = (mConfigureBean!!.picMaskAlpha * 100).toInt()
        textContent.setConfigureBean(mConfigureBean!!)
        textContent.updateContentTextSize()
        textContent.updateContentTypeface()
        textContent.applyContentColor()
        textContent.updateContentAlignment()
        textContent.updateContentLineSpacing()
        updateReferences()
        updateTypefaces()
    }

    /**
     * Layout changes only resize the content text here.
     */
    override fun refreshTextLayout() {
        super.refreshTextLayout()
        textContent.updateContentTextSize()
    }

    /**
     * A content change only reapplies line spacing here.
     */
    override fun refreshTextContent() {
        super.refreshTextContent()
        textContent.updateContentLineSpacing()
    }

    /**
     * Font changes reach both the content text and the source lines.
     */
    override fun refreshFonts() {
        super.refreshFonts()
        textContent.updateContentTypeface()
        updateTypefaces()
    }

    /**
     * Reloads the cover and resyncs the slider from the bean, in the same max-then-progress order
     * as setConfigureBean.
     */
    override fun refreshMask() {
        super.refreshMask()
        coverView.loadCover()
        maskSeekBar.max = (mConfigureBean!!.picMaskMaxAlpha * 100).toInt()
        maskSeekBar.progress = (mConfigureBean!!.picMaskAlpha * 100).toInt()
    }

    override fun refreshReferences() {
        super.refreshReferences()
        updateReferences()
    }


    /**
     * After clearing, the content alignment is applied again.
     */
    override fun clearTextContent() {
        super.clearTextContent()
        textContent.updateContentAlignment()
    }

    /**
     * Both source lines use the bean's current typeface, even when one of them is hidden.
     */
    override fun updateTypefaces() {
        firstReferText.typeface = mConfigureBean!!.currentTypeFace()
        secondReferText.typeface = mConfigureBean!!.currentTypeFace()
    }

    /**
     * Showing the mask controls also reveals the alpha slider.
     */
    override fun showMaskBar() {
        super.showMaskBar()
        maskSeekBar.visibility = VISIBLE
    }

    override fun hideMaskBar() {
        super.hideMaskBar()
        maskSeekBar.visibility = GONE
    }
}
