/*
 * Compound view that inflates an icon and a label into itself and lets callers set the image
 * resource, the text and the text colour.
 */
package tech.quamerel.judourili.ui.other

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import tech.quamerel.judourili.R

class HandleItemView : LinearLayout {
    private val iconView : ImageView
    private val textView : TextView

    constructor(context: Context, attrs: AttributeSet): super(context, attrs, 0)

    init {
        View.inflate(context, R.layout.layout_handle_item, this)
        iconView = findViewById(R.id.iv_handle)
        textView = findViewById(R.id.tv_handle)
        // Registering a click listener also makes the whole view clickable, so taps anywhere on
        // the row reach it.
        setOnClickListener {
            onTapped()
        }
    }

    private fun onTapped() {

    }

    /**
     * Takes a drawable resource id and loads it directly into the icon.
     */
    fun setIcon(resId: Int) {
        iconView.setImageResource(resId)
    }

    fun setText(text: CharSequence) {
        textView.text = text
    }

    fun setTextColor(color: Int) {
        textView.setTextColor(color)
    }

    companion object
}
