/*
 * Shows one screenshot page as either an ad view or a sentence view, chosen by each bean passed to
 * setSentenceBean. Each child is created only when first needed, fills this layout, and is then
 * kept and shown or hidden. The lifecycle calls (resume, pause, activate and deactivate) forward
 * only to children that already exist and never create one. Image clicks from the sentence view
 * pass through this view to the registered listener. The bottom alpha is stored so that a sentence
 * view created later starts with the current value.
 */
package tech.quamerel.judourili.ui.screenshot

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.ui.ad.ScreenshotADItemView

class ScreenshotItemView(
        context: Context
) : ConstraintLayout(
        context, null, 0
), ImageClickListener {

    /**
     * Both stay null until a bean of their kind arrives; after that they stay attached, so later
     * beans reuse the same child.
     */
    private var adView: ScreenshotADItemView? = null
    private var sentenceView: ScreenshotSentenceItemView? = null

    /**
     * Copied into the ad view only when it is created, so changing it afterwards does not reach an
     * existing ad view.
     */
    var dspIndex: Int = 0

    private var imageClickListener: ImageClickListener? = null

    private var sentenceBean: SentenceBean? = null

    private var active: Boolean = false

    private var bottomAlpha: Float = 1.0f

    /**
     * The sentence view is given this object as its click listener at creation, so its clicks
     * arrive here; they are dropped if no listener was set.
     */
    override fun onImageClick() {
        imageClickListener?.onImageClick()
    }

    fun getPictureBean(): PictureBean? {
        // A sentence view that was never created counts as GONE, so this returns null both before
        // any non-ad bean and while an ad is showing.
        return if ((sentenceView?.visibility ?: View.GONE) != View.GONE) {
            sentenceView?.getCurrentPicture()
        } else {
            null
        }
    }

    fun setBottomAlpha(bottomAlpha: Float) {
        // Kept so getSentenceView can apply it to a sentence view created after this call.
        this.bottomAlpha = bottomAlpha
        sentenceView?.setBottomAlpha(bottomAlpha)
    }

    fun setImageClickListener(listener: ImageClickListener) {
        imageClickListener = listener
    }

    fun setSentenceBean(bean: SentenceBean) {
        sentenceBean = bean
        // isAD is nullable, and null is handled as a non-ad bean.
        if (bean.isAD == true) {
            sentenceView?.visibility = View.GONE
            getAdView().visibility = View.VISIBLE
            getAdView().setSentenceBean(bean)
        } else {
            // Only the other child is hidden; it is not removed, so switching back is cheap.
            adView?.visibility = View.GONE
            getSentenceView().visibility = View.VISIBLE
            getSentenceView().setSentenceBean(bean)
        }
    }

    fun getContentView(): ViewGroup? {
        return if ((sentenceView?.visibility ?: View.GONE) != View.GONE) {
            sentenceView?.getContentContainer()
        } else {
            null
        }
    }

    fun resume() {
        adView?.let {
            it.startVideo()
        }
        sentenceView?.resetState()
    }

    fun pause() {
        adView?.let {
            it.destroyCsjAd()
        }
        sentenceView?.saveState()
    }

    fun activate() {
        active = true
        adView?.let {
            it.release()
        }
        sentenceView?.clearState()
    }

    fun deactivate() {
        active = false
        adView?.let {
            it.stopVideo()
        }
        sentenceView?.restoreState()
    }

    private fun getAdView(): ScreenshotADItemView {
        if (adView == null) {
            adView = ScreenshotADItemView(context).apply {
                dspIndex = this@ScreenshotItemView.dspIndex
                // Layout params are set after addView and make the child fill the parent, so both
                // children overlap and visibility alone decides which one shows.
                this@ScreenshotItemView.addView(this)
                layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.MATCH_PARENT
                )
            }
        }
        return adView!!
    }

    private fun getSentenceView(): ScreenshotSentenceItemView {
        if (sentenceView == null) {
            // The listener and alpha are applied here before the view is attached, so a new
            // sentence view matches the current state.
            sentenceView = ScreenshotSentenceItemView(context).apply {
                setClickListener(this@ScreenshotItemView)
                setBottomAlpha(this@ScreenshotItemView.bottomAlpha)
                this@ScreenshotItemView.addView(this)
                layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.MATCH_PARENT
                )
            }
        }
        return sentenceView!!
    }
}
