/*
 * Hosts one list item that shows either an ad view or a sentence view. Both are full-size children
 * created on first need and then reused. setSentenceBean picks one by the bean's isAD flag and
 * hides the other, and stop tears down whichever exist.
 */
package tech.quamerel.judourili.ui.tag

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.ui.ad.ScreenshotADItemView

class TagDetailItemView  : ConstraintLayout {

    private var stopped = false
    /**
     * Copied into the ad view only when it is first created, so later changes do not reach an
     * existing ad view.
     */
    var dspIndex = 0

    private var adView: ScreenshotADItemView? = null
    private var sentenceView: TagDetailSentenceView? = null
    private var sentenceBean: SentenceBean? = null

    constructor(context: Context) : super(context, null, 0)

    private fun getAdView(): ScreenshotADItemView {
        adView?.let {
            return it
        }
        adView = ScreenshotADItemView(context)
        adView?.dspIndex = dspIndex
        this.addView(adView)
        adView?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        return adView!!
    }

    private fun getSentenceView(): TagDetailSentenceView {
        sentenceView?.let {
            return it
        }
        sentenceView = TagDetailSentenceView(context)
        this.addView(sentenceView)
        sentenceView?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        return sentenceView!!
    }

    fun setSentenceBean(sentence: SentenceBean) {
        this.sentenceBean = sentence

        // isAD is compared with true, so null is treated as a sentence item.
        if (sentence.isAD == true) {
            sentenceView?.visibility = View.GONE
            getAdView().let {
                it.visibility = View.VISIBLE
                it.setSentenceBean(sentence)
            }
        } else {
            adView?.visibility = View.GONE
            getSentenceView().let {
                it.visibility = View.VISIBLE
                it.setSentenceBean(sentence)
            }
        }
    }

    fun stop() {
        // Either child may still be null here if it was never needed.
        stopped = true
        adView?.release()
        sentenceView?.stop()
    }
}
