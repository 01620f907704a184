/*
 * Lays text out as a grid of BuzzwordItemView cells, one per character, and attaches pinyin to
 * characters the checker accepts as Chinese. layoutText positions each cell by margins from its
 * row and column, reuses existing children, hides the extras and then stores contentHeight.
 * onMeasure reports the fixed width and that height, so layoutText must run before the view is
 * measured.
 */
package tech.quamerel.judourili.ui.buzzword

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils

import tech.quamerel.judourili.util.StringPatternChecker

class BuzzwordView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    private var viewWidth: Int = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(70f)
    private var itemSize: Int = SizeUtils.dp2px(45f)
    private var horizontalGap: Int = SizeUtils.dp2px(2f)
    private var verticalGap: Int = SizeUtils.dp2px(2f)
    private var pinyinHeight: Int = SizeUtils.dp2px(20f)
    private var contentHeight = 0
    /**
     * Worked example: on a 360dp-wide screen viewWidth is 290dp and each column takes 47dp, so 290
     * / 47 truncates to 6 columns. The count is fixed at construction.
     */
    private var maxColumns: Int = (viewWidth / (itemSize + horizontalGap).toFloat()).toInt()

    fun layoutText(text: String?, pinyins: List<String>?) {
        if (text==null||text.isEmpty()) {
            contentHeight = 0
            return
        }
        val hasPinyin = pinyins!=null && pinyins.isNotEmpty()
        // Rows grow by pinyinHeight only when a pinyin list was given, and then for every cell
        // alike.
        val itemHeight = itemSize + (if (hasPinyin) pinyinHeight else 0)
        var row = 0
        var column = 0
        var index = 0
        val length = text.length
        var childIndex = 0
        var pinyinIndex = 0
        while (index<length) {
            val character = text.subSequence(index, index+1).toString()
            // A line break starts a new row but uses no cell.
            if ("\n" == character) {
                row++
                column = 0
                index ++
                continue
            }
            if (column==maxColumns) {
                row++
                column = 0
            }
            var pinyin = ""
            if (hasPinyin) {
                // Only accepted characters consume pinyin entries, in order; with two entries and
                // three accepted characters, the third gets an empty pinyin.
                if (
                    StringPatternChecker.isChineseOnly(character) &&
                    !StringPatternChecker.containsChinesePunctuation(character)
                ) {
                    if (pinyinIndex<pinyins!!.size) {
                        pinyin = pinyins[pinyinIndex]
                        pinyinIndex++
                    }
                }
            }
            var buzzwordItemView: BuzzwordItemView
            if (childIndex<childCount) {
                // Reuse assumes every child is a BuzzwordItemView, since layoutText only adds that
                // type.
                buzzwordItemView = getChildAt(childIndex) as BuzzwordItemView
                buzzwordItemView.visibility = View.VISIBLE
            } else {
                buzzwordItemView = BuzzwordItemView(context)
                addView(buzzwordItemView)
            }
            val layoutParams = LayoutParams(itemSize, itemHeight)
            // For column 2 the left margin is 2 × 47dp = 94dp; the top margin uses the same rule
            // with the row height plus verticalGap.
            layoutParams.leftMargin = column * (itemSize + horizontalGap)
            layoutParams.topMargin = row * (itemHeight + verticalGap)
            buzzwordItemView.layoutParams = layoutParams
            buzzwordItemView.setHasPinyin(hasPinyin)
            buzzwordItemView.setPinyin(pinyin)
            buzzwordItemView.setWord(character)
            childIndex++
            column++
            index++
        }
        if (childCount>childIndex) {
            // Surplus cells from a longer earlier text are hidden, not removed, so later calls can
            // reuse them.
            for(i in childIndex until childCount) {
                getChildAt(i).visibility = View.GONE
            }
        }
        var contentRow = row
        // A final line break leaves an empty trailing row that is not counted
        if (column==0&&row>1) {
            contentRow -= 1
        }
        contentRow += 1
        contentHeight = contentRow*itemHeight + (contentRow-1)*verticalGap
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(viewWidth, contentHeight)
    }
}
