/*
 * Builds a preview card for the "md" widget layout and restyles it from a WidgetBean. The
 * constructor inflates the template and places the content text and author row into their
 * containers. It then reparents the author views so they sit directly in the author row in a fixed
 * order. Assigning widgetBean applies font size and line limit, theme colours, background opacity,
 * icon visibility and font in one pass. The public setters change one setting at a time, and
 * bitmap renders the current state into an image.
 */
package tech.quamerel.judourili.ui.widget.template

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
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

class WidgetTemplate2(context: Context): CardView(context, null, 0) {
    /**
     * Background picture. setBackgroundAlpha changes its alpha rather than the card's, so text and
     * icons keep full opacity.
     */
    private var bgImage: ImageView
    private var contentContainer: RelativeLayout
    private var authorContainer: LinearLayout
    private var contentText: TextView
    private var authorPrefix: TextView
    private var authorText: TextView
    private var settingIcon: ImageView
    private var randomIcon: ImageView
    private var copyIcon: ImageView
    private var likeIcon: ImageView

    /**
     * Any assignment, null included, reapplies every setting. For null, text is 14 sp, the theme
     * is light, opacity is 100 and all four icons are hidden.
     */
    var widgetBean: WidgetBean? = null
        set(value) {
            field = value

            // A missing or zero size falls back to 14, so 18 gives 18f and 0 gives 14f. The line
            // limit is then looked up for this size in the "md" variant.
            val fontSize = widgetBean?.fontSize?.let {
                if (it == 0) {
                    14f
                } else {
                    it.toFloat()
                }
            } ?: 14f
            val maxLines = WidgetUtil.getMaxLines("md", fontSize)
            contentText.textSize = fontSize
            contentText.maxLines = maxLines

            val themeIndex = widgetBean?.themeIndex ?: 0
            applyTheme(themeIndex)

            val backgroundAlpha = widgetBean?.backgroundAlpha ?: 100
            setBackgroundAlpha(backgroundAlpha)

            // Reads widgetBean, so it must run after field is assigned above.
            updateElementVisibility()

            // Resources.getFont needs API 26, so older devices keep the layout's typeface. Only
            // indexes 1 and 2 change the font here; any other index leaves the current typeface,
            // whereas applyFontType resets it to the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                when (widgetBean?.fontIndex) {
                    1 -> {
                        contentText.typeface = resources.getFont(R.font.siyuansong)
                        authorText.typeface = resources.getFont(R.font.siyuansong)
                        authorPrefix.typeface = resources.getFont(R.font.siyuansong)
                    }
                    2 -> {
                        contentText.typeface = resources.getFont(R.font.wenkai)
                        authorText.typeface = resources.getFont(R.font.wenkai)
                        authorPrefix.typeface = resources.getFont(R.font.wenkai)
                    }
                }
            }
        }

    init {
        // A transparent, shadowless card with 16 dp corners, so only the background image inside
        // gives the preview its look.
        setCardBackgroundColor(Color.TRANSPARENT)
        radius = SizeUtils.dp2px(16f).toFloat()
        elevation = 0f

        // Inflating with this card as root attaches the template to the card and returns the card,
        // so the lookups below search the card's tree.
        val parentView = inflate(context, R.layout.layout_widget_template_2, this)
        val containerLayout = parentView.findViewById<RelativeLayout>(R.id.rl_widget_container)
        // Forces the container to fill the card's height.
        containerLayout.layoutParams = containerLayout.layoutParams.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        bgImage = parentView.findViewById(R.id.iv_widget_bg)
        contentContainer = parentView.findViewById(R.id.rl_widget_content_container)
        authorContainer = parentView.findViewById(R.id.ll_widget_author_container)

        // The content layout is attached to the content container, and the text gets sample
        // content from resources.
        inflate(context, R.layout.layout_widget_content_md_left_system, contentContainer).apply {
            contentText = this.findViewById(R.id.tv_widget_content)
            contentText.setText(R.string.widget_template_2_content)
        }

        // The author layout is inflated only to obtain its views, which are moved out right below.
        inflate(context, R.layout.layout_widget_author_md_system, authorContainer).apply {
            authorPrefix = this.findViewById(R.id.tv_widget_author_prefix)
            authorText = this.findViewById(R.id.tv_widget_author)
            settingIcon = this.findViewById(R.id.iv_widget_setting)
            randomIcon = this.findViewById(R.id.iv_widget_random)
            copyIcon = this.findViewById(R.id.iv_widget_copy)
            likeIcon = this.findViewById(R.id.iv_widget_like)
        }

        // Clears the inflated author layout from the row. The captured views keep their old parent
        // inside that detached layout, and a view that already has a parent cannot be added
        // elsewhere. Each view is therefore removed from its parent before addView. The adding
        // order sets the row order: prefix, author, setting, copy, random, like.
        authorContainer.removeAllViews()
        authorText.setText(R.string.widget_template_2_author)
        (authorPrefix.parent as ViewGroup).removeView(authorPrefix)
        authorContainer.addView(authorPrefix)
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

    /**
     * Takes a percentage: 100 gives 1.0 (opaque), 60 gives 0.6 and 0 hides the background.
     */
    fun setBackgroundAlpha(alpha: Int) {
        bgImage.alpha = alpha.toFloat() / 100
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden icons give up their space in the author row. A
     * null bean, or a flag that is not true, hides the icon.
     */
    fun updateElementVisibility() {
        randomIcon.visibility = if (widgetBean?.elementShowRandom == true) View.VISIBLE else View.GONE
        settingIcon.visibility = if (widgetBean?.elementShowSetting == true) View.VISIBLE else View.GONE
        copyIcon.visibility = if (widgetBean?.elementShowCopy == true) View.VISIBLE else View.GONE
        likeIcon.visibility = if (widgetBean?.elementShowLike == true) View.VISIBLE else View.GONE
    }

    /**
     * Makes the same font choice as the widgetBean setter, but any index other than 1 or 2 returns
     * to Typeface.DEFAULT. Below API 26 nothing changes.
     */
    fun applyFontType(fontIndex: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            when(fontIndex) {
                1 -> {
                    contentText.typeface = resources.getFont(R.font.siyuansong)
                    authorText.typeface = resources.getFont(R.font.siyuansong)
                    authorPrefix.typeface = resources.getFont(R.font.siyuansong)
                }
                2 -> {
                    contentText.typeface = resources.getFont(R.font.wenkai)
                    authorText.typeface = resources.getFont(R.font.wenkai)
                    authorPrefix.typeface = resources.getFont(R.font.wenkai)
                }
                else -> {
                    contentText.typeface = Typeface.DEFAULT
                    authorText.typeface = Typeface.DEFAULT
                    authorPrefix.typeface = Typeface.DEFAULT
                }
            }
        }

    }

    /**
     * Uses the size exactly as given, with none of the zero fallback in the widgetBean setter, and
     * recomputes the line limit for it.
     */
    fun setFontSize(fontSize: Int) {
        val maxLines = WidgetUtil.getMaxLines("md", fontSize.toFloat())
        contentText.textSize = fontSize.toFloat()
        contentText.maxLines = maxLines
    }

    /**
     * Index 1 is the dark theme with white text; every other value, including unknown ones, gives
     * the light theme with black text. The like icon swaps its drawable instead of being tinted,
     * so it keeps its own colours.
     */
    fun applyTheme(themeIndex: Int) {
        val fontColor: Int
        if (themeIndex == 1) {
            fontColor = Color.parseColor("#FFFFFF")
            bgImage.setImageResource(R.drawable.bg_widget_default_dark)
            likeIcon.setImageResource(R.drawable.ic_widget_like_dark)
        } else {
            fontColor = Color.parseColor("#000000")
            bgImage.setImageResource(R.drawable.bg_widget_default_light)
            likeIcon.setImageResource(R.drawable.ic_widget_like_light)
        }
        contentText.setTextColor(fontColor)
        authorText.setTextColor(fontColor)
        authorPrefix.setTextColor(fontColor)
        settingIcon.setColorFilter(fontColor)
        copyIcon.setColorFilter(fontColor)
        randomIcon.setColorFilter(fontColor)
    }

    /**
     * Renders the card at its scaled size: measured 300 by 150 at scale 0.5 gives a 150 by 75
     * bitmap. Scaling the canvas by the same factor makes draw fit the whole view. The view must
     * be measured first, because createBitmap throws when the width or height is 0.
     */
    val bitmap: Bitmap?
        get() {
            val bitmap = Bitmap.createBitmap(
                (measuredWidth * scaleX).toInt(),
                (measuredHeight * scaleY).toInt(),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            canvas.scale(scaleX, scaleY)
            draw(canvas)
            return bitmap
        }
}
