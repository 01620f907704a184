/*
 * Holds a named category of widgets from JSON. handleData sorts its widget list into small, medium
 * and large slots by size code. Call it once after parsing: it clears the list, so a second call
 * changes nothing.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class WidgetCateBean {
    @Expose
    @SerializedName("name")
    var name: String? = null
    @Expose
    @SerializedName("widgets")
    var widgets: List<WidgetBean>? = null

    var smallWidget: WidgetBean? = null
    var mediumWidget: WidgetBean? = null
    var largeWidget: WidgetBean? = null
    var unlockMethod: String? = null

    fun handleData() {
        widgets?.let {
            for (widgetBean in it) {
                // Unknown size codes are skipped. If two widgets share a size, the later one takes
                // the slot. unlockMethod ends as that of the last matched widget, so "sm" then
                // "lg" gives the "lg" widget's value.
                when (widgetBean.size) {
                    "sm" -> {
                        widgetBean.handleData()
                        unlockMethod = widgetBean.unlockMethod
                        smallWidget = widgetBean
                    }
                    "md" -> {
                        widgetBean.handleData()
                        unlockMethod = widgetBean.unlockMethod
                        mediumWidget = widgetBean
                    }
                    "lg" -> {
                        widgetBean.handleData()
                        unlockMethod = widgetBean.unlockMethod
                        largeWidget = widgetBean
                    }
                    else -> {}
                }
            }
        }
        // Cleared even on a null list, so afterwards only the three slots hold widgets.
        widgets = null
    }
}
