/*
 * Builds one share menu entry by inflating its layout and filling the icon and title from XML
 * attributes. Nothing in the class sets them afterwards, so the content is fixed at inflation.
 */
package tech.quamerel.judourili.ui.share

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R

class ShareMenuItemView: ConstraintLayout {

    companion object {
    }

    private lateinit var iconView: ImageView
    private lateinit var titleView: TextView

    constructor(context: Context, attrs: AttributeSet): super(context, attrs, 0) {
        val rootView: View = View.inflate(context, R.layout.layout_share_menu_item, this)
        iconView = rootView.findViewById(R.id.iv_share_menu_item_icon)
        titleView = rootView.findViewById(R.id.tv_share_menu_item_title)
        // Only attributes present in XML are visited; a missing icon or title leaves the inflated
        // layout's own content in place.
        val typeArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.ShareMenuItemView)
        for (i in 0 until typeArray.indexCount) {
            when (val value: Int = typeArray.getIndex(i)) {
                R.styleable.ShareMenuItemView_icon -> {
                    val drawable: Drawable? = typeArray.getDrawable(value)
                    iconView.setImageDrawable(drawable)
                }
                R.styleable.ShareMenuItemView_title -> {
                    val text = typeArray.getText(value)
                    titleView.text = text
                }
            }
        }
        typeArray.recycle()
    }

}
