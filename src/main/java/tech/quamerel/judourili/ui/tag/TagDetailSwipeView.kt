/*
 * Stacks two TagDetailItemView pages in one frame and swaps their roles by the parity of
 * currentIndex: an even index makes pageOne current and pageTwo next, an odd index the reverse.
 * The current page sits at the top and the next page is parked one view height below it, so
 * callers fill the next page before it is shown.
 */
package tech.quamerel.judourili.ui.tag

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import tech.quamerel.judourili.model.SentenceBean

class TagDetailSwipeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : FrameLayout(context, attrs) {

    private var dataListener: DataListener? = null
    private val pageOne: TagDetailItemView = TagDetailItemView(context)
    private val pageTwo: TagDetailItemView = TagDetailItemView(context)
    private var pageHeight: Float = 0.0f
    private var currentIndex = 0

    init {
        addView(pageOne)
        addView(pageTwo)

        pageOne.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        pageTwo.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        pageOne.stop()
    }

    /**
     * Example: currentIndex 3 is odd, so pageTwo is current and pageOne is next.
     */
    private val currentPage: TagDetailItemView
        get() = if (currentIndex % 2 == 0) {
            pageOne
        } else {
            pageTwo
        }

    private val nextPage: TagDetailItemView
        get() = if (currentIndex % 2 == 1) {
            pageOne
        } else {
            pageTwo
        }

    /**
     * On every resize the current page goes back to 0 and the next page to just below it, e.g. a
     * height of 2000 puts the next page at translationY 2000.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        //获取 View 高度
        pageHeight = h.toFloat()
        currentPage.translationY = 0f
        nextPage.translationY = pageHeight
    }

    fun setCurrentPage(sentenceBean: SentenceBean) {
        currentPage.setSentenceBean(sentenceBean)
    }

    /**
     * Both pages get the same index, so whichever page becomes current already has it.
     */
    fun setDSPIndex(index: Int) {
        pageOne.dspIndex = index
        pageTwo.dspIndex = index
    }

    fun setDataListener(listener: DataListener) {
        dataListener = listener
    }

    fun setNextPage(sentenceBean: SentenceBean) {
        nextPage.setSentenceBean(sentenceBean)
    }

    interface DataListener

}
