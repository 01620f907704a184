/*
 * Builds a rounded, transparent, shadowless card from an inflated layout, moves a content text
 * view and an author row into their containers, and restyles them from a WidgetBean. setWidgetBean
 * stores the bean and applies padding, alignment, font, size, text color, background, background
 * alpha and icon visibility in one pass. The option setters read option lists from that stored
 * bean, so they do nothing until a bean with non-empty lists is set. Background changes from all
 * paths go through applyBackground. getBitmap renders the current view state into a bitmap.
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

class WidgetTemplate5(context: Context) : CardView(context, null, 0) {

  /**
   * Kept after setWidgetBean so that updateElementVisibility, the option setters and the
   * "custom_image" background can read it later; while null, those fall back or do nothing.
   */
  private var widgetBean: WidgetBean? = null
  private lateinit var widgetContainer: RelativeLayout
  private lateinit var bgImage: ImageView
  private lateinit var contentContainer: RelativeLayout
  private lateinit var authorContainer: LinearLayout
  private var gradientDrawable: GradientDrawable? = null


  /**
   * Created on first use and then reused, so each later gradient switch changes the same instance
   * that bgImage already holds as its background.
   */
  private fun getGradientDrawable(): GradientDrawable {
    if (gradientDrawable == null) {
      gradientDrawable = GradientDrawable()
      gradientDrawable!!.gradientType = GradientDrawable.LINEAR_GRADIENT
    }
    return gradientDrawable!!
  }


  /**
   * A null or unknown type leaves the current background unchanged. Color strings go to
   * Color.parseColor, which throws IllegalArgumentException on a malformed value; a null color
   * falls back to white.
   */
  private fun applyBackground(
    type: String?,
    url: String?,
    color: String?,
    gradientDirection: String?,
    gradientFrom: String?,
    gradientTo: String?
  ) {
    when (type) {
      "color" -> {
        bgImage.setImageResource(0)
        bgImage.setBackgroundColor(Color.parseColor(color ?: "#FFFFFF"))
      }

      "image" -> {
        // When offline nothing is loaded, so whatever bgImage showed before stays visible.
        if (NetworkUtils2.isConnected(context)) {
          Glide.with(context).load(url).into(bgImage)
        }
      }

      "gradient" -> {
        // Maps each direction code to an orientation; for example "to_br" becomes TL_BR, and null
        // or any unlisted code becomes TR_BL.
        when (gradientDirection) {
          "to_r" -> getGradientDrawable().orientation =
            GradientDrawable.Orientation.LEFT_RIGHT

          "to_tr" -> getGradientDrawable().orientation =
            GradientDrawable.Orientation.BL_TR

          "to_br" -> getGradientDrawable().orientation =
            GradientDrawable.Orientation.TL_BR

          "to_l" -> getGradientDrawable().orientation =
            GradientDrawable.Orientation.RIGHT_LEFT

          "to_tl" -> getGradientDrawable().orientation =
            GradientDrawable.Orientation.BR_TL

          "to_b" -> getGradientDrawable().orientation =
            GradientDrawable.Orientation.TOP_BOTTOM

          "to_t" -> getGradientDrawable().orientation =
            GradientDrawable.Orientation.BOTTOM_TOP

          else -> getGradientDrawable().orientation =
            GradientDrawable.Orientation.TR_BL
        }

        // Each end defaults to white independently, so a gradient with both colors null renders as
        // flat white.
        getGradientDrawable().setColors(
          intArrayOf(
            Color.parseColor(
              gradientFrom ?: "#FFFFFF"
            ),
            Color.parseColor(gradientTo ?: "#FFFFFF")
          )
        )
        // Clearing the image drawable first keeps an earlier image or bitmap from covering the
        // gradient, which is set as the view background.
        bgImage.setImageResource(0)
        bgImage.background = getGradientDrawable()
      }

      "custom_image" -> {
        // The bitmap comes from the stored bean rather than from a parameter, so option lists can
        // only select a custom image that the bean already carries.
        if (widgetBean?.customImage != null) {
          val bitmap = widgetBean!!.customImage!!
          bgImage.setImageBitmap(bitmap)
        }
      }
    }
  }

  /**
   * Tints the three text views and three of the icons with one color; the like icon keeps its own
   * colors.
   */
  private fun applyTextColor(colorInt: Int) {
    contentText.setTextColor(colorInt)
    authorText.setTextColor(colorInt)
    authorPrefix.setTextColor(colorInt)

    settingIcon.setColorFilter(colorInt)
    copyIcon.setColorFilter(colorInt)
    randomIcon.setColorFilter(colorInt)
  }

  /**
   * These defaults match the fallbacks in setWidgetBean, and the setters compare against them to
   * skip updates that change nothing.
   */
  private var textGravity = Gravity.START
  private var containerGravity = Gravity.CENTER_VERTICAL
  private lateinit var contentText: TextView
  private lateinit var authorText: TextView
  private lateinit var authorPrefix: TextView
  private lateinit var settingIcon: ImageView
  private lateinit var randomIcon: ImageView
  private lateinit var copyIcon: ImageView
  private lateinit var likeIcon: ImageView

  /**
   * The card is transparent with 16 dp corners and no elevation, so only bgImage and the content
   * supply the visible look.
   */
  init {
    setCardBackgroundColor(Color.TRANSPARENT)
    radius = SizeUtils.dp2px(16f).toFloat()
    elevation = 0f
    val rootView = View.inflate(context, R.layout.layout_widget_template_5, this)
    val container = rootView.findViewById<RelativeLayout>(R.id.rl_widget_root_container)
    // Forces the inflated root container to fill the card's height.
    val containerParams = container.layoutParams
    containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT
    container.layoutParams = containerParams

    widgetContainer = rootView.findViewById(R.id.rl_widget_container)
    bgImage = rootView.findViewById(R.id.iv_widget_bg)
    contentContainer = rootView.findViewById(R.id.rl_widget_content_container)
    authorContainer = rootView.findViewById(R.id.ll_widget_author_container)

    // With a root given, View.inflate attaches the layout to contentContainer and returns that
    // container, so the lookups below search inside it.
    val contentView = View.inflate(
      context, R.layout.layout_widget_content_md_left_system, contentContainer
    )
    contentText = contentView.findViewById(R.id.tv_widget_content)
    // Placeholder text shown until real content replaces it.
    contentText.setText(R.string.widget_template_2_content)


    val authorView = View.inflate(
      context, R.layout.layout_widget_author_md_system, authorContainer
    )
    authorPrefix = authorView.findViewById(R.id.tv_widget_author_prefix)
    authorText = authorView.findViewById(R.id.tv_widget_author)
    settingIcon = authorView.findViewById(R.id.iv_widget_setting)
    randomIcon = authorView.findViewById(R.id.iv_widget_random)
    copyIcon = authorView.findViewById(R.id.iv_widget_copy)
    likeIcon = authorView.findViewById(R.id.iv_widget_like)

    // Re-parent the author row elements directly into the author container in a fixed order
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

  fun setWidgetBean(widgetBean: WidgetBean?) {
    this.widgetBean = widgetBean
    // A null bean or a 0 value falls back to 16 dp, so zero padding cannot be requested; for
    // example, paddingTop 0 becomes dp2px(16f).
    val paddingTop = widgetBean?.paddingTop?.takeIf { it != 0 } ?: 16
    val paddingBottom = widgetBean?.paddingBottom?.takeIf { it != 0 } ?: 16
    val paddingStart = widgetBean?.paddingLeft?.takeIf { it != 0 } ?: 16
    val paddingEnd = widgetBean?.paddingRight?.takeIf { it != 0 } ?: 16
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
    // Resources.getFont needs API 26. Any fontIndex other than 1 or 2 keeps the current typeface,
    // whereas setFontOption resets it to Typeface.DEFAULT.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      when (widgetBean?.fontIndex) {
        1 -> {
          contentText.typeface =
            resources.getFont(R.font.siyuansong)
          authorText.typeface =
            resources.getFont(R.font.siyuansong)
          authorPrefix.typeface =
            resources.getFont(R.font.siyuansong)
        }

        2 -> {
          contentText.typeface = resources.getFont(R.font.wenkai)
          authorText.typeface = resources.getFont(R.font.wenkai)
          authorPrefix.typeface = resources.getFont(R.font.wenkai)
        }
      }
    }

    // Size is in sp and defaults to 14 when null or 0; the line limit comes from WidgetUtil for
    // the "md" size, so size and line count change together.
    val fontSize = (widgetBean?.fontSize?.takeIf { it != 0 } ?: 14).toFloat()
    val maxLines = WidgetUtil.getMaxLines("md", fontSize)
    contentText.textSize = fontSize
    contentText.maxLines = maxLines
    contentContainer.gravity = containerGravity
    contentText.gravity = textGravity
    // Defaults to black; a malformed string throws before any of the later styling is applied.
    val textColor = Color.parseColor(widgetBean?.textColor ?: "#000000")


    widgetContainer.setPadding(
      SizeUtils.dp2px(paddingStart.toFloat()),
      SizeUtils.dp2px(paddingTop.toFloat()),
      SizeUtils.dp2px(paddingEnd.toFloat()),
      SizeUtils.dp2px(paddingBottom.toFloat())
    )
    applyBackground(
      widgetBean?.backgroundType,
      widgetBean?.backgroundImageUrl,
      widgetBean?.backgroundColor,
      widgetBean?.gradientDirection,
      widgetBean?.gradientFromColor,
      widgetBean?.gradientToColor
    )
    applyTextColor(textColor)
    // A value of 0–100 becomes a view alpha, so 50 gives 0.5 and a missing value gives fully
    // opaque.
    val backgroundAlpha = widgetBean?.backgroundAlpha ?: 100
    setBackgroundAlpha(backgroundAlpha)
    updateElementVisibility()
  }

  /**
   * Each icon is shown only when its flag is exactly true; a null bean or a null flag hides all
   * four with GONE, which removes their space from the row.
   */
  fun updateElementVisibility() {
    val randomVisibility =
      if (widgetBean?.elementShowRandom == true) View.VISIBLE
      else View.GONE
    val settingVisibility =
      if (widgetBean?.elementShowSetting == true) View.VISIBLE
      else View.GONE
    val copyVisibility =
      if (widgetBean?.elementShowCopy == true) View.VISIBLE
      else View.GONE
    val likeVisibility =
      if (widgetBean?.elementShowLike == true) View.VISIBLE
      else View.GONE
    randomIcon.visibility = randomVisibility
    settingIcon.visibility = settingVisibility
    copyIcon.visibility = copyVisibility
    likeIcon.visibility = likeVisibility
  }

  /**
   * Codes: 1 and 2 select the bundled fonts, and any other code resets to Typeface.DEFAULT. Below
   * API 26 this call changes nothing.
   */
  fun setFontOption(option: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      when (option) {
        1 -> {
          contentText.typeface =
            resources.getFont(R.font.siyuansong)
          authorText.typeface =
            resources.getFont(R.font.siyuansong)
          authorPrefix.typeface =
            resources.getFont(R.font.siyuansong)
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
   * Size is the measured size times the scale; for example, a 300×150 view at scale 0.5 gives a
   * 150×75 bitmap, and the canvas is scaled the same way so the whole view fits. The view must
   * have been measured, since a zero width or height makes createBitmap throw.
   */
  fun getBitmap(): Bitmap? {
    val bitmap = Bitmap.createBitmap(
      (measuredWidth * scaleX).toInt(),
      (measuredHeight * scaleY).toInt(), Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    canvas.scale(scaleX, scaleY)
    draw(canvas)
    return bitmap
  }

  /**
   * Codes: 1 means center and 2 means end, while any other value means start. Only the content
   * text is aligned, and only when the gravity actually changes.
   */
  fun setTextAlign(align: Int) {
    val gravity = when (align) {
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
   * Updates the view only; the stored bean's font size is not changed.
   */
  fun setFontSize(size: Int) {
    val textSize = size.toFloat()
    val lines = WidgetUtil.getMaxLines("md", textSize)
    contentText.textSize = textSize
    contentText.maxLines = lines
  }

  /**
   * Fades only the background image; the text and icons stay fully opaque.
   */
  fun setBackgroundAlpha(alpha: Int) {
    bgImage.alpha = alpha.toFloat() / 100
  }

  /**
   * A null or empty list is a no-op, but the index is not checked, so a value outside the list
   * throws IndexOutOfBoundsException.
   */
  fun setBackgroundOption(option: Int) {
    widgetBean?.backgroundOptions?.takeIf { it.isNotEmpty() }?.let { optionList ->
      val backgroundOption = optionList[option]
      val type = backgroundOption.backgroundType
      val url = backgroundOption.backgroundImageUrl
      val color = backgroundOption.backgroundColor
      val gradientDirection = backgroundOption.gradientDirection
      val gradientFrom = backgroundOption.gradientFromColor
      val gradientTo = backgroundOption.gradientToColor
      applyBackground(type, url, color, gradientDirection, gradientFrom, gradientTo)
    }
  }

  /**
   * A theme applies a background and a text color together; the color step matches applyTextColor,
   * with a missing color becoming black. The same index rule as setBackgroundOption applies.
   */
  fun setThemeOption(option: Int) {
    widgetBean?.themeOptions?.takeIf { it.isNotEmpty() }?.let { optionList ->
      val themeOption = optionList[option]
      val type = themeOption.backgroundType
      val url = themeOption.backgroundImageUrl
      val color = themeOption.backgroundColor
      val gradientDirection = themeOption.gradientDirection
      val gradientFrom = themeOption.gradientFromColor
      val gradientTo = themeOption.gradientToColor
      val textColor = themeOption.textColor ?: "#000000"
      val textColorInt = Color.parseColor(textColor)
      applyBackground(type, url, color, gradientDirection, gradientFrom, gradientTo)
      contentText.setTextColor(textColorInt)
      authorText.setTextColor(textColorInt)
      authorPrefix.setTextColor(textColorInt)
      settingIcon.setColorFilter(textColorInt)
      copyIcon.setColorFilter(textColorInt)
      randomIcon.setColorFilter(textColorInt)
    }
  }

  /**
   * Changes only colors and leaves the background alone; a missing option color becomes black.
   */
  fun setTextColorOption(option: Int) {
    widgetBean?.textColorOptions?.takeIf { it.isNotEmpty() }?.let { optionList ->
      val textColor = optionList[option].textColor ?: "#000000"
      applyTextColor(Color.parseColor(textColor))
    }
  }

  /**
   * Codes: 0 means top and 2 means bottom, while any other value centers vertically. The value is
   * applied to contentContainer only when it differs from the current gravity.
   */
  fun setContainerGravity(alignHorizontal: Int) {
    val gravity = when (alignHorizontal) {
      0 -> Gravity.TOP
      2 -> Gravity.BOTTOM
      else -> Gravity.CENTER_VERTICAL
    }
    if (containerGravity != gravity) {
      containerGravity = gravity
      contentContainer.gravity = gravity

    }
  }
}
