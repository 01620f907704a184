/*
 * Wraps a WidgetFontSliderView inflated from a layout and relays its events to
 * WidgetConfigListener: each value change goes to onFontSizeChanged, a drag start to onPreview and
 * a drag end to onNext.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.ui.widget.WidgetFontSliderView

class WidgetFontSizeView(context: Context) :
    LinearLayout(context), WidgetFontSliderView.OnFontSizeListener {
    private val slider: WidgetFontSliderView
    private var listener: WidgetConfigListener? = null
    private var widgetBean: WidgetBean? = null

    init {
        clipChildren = false
        clipToPadding = false
        orientation = VERTICAL

        val view =
            View.inflate(context, R.layout.layout_widget_config_font_size_view, this)
        slider = view.findViewById(R.id.v_widget_config_font_size) as WidgetFontSliderView
        slider.setListener(this)
    }

    /**
     * Slider events that arrive before setListener is called are dropped.
     */
    override fun onValueChanged(value: Int) {
        listener?.onFontSizeChanged(value)
    }

    override fun onDragStart() {
        listener?.onPreview()
    }

    override fun onDragEnd() {
        listener?.onNext()
    }

    fun setListener(listener: WidgetConfigListener) {
        this.listener = listener
    }

    /**
     * Passes the bean's size options and current size to the slider; with a null bean, both arrive
     * as null.
     */
    fun setWidgetBean(bean: WidgetBean?) {
        this.widgetBean = bean
        this.slider.setItems(this.widgetBean?.fontSizeOptions)
        this.slider.setFontSize(this.widgetBean?.fontSize)
    }
}
