/*
 * Shows a share template's content text and, optionally, an author/reference line, both styled
 * from a ShareConfigureBean. The constructor inflates the layout and reads three styleable
 * attributes: the author line's top gap, a fixed text color, and whether the author line is shown
 * at all. The colors in effect after that step are kept as defaults. setConfigureBean stores the
 * bean and sets the content text and the author alignment. Every update and apply method then
 * reads from that stored bean, so setConfigureBean must be called first, and each author method
 * returns early when the author attribute was off.
 */
package tech.quamerel.judourili.ui.share

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ColorBean
import tech.quamerel.judourili.model.ShareConfigureBean

/**
 * description: 分享模板内容文字展示View
 */
class ShareTextContentView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs, 0) {
    private val contentView: TextView
    private val authorView: TextView
    private val contentRoot: ConstraintLayout
    /**
     * Null until setConfigureBean runs; the update and apply methods dereference it with !! and
     * throw before then.
     */
    private var configureBean: ShareConfigureBean? = null
    /**
     * Fixed at construction from the styleable attribute. When false, the author line stays GONE
     * and every author method does nothing.
     */
    private var showAuthor: Boolean = false
    /**
     * A value of 0 means no attribute color was given, so the layout's own color is left in place.
     */
    private var textColor: Int = 0
    private val contentDefaultColors: ColorStateList
    private val authorDefaultColors: ColorStateList

    init {
        val view = inflate(context, R.layout.layout_share_text_content_view, this)
        contentRoot = view.findViewById(R.id.cl_share_text_content_root)
        contentView = view.findViewById(R.id.tv_share_template_content)
        authorView = view.findViewById(R.id.tv_share_template_author)
        val ta: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.ShareTextContentView)
        val count: Int = ta.indexCount
        var gap: Float = 0f
        // Only attributes actually set in XML are visited. Styleable index 0 becomes the author
        // gap, 1 a text color, and 2 the author flag; any other index is ignored.
        for (i in 0 until count) {
            val attr: Int = ta.getIndex(i)
            when (attr) {
                0 -> {
                    gap = ta.getDimension(attr, 0.0f)
                }
                1 -> {
                    textColor = ta.getColor(attr, 0)
                }
                2 -> {
                    showAuthor = ta.getBoolean(attr, false)
                }
            }
        }
        ta.recycle()
        if (textColor != 0) {
            contentView.setTextColor(textColor)
        }
        // The gap is applied as the author line's top margin, and only in the branch where that
        // line is shown.
        if (!showAuthor) {
            authorView.visibility = View.GONE
        } else {
            val lp: ConstraintLayout.LayoutParams = authorView.layoutParams as LayoutParams
            lp.topMargin = gap.toInt()
            authorView.layoutParams = lp
            if (textColor != 0) {
                authorView.setTextColor(textColor)
            }
        }
        // Captured after the attribute color is applied, so applyContentColor's default case
        // restores that color.
        contentDefaultColors = contentView.textColors
        authorDefaultColors = authorView.textColors
    }

    /**
     * 更新作者或者出处文字内容
     */
    fun updateAuthorText() {
        if (!showAuthor) {
            return
        }
        // Needs a non-null shareSourceBean. Author and reference are joined with no separator, and
        // count tracks how many are non-empty. Example: author "A" and an empty reference, with
        // alignment 1, give count 1 and "- A -". Author "A" and reference "B" give "AB" with no
        // dashes.
        var authorStr: String? = ""
        var referenceStr: String? = ""
        var authorReferenceText: String = ""
        var count = 0
        if (configureBean!!.showAuthor || configureBean!!.showReference) {
            if (configureBean!!.showAuthor) {
                authorStr = configureBean!!.shareSourceBean!!.authorName
                if (authorStr != null && authorStr.isNotEmpty()) {
                    count += 1
                } else {
                    authorStr = ""
                }
            }
            if (configureBean!!.showReference) {
                referenceStr = configureBean!!.shareSourceBean!!.referenceName
                if (referenceStr != null && referenceStr.isNotEmpty()) {
                    count += 1
                } else {
                    referenceStr = ""
                }
            }
            // 居中对齐且只有一项时两侧加短横线
            if (configureBean!!.authorAlignment == 1 && count == 1) {
                authorReferenceText = String.format("- %s%s -", authorStr, referenceStr)
            } else {
                authorReferenceText = String.format("%s%s", authorStr, referenceStr)
            }
        }
        // If neither flag is set, or both values are empty, the text stays empty and the line is
        // hidden even though showAuthor is true.
        if (authorReferenceText.isNotEmpty()) {
            authorView.text = authorReferenceText
            authorView.visibility = View.VISIBLE
        } else {
            authorView.visibility = View.GONE
        }
    }

    /**
     * 更新作者文字颜色
     */
    fun applyAuthorColor() {
        if (!showAuthor) {
            return
        }
        val colorBean: ColorBean? = configureBean!!.colorBean
        // With no custom color, this falls back to the attribute color, or the layout's own color.
        if (colorBean == null || colorBean.isDefault) {
            authorView.setTextColor(authorDefaultColors)
        } else {
            // fontColor must be a string that Color.parseColor accepts, otherwise it throws
            // IllegalArgumentException.
            authorView.setTextColor(Color.parseColor(colorBean.fontColor))
        }
    }

    /**
     * 设置内容
     */
    fun setConfigureBean(configure: ShareConfigureBean) {
        // Must run before any update or apply method, because they all read this stored bean.
        configureBean = configure
        val content: String? = configure.shareSourceBean!!.content
        contentView.text = content ?: ""
        if (showAuthor) {
            // Author alignment codes are 0 for start, 1 for center and anything else for end. Code
            // 1 also adds the dashes in updateAuthorText.
            when (configureBean!!.authorAlignment) {
                0 -> {
                    authorView.textAlignment = TextView.TEXT_ALIGNMENT_TEXT_START
                }
                1 -> {
                    authorView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                }
                else -> {
                    authorView.textAlignment = TextView.TEXT_ALIGNMENT_TEXT_END
                }
            }
        }
    }

    /**
     * 设置内容区域最小高度
     */
    fun setMinContentHeight(minHeight: Int) {
        // Sets the minimum on the inner root layout rather than on this view, and needs no
        // configure bean.
        contentRoot.minHeight = minHeight
    }

    /**
     * 更新作者文字大小
     */
    fun updateAuthorTextSize() {
        if (!showAuthor) {
            return
        }
        // fontSize is applied in dp, the same value updateContentTextSize uses for the content.
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, configureBean!!.fontSize.toFloat())
    }

    /**
     * 更新作者字体
     */
    fun updateAuthorTypeface() {
        if (!showAuthor) {
            return
        }
        authorView.setTypeface(configureBean!!.currentTypeFace())
    }

    /**
     * 更新内容对齐方式
     */
    fun updateContentAlignment() {
        // Content codes differ from the author's: 1 is center, 2 is end, and anything else,
        // including 0, is start.
        when (configureBean!!.contentAlignment) {
            1 -> {
                contentView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
            }
            2 -> {
                contentView.textAlignment = TextView.TEXT_ALIGNMENT_TEXT_END
            }
            else -> {
                contentView.textAlignment = TextView.TEXT_ALIGNMENT_TEXT_START
            }
        }
    }

    /**
     * 更新内容文字颜色
     */
    fun applyContentColor() {
        val colorBean: ColorBean? = configureBean!!.colorBean
        // Uses the same fallback rule as applyAuthorColor, but with the content's captured
        // default.
        if (colorBean == null || colorBean.isDefault) {
            contentView.setTextColor(contentDefaultColors)
        } else {
            contentView.setTextColor(Color.parseColor(colorBean.fontColor))
        }
    }

    /**
     * 更新内容文字大小
     */
    fun updateContentTextSize() {
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, configureBean!!.fontSize.toFloat())
    }

    /**
     * 更新内容字体
     */
    fun updateContentTypeface() {
        contentView.setTypeface(configureBean!!.currentTypeFace())
    }

    /**
     * 更新内容行间距
     */
    fun updateContentLineSpacing() {
        // lineSpace is added in pixels on top of a fixed 1.2 multiplier. For example, lineSpace 4
        // on a 20px line gives about 20*1.2+4 = 28px.
        contentView.setLineSpacing(configureBean!!.lineSpace.toFloat(), 1.2f)
    }
}
