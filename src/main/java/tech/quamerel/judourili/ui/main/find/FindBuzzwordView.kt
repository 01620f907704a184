/*
 * Lays out a title one character per cell in a fixed-column grid, reusing FindBuzzwordItemView
 * children by index and hiding any extras. layoutWords sets every cell's margins and stores the
 * total height. onMeasure reports that height, so layoutWords must run for the current title
 * before the view is measured.
 */
package tech.quamerel.judourili.ui.main.find

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.util.StringPatternChecker

class FindBuzzwordView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs, 0) {
    private val contentWidth: Int

    private val itemSize: Int
    private val itemSpacing: Int
    private val rowSpacing: Int
    private val pinyinPadding: Int
    private val columns: Int

    private var totalHeight = 0

    init {
        contentWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(100f)
        itemSize = SizeUtils.dp2px(45f)
        itemSpacing = SizeUtils.dp2px(2f)
        rowSpacing = SizeUtils.dp2px(0f)
        pinyinPadding = SizeUtils.dp2px(20f)
        // Integer division gives the number of cell-plus-spacing widths that fit in the content
        // width. For example, 780px / (135px + 6px) = 5 columns.
        columns = contentWidth / (itemSize + itemSpacing)
    }

    // Lays out one item view per character and returns the number of rows used
    fun layoutWords(title: String?, pinyin: List<String>?): Int {
        if (title.isNullOrEmpty()) {
            totalHeight = 0
            return 0
        }
        var rowCount = 0
        var columnCount = 0
        val hasPinyin = !pinyin.isNullOrEmpty()
        val itemHeight = itemSize + if (hasPinyin) pinyinPadding else 0
        val length = title.length

        var viewIndex = 0
        var pinyinIndex = 0
        for(i in 0 until length) {
            val word = title.subSequence(i, i + 1).toString()
            // A newline starts a new row and takes no cell.
            if (word == "\n") {
                rowCount++
                columnCount = 0
                continue
            }

            if (columnCount == columns) {
                rowCount++
                columnCount = 0
            }

            var wordPinyin = ""
            // Pinyin entries are consumed in order only for Chinese, non-punctuation characters.
            // Once the list runs out, later characters get empty pinyin.
            if (hasPinyin && StringPatternChecker.isChineseOnly(word) && !StringPatternChecker.containsChinesePunctuation(word)) {
                if (pinyinIndex < pinyin!!.size) {
                    wordPinyin = pinyin[pinyinIndex++]
                }
            }

            val itemView = if (viewIndex < childCount) {
                val view = getChildAt(viewIndex) as FindBuzzwordItemView
                view.visibility = View.VISIBLE
                view
            } else {
                val view = FindBuzzwordItemView(context)
                addView(view)
                view
            }

            val params = LayoutParams(itemSize, itemHeight)
            params.leftMargin = columnCount * (itemSize + itemSpacing)
            params.topMargin = rowCount * (itemHeight + rowSpacing)
            itemView.layoutParams = params
            itemView.setHasPinyin(hasPinyin)
            itemView.setPinyin(wordPinyin)
            itemView.setWord(word)

            viewIndex++
            columnCount++
        }

        // Surplus children from a longer earlier title are hidden rather than removed, so they
        // stay available for reuse.
        if (childCount > viewIndex) {
            for (i in viewIndex until childCount) {
                getChildAt(i).visibility = View.GONE
            }
        }


        // Here rowCount is the index of the last row; with 5 columns, 7 characters end at index 1
        // and 2 is returned. When the title ends just after a newline and the index is above 1,
        // that empty last row is dropped.
        if (columnCount == 0 && rowCount > 1) {
            rowCount--
        }

        rowCount++
        totalHeight = itemHeight * rowCount + (rowCount - 1) * rowSpacing

        return rowCount
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Ignores the parent's measure specs and reports the content width with the height from
        // the last layoutWords call.
        setMeasuredDimension(contentWidth, totalHeight)
    }
}
