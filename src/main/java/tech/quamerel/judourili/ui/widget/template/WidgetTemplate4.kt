/*
 * A rounded, transparent CardView previews a small ("sm") quote widget. Its init step inflates a
 * root layout, fills the content area and the author row from two further layouts, and moves the
 * author-row views directly into the author container. setWidgetBean applies a whole
 * configuration: padding, alignment, font, size, colors, background, alpha and icon visibility.
 * The single-purpose setters then change one aspect at a time, and the option setters pick entries
 * from lists in the stored bean. applyBackground serves the bean, background-option and
 * theme-option paths alike and reuses one lazily created GradientDrawable, while getBitmap renders
 * the measured view into a bitmap.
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
import android.view.View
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
 * Passes a null attribute set and a zero default style, so the card's whole appearance comes from
 * init and the setters rather than from XML attributes.
 */
class WidgetTemplate4 @JvmOverloads constructor(context: Context) : CardView(context, null, 0) {
    /**
     * The last bean given to setWidgetBean. The option setters return without effect while it is
     * null, and updateElementVisibility then hides every icon.
     */
    private var widgetBean: WidgetBean? = null

    /**
     * Created on the first gradient background and reused afterwards; each gradient call
     * overwrites its orientation and colors.
     */
    private var gradientDrawable: GradientDrawable? = null

    /**
     * Cached so setContainerGravity can skip the layout update when the requested gravity is
     * already applied.
     */
    private var containerGravity = Gravity.CENTER_VERTICAL

    /**
     * Cached for the same reason as containerGravity, but for setTextGravity.
     */
    private var textGravity = Gravity.START

    private lateinit var widgetContainer: RelativeLayout
    private lateinit var backgroundImage: ImageView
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
     * Builds a linear gradient on the first call and returns that same instance on every later
     * call. A drawable already installed as a background is therefore changed in place.
     */
    private fun getGradientDrawable(): GradientDrawable {
        gradientDrawable ?: run {
            gradientDrawable = GradientDrawable()
            gradientDrawable!!.gradientType = GradientDrawable.LINEAR_GRADIENT
        }
        return gradientDrawable!!
    }

    /**
     * The card itself is transparent with 16dp corners and no shadow, so only the inner background
     * image and the content show.
     */
    init {
        setCardBackgroundColor(Color.TRANSPARENT)
        radius = SizeUtils.dp2px(16.0f).toFloat()
        elevation = 0.0f

        // With a non-null root, inflate attaches the layout to this card and returns the root, so
        // findViewById searches the whole inflated tree.
        val rootView = inflate(context, R.layout.layout_widget_template_4, this)
        val widgetRootContainer =
            rootView.findViewById<RelativeLayout>(R.id.rl_widget_root_container)
        // Forces the inflated root container to fill the card, whatever size the layout file
        // declares.
        val layoutParams = widgetRootContainer.layoutParams
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT
        widgetRootContainer.layoutParams = layoutParams
        widgetContainer = rootView.findViewById(R.id.rl_widget_container)
        backgroundImage = rootView.findViewById(R.id.iv_widget_bg)
        contentContainer = rootView.findViewById(R.id.rl_widget_content_container)
        authorContainer = rootView.findViewById(R.id.ll_widget_author_container)

        // Inflated into contentContainer; the returned view is that container, so the lookup finds
        // the text view inside it.
        val contentView =
            inflate(context, R.layout.layout_widget_content_sm_left_system, contentContainer)
        contentText = contentView.findViewById(R.id.tv_widget_content)
        contentText.setText(R.string.widget_template_1_content)

        // The author layout is inflated only to obtain its views; the lines below rebuild
        // authorContainer from them.
        val authorView = inflate(context, R.layout.layout_widget_author_sm_system, authorContainer)
        authorPrefix = authorView.findViewById(R.id.tv_widget_author_prefix)
        authorText = authorView.findViewById(R.id.tv_widget_author)
        settingIcon = authorView.findViewById(R.id.iv_widget_setting)
        randomIcon = authorView.findViewById(R.id.iv_widget_random)
        copyIcon = authorView.findViewById(R.id.iv_widget_copy)
        likeIcon = authorView.findViewById(R.id.iv_widget_like)

        // removeAllViews drops only the direct children, so views nested deeper keep a parent.
        // Each one is detached before addView, which throws IllegalStateException for a child that
        // still has a parent. The resulting order is prefix, author, setting, copy, random, like.
        authorContainer.removeAllViews()
        authorText.setText(R.string.widget_template_1_author)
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
     * A null or unrecognised backgroundType changes nothing. Malformed color strings make
     * Color.parseColor throw IllegalArgumentException.
     */
    private fun applyBackground(
        backgroundType: String?, backgroundImageUrl: String?, backgroundColor: String?,
        gradientDirection: String?, gradientFromColor: String?, gradientToColor: String?,
    ) {
        backgroundType?.let {
            when (backgroundType) {
                "color" -> {
                    // Clears any image first so the plain color shows; a missing color falls back
                    // to white.
                    backgroundImage.setImageResource(0)
                    backgroundImage.setBackgroundColor(
                        Color.parseColor(
                            backgroundColor ?: "#FFFFFF"
                        )
                    )
                }

                "image" -> {
                    // Without a connection nothing is loaded and the previous image stays. This
                    // branch and the custom_image branch set only the image, leaving any earlier
                    // background color or gradient in place.
                    if (NetworkUtils2.isConnected(context)) {
                        Glide.with(context).load(backgroundImageUrl)
                            .into(backgroundImage)
                    }
                }

                "custom_image" -> {
                    // Uses the bitmap of the stored bean, not one passed in, so this branch does
                    // nothing before setWidgetBean.
                    if (widgetBean?.customImage != null) {
                        backgroundImage.setImageBitmap(widgetBean!!.customImage)
                    }
                }

                "gradient" -> {
                    // Each direction names where the gradient ends: for example, "to_tr" gives
                    // BL_TR, running from the bottom-left to the top-right. An unknown or null
                    // direction falls to TR_BL.
                    gradientDirection?.let {
                        when (gradientDirection) {
                            "to_l" -> {
                                getGradientDrawable().orientation =
                                    GradientDrawable.Orientation.RIGHT_LEFT
                            }

                            "to_r" -> {
                                getGradientDrawable().orientation =
                                    GradientDrawable.Orientation.LEFT_RIGHT
                            }

                            "to_t" -> {
                                getGradientDrawable().orientation =
                                    GradientDrawable.Orientation.BOTTOM_TOP
                            }

                            "to_b" -> {
                                getGradientDrawable().orientation =
                                    GradientDrawable.Orientation.TOP_BOTTOM
                            }

                            "to_tl" -> {
                                getGradientDrawable().orientation =
                                    GradientDrawable.Orientation.BR_TL
                            }

                            "to_tr" -> {
                                getGradientDrawable().orientation =
                                    GradientDrawable.Orientation.BL_TR
                            }

                            "to_br" -> {
                                getGradientDrawable().orientation =
                                    GradientDrawable.Orientation.TL_BR
                            }

                            else -> {
                                getGradientDrawable().orientation =
                                    GradientDrawable.Orientation.TR_BL
                            }
                        }
                    } ?: run {
                        getGradientDrawable().orientation = GradientDrawable.Orientation.TR_BL
                    }
                    // A missing start or end color defaults to white, so with both missing the
                    // gradient is flat white.
                    getGradientDrawable().colors = intArrayOf(
                        Color.parseColor(gradientFromColor ?: "#FFFFFF"),
                        Color.parseColor(gradientToColor ?: "#FFFFFF")
                    )
                    // Clears the image so the gradient set as the view background is not covered.
                    backgroundImage.setImageResource(0)
                    backgroundImage.background = getGradientDrawable()
                }
            }
        }
    }

    /**
     * A null bean is allowed; every property then takes its default below.
     */
    fun setWidgetBean(widgetBean: WidgetBean?) {
        this.widgetBean = widgetBean
        // Null and 0 both mean unset and give 16dp, so zero padding cannot be requested. For
        // example, a paddingTop of 24 becomes dp2px(24f) below.
        val paddingTop = if (widgetBean?.paddingTop == null || widgetBean.paddingTop == 0) {
            16
        } else {
            widgetBean.paddingTop!!
        }
        val paddingBottom = if (widgetBean?.paddingBottom == null || widgetBean.paddingBottom == 0) {
            16
        } else {
            widgetBean.paddingBottom!!
        }
        val paddingLeft = if (widgetBean?.paddingLeft == null || widgetBean.paddingLeft == 0) {
            16
        } else {
            widgetBean.paddingLeft!!
        }
        val paddingRight = if (widgetBean?.paddingRight == null || widgetBean.paddingRight == 0) {
            16
        } else {
            widgetBean.paddingRight!!
        }
        // "top" and "bottom" are honoured; anything else, null included, centres the text
        // vertically.
        containerGravity = when (widgetBean?.textVerticalAlign) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }
        textGravity = when (widgetBean?.textAlign) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "right" -> Gravity.END
            else -> Gravity.START
        }
        // Resources.getFont exists only from API 26, so older devices keep the layout's typeface.
        // Unlike setFontFamily, any fontIndex other than 1 or 2 leaves the current typeface
        // unchanged.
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
        // Null or 0 gives 12; the TextView setter reads the value as sp.
        val fontSize = if (widgetBean?.fontSize == null || widgetBean.fontSize == 0) {
            12.0f
        } else {
            widgetBean.fontSize!!.toFloat()
        }
        // The maximum line count depends on the size, so text size and maxLines are always updated
        // together.
        val lineCount =
            WidgetUtil.getMaxLines("sm", fontSize)
        contentText.textSize = fontSize
        contentText.maxLines = lineCount
        contentContainer.gravity = containerGravity
        contentText.gravity = textGravity
        // A missing color defaults to black; a malformed string throws in parseColor.
        val textColor = widgetBean?.textColor ?: "#000000"
        val textColorInt = Color.parseColor(textColor)
        widgetContainer.setPadding(
            SizeUtils.dp2px(paddingLeft.toFloat()),
            SizeUtils.dp2px(paddingTop.toFloat()), SizeUtils.dp2px(paddingRight.toFloat()),
            SizeUtils.dp2px(paddingBottom.toFloat())
        )
        applyBackground(
            widgetBean?.backgroundType, widgetBean?.backgroundImageUrl,
            widgetBean?.backgroundColor, widgetBean?.gradientDirection,
            widgetBean?.gradientFromColor, widgetBean?.gradientToColor,
        )
        contentText.setTextColor(textColorInt)
        authorText.setTextColor(textColorInt)
        authorPrefix.setTextColor(textColorInt)
        // Only the setting, copy and random icons are tinted; the like icon keeps its own colors.
        settingIcon.setColorFilter(textColorInt)
        copyIcon.setColorFilter(textColorInt)
        randomIcon.setColorFilter(textColorInt)
        // A missing alpha means 100, which is fully opaque.
        val alpha = widgetBean?.backgroundAlpha ?: 100
        setBackgroundAlpha(alpha)
        // Runs last so icon visibility reflects the newly stored bean.
        updateElementVisibility()
    }

    /**
     * 0 means top, 2 means bottom, and any other value means centred.
     */
    fun setContainerGravity(position: Int) {
        val gravity = when (position) {
            0 -> Gravity.TOP
            2 -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }
        if (containerGravity != gravity) {
            containerGravity = gravity
            contentContainer.gravity = gravity
        }
    }

    /**
     * 1 and 2 choose the bundled fonts and any other value resets to Typeface.DEFAULT. Below API
     * 26 nothing changes.
     */
    fun setFontFamily(position: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            when (position) {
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
     * 1 means centred, 2 means end, and any other value means start. Only the content text is
     * realigned, not the author row.
     */
    fun setTextGravity(position: Int) {
        val gravity = when (position) {
            1 -> Gravity.CENTER_HORIZONTAL
            2 -> Gravity.END
            else -> Gravity.START
        }
        if (textGravity != gravity) {
            textGravity = gravity
            contentText.gravity = gravity
        }
    }

    /**
     * Does nothing without a bean or with an empty list. Otherwise position must lie within the
     * list, or the indexed access throws. Only the background changes; the text colors stay as
     * they are.
     */
    fun setBackgroundOption(position: Int) {
        widgetBean?.backgroundOptions?.let {
            if (it.isNotEmpty()) {
                val backgroundBean = it[position]
                applyBackground(
                    backgroundBean.backgroundType, backgroundBean.backgroundImageUrl,
                    backgroundBean.backgroundColor, backgroundBean.gradientDirection,
                    backgroundBean.gradientFromColor, backgroundBean.gradientToColor,
                )
            }
        }
    }

    /**
     * Maps a 0–100 progress to view alpha; for example, 40 gives 0.4. Only the background image
     * fades, not the text or icons.
     */
    fun setBackgroundAlpha(progress: Int) {
        val alpha = progress.toFloat() / 100
        backgroundImage.alpha = alpha
    }

    /**
     * Uses the value as given, without the 12sp fallback that setWidgetBean applies to 0.
     */
    fun setFontSize(fontSize: Int) {
        val lineCount =
            WidgetUtil.getMaxLines("sm", fontSize.toFloat())
        contentText.textSize = fontSize.toFloat()
        contentText.maxLines = lineCount
    }

    /**
     * Applies the same tinting as setWidgetBean, using the color of the chosen option, where a
     * missing color means black. Position must be a valid index.
     */
    fun setTextColorOption(position: Int) {
        widgetBean?.textColorOptions?.let {
            if (it.isNotEmpty()) {
                val textColorBean = it[position]
                val textColor = textColorBean.textColor ?: "#000000"
                val colorInt = Color.parseColor(textColor)
                contentText.setTextColor(colorInt)
                authorText.setTextColor(colorInt)
                authorPrefix.setTextColor(colorInt)
                settingIcon.setColorFilter(colorInt)
                copyIcon.setColorFilter(colorInt)
                randomIcon.setColorFilter(colorInt)
            }
        }
    }

    /**
     * A theme option changes both the background and the text color in one step, reading from the
     * bean's themeOptions.
     */
    fun setThemeOption(position: Int) {
        widgetBean?.run {
            themeOptions?.let {
                if (it.isNotEmpty()) {
                    val themeBean = it[position]
                    applyBackground(
                        themeBean.backgroundType, themeBean.backgroundImageUrl,
                        themeBean.backgroundColor, themeBean.gradientDirection,
                        themeBean.gradientFromColor, themeBean.gradientToColor,
                    )
                    val textColor = themeBean.textColor ?: "#000000"
                    val colorInt = Color.parseColor(textColor)
                    contentText.setTextColor(colorInt)
                    authorText.setTextColor(colorInt)
                    authorPrefix.setTextColor(colorInt)
                    settingIcon.setColorFilter(colorInt)
                    copyIcon.setColorFilter(colorInt)
                    randomIcon.setColorFilter(colorInt)
                }
            }
        }
    }

    /**
     * Only an explicit true shows an icon; false, null or a missing bean hides it with GONE. A
     * hidden icon takes no space in the author row.
     */
    fun updateElementVisibility() {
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
     * The bitmap size is the measured size times the scale; for example, 300×150 at scale 0.5
     * gives 150×75. The view must have been measured, since a zero width or height makes
     * createBitmap throw.
     */
    fun getBitmap(): Bitmap? {
        val bitmap = Bitmap.createBitmap(
            (this.measuredWidth * this.scaleX).toInt(),
            (this.measuredHeight * this.scaleY).toInt(), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Scales the canvas by the same factor as the bitmap, so the full view fits into the
        // smaller bitmap.
        canvas.scale(scaleX, scaleY)
        draw(canvas)
        return bitmap
    }
}
