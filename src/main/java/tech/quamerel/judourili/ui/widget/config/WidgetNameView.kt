/*
 * Shows an editable widget name, inflated from a layout, and reports every change to its text to
 * WidgetConfigListener.onTextChanged.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean

class WidgetNameView(context: Context) : LinearLayout(context) {
    private val nameEdit: EditText
    private var listener: WidgetConfigListener? = null
    private var widgetBean: WidgetBean? = null

    init {
        orientation = VERTICAL

        val view = View.inflate(context, R.layout.layout_widget_config_name_view, this)
        nameEdit = view.findViewById(R.id.et_widget_config_name) as EditText
        nameEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This also fires for the text set by setWidgetBean, so a listener attached before
                // that call receives the bean's name as a change.
                this@WidgetNameView.listener?.onTextChanged(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    fun setListener(listener: WidgetConfigListener) {
        this.listener = listener
    }

    fun setWidgetBean(bean: WidgetBean?) {
        this.widgetBean = bean
        // A null bean or a null name clears the field.
        this.nameEdit.setText(bean?.name ?: "")
    }
}
