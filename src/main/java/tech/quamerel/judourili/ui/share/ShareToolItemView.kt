/*
 * Shows one tool button as an icon and a title picked by tool type, using the same 0 to 4 codes as
 * the container. The font button uses a different title string from the font panel's header.
 */
package tech.quamerel.judourili.ui.share

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import tech.quamerel.judourili.R

class ShareToolItemView(context: Context, attrs: AttributeSet?) :
    RelativeLayout(context, attrs) {
    private var toolType = 0
    private lateinit var iconView: ImageView
    private lateinit var titleView: TextView

    init {
        // Turning off clipping lets the inflated children draw outside this view's bounds and
        // padding.
        clipChildren = false
        clipToPadding = false
        View.inflate(context, R.layout.layout_share_tool_item_view, this).apply {
            iconView = findViewById(R.id.iv_share_button_icon)
            titleView = findViewById(R.id.iv_share_button_title)
        }
    }

    /**
     * A type outside 0 to 4 is stored but leaves the icon and title as the layout's defaults.
     */
    fun setToolType(type: Int) {
        toolType = type
        when (toolType) {
            0 -> {
                iconView.setImageResource(R.drawable.ic_share_tool_template)
                titleView.setText(R.string.share_tool_template)
            }
            3 -> {
                iconView.setImageResource(R.drawable.ic_share_tool_text)
                titleView.setText(R.string.share_tool_text)
            }
            2 -> {
                iconView.setImageResource(R.drawable.ic_share_tool_font)
                titleView.setText(R.string.share_tool_font)
            }
            1 -> {
                iconView.setImageResource(R.drawable.ic_share_tool_pic)
                titleView.setText(R.string.share_tool_pic)
            }
            4 -> {
                iconView.setImageResource(R.drawable.ic_share_tool_content)
                titleView.setText(R.string.share_tool_content)
            }
        }
    }
}
