/*
 * Renders a rounded card that previews a quote with its author row, restyled from a WidgetBean.
 * Assigning widgetBean applies everything in one pass: padding, alignment, typeface, text size,
 * colours, background, background alpha and icon visibility. The public setters and apply*Option
 * methods then change one aspect at a time, and the option methods do nothing until a bean with a
 * non-empty list is set. The alignment fields and the lazily built gradient drawable are shared
 * state across these calls, and getBitmap captures whatever the card currently shows.
 */
package tech.quamerel.judourili.ui.widget.template

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.WidgetUtil

/**
 * 模板6
 */
class WidgetTemplate6(context: Context) : CardView(context, null, 0) {

    /**
     * Every background type draws into this view, behind the content, so background alpha affects
     * only it and never the text.
     */
    private lateinit var backgroundImage: ImageView
    private var gradientDrawable: GradientDrawable? = null

    /**
     * Built once and reused, so each gradient background overwrites the orientation and colours of
     * the same instance.
     */
    private fun getGradientDrawable(): GradientDrawable {
        if (gradientDrawable == null) {
            gradientDrawable = GradientDrawable()
            gradientDrawable?.gradientType = GradientDrawable.LINEAR_GRADIENT
        }
        return gradientDrawable!!
    }

    private fun applyBackground(
        type: String?, imageUrl: String?, color: String?,
        direction: String?, fromColor: String?, toColor: String?
    ) {
        // A null or unrecognised type leaves the current background untouched.
        when (type) {
            "image" -> {
                // With no network the load is skipped and whatever the view showed before stays
                // visible.
                if (NetworkUtils2.isNetworkAvailable(context)) {
                    Glide.with(context).load(imageUrl)
                        .into(backgroundImage)
                }
            }
            "color" -> {
                // Clearing the image drawable is needed because it is painted over the background
                // colour and would hide it.
                backgroundImage.setImageResource(0)
                backgroundImage.setBackgroundColor(Color.parseColor(color ?: "#FFFFFF"))
            }
            "gradient" -> {
                // Each key names the side the gradient ends at, e.g. "to_b" runs top to bottom;
                // null or any other key falls back to top-right to bottom-left.
                when (direction) {
                    "to_b" -> getGradientDrawable().orientation = GradientDrawable.Orientation.TOP_BOTTOM
                    "to_t" -> getGradientDrawable().orientation = GradientDrawable.Orientation.BOTTOM_TOP
                    "to_l" -> getGradientDrawable().orientation = GradientDrawable.Orientation.RIGHT_LEFT
                    "to_r" -> getGradientDrawable().orientation = GradientDrawable.Orientation.LEFT_RIGHT
                    "to_br" -> getGradientDrawable().orientation = GradientDrawable.Orientation.TL_BR
                    "to_tr" -> getGradientDrawable().orientation = GradientDrawable.Orientation.BL_TR
                    "to_tl" -> getGradientDrawable().orientation = GradientDrawable.Orientation.BR_TL
                    else -> getGradientDrawable().orientation = GradientDrawable.Orientation.TR_BL
                }
                // A missing end defaults to white, e.g. fromColor "#FF0000" with null toColor
                // gives red fading to white; a malformed string makes parseColor throw.
                getGradientDrawable().colors = intArrayOf(
                    Color.parseColor(fromColor ?: "#FFFFFF"),
                    Color.parseColor(toColor ?: "#FFFFFF")
                )
                backgroundImage.setImageResource(0)
                backgroundImage.background = getGradientDrawable()
            }
            "custom_image" -> {
                // The bitmap comes from the current bean, not from the arguments; a null bean or
                // image changes nothing.
                widgetBean?.customImage?.let {
                    backgroundImage.setImageBitmap(it)
                }
            }
        }
    }

    private lateinit var widgetContainer: RelativeLayout

    /**
     * Kept so setTextGravity and setVerticalAlign can skip work when the requested alignment is
     * already applied.
     */
    private var verticalGravity = Gravity.CENTER_VERTICAL
    private var horizontalGravity = Gravity.START

    private lateinit var contentContainer: RelativeLayout
    private lateinit var authorContainer: LinearLayout

    private lateinit var contentText: TextView
    private lateinit var authorText: TextView
    private lateinit var authorPrefix: TextView
    private lateinit var settingIcon: ImageView
    private lateinit var randomIcon: ImageView
    private lateinit var copyIcon: ImageView
    private lateinit var likeIcon: ImageView

    /**
     * index must lie inside backgroundOptions or the list lookup throws; a null bean or an empty
     * list returns early.
     */
    fun applyBackgroundOption(index: Int) {
        val options = widgetBean?.backgroundOptions ?: return
        if (options.isEmpty()) return
        val opt = options[index]
        applyBackground(
            opt.backgroundType, opt.backgroundImageUrl, opt.backgroundColor,
            opt.gradientDirection, opt.gradientFromColor, opt.gradientToColor
        )
    }

    /**
     * alpha is a percentage, e.g. 40 becomes 0.4f; values outside 0 to 100 are not clamped here.
     */
    fun setBackgroundAlpha(alpha: Int) {
        backgroundImage.alpha = alpha.toFloat() / 100
    }

    /**
     * Tints the three text views and the setting, copy and random icons; the like icon keeps its
     * own colours. A null textColor falls back to black.
     */
    fun applyTextColorOption(index: Int) {
        val options = widgetBean?.textColorOptions ?: return
        if (options.isEmpty()) return
        val colorStr = options[index].textColor
        val color = Color.parseColor(colorStr ?: "#000000")
        contentText.setTextColor(color)
        authorText.setTextColor(color)
        authorPrefix.setTextColor(color)
        settingIcon.setColorFilter(color)
        copyIcon.setColorFilter(color)
        randomIcon.setColorFilter(color)
    }

    /**
     * Each flag must be exactly true to show its icon; a null bean or a null flag hides it.
     */
    fun updateElementVisibility() {
        if (widgetBean?.elementShowRandom == true) randomIcon.visibility = VISIBLE else randomIcon.visibility = GONE
        if (widgetBean?.elementShowSetting == true) settingIcon.visibility = VISIBLE else settingIcon.visibility = GONE
        if (widgetBean?.elementShowCopy == true) copyIcon.visibility = VISIBLE else copyIcon.visibility = GONE
        if (widgetBean?.elementShowLike == true) likeIcon.visibility = VISIBLE else likeIcon.visibility = GONE
    }

    fun setFontIndex(fontIndex: Int) {
        // Resources.getFont needs API 26, so on older devices the typeface is left as it is; index
        // 0 or any unknown index restores the default typeface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            when (fontIndex) {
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
     * The order matters only for the alignment fields, which must be set before they are pushed to
     * the views further down.
     */
    var widgetBean: WidgetBean? = null
        set(value) {
            field = value
            // Zero or missing padding both become 16 dp, e.g. paddingTop 0 gives 16 and 24 stays
            // 24; the same rule holds for all four sides.
            val paddingTop = when (field?.paddingTop ?: 16) {
                0 -> 16
                else -> field?.paddingTop ?: 16
            }
            val paddingBottom = when (field?.paddingBottom ?: 16) {
                0 -> 16
                else -> field?.paddingBottom ?: 16
            }
            val paddingLeft = when (field?.paddingLeft ?: 16) {
                0 -> 16
                else -> field?.paddingLeft ?: 16
            }
            val paddingRight = when (field?.paddingRight ?: 16) {
                0 -> 16
                else -> field?.paddingRight ?: 16
            }
            verticalGravity = when (field?.textVerticalAlign) {
                "top" -> Gravity.TOP
                "bottom" -> Gravity.BOTTOM
                else -> Gravity.CENTER_VERTICAL
            }
            horizontalGravity = when (field?.textAlign) {
                "right" -> Gravity.END
                "center" -> Gravity.CENTER_HORIZONTAL
                else -> Gravity.START
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // There is no else branch, so an index other than 1 or 2 keeps the current
                // typeface instead of resetting it.
                when (field?.fontIndex) {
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

            // A zero or missing size becomes 16sp, and the line limit is derived from that size
            // for the "lg" layout.
            val fontSize = field?.fontSize?.takeIf { it != 0 }?.toFloat() ?: 16f
            val maxLines = WidgetUtil.getMaxLines("lg", fontSize)
            contentText.textSize = fontSize
            contentText.maxLines = maxLines
            // Vertical alignment goes on the container, which positions the text block; horizontal
            // alignment goes on the text itself.
            contentContainer.gravity = verticalGravity
            contentText.gravity = horizontalGravity
            // Parsed before any view changes, so a malformed colour throws before padding and
            // background are applied.
            val textColor = Color.parseColor(field?.textColor ?: "#000000")


            // Bean padding is in dp and converted to pixels here.
            widgetContainer.setPadding(
                SizeUtils.dp2px(paddingLeft.toFloat()),
                SizeUtils.dp2px(paddingTop.toFloat()),
                SizeUtils.dp2px(paddingRight.toFloat()),
                SizeUtils.dp2px(paddingBottom.toFloat())
            )

            applyBackground(
                field?.backgroundType, field?.backgroundImageUrl, field?.backgroundColor,
                field?.gradientDirection, field?.gradientFromColor, field?.gradientToColor
            )

            contentText.setTextColor(textColor)
            authorText.setTextColor(textColor)
            authorPrefix.setTextColor(textColor)
            settingIcon.setColorFilter(textColor)
            copyIcon.setColorFilter(textColor)
            randomIcon.setColorFilter(textColor)

            // A missing alpha means 100, a fully opaque background.
            setBackgroundAlpha(field?.backgroundAlpha ?: 100)

            updateElementVisibility()
        }

    init {
        // Transparent card colour and zero elevation leave the background image as the only
        // visible fill inside the 16 dp rounded corners.
        setCardBackgroundColor(Color.TRANSPARENT)
        radius = SizeUtils.dp2px(16f).toFloat()
        elevation = 0f
        val rootView = inflate(context, R.layout.layout_widget_template_6, this)
        val rootContainer = rootView.findViewById<RelativeLayout>(R.id.rl_widget_root_container)
        val layoutParams = rootContainer.layoutParams
        // Forces the inflated root to fill the card's height regardless of the layout file.
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        rootContainer.layoutParams = layoutParams
        widgetContainer = rootView.findViewById(R.id.rl_widget_container)
        backgroundImage = rootView.findViewById(R.id.iv_widget_bg)

        contentContainer = rootView.findViewById(R.id.rl_widget_content_container)
        authorContainer = rootView.findViewById(R.id.ll_widget_author_container)

        // Inflating with a root attaches the layout and returns that root, so the lookup searches
        // the content container.
        val contentView = inflate(context, R.layout.layout_widget_content_lg_left_system, contentContainer)
        contentText = contentView.findViewById(R.id.tv_widget_content)
        contentText.setText(R.string.widget_template_3_content)

        val authorView = inflate(context, R.layout.layout_widget_author_lg_system, authorContainer)

        authorPrefix = authorView.findViewById(R.id.tv_widget_author_prefix)
        authorText = authorView.findViewById(R.id.tv_widget_author)
        settingIcon = authorView.findViewById(R.id.iv_widget_setting)
        randomIcon = authorView.findViewById(R.id.iv_widget_random)
        copyIcon = authorView.findViewById(R.id.iv_widget_copy)
        likeIcon = authorView.findViewById(R.id.iv_widget_like)
        // Rebuild the author row directly in the container, in display order
        authorContainer.removeAllViews()
        authorText.setText(R.string.widget_template_3_author)
        (authorPrefix.parent as ViewGroup).removeView(authorPrefix)
        // Each view is detached from its inflated parent first, since addView throws when the
        // child still has a parent.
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
     * Maps 0, 1 and 2 to start, center and end, with anything else treated as start; widgetBean is
     * not updated.
     */
    fun setTextGravity(align: Int) {
        val newGravity = when (align) {
            0 -> Gravity.START
            1 -> Gravity.CENTER_HORIZONTAL
            2 -> Gravity.END
            else -> Gravity.START
        }
        if (horizontalGravity != newGravity) {
            horizontalGravity = newGravity
            contentText.gravity = horizontalGravity
        }
    }

    /**
     * The bitmap matches the on-screen size, e.g. a 300x150 measured view at scale 0.5 gives a
     * 150x75 bitmap drawn through a canvas scaled by 0.5. Before measurement the width or height
     * is 0 and createBitmap throws.
     */
    fun getBitmap(): Bitmap? {
        val bitmap: Bitmap = Bitmap.createBitmap(
            (measuredWidth * scaleX).toInt(),
            (measuredHeight * scaleY).toInt(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.scale(scaleX, scaleY)
        draw(canvas)
        return bitmap
    }

    /**
     * Unlike the widgetBean setter, zero is not replaced by 16, so the size is applied exactly as
     * given.
     */
    fun setFontSize(fontSize: Int) {
        val size = fontSize.toFloat()
        val lines = WidgetUtil.getMaxLines("lg", size)

        contentText.textSize = size
        contentText.maxLines = lines
    }

    /**
     * Applies a theme's background and text colour together; index must be in range, and a null
     * bean or empty list returns early.
     */
    fun applyThemeOption(index: Int) {
        val options = widgetBean?.themeOptions ?: return
        if (options.isEmpty()) return
        val option = options[index]
        val color = Color.parseColor(option.textColor ?: "#000000")

        applyBackground(
            option.backgroundType, option.backgroundImageUrl, option.backgroundColor,
            option.gradientDirection, option.gradientFromColor, option.gradientToColor
        )

        contentText.setTextColor(color)
        authorText.setTextColor(color)
        authorPrefix.setTextColor(color)
        settingIcon.setColorFilter(color)
        copyIcon.setColorFilter(color)
        randomIcon.setColorFilter(color)
    }

    /**
     * Maps 0, 1 and 2 to top, center and bottom, with anything else centered; only the container
     * gravity changes.
     */
    fun setVerticalAlign(align: Int) {
        val newGravity = when (align) {
            0 -> Gravity.TOP
            1 -> Gravity.CENTER_VERTICAL
            2 -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }
        if (verticalGravity != newGravity) {
            verticalGravity = newGravity
            contentContainer.gravity = verticalGravity
        }
    }


}
