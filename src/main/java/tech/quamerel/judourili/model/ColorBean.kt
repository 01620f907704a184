/*
 * Holds one colour option parsed through Gson. handleData marks the option with id 1 as the
 * default and adds a missing "#" to both colour strings. It does not touch the gradient fields or
 * selected.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class ColorBean {
    @Expose
    @SerializedName("id")
    var id: Long? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("url")
    var url: String? = null

    @Expose
    @SerializedName("font_color")
    var fontColor: String? = null

    @Expose
    @SerializedName("color")
    var bgColor: String? = null

    // 是否是默认颜色（id 为 1）
    var isDefault: Boolean = false

    // 是否是渐变色
    var gradientColor: Boolean = false

    // 渐变色起始颜色
    var startColor: String? = null

    // 渐变色结束颜色
    var endColor: String? = null

    /**
     * 当前选中的
     */
    var selected: Boolean = false

    /**
     * For example, a fontColor of "FFFFFF" becomes "#FFFFFF", while "#000000" and a null or empty
     * value stay unchanged. The method returns this so that it can be chained.
     */
    fun handleData(): ColorBean {
        isDefault = id == 1L
        // 颜色值缺少 "#" 前缀时补上
        if (!fontColor.isNullOrEmpty()) {
            if (!fontColor!!.startsWith("#")) {
                fontColor = String.format("#%s", fontColor!!)
            }
        }
        if (!bgColor.isNullOrEmpty()) {
            if (!bgColor!!.startsWith("#")) {
                bgColor = String.format("#%s", bgColor!!)
            }
        }
        return this
    }
}
