/*
 * A LinearLayout that inflates an icon and a label into itself and offers setters for each.
 */
package tech.quamerel.judourili.ui.main.home

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import tech.quamerel.judourili.R

class HomeHandleItemView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs, 0) {

    companion object

    private val iconView: ImageView
    private val textView: TextView

    init {
        val rootView = inflate(context, R.layout.layout_home_handle_item, this)
        iconView = rootView.findViewById(R.id.iv_handle)
        textView = rootView.findViewById(R.id.tv_handle)

        setOnClickListener { onItemClick() }
    }

    private fun onItemClick() {

    }

    /**
     * icon is a drawable resource id, passed straight to setImageResource.
     */
    fun setIcon(icon: Int) {
        iconView.setImageResource(icon)
    }

    /**
     * Empty text hides the label with GONE so the item shrinks to its icon; any non-empty text
     * makes the label visible again before it is set.
     */
    fun setText(text: CharSequence) {
        if (text.isEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
        }
        textView.text = text
    }
}
