/*
 * Builds a rounded, transparent card view that shows quote text and its author in white over a
 * dark default background image, with optional random, setting and copy icons. The constructor
 * inflates the card layout, then inflates separate content and author layouts into their
 * containers and fills them with sample strings. setWidgetBean stores the bean and pushes its
 * font, text size, background alpha and icon flags onto those views. The other public methods
 * change one of these settings on its own. Icon visibility reads the stored bean, so it follows
 * whichever bean was set last.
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

class WidgetTemplate7(context: Context) : CardView(context, null, 0) {
    /**
     * Every view field is lateinit and assigned in init, so all methods can rely on them once
     * construction has finished.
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
     * Last bean given to setWidgetBean; it stays null until then, so refreshIconVisibility called
     * earlier hides all three icons.
     */
    private var widgetBean: WidgetBean? = null

    init {
        setCardBackgroundColor(Color.TRANSPARENT)
        radius = SizeUtils.dp2px(16f).toFloat()
        elevation = 0f
        View.inflate(context, R.layout.layout_widget_template_7, this).apply {
            bgImage = findViewById(R.id.iv_widget_bg)
            bgImage.setImageResource(R.drawable.bg_widget_default_dark)
            contentContainer = findViewById(R.id.rl_widget_content_container)
            authorContainer = findViewById(R.id.ll_widget_author_container)
            // The text views are found in the layouts inflated into the containers, because the
            // card layout only supplies the empty containers.
            contentText = View.inflate(context, R.layout.layout_widget_content_md_left_system, contentContainer).findViewById(R.id.tv_widget_content)
            contentText.setText(R.string.widget_template_2_content)
            contentText.setTextColor(Color.parseColor("#FFFFFF"))
            authorText = View.inflate(context, R.layout.layout_widget_author_default_system, authorContainer).findViewById(R.id.tv_widget_author)
            authorText.setText(R.string.widget_template_2_author)
            authorText.setTextColor(Color.parseColor("#FFFFFF"))
            authorText.textSize = 13f
            settingIcon = findViewById(R.id.iv_widget_setting)
            randomIcon = findViewById(R.id.iv_widget_random)
            copyIcon = findViewById(R.id.iv_widget_copy)
        }
    }

    fun setBackgroundAlpha(alpha: Int) {
        // Turns a 0–100 percentage into View alpha; for example, 60 becomes 0.6f and 100 becomes
        // 1.0f.
        bgImage.alpha = (alpha.toFloat() / 100)
    }

    fun refreshIconVisibility() {
        // A flag must be exactly true to show its icon, so a null bean or a null flag gives GONE,
        // which also releases the icon's layout space.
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
        // Resources.getFont needs API 26, so on older devices both views keep whatever typeface
        // they already had.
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
        // Max lines come from WidgetUtil under the "lg" key here, while setWidgetBean uses the
        // "md" key for the same text view.
        val contentMaxLines = WidgetUtil.getMaxLines("lg", contentFontSize)
        contentText.textSize = contentFontSize
        contentText.maxLines = contentMaxLines
    }

    fun setWidgetBean(bean: WidgetBean?) {
        widgetBean = bean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // There is no else branch, so a null bean or any index other than 1 or 2 leaves the
            // current typeface in place instead of resetting it.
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
        // A null or zero size falls back to 14sp: fontSize 18 gives 18f, and fontSize 0 gives 14f.
        val contentFontSize = if (widgetBean?.fontSize == null || widgetBean?.fontSize == 0) 14f else widgetBean?.fontSize!!.toFloat()
        val contentMaxLines = WidgetUtil.getMaxLines("md", contentFontSize)
        contentText.textSize = contentFontSize
        contentText.maxLines = contentMaxLines
        // A null bean or a null alpha means fully opaque, so 100 maps to 1.0f.
        val backgroundAlpha = widgetBean?.backgroundAlpha ?: 100
        setBackgroundAlpha(backgroundAlpha)
        // Runs after widgetBean is replaced, so the icons follow the new bean's flags.
        refreshIconVisibility()
    }
}
