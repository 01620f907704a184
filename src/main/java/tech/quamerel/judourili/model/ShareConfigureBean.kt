/*
 * Holds the editing state of a share card: which templates and tools are offered, the chosen
 * template, text layout, colour, font and background image, plus lazily built lists of picture
 * categories, colours and fonts. setShareSource must come first, because it stores the source and
 * then calls setTemplate, whose defaults read the source's author, reference and content.
 * setTemplate resets sizes, spacing, visibility and alignment to per-template defaults. setPicture
 * and setAlbum switch between a server picture and an album bitmap, and both reset the mask alpha
 * for the current template. The collection getters create their collections on first use and
 * return the same instance afterwards.
 */
package tech.quamerel.judourili.model

import android.graphics.Bitmap
import android.graphics.Typeface
import androidx.annotation.Keep
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.FontUtil

@Keep
class ShareConfigureBean {

    /**
     * Template ids run 0 to 8 in the order of their names. SHARE_TEMPLATE_INVALID (-1) is the
     * starting templateType, so the first setTemplate call always applies defaults.
     */
    companion object {
        const val SHARE_TOOL_TEMPLATE = 0
        const val SHARE_TOOL_PIC = 1
        const val SHARE_TOOL_FONT = 2
        const val SHARE_TOOL_TEXT = 3
        const val SHARE_TOOL_CONTENT = 4

        const val SHARE_TEMPLATE_INVALID = -1
        const val SHARE_TEMPLATE_ONE = 0
        const val SHARE_TEMPLATE_TWO = 1
        const val SHARE_TEMPLATE_THREE = 2
        const val SHARE_TEMPLATE_FOUR = 3
        const val SHARE_TEMPLATE_FIVE = 4
        const val SHARE_TEMPLATE_SIX = 5
        const val SHARE_TEMPLATE_SEVEN = 6
        const val SHARE_TEMPLATE_EIGHT = 7
        const val SHARE_TEMPLATE_NINE = 8

        const val SHARE_ALIGNMENT_LEFT = 0
        const val SHARE_ALIGNMENT_CENTER = 1
        const val SHARE_ALIGNMENT_RIGHT = 2

        const val SHARE_SOURCE_SENTENCE = 0
        const val SHARE_SOURCE_POEM = 1

        const val SHARE_MASK_DEFAULT_ALPHA = 0.1f
    }

    /**
     * Template ids offered for the current source, set by setShareSource; null until then, or when
     * the source type is neither sentence nor poem.
     */
    var templates: List<Int>? = null

    /**
     * Tool ids for the current source; poems get no picture tool.
     */
    var toolTypes: List<Int>? = null

    var shareSourceBean: ShareSourceBean? = null

    /**
     * Changed only through setTemplate, which ignores a repeat of the current value.
     */
    var templateType: Int = SHARE_TEMPLATE_INVALID

    var contentAlignment: Int = SHARE_ALIGNMENT_LEFT

    var showAuthor: Boolean = false

    var authorAlignment: Int = SHARE_ALIGNMENT_RIGHT

    var showReference: Boolean = false

    var colorBean: ColorBean? = null

    var fontBean: FontBean? = null

    /**
     * fontSize, lineSpace and picMaskAlpha each have a min and max pair that setTemplate fills:
     * font 12 to 24 with 18 by default, line spacing 0 to 16 with 8, and mask alpha 0 to 0.25.
     */
    var fontSize: Float = 0f

    var fontMinSize: Float = 0f

    var fontMaxSize: Float = 0f

    var lineSpace: Float = 0f

    var lineMinSpace: Float = 0f

    var lineMaxSpace: Float = 0f

    var picMaskAlpha: Float = 0f

    var picMaskMinAlpha: Float = 0f

    var picMaskMaxAlpha: Float = 0f

    var pictureBean: PictureBean? = null

    /**
     * An album bitmap and a server pictureBean exclude each other: setPicture clears this field,
     * and setAlbum clears pictureBean.
     */
    var albumImage: Bitmap? = null

    /**
     * URL of the last picture given to setPicture, compared so that clipImage is dropped only when
     * the picture really changes.
     */
    private var mCurrentPicUrl: String? = null

    var clipImage: Bitmap? = null

    /**
     * Created by picCateFromServer with a local recent entry at index 0; server categories are
     * appended after it.
     */
    private var mPicCateFromServer: ArrayList<PicCateBean>? = null

    private var mColorsFromServer: List<ColorBean>? = null

    private var mGradientColorArray: List<ColorBean>? = null

    private var mRecentFonts: ArrayList<FontBean>? = null

    private var mRecentFontIds: HashMap<Long, String>? = null

    private var mRecommendFonts: ArrayList<FontBean>? = null

    fun setShareSource(shareSource: ShareSourceBean) {
        shareSourceBean = shareSource
        // Any other sourceType, including null, only stores the source and leaves templates, tools
        // and template unchanged.
        when (shareSourceBean?.sourceType) {
            SHARE_SOURCE_SENTENCE -> {
                // shareSourceBean is assigned above first, because setTemplate reads its author,
                // reference and content.
                setTemplate(SHARE_TEMPLATE_ONE)
                toolTypes = listOf(SHARE_TOOL_TEMPLATE, SHARE_TOOL_PIC,
                        SHARE_TOOL_FONT, SHARE_TOOL_TEXT)
                templates = listOf(SHARE_TEMPLATE_ONE, SHARE_TEMPLATE_FOUR, SHARE_TEMPLATE_SIX,
                        SHARE_TEMPLATE_TWO, SHARE_TEMPLATE_FIVE,
                        SHARE_TEMPLATE_THREE, SHARE_TEMPLATE_NINE)
            }
            SHARE_SOURCE_POEM -> {
                setTemplate(SHARE_TEMPLATE_EIGHT)
                toolTypes = listOf(SHARE_TOOL_TEMPLATE, SHARE_TOOL_FONT, SHARE_TOOL_TEXT)
                templates = listOf(SHARE_TEMPLATE_EIGHT, SHARE_TEMPLATE_SEVEN)
                // Runs after setTemplate, so a poem keeps the source's own alignment and falls
                // back to centred when the source gives none; the let block passes the value
                // through unchanged.
                contentAlignment = shareSourceBean?.contentAlignment
                        ?.let { it } ?: SHARE_ALIGNMENT_CENTER
            }
        }
    }

    fun setTemplate(template: Int) {
        // Reselecting the current template returns without touching anything, so user adjustments
        // survive; a new template discards them, including any chosen colour.
        if (templateType != template) {
            templateType = template
            //在这里修改部分参数默认值
            fontMinSize = 12f
            fontMaxSize = 24f
            fontSize = 18f
            picMaskMinAlpha = 0f
            picMaskMaxAlpha = 0.25f
            lineMinSpace = 0f
            lineMaxSpace = 16f
            lineSpace = 8f
            showAuthor = true
            showReference = true
            colorBean = null
            // The author line is hidden when the name is empty or equals the nameless string,
            // except that template SIX still shows a nameless author; an empty name hides it for
            // every template.
            if (shareSourceBean?.authorName.isNullOrEmpty() || (templateType != SHARE_TEMPLATE_SIX &&
                            shareSourceBean?.authorName == StringUtils.getString(R.string.nameless))) {
                showAuthor = false
            }
            // The reference is hidden for an empty or nameless name in every template.
            if (shareSourceBean?.referenceName.isNullOrEmpty() ||
                    shareSourceBean?.referenceName == StringUtils.getString(R.string.nameless)) {
                showReference = false
            }

            when (templateType) {
                SHARE_TEMPLATE_ONE -> {
                    contentAlignment = SHARE_ALIGNMENT_LEFT
                    authorAlignment = SHARE_ALIGNMENT_RIGHT
                    picMaskAlpha = 0f
                }
                SHARE_TEMPLATE_TWO -> {
                    contentAlignment = SHARE_ALIGNMENT_LEFT
                    authorAlignment = SHARE_ALIGNMENT_CENTER
                    picMaskAlpha = 0f
                }
                // Template THREE hides author and reference regardless of the checks above.
                SHARE_TEMPLATE_THREE -> {
                    contentAlignment = SHARE_ALIGNMENT_LEFT
                    showAuthor = false
                    showReference = false
                    picMaskAlpha = 0f
                }
                SHARE_TEMPLATE_FOUR -> {
                    contentAlignment = SHARE_ALIGNMENT_LEFT
                    authorAlignment = SHARE_ALIGNMENT_RIGHT
                    picMaskAlpha = SHARE_MASK_DEFAULT_ALPHA
                }
                SHARE_TEMPLATE_FIVE -> {
                    contentAlignment = SHARE_ALIGNMENT_LEFT
                    authorAlignment = SHARE_ALIGNMENT_CENTER
                    picMaskAlpha = 0f
                }
                SHARE_TEMPLATE_SIX -> {
                    contentAlignment = SHARE_ALIGNMENT_LEFT
                    authorAlignment = SHARE_ALIGNMENT_LEFT
                    picMaskAlpha = 0f
                }
                // SEVEN, EIGHT and NINE set no alignment, so contentAlignment and authorAlignment
                // keep whatever they held before.
                SHARE_TEMPLATE_SEVEN -> {
                    picMaskAlpha = 0f
                    fontSize = 16f
                    // Picks the first built-in gradient, a shared instance from
                    // gradientColorArray.
                    colorBean = gradientColorArray()[0]
                }
                SHARE_TEMPLATE_EIGHT -> {
                    picMaskAlpha = 0f
                }
                // NINE leaves picMaskAlpha at its previous value.
                SHARE_TEMPLATE_NINE -> {
                    lineSpace = 0f
                    // Shorter content gets larger text, and null content counts as length 0. For
                    // example, 40 characters fails the first check and passes the second, giving
                    // 28, so the range becomes 22 to 34.
                    fontSize = when {
                        shareSourceBean?.content?.length ?: 0 <= 25 -> 30f
                        shareSourceBean?.content?.length ?: 0 <= 60 -> 28f
                        shareSourceBean?.content?.length ?: 0 <= 100 -> 22f
                        else -> 20f
                    }
                    fontMaxSize = fontSize + 6f
                    fontMinSize = fontSize - 6f
                }
            }
        }
    }

    /**
     * The parameter is non-null, so the album image is always dropped and the mask alpha reset.
     */
    fun setPicture(picture: PictureBean) {
        pictureBean = picture
        // The same URL keeps the existing crop; a different URL discards it.
        if (mCurrentPicUrl != pictureBean?.url) {
            mCurrentPicUrl = pictureBean?.url
            clipImage = null
        }
        if (pictureBean != null) {
            albumImage = null
            resetPicParams()
        }
    }

    /**
     * Unselects the previous picture bean before releasing it, so it no longer shows as chosen.
     */
    fun setAlbum(bitmap: Bitmap) {
        albumImage = bitmap
        if (albumImage != null) {
            clipImage = null
            pictureBean?.selected = false
            pictureBean = null
            resetPicParams()
        }
    }

    /**
     * Returns the same mutable list each time; the first call seeds it with the recent category,
     * whose id is 0.
     */
    fun picCateFromServer(): List<PicCateBean> {
        if (mPicCateFromServer == null) {
            mPicCateFromServer = ArrayList()
            val recentCate = PicCateBean()
            recentCate.id = 0
            recentCate.name = StringUtils.getString(R.string.share_pic_recent)
            mPicCateFromServer?.add(recentCate)
        }
        return mPicCateFromServer!!
    }

    fun setPicCateFromServer(cateList: List<PicCateBean>?) {
        // Size 1 means only the seeded entry is present, so server categories are appended once
        // and later lists are ignored; a null or empty list adds nothing.
        if (picCateFromServer().size == 1 && !cateList.isNullOrEmpty()) {
            mPicCateFromServer?.addAll(cateList)
        }
    }

    fun colorsFromServer(): List<ColorBean>? {
        return mColorsFromServer
    }

    fun setColorsFromServer(colors: List<ColorBean>?) {
        // Only the first non-empty list is kept, copied into a new ArrayList so later changes to
        // the caller's list don't reach it.
        if (mColorsFromServer == null && (!colors.isNullOrEmpty())) {
            val colorList = ArrayList<ColorBean>()
            colorList.addAll(colors)
            mColorsFromServer = colorList
        }
    }

    /**
     * Builds three gradient presets once and caches them. Every call returns the same list and
     * bean instances, so editing an item also changes template SEVEN's default.
     */
    fun gradientColorArray(): List<ColorBean> {
        if (mGradientColorArray == null) {
            val color1 = ColorBean()
            color1.gradientColor = true
            color1.fontColor = "#474A4D"
            color1.startColor = "#FFEEF5F4"
            color1.endColor = "#FFDDEEEE"

            val color2 = ColorBean()
            color2.gradientColor = true
            color2.fontColor = "#474A4D"
            color2.startColor = "#FFF3E7E9"
            color2.endColor = "#FFE0DDE9"

            val color3 = ColorBean()
            color3.gradientColor = true
            color3.fontColor = "#474A4D"
            color3.startColor = "#33CFD3DC"
            color3.endColor = "#FFC4C9D4"

            mGradientColorArray = listOf(color1, color2, color3)
        }
        return mGradientColorArray!!
    }

    /**
     * recentFonts, recentFontIds and recommendFonts each create an empty collection on first call
     * and hand out that same mutable instance, which callers fill directly.
     */
    fun recentFonts(): ArrayList<FontBean> {
        if (mRecentFonts == null) {
            mRecentFonts = ArrayList()
        }
        return mRecentFonts!!
    }

    fun recentFontIds(): HashMap<Long, String> {
        if (mRecentFontIds == null) {
            mRecentFontIds = HashMap()
        }
        return mRecentFontIds!!
    }

    fun recommendFonts(): ArrayList<FontBean> {
        if (mRecommendFonts == null) {
            mRecommendFonts = ArrayList()
        }
        return mRecommendFonts!!
    }

    fun currentTypeFace(): Typeface {
        // A null bean, or one with id 0, uses the system default typeface; any other id loads the
        // bean's file through FontUtil.
        return if (fontBean == null || fontBean?.id == 0L) {
            Typeface.DEFAULT
        } else {
            FontUtil.loadTypeface(fontBean!!.fileName ?: "")
        }
    }

    private fun resetPicParams() {
        // Template FOUR starts with the 0.1 default mask and every other template with none;
        // called whenever the background source changes.
        picMaskAlpha = if (templateType == SHARE_TEMPLATE_FOUR) SHARE_MASK_DEFAULT_ALPHA else 0f
    }

}
