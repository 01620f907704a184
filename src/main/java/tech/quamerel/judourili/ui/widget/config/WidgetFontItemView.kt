/*
 * Builds one font choice tile: a centered 15sp black label that fills the tile, plus a lock badge
 * and a selection highlight that are both created only when they first need to show. The parent
 * stores an Int in the tile's tag and registers a listener, and a tap passes that tag to
 * WidgetFontItemClickListener.onItemClick. setFontName sets the label text, setFamilyName applies
 * a font resource and shows or hides the badge, and setItemSelected shows or hides the highlight.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.ViewClickHelper

class WidgetFontItemView(context: Context) : RelativeLayout(context) {

    interface WidgetFontItemClickListener {
        fun onItemClick(index: Int)
    }

    private var clickListener: WidgetFontItemClickListener? = null

    private val nameText: TextView
    private var lockIcon: ImageView? = null
    private var selectionBackground: View? = null
    private var selected = false

    init {
        setBackgroundResource(R.drawable.bg_widget_edit_config_item_normal)

        nameText = TextView(context)
        nameText.gravity = Gravity.CENTER
        nameText.textSize = 15.0f
        nameText.includeFontPadding = false
        nameText.setTextColor(Color.parseColor("#000000"))
        addView(nameText)
        nameText.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // The tag must already hold an Int when the tile is tapped, because it is cast without a
        // check; WidgetFontView stores index + 100 there.
        ViewClickHelper.setOnClick(this) {
            this.clickListener?.onItemClick(tag as Int)
        }
    }

    fun setClickListener(listener: WidgetFontItemClickListener) {
        this.clickListener = listener
    }

    /**
     * Creates the badge on first use and reuses it afterwards; it is a 16dp square pinned to the
     * top-right corner, and the negative 6dp margins push it partly past the tile's edge.
     */
    private fun getLockIcon(): ImageView {
        if (lockIcon != null) {
            return lockIcon!!
        }

        lockIcon = ImageView(context).apply {
            contentDescription = null
            setImageResource(R.drawable.ic_widget_unlock_element_member)
            addView(this)
            val size = SizeUtils.dp2px(16.0f)
            layoutParams = LayoutParams(size, size).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                topMargin = -SizeUtils.dp2px(6.0f)
                rightMargin = -SizeUtils.dp2px(6.0f)
            }
        }
        return lockIcon!!
    }

    private fun getSelectionBackground(): View {
        if (selectionBackground != null) {
            return selectionBackground!!
        }
        selectionBackground = View(context).apply {
            setBackgroundResource(R.drawable.bg_widget_edit_config_item_selected)
            // Index 0 makes the highlight the first child, so it is drawn beneath the label.
            addView(this, 0)
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                // Negative margins make the highlight spill 4.0f (through SizeUtils.dp2px) past every edge
                // of the tile.
                topMargin = -SizeUtils.dp2px(4.0f)
                bottomMargin = -SizeUtils.dp2px(4.0f)
                marginStart = -SizeUtils.dp2px(4.0f)
                marginEnd = -SizeUtils.dp2px(4.0f)
            }
        }
        return selectionBackground!!
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun setFamilyName(familyName: Int) {
        // A zero id means no custom font, so the label keeps its current typeface and the badge is
        // hidden if it was ever created. Any other id is loaded as a font resource, which needs
        // API 26, and the badge is shown.
        if (familyName != 0) {
            val typeface = context.resources.getFont(familyName)
            nameText.setTypeface(typeface)
            getLockIcon().visibility = View.VISIBLE
        } else {
            lockIcon?.visibility = View.GONE
        }
    }

    fun setFontName(fontName: Int) {
        nameText.setText(fontName)
    }

    fun setItemSelected(isSelected: Boolean) {
        // Since selected starts false, a first call with false does nothing and never creates the
        // highlight view.
        if (selected != isSelected) {
            selected = isSelected
            if (isSelected) {
                getSelectionBackground().visibility = View.VISIBLE
            } else {
                selectionBackground?.visibility = View.GONE
            }
        }
    }
}
