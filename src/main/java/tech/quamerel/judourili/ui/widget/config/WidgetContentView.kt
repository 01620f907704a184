/*
 * Hosts an inflated text field and forwards every edit, as the full current text, to the
 * listener's onAuthorChanged. Edits made before setListener are not delivered, and setWidgetBean
 * only stores the bean without filling the field.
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

class WidgetContentView : LinearLayout {

    private lateinit var editText: EditText
    private var widgetBean: WidgetBean? = null
    private var listener: WidgetConfigListener? = null

    constructor(context: Context) : super(context, null, 0) {
        orientation = VERTICAL
        editText = View.inflate(context, R.layout.layout_widget_config_content_view, this)
            .findViewById(R.id.et_widget_config_content)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Runs on each change, including deletions and text set in code, so the listener
            // always receives the whole text rather than only the changed span.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                listener?.let {
                    it.onAuthorChanged(s.toString())
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

    fun setListener(listener: WidgetConfigListener) {
        this.listener = listener
    }

    fun setWidgetBean(bean: WidgetBean?) {
        widgetBean = bean
    }
}
