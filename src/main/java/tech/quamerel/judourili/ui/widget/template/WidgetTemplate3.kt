/*
 * Builds a preview card for the "lg" widget layout and restyles it from a WidgetBean. The
 * constructor inflates the template and places the content text and author row into their
 * containers. It then moves the author views so they sit directly in the author row in a set
 * order. Assigning widgetBean pushes size, line limit, theme, opacity, icon visibility and font
 * into those views together. The individual setters adjust one aspect later, and getBitmap
 * captures the card as an image.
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

class WidgetTemplate3(context: Context): CardView(context, null, 0) {
    /**
     * Background picture. Opacity changes apply only here, so text and icons stay fully opaque.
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
     * Every assignment, including null, reapplies all settings. With null, text is 16 sp, the
     * theme is light, opacity is 100 and every icon is hidden.
     */
    var widgetBean: WidgetBean? = null
        set(value) {
            field = value

            // Null or zero falls back to 16, so 20 gives 20f and 0 gives 16f. The line limit is
            // then taken for that size in the "lg" variant.
            val fontSize = widgetBean?.fontSize?.let {
                if (it == 0) {
                    16f
                } else {
                    it.toFloat()
                }
            } ?: 16f
            val maxLines = WidgetUtil.getMaxLines("lg", fontSize)
            contentText.textSize = fontSize
            contentText.maxLines = maxLines

            val themeIndex = widgetBean?.themeIndex ?: 0
            applyTheme(themeIndex)

            val backgroundAlpha = widgetBean?.backgroundAlpha ?: 100
            setBackgroundAlpha(backgroundAlpha)

            // Reads widgetBean, so it has to follow the field assignment above.
            updateElementVisibility()

            // getFont exists only from API 26, so earlier devices keep the layout font. Indexes
            // other than 1 and 2 leave the current typeface untouched here, unlike applyFontType,
            // which resets it to the default.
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
        // Clear background, 16 dp corners and no elevation, so the background image alone shapes
        // the card's appearance.
        setCardBackgroundColor(Color.TRANSPARENT)
        radius = SizeUtils.dp2px(16f).toFloat()
        elevation = 0f

        // Inflating into this card attaches the template and returns the card, and the lookups
        // below search the card's tree.
        val parentView = inflate(context, R.layout.layout_widget_template_3, this)
        val containerLayout = parentView.findViewById<RelativeLayout>(R.id.rl_widget_container)
        // Makes the container take the card's full height.
        containerLayout.layoutParams = containerLayout.layoutParams.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        bgImage = parentView.findViewById(R.id.iv_widget_bg)
        contentContainer = parentView.findViewById(R.id.rl_widget_content_container)
        authorContainer = parentView.findViewById(R.id.ll_widget_author_container)

        // The content layout is added to the content container, and the text gets sample content
        // from resources.
        inflate(context, R.layout.layout_widget_content_lg_left_system, contentContainer).apply {
            contentText = this.findViewById(R.id.tv_widget_content)
            contentText.setText(R.string.widget_template_3_content)
        }

        // This author layout serves only as a source of views; they are pulled out into the row
        // below.
        inflate(context, R.layout.layout_widget_author_lg_system, authorContainer).apply {
            authorPrefix = this.findViewById(R.id.tv_widget_author_prefix)
            authorText = this.findViewById(R.id.tv_widget_author)
            settingIcon = this.findViewById(R.id.iv_widget_setting)
            randomIcon = this.findViewById(R.id.iv_widget_random)
            copyIcon = this.findViewById(R.id.iv_widget_copy)
            likeIcon = this.findViewById(R.id.iv_widget_like)
        }

        // Empties the row; the captured views still belong to the detached inflated layout. A view
        // that already has a parent cannot be added to another group, so each view is detached
        // before addView, and the adding order fixes the row order.
        authorContainer.removeAllViews()
        authorText.setText(R.string.widget_template_3_author)
        (authorPrefix.parent as ViewGroup).removeView(authorPrefix)
        authorContainer.addView(authorPrefix)
        (authorText.parent as ViewGroup).removeView(authorText)
        authorContainer.addView(authorText)
        (settingIcon.parent as ViewGroup).removeView(settingIcon)
        authorContainer.addView(settingIcon)
        // 图标顺序：设置、复制、刷新、喜爱
        (copyIcon.parent as ViewGroup).removeView(copyIcon)
        authorContainer.addView(copyIcon)
        (randomIcon.parent as ViewGroup).removeView(randomIcon)
        authorContainer.addView(randomIcon)
        (likeIcon.parent as ViewGroup).removeView(likeIcon)
        authorContainer.addView(likeIcon)
    }

    /**
     * Maps a percentage to 0..1: 100 gives 1.0, 45 gives 0.45 and 0 makes the background
     * invisible.
     */
    fun setBackgroundAlpha(alpha: Int) {
        bgImage.alpha = alpha.toFloat() / 100
    }

    /**
     * Hidden icons use GONE, so they take no room in the author row. Anything but an explicit
     * true, including a null bean, hides the icon.
     */
    fun updateElementVisibility() {
        randomIcon.visibility = if (widgetBean?.elementShowRandom == true) View.VISIBLE else View.GONE
        settingIcon.visibility = if (widgetBean?.elementShowSetting == true) View.VISIBLE else View.GONE
        copyIcon.visibility = if (widgetBean?.elementShowCopy == true) View.VISIBLE else View.GONE
        likeIcon.visibility = if (widgetBean?.elementShowLike == true) View.VISIBLE else View.GONE
    }

    /**
     * Uses the same mapping as the widgetBean setter, except that unmatched indexes reset all
     * three texts to Typeface.DEFAULT. Below API 26 it does nothing.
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
     * Applies the size as passed, without the zero fallback of the widgetBean setter, and
     * refreshes the line limit to match.
     */
    fun setFontSize(fontSize: Int) {
        val maxLines = WidgetUtil.getMaxLines("lg", fontSize.toFloat())
        contentText.textSize = fontSize.toFloat()
        contentText.maxLines = maxLines
    }

    /**
     * Only index 1 selects the dark look with white text; 0 and every other value select the light
     * look with black text. The like icon changes drawable instead of being tinted, while the
     * other icons are tinted with the text colour.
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
     * The bitmap uses the scaled size: a measured 400 by 200 view at scale 0.5 gives 200 by 100.
     * The canvas is scaled to match, so the whole view fits. The view must already be measured,
     * because createBitmap throws for a zero width or height.
     */
    fun getBitmap(): Bitmap? {
        val b = Bitmap.createBitmap(
            (measuredWidth * scaleX).toInt(),
            (measuredHeight * scaleY).toInt(),
            Bitmap.Config.ARGB_8888
        )
        val c = Canvas(b)
        c.scale(scaleX, scaleY)
        draw(c)
        return b
    }
}
