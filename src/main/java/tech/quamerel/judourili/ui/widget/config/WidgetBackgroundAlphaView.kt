/*
 * Wraps a WidgetAlphaSliderView and passes its drag events to a WidgetConfigListener. A drag start
 * calls onPreview, each value change calls onSizeChanged with the raw value, and a drag end calls
 * onNext. setWidgetBean fixes the slider range to 0..100 and starts it at the bean's value.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.widget.LinearLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.ui.widget.WidgetAlphaSliderView

class WidgetBackgroundAlphaView constructor(context: Context) :
    LinearLayout(context, null, 0),
    WidgetAlphaSliderView.AlphaSliderListener {

    private val alphaSlider: WidgetAlphaSliderView

    private var listener: WidgetConfigListener? = null

    private var widgetBean: WidgetBean? = null

    init {
        // Turning off clipping lets the slider's children draw outside their own bounds.
        clipChildren = false
        clipToPadding = false
        this.orientation = VERTICAL

        val view = inflate(context, R.layout.layout_widget_config_background_alpha_view, this)
        this.alphaSlider = view.findViewById(R.id.v_widget_config_background_alpha)
        this.alphaSlider.setListener(this)
    }

    override fun onDragStart() {
        listener?.onPreview()
    }

    override fun onValueChanged(value: Int) {
        this.listener?.onSizeChanged(value)
    }

    override fun onDragEnd() {
        this.listener?.onNext()
    }

    fun setListener(listener: WidgetConfigListener) {
        this.listener = listener
    }

    fun setWidgetBean(widgetBean: WidgetBean?) {
        this.widgetBean = widgetBean
        // A null bean or a null backgroundAlpha starts the slider at 100, the top of the range set
        // below.
        val alpha = widgetBean?.backgroundAlpha ?: 100
        this.alphaSlider.setMin(0)
        this.alphaSlider.setMax(100)
        this.alphaSlider.setAlphaValue(alpha)
    }

    interface AlphaListener {
        fun onPreview()

        fun onSizeChanged(value: Int)

        fun onNext()
    }
}
