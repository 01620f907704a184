/*
 * Holds one widget's settings, which Gson fills from JSON through the `@Expose`/`@SerializedName`
 * fields and which Android passes between components as a `Parcelable`. After deserialization,
 * `handleData` fills defaults, filters the theme, background and text-colour option lists, and
 * recomputes which entry of each list matches the current appearance. `writeToParcel` and
 * `WidgetBeanCreator.createFromParcel` must read and write fields in exactly the same order, and
 * null numbers and flags are turned into fixed defaults on the way. `customImage` is never
 * parcelled; both `handleData` and `createFromParcel` reload it from storage when the background
 * type is `custom_image` and `localId` is positive.
 */
package tech.quamerel.judourili.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.util.WidgetUtil

@Keep
class WidgetBean : Parcelable {
    /**
     * A positive value marks a saved widget: `handleData` then sets `isEdit`, and the value names
     * the stored background bitmap `widget_bg_<localId>`. A null value is parcelled as 0, so it
     * comes back as 0, not null.
     */
    @Expose
    @SerializedName("local_id")
    var localId: Int? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("cover_url")
    var coverUrl: String? = null

    @Expose
    @SerializedName("collection_id")
    var collectionId: Long? = null

    @Expose
    @SerializedName("unlock_method")
    var unlockMethod: String? = null

    var isEdit: Boolean = false

    /**
     * Is neither exposed nor parcelled, so its value is lost after a parcel round trip.
     */
    var firstRow: Boolean = false

    @Expose
    @SerializedName("size")
    var size: String? = null

    @Expose
    @SerializedName("template_id")
    var templateId: Int? = null

    /**
     * A null value is parcelled as 720.
     */
    @Expose
    @SerializedName("interval")
    var interval: Int? = null

    @Expose
    @SerializedName("source")
    var source: String? = null

    /**
     * A null padding on any side is parcelled as 16.
     */
    @Expose
    @SerializedName("padding_bottom")
    var paddingBottom: Int? = null

    @Expose
    @SerializedName("padding_top")
    var paddingTop: Int? = null

    @Expose
    @SerializedName("padding_left")
    var paddingLeft: Int? = null

    @Expose
    @SerializedName("padding_right")
    var paddingRight: Int? = null

    @Expose
    @SerializedName("text_align")
    var textAlign: String? = null

    @Expose
    @SerializedName("text_vertical_align")
    var textVerticalAlign: String? = null

    @Expose
    @SerializedName("font_size_options")
    var fontSizeOptions: List<Int>? = null

    /**
     * `handleData` replaces null or 0 with a size-based default. A null value left here is
     * parcelled as 12.
     */
    @Expose
    @SerializedName("font_size")
    var fontSize: Int? = null

    @Expose
    @SerializedName("font_name")
    var fontName: String? = null

    /**
     * `handleData` recomputes this from `fontName` on every call, so any value from JSON is
     * overwritten.
     */
    @Expose
    @SerializedName("font_index")
    var fontIndex: Int? = null

    @Expose
    @SerializedName("theme_options")
    var themeOptions: List<WidgetThemeBean>? = null

    /**
     * -1 means no theme option matches the current appearance; it is also the parcel default for
     * null.
     */
    @Expose
    @SerializedName("theme_index")
    var themeIndex: Int? = null

    @Expose
    @SerializedName("background_type")
    var backgroundType: String? = null

    @Expose
    @SerializedName("background_image_url")
    var backgroundImageUrl: String? = null

    @Expose
    @SerializedName("background_color")
    var backgroundColor: String? = null

    @Expose
    @SerializedName("gradient_direction")
    var gradientDirection: String? = null

    @Expose
    @SerializedName("gradient_from_color")
    var gradientFromColor: String? = null

    @Expose
    @SerializedName("gradient_to_color")
    var gradientToColor: String? = null

    @Expose
    @SerializedName("text_color")
    var textColor: String? = null

    @Expose
    @SerializedName("background_options")
    var backgroundOptions: List<WidgetBackgroundBean>? = null

    @Expose
    @SerializedName("background_index")
    var backgroundIndex: Int? = null

    @Expose
    @SerializedName("text_color_options")
    var textColorOptions: List<WidgetColorBean>? = null

    @Expose
    @SerializedName("text_color_index")
    var textColorIndex: Int? = null

    /**
     * Each `canChange*` flag is parcelled as 1 only when true, so null and false both read back as
     * false.
     */
    @Expose
    @SerializedName("can_change_source")
    var canChangeSource: Boolean? = null

    @Expose
    @SerializedName("can_change_interval")
    var canChangeInterval: Boolean? = null

    @Expose
    @SerializedName("can_change_font")
    var canChangeFont: Boolean? = null

    @Expose
    @SerializedName("can_change_font_size")
    var canChangeFontSize: Boolean? = null

    @Expose
    @SerializedName("can_change_background")
    var canChangeBackground: Boolean? = null

    @Expose
    @SerializedName("can_change_text")
    var canChangeText: Boolean? = null

    @Expose
    @SerializedName("can_change_text_color")
    var canChangeTextColor: Boolean? = null

    @Expose
    @SerializedName("can_change_theme")
    var canChangeTheme: Boolean? = null

    @Expose
    @SerializedName("can_change_text_align")
    var canChangeTextAlign: Boolean? = null

    @Expose
    @SerializedName("can_change_text_vertical_align")
    var canChangeTextVerticalAlign: Boolean? = null

    /**
     * `handleData` sets 20 for templates 7 and 8 when it is absent. Otherwise null is parcelled as
     * 100, and reading from a null parcel also yields 100.
     */
    @Expose
    @SerializedName("background_alpha")
    var backgroundAlpha: Int? = null

    @Expose
    @SerializedName("enable_transparent_mode")
    var enableTransparentMode: Boolean? = null

    @Expose
    @SerializedName("can_custom_bg_image")
    var canCustomBgImage: Boolean? = null

    /**
     * The `elementShow*` flags stay null unless JSON or `handleData` sets them, and null reads
     * back from a parcel as false.
     */
    @Expose
    @SerializedName("element_show_like")
    var elementShowLike: Boolean? = null

    @Expose
    @SerializedName("element_show_random")
    var elementShowRandom: Boolean? = null

    @Expose
    @SerializedName("element_show_setting")
    var elementShowSetting: Boolean? = null

    @Expose
    @SerializedName("element_show_copy")
    var elementShowCopy: Boolean? = null

    /**
     * A `Bitmap` that is not written to the parcel; it is rebuilt from storage instead of being
     * copied.
     */
    var customImage: Bitmap? = null

    /**
     * Mutates this object in place and returns it so the call can be chained after Gson parsing.
     * Explicit values from JSON are mostly kept, but the option lists and their indexes are
     * rebuilt each time.
     */
    fun handleData(): WidgetBean {
        // The like element defaults to shown, except for size `sm` and templates 7 and 8. An
        // explicit `false` is never overridden.
        if (elementShowLike == null && size != "sm" && templateId != 7 && templateId != 8) {
            elementShowLike = true
        }
        if (elementShowSetting == null) {
            // Only templates 7 and 8 default the setting, copy and random elements to shown. Other
            // templates leave them null, which parcels as 0.
            if (templateId == 7 || templateId == 8) {
                elementShowSetting = true
            }
        }
        if (elementShowCopy == null) {
            if (templateId == 7 || templateId == 8) {
                elementShowCopy = true
            }
        }
        if (elementShowRandom == null) {
            if (templateId == 7 || templateId == 8) {
                elementShowRandom = true
            }
        }
        // Parsed as `(localId ?: 0) > 0`. For example, 5 sets `isEdit`, while null or 0 leaves
        // `isEdit` unchanged rather than resetting it.
        if (localId != null && localId ?: 0 > 0) {
            this.isEdit = true
        }
        if (fontSize == null || fontSize == 0) {
            // Example: size `md` gives 14, `sm` gives 12, and any other size, including null,
            // gives 16.
            fontSize = when (size) {
                "md" -> 14
                "sm" -> 12
                else -> 16
            }
        }
        // A null `templateId` counts as 1, so it takes this branch. Templates below 4 are
        // theme-only: unlocking is forced to free, only theme switching is allowed, and an
        // existing `themeIndex` is kept.
        if ((templateId ?: 1) < 4) {
            if (themeIndex == null) {
                themeIndex = 0
            }
            unlockMethod = "free"
            canChangeTheme = true
            canChangeBackground = false
            canChangeTextColor = false
            canChangeTextAlign = false
            canChangeTextVerticalAlign = false
        } else {
            // Higher templates rebuild each option list and look up the current selection by
            // comparing values. Each index starts at -1, so it stays -1 when nothing matches.
            themeIndex = -1
            val currentThemeOptions = ArrayList<WidgetThemeBean>()
            themeOptions?.let {
                for (bean in it) {
                    // Only `color` themes are kept, and the index refers to the filtered list.
                    // Example: with options [image, colorA, colorB] and the current look equal to
                    // colorB, `themeIndex` becomes 1.
                    if (bean.backgroundType == "color") {
                        currentThemeOptions.add(bean)
                        // The `== -1` check makes the first equal entry win, so later duplicates
                        // never move the index. The match also compares `textColor`.
                        if (themeIndex != null && themeIndex == -1
                                && backgroundType == bean.backgroundType
                                && backgroundImageUrl == bean.backgroundImageUrl
                                && backgroundColor == bean.backgroundColor
                                && gradientDirection == bean.gradientDirection
                                && gradientFromColor == bean.gradientFromColor
                                && gradientToColor == bean.gradientToColor
                                && textColor == bean.textColor) {
                            themeIndex = currentThemeOptions.indexOf(bean)
                        }
                    }
                }
            }
            // The list is replaced even when the JSON had none, so it is never null afterwards. An
            // empty result turns theme switching off.
            themeOptions = currentThemeOptions
            if (themeOptions != null && themeOptions!!.isEmpty()) {
                canChangeTheme = false
            }
            backgroundIndex = -1
            val currentBackgroundOptions = ArrayList<WidgetBackgroundBean>()
            // When custom images are allowed, a synthetic `custom_image` entry goes first at index
            // 0. It is selected if the current `backgroundType` is `custom_image`.
            if (canCustomBgImage == true) {
                val customBackgroundBean = WidgetBackgroundBean()
                customBackgroundBean.backgroundType = "custom_image"
                currentBackgroundOptions.add(customBackgroundBean)
                if (backgroundType == customBackgroundBean.backgroundType) {
                    backgroundIndex = currentBackgroundOptions.indexOf(customBackgroundBean)
                }
            }
            backgroundOptions?.let {
                for (bean in it) {
                    // Only image, color and gradient backgrounds are kept after the custom entry.
                    // Unlike the theme match, this match ignores `textColor`, so the index counts
                    // the custom entry when one is present.
                    if (bean.backgroundType == "image" || bean.backgroundType == "color" || bean.backgroundType == "gradient") {
                        currentBackgroundOptions.add(bean)
                        if (backgroundIndex != null && backgroundIndex == -1
                                && backgroundType == bean.backgroundType
                                && backgroundImageUrl == bean.backgroundImageUrl
                                && backgroundColor == bean.backgroundColor
                                && gradientDirection == bean.gradientDirection
                                && gradientFromColor == bean.gradientFromColor
                                && gradientToColor == bean.gradientToColor) {
                            // `indexOf` uses the beans' own `equals`. If that is identity, it
                            // returns the position just added.
                            backgroundIndex = currentBackgroundOptions.indexOf(bean)
                        }
                    }
                }
            }
            backgroundOptions = currentBackgroundOptions
            if (backgroundOptions != null && backgroundOptions!!.isEmpty()) {
                canChangeBackground = false
            }
            textColorIndex = -1
            val currentTextColorOptions = ArrayList<WidgetColorBean>()
            textColorOptions?.let {
                for (bean in it) {
                    // Entries with a null or empty colour are dropped, and a match needs only an
                    // equal `textColor`.
                    if (!bean.textColor.isNullOrEmpty()) {
                        currentTextColorOptions.add(bean)
                        if (textColorIndex != null && textColorIndex == -1
                                && textColor == bean.textColor) {
                            textColorIndex = currentTextColorOptions.indexOf(bean)
                        }
                    }
                }
            }
            textColorOptions = currentTextColorOptions
            // An empty filtered list disables text-colour changes even if JSON enabled them.
            if (textColorOptions != null && textColorOptions!!.isEmpty()) {
                canChangeTextColor = false
            }
            // The bitmap is read from a file named after `localId`, for example `widget_bg_5`,
            // using the application context.
            if (backgroundType == "custom_image" && localId ?: 0 > 0) {
                customImage = WidgetUtil.loadWidgetBitmap(BaseApplication.context, "widget_bg_${localId}")
            }
            if (templateId == 7 || templateId == 8) {
                if (backgroundAlpha == null) {
                    backgroundAlpha = 20
                }
            }
        }
        // A missing font name becomes `System`. Then the two named fonts map to indexes 1 and 2,
        // and every other name, `System` included, maps to 0.
        if (fontName.isNullOrEmpty()) {
            fontName = "System"
        }
        fontIndex = when (fontName) {
            "SourceHanSerifSC-Regular" -> 1
            "LXGWWenKai-Regular" -> 2
            else -> 0
        }
        return this
    }

    override fun describeContents(): Int {
        // Returns 0 because no file descriptors are written.
        return 0
    }

    /**
     * The write order here is the contract with `createFromParcel`: inserting, removing or
     * reordering a write shifts every later read. Null ints and longs are replaced with the
     * defaults shown, strings may stay null, and booleans are written as 1 or 0. `collectionId` is
     * written after the `canChange*` flags.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeInt(localId ?: 0)
        dest?.writeString(name)
        dest?.writeString(coverUrl)
        dest?.writeString(unlockMethod)
        dest?.writeString(size)
        dest?.writeInt(templateId ?: 0)
        dest?.writeInt(interval ?: 720)
        dest?.writeString(source)
        dest?.writeInt(paddingBottom ?: 16)
        dest?.writeInt(paddingTop ?: 16)
        dest?.writeInt(paddingLeft ?: 16)
        dest?.writeInt(paddingRight ?: 16)
        dest?.writeString(textAlign)
        dest?.writeString(textVerticalAlign)
        // `writeList` writes each element using the parcel's value types, so theme, background and
        // colour beans must themselves be parcelable or otherwise writable.
        dest?.writeList(fontSizeOptions)
        dest?.writeInt(fontSize ?: 12)
        dest?.writeString(fontName)
        dest?.writeInt(fontIndex ?: 0)
        dest?.writeList(themeOptions)
        dest?.writeInt(themeIndex ?: -1)
        dest?.writeString(backgroundType)
        dest?.writeString(backgroundImageUrl)
        dest?.writeString(backgroundColor)
        dest?.writeString(gradientDirection)
        dest?.writeString(gradientFromColor)
        dest?.writeString(gradientToColor)
        dest?.writeString(textColor)
        dest?.writeList(backgroundOptions)
        dest?.writeInt(backgroundIndex ?: -1)
        dest?.writeList(textColorOptions)
        dest?.writeInt(textColorIndex ?: -1)
        dest?.writeInt(if (canChangeSource == true) 1 else 0)
        dest?.writeInt(if (canChangeInterval == true) 1 else 0)
        dest?.writeInt(if (canChangeFont == true) 1 else 0)
        dest?.writeInt(if (canChangeFontSize == true) 1 else 0)
        dest?.writeInt(if (canChangeBackground == true) 1 else 0)
        dest?.writeInt(if (canChangeText == true) 1 else 0)
        dest?.writeInt(if (canChangeTextColor == true) 1 else 0)
        dest?.writeInt(if (canChangeTheme == true) 1 else 0)
        dest?.writeInt(if (canChangeTextAlign == true) 1 else 0)
        dest?.writeInt(if (canChangeTextVerticalAlign == true) 1 else 0)
        dest?.writeLong(collectionId ?: 0)
        dest?.writeInt(backgroundAlpha ?: 100)
        dest?.writeInt(if (enableTransparentMode == true) 1 else 0)
        dest?.writeInt(if (canCustomBgImage == true) 1 else 0)
        dest?.writeInt(if (elementShowLike == true) 1 else 0)
        dest?.writeInt(if (elementShowRandom == true) 1 else 0)
        dest?.writeInt(if (elementShowSetting == true) 1 else 0)
        dest?.writeInt(if (elementShowCopy == true) 1 else 0)
        dest?.writeInt(if (isEdit) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = WidgetBeanCreator()
    }

    class WidgetBeanCreator : Parcelable.Creator<WidgetBean> {
        /**
         * With a null parcel, every nullable number becomes null, every flag becomes false, lists
         * become empty, and `backgroundAlpha` becomes 100.
         */
        override fun createFromParcel(source: Parcel?): WidgetBean {
            return WidgetBean().apply {
                localId = source?.readInt()
                name = source?.readString()
                coverUrl = source?.readString()
                unlockMethod = source?.readString()
                size = source?.readString()
                templateId = source?.readInt()
                interval = source?.readInt()
                this.source = source?.readString()
                paddingBottom = source?.readInt()
                paddingTop = source?.readInt()
                paddingLeft = source?.readInt()
                paddingRight = source?.readInt()
                textAlign = source?.readString()
                textVerticalAlign = source?.readString()
                // Lists are always created here, so an empty parcelled list and a null one both
                // read back as empty `ArrayList`s.
                fontSizeOptions = ArrayList<Int>().apply {
                    source?.readList(this, Int::class.java.classLoader)
                }
                fontSize = source?.readInt()
                fontName = source?.readString()
                fontIndex = source?.readInt()
                themeOptions = ArrayList<WidgetThemeBean>().apply {
                    source?.readList(this, WidgetThemeBean::class.java.classLoader)
                }
                themeIndex = source?.readInt()
                backgroundType = source?.readString()
                backgroundImageUrl = source?.readString()
                backgroundColor = source?.readString()
                gradientDirection = source?.readString()
                gradientFromColor = source?.readString()
                gradientToColor = source?.readString()
                textColor = source?.readString()
                backgroundOptions = ArrayList<WidgetBackgroundBean>().apply {
                    source?.readList(this, WidgetBackgroundBean::class.java.classLoader)
                }
                backgroundIndex = source?.readInt()
                textColorOptions = ArrayList<WidgetColorBean>().apply {
                    source?.readList(this, WidgetColorBean::class.java.classLoader)
                }
                textColorIndex = source?.readInt()
                canChangeSource = source?.readInt() == 1
                canChangeInterval = source?.readInt() == 1
                canChangeFont = source?.readInt() == 1
                canChangeFontSize = source?.readInt() == 1
                canChangeBackground = source?.readInt() == 1
                canChangeText = source?.readInt() == 1
                canChangeTextColor = source?.readInt() == 1
                canChangeTheme = source?.readInt() == 1
                canChangeTextAlign = source?.readInt() == 1
                canChangeTextVerticalAlign = source?.readInt() == 1
                // A null `collectionId` was written as 0, so it reads back as 0.
                collectionId = if (source == null) { null } else { source.readLong() }
                backgroundAlpha = source?.readInt() ?: 100
                enableTransparentMode = source?.readInt() == 1
                canCustomBgImage = source?.readInt() == 1
                elementShowLike = source?.readInt() == 1
                elementShowRandom = source?.readInt() == 1
                elementShowSetting = source?.readInt() == 1
                elementShowCopy = source?.readInt() == 1
                isEdit = source?.readInt() == 1

                // Rebuilds the bitmap that `writeToParcel` skipped, with the same rule as
                // `handleData`.
                if (backgroundType == "custom_image" && localId ?: 0 > 0) {
                    customImage = WidgetUtil.loadWidgetBitmap(BaseApplication.context, "widget_bg_${localId}")
                }
            }
        }

        override fun newArray(size: Int): Array<WidgetBean?> {
            // Returns an array of nulls of the requested size, for the framework to fill.
            return arrayOfNulls(size)
        }
    }
}
