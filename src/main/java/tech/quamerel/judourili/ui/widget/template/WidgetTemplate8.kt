/*
 * Builds a rounded, transparent card view that shows quote text and its author in white over a
 * dark default background, plus optional random, setting and copy icons. Construction inflates the
 * card layout, then inflates a large left-aligned content layout and an author layout into their
 * containers and fills them with sample strings. setWidgetBean records the bean and applies its
 * font, text size, background alpha and icon flags in one pass. The other public methods each
 * change a single setting, and icon visibility depends on the stored bean.
 */
package tech.quamerel.judourili.ui.widget.template

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.blankj.utilcode.util.SizeUtils

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.util.WidgetUtil

class WidgetTemplate8(context: Context) : CardView(context, null, 0) {
    /**
     * All view fields are lateinit and assigned in init, so every method may use them once the
     * constructor has returned.
     */
    private lateinit var bgImage: ImageView
    private lateinit var contentContainer: RelativeLayout
    private lateinit var authorContainer: LinearLayout
    private lateinit var contentText: TextView
    private lateinit var authorText: TextView
    private lateinit var settingIcon: ImageView
    private lateinit var randomIcon: ImageView
    private lateinit var copyIcon: ImageView

    /**
     * Holds the bean from the last setWidgetBean call; while it is null, refreshIconVisibility
     * hides all three icons.
     */
    private var widgetBean: WidgetBean? = null

    init {
        setCardBackgroundColor(Color.TRANSPARENT)
        radius = SizeUtils.dp2px(16f).toFloat()
        elevation = 0f
        View.inflate(context, R.layout.layout_widget_template_8, this).apply {
            bgImage = findViewById(R.id.iv_widget_bg)
            bgImage.setImageResource(R.drawable.bg_widget_default_dark)
            contentContainer = findViewById(R.id.rl_widget_content_container)
            authorContainer = findViewById(R.id.ll_widget_author_container)
            // Content and author text views are looked up in the layouts inflated into the
            // containers, since the card layout provides only the containers.
            contentText = View.inflate(context, R.layout.layout_widget_content_lg_left_system, contentContainer).findViewById(R.id.tv_widget_content)
            contentText.setText(R.string.widget_template_3_content)
            contentText.setTextColor(Color.parseColor("#FFFFFF"))
            authorText = View.inflate(context, R.layout.layout_widget_author_default_system, authorContainer).findViewById(R.id.tv_widget_author)
            authorText.setText(R.string.widget_template_3_author)
            authorText.setTextColor(Color.parseColor("#FFFFFF"))
            authorText.textSize = 14f
            settingIcon = findViewById(R.id.iv_widget_setting)
            randomIcon = findViewById(R.id.iv_widget_random)
            copyIcon = findViewById(R.id.iv_widget_copy)
        }
    }

    fun setBackgroundAlpha(alpha: Int) {
        // Converts a 0–100 percentage to View alpha; for example, 40 gives 0.4f.
        bgImage.alpha = (alpha.toFloat() / 100)
    }

    fun refreshIconVisibility() {
        // Only an explicit true shows an icon; a null bean or a null flag sets GONE, so the icon
        // takes no space.
        if (widgetBean?.elementShowRandom == true) {
            randomIcon.visibility = View.VISIBLE
        } else {
            randomIcon.visibility = View.GONE
        }
        if (widgetBean?.elementShowSetting == true) {
            settingIcon.visibility = View.VISIBLE
        } else {
            settingIcon.visibility = View.GONE
        }
        if (widgetBean?.elementShowCopy == true) {
            copyIcon.visibility = View.VISIBLE
        } else {
            copyIcon.visibility = View.GONE
        }
    }

    fun applyFontFamily(fontIndex: Int) {
        // Loading fonts from resources needs API 26, so below that both views keep their current
        // typeface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            when (fontIndex) {
                1 -> {
                    contentText.typeface = resources.getFont(R.font.siyuansong)
                    authorText.typeface = resources.getFont(R.font.siyuansong)

                }
                2 -> {
                    contentText.typeface = resources.getFont(R.font.wenkai)
                    authorText.typeface = resources.getFont(R.font.wenkai)
                }
                else -> {
                    contentText.typeface = Typeface.DEFAULT
                    authorText.typeface = Typeface.DEFAULT
                }
            }
        }
    }

    fun applyFontSizeAndLines(size: Int) {
        val contentFontSize = size.toFloat()
        // Uses the "lg" key, matching setWidgetBean in this template, so both paths compute max
        // lines the same way.
        val contentMaxLines = WidgetUtil.getMaxLines("lg", contentFontSize)
        contentText.textSize = contentFontSize
        contentText.maxLines = contentMaxLines
    }

    fun setWidgetBean(bean: WidgetBean?) {
        widgetBean = bean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With no else branch, a null bean or an unknown index leaves the existing typeface
            // unchanged.
            when (bean?.fontIndex) {
                1 -> {
                    contentText.typeface = resources.getFont(R.font.siyuansong)
                    authorText.typeface = resources.getFont(R.font.siyuansong)

                }
                2 -> {
                    contentText.typeface = resources.getFont(R.font.wenkai)
                    authorText.typeface = resources.getFont(R.font.wenkai)
                }
            }
        }
        // A null or zero size defaults to 16sp: fontSize 20 gives 20f, and a null size gives 16f.
        val contentFontSize = if (widgetBean?.fontSize == null || widgetBean?.fontSize == 0) 16f else widgetBean?.fontSize!!.toFloat()
        val contentMaxLines = WidgetUtil.getMaxLines("lg", contentFontSize)
        contentText.textSize = contentFontSize
        contentText.maxLines = contentMaxLines
        // Missing alpha means fully opaque, so 100 becomes 1.0f.
        val backgroundAlpha = widgetBean?.backgroundAlpha ?: 100
        setBackgroundAlpha(backgroundAlpha)
        // Called after widgetBean is replaced, so visibility reflects the new bean.
        refreshIconVisibility()
    }
}
