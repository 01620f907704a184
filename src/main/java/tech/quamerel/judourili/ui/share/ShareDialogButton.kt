/*
 * A rounded button used in share dialogs whose icon, text, colours and background change with one
 * of five type constants. setButtonType sets all of these at once for the given type and does
 * nothing for any other value. For the pay type, the label is built from the public price field
 * when the call runs.
 */
package tech.quamerel.judourili.ui.share

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.R

class ShareDialogButton(context: Context, attrs: AttributeSet): LinearLayout(context, attrs, 0) {
    companion object {
        const val BUTTON_TYPE_DOWNLOAD = 0
        const val BUTTON_TYPE_DOWNLOADED = 1
        const val BUTTON_TYPE_PAY = 2
        const val BUTTON_TYPE_FONT_UNLOCK_MEMBER = 3
        const val BUTTON_TYPE_FONT_UNLOCK_AD = 4
    }

    /**
     * Must be set before setButtonType(BUTTON_TYPE_PAY), because the pay label copies price at
     * that moment and is not rebuilt later.
     */
    var price = ""
    private val container: LinearLayout
    private val icon: ImageView
    private val title: TextView

    init {
        val view = inflate(context, R.layout.layout_share_dialog_button, this)
        container = view.findViewById(R.id.ll_share_dialog_button_container)
        icon = view.findViewById(R.id.iv_share_dialog_button_icon)
        title = view.findViewById(R.id.tv_share_dialog_button_title)
    }

    /**
     * The download, downloaded and pay types hide the icon and set the background on this view.
     * The two unlock types set an icon image and a bold title, and they set the background on the
     * inner container.
     */
    fun setButtonType(type: Int) {
        when (type) {
            BUTTON_TYPE_DOWNLOAD -> {
                icon.visibility = View.GONE
                title.setText(R.string.share_dialog_download)
                title.setTextColor(Color.parseColor("#474A4D"))
                val bg = GradientDrawable().apply {
                    // 24dp is turned into pixels for the corner radius; every type draws a new
                    // GradientDrawable with this radius and changes only the fill colour.
                    cornerRadius = SizeUtils.dp2px(24f).toFloat()
                    setColor(Color.parseColor("#FFFFFF"))
                }
                background = bg
            }
            BUTTON_TYPE_DOWNLOADED -> {
                icon.visibility = View.GONE
                title.setText(R.string.share_dialog_downloaded)
                title.setTextColor(Color.parseColor("#FFFFFF"))
                val bg = GradientDrawable().apply {
                    cornerRadius = SizeUtils.dp2px(24f).toFloat()
                    setColor(Color.parseColor("#7AA2D2"))
                }
                background = bg
            }
            BUTTON_TYPE_PAY -> {
                icon.visibility = View.GONE
                // The label is the price followed by the pay suffix string, so an empty price
                // shows the suffix alone.
                title.text = String.format("%s%s", price,
                    StringUtils.getString(R.string.share_dialog_pay_suffix)
                )
                title.setTextColor(Color.parseColor("#474A4D"))
                val bg = GradientDrawable().apply {
                    cornerRadius = SizeUtils.dp2px(24f).toFloat()
                    setColor(Color.parseColor("#FFFFFF"))
                }
                background = bg
            }
            BUTTON_TYPE_FONT_UNLOCK_MEMBER -> {
                icon.setImageResource(R.drawable.ic_share_unlock_member)
                title.setText(R.string.share_dialog_member)
                title.setTextColor(Color.parseColor("#EC6256"))
                title.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                val bg = GradientDrawable().apply {
                    cornerRadius = SizeUtils.dp2px(24f).toFloat()
                    setColor(Color.parseColor("#FFFFFF"))
                }
                // This goes on the inner container, not on this view, so a background set earlier
                // by a download, downloaded or pay call stays on the outer view.
                container.background = bg
            }
            BUTTON_TYPE_FONT_UNLOCK_AD -> {
                icon.setImageResource(R.drawable.ic_share_unlock_ad)
                title.setText(R.string.share_dialog_ad)
                title.setTextColor(Color.parseColor("#474A4D"))
                title.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                val bg = GradientDrawable().apply {
                    cornerRadius = SizeUtils.dp2px(24f).toFloat()
                    setColor(Color.parseColor("#FFFFFF"))
                }
                container.background = bg
            }
        }
    }
}
