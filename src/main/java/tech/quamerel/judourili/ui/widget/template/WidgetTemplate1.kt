/*
 * Renders the preview for the first small widget template: a background image, a quote text, and a
 * footer row holding the author and action icons. The constructor inflates the base layout,
 * inflates the content and footer layouts into their containers, then moves the footer views
 * directly into authorContainer in a fixed order. setWidgetBean applies a whole WidgetBean at
 * once. The single-aspect setters (alpha, visibility, font style, size, theme) update one property
 * at a time during editing. getBitmap draws the current view into a bitmap and needs a prior
 * measure pass.
 */
package tech.quamerel.judourili.ui.widget.template

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.util.WidgetUtil

class WidgetTemplate1 constructor(context: Context) : CardView(context, null, 0) {
    private var widgetBean: WidgetBean? = null

    private lateinit var backgroundImage: ImageView
    private lateinit var contentContainer: RelativeLayout
    private lateinit var authorContainer: LinearLayout
    private lateinit var contentText: TextView

    private lateinit var authorPrefixText: TextView
    private lateinit var authorText: TextView
    private lateinit var settingIcon: ImageView
    private lateinit var randomIcon: ImageView
    private lateinit var copyIcon: ImageView

    private lateinit var likeIcon: ImageView

    init {
        // The card itself is transparent with 16dp corners and no shadow, so only the inflated
        // background image gives it color.
        setCardBackgroundColor(Color.TRANSPARENT)
        radius = SizeUtils.dp2px(16f).toFloat()
        elevation = 0f
        // Passing this as root attaches the layout and returns the card itself, so the lookups
        // below search the card's descendants.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_widget_template_1, this)
        val rootContainer = view.findViewById<RelativeLayout>(R.id.rl_widget_container)
        val rootLayoutParams = rootContainer.layoutParams
        // Forces the root container to fill the card, whatever size the layout XML gives it.
        rootLayoutParams.width = LayoutParams.MATCH_PARENT
        rootLayoutParams.height = LayoutParams.MATCH_PARENT
        rootContainer.layoutParams = rootLayoutParams

        backgroundImage = view.findViewById(R.id.iv_widget_bg)
        contentContainer = view.findViewById(R.id.rl_widget_content_container)
        authorContainer = view.findViewById(R.id.ll_widget_author_container)
        // 内容视图
        val contentView = LayoutInflater.from(context).inflate(R.layout.layout_widget_content_sm_left_system, contentContainer)
        contentText = contentView.findViewById(R.id.tv_widget_content)
        contentText.setText(R.string.widget_template_1_content)
        // 作者 底部区域视图
        val authorView = LayoutInflater.from(context).inflate(R.layout.layout_widget_author_sm_system, authorContainer)
        authorPrefixText = authorView.findViewById(R.id.tv_widget_author_prefix)
        authorText = authorView.findViewById(R.id.tv_widget_author)
        settingIcon = authorView.findViewById(R.id.iv_widget_setting)
        randomIcon = authorView.findViewById(R.id.iv_widget_random)
        copyIcon = authorView.findViewById(R.id.iv_widget_copy)
        likeIcon = authorView.findViewById(R.id.iv_widget_like)
        // This removes the inflated footer layout from authorContainer. Each saved view must then
        // be detached from its old parent before being re-added, because a view that still has a
        // parent cannot be added elsewhere. The final order is prefix, author, setting, copy,
        // random, like.
        authorContainer.removeAllViews()
        authorText.setText(R.string.widget_template_1_author)
        (authorPrefixText.parent as ViewGroup).removeView(authorPrefixText)
        authorContainer.addView(authorPrefixText)
        (authorText.parent as ViewGroup).removeView(authorText)
        authorContainer.addView(authorText)
        (settingIcon.parent as ViewGroup).removeView(settingIcon)
        authorContainer.addView(settingIcon)
        (copyIcon.parent as ViewGroup).removeView(copyIcon)
        authorContainer.addView(copyIcon)
        (randomIcon.parent as ViewGroup).removeView(randomIcon)
        authorContainer.addView(randomIcon)
        (likeIcon.parent as ViewGroup).removeView(likeIcon)
        authorContainer.addView(likeIcon)
    }

    fun setBackgroundAlpha(alpha: Int) {
        // Alpha is a percentage. For example, 60 becomes 0.6. Only the background image fades; the
        // text and icons stay opaque.
        val alphaValue = alpha.toFloat() / 100
        backgroundImage.alpha = alphaValue
    }

    fun updateElementVisibility() {
        // Reads the cached bean, so a null bean hides all four icons.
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
        if (widgetBean?.elementShowLike == true) {
            likeIcon.visibility = View.VISIBLE
        } else {
            likeIcon.visibility = View.GONE
        }
    }

    /**
     * Style 1 selects siyuansong, 2 selects wenkai, and anything else selects the default
     * typeface. Below API 26 nothing changes, because Resources.getFont needs Android O.
     */
    fun applyFontStyle(style: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            when (style) {
                1 -> {
                    contentText.typeface = this.resources.getFont(R.font.siyuansong)
                    authorText.typeface = this.resources.getFont(R.font.siyuansong)
                    authorPrefixText.typeface = this.resources.getFont(R.font.siyuansong)
                }
                2 -> {
                    contentText.typeface = this.resources.getFont(R.font.wenkai)
                    authorText.typeface = this.resources.getFont(R.font.wenkai)
                    authorPrefixText.typeface = this.resources.getFont(R.font.wenkai)
                }
                else -> {
                    contentText.typeface = Typeface.DEFAULT
                    authorText.typeface = Typeface.DEFAULT
                    authorPrefixText.typeface = Typeface.DEFAULT
                }
            }
        }
    }

    fun setFontSize(size: Int) {
        val s = size.toFloat()
        // The maximum line count comes from WidgetUtil for the "sm" size at this text size, so the
        // quote stays within the small widget's height.
        val lines = WidgetUtil.getMaxLines("sm", s)
        contentText.textSize = s
        contentText.maxLines = lines
    }

    fun setThemeColor(index: Int) {
        var color = 0
        // Index 1 pairs the dark background with white foreground; any other index pairs the light
        // background with black. The like icon is never tinted.
        if (index == 1) { // 背景偏深色主题
            color = Color.parseColor("#FFFFFF")
            backgroundImage.setImageResource(R.drawable.bg_widget_default_dark)
        } else {
            color = Color.parseColor("#000000")
            backgroundImage.setImageResource(R.drawable.bg_widget_default_light)
        }
        contentText.setTextColor(color)
        authorText.setTextColor(color)
        authorPrefixText.setTextColor(color)
        settingIcon.setColorFilter(color)
        copyIcon.setColorFilter(color)
        randomIcon.setColorFilter(color)
    }

    fun getBitmap(): Bitmap? {
        // Measured size is multiplied by the current scale, and the canvas is scaled to match. For
        // example, a 400x200 view at scale 0.5 gives a 200x100 bitmap. An unmeasured view has zero
        // size, and createBitmap throws on zero dimensions.
        val w = (measuredWidth * scaleX).toInt()
        val h = (measuredHeight * scaleY).toInt()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(scaleX, scaleY)
        draw(canvas)
        return bitmap
    }

    fun setWidgetBean(wb: WidgetBean?) {
        widgetBean = wb
        // A missing font size, or a size of 0, falls back to 12.
        val size = widgetBean?.fontSize?.takeIf { it != 0 }?.toFloat() ?: 12f
        val lines = WidgetUtil.getMaxLines("sm", size)
        contentText.textSize = size
        contentText.maxLines = lines
        // Missing values default to the light theme (0) and a fully opaque background (100).
        setThemeColor(widgetBean?.themeIndex ?: 0)
        setBackgroundAlpha(widgetBean?.backgroundAlpha ?: 100)
        updateElementVisibility()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Unlike applyFontStyle, there is no else branch here, so a fontIndex of 0 or null
            // keeps whatever typeface is already set.
            when (widgetBean?.fontIndex) {
                1 -> {
                    contentText.typeface = this.resources.getFont(R.font.siyuansong)
                    authorText.typeface = this.resources.getFont(R.font.siyuansong)
                    authorPrefixText.typeface = this.resources.getFont(R.font.siyuansong)
                }
                2 -> {
                    contentText.typeface = this.resources.getFont(R.font.wenkai)
                    authorText.typeface = this.resources.getFont(R.font.wenkai)
                    authorPrefixText.typeface = this.resources.getFont(R.font.wenkai)
                }
            }
        }
    }
}
