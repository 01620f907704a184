/*
 * Renders one selectable color swatch. setColorBean turns a ColorBean into a rounded
 * GradientDrawable. The result is either a solid fill with the bean's name as a title, or a
 * left-to-right two-color gradient with the title hidden. A selected bean gets a thicker blue
 * stroke. The last bean and its selected flag are cached, so repeat calls with unchanged data skip
 * the redraw.
 */
package tech.quamerel.judourili.ui.share.tool

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ColorBean

class ShareToolColorItemView(context: Context) : ConstraintLayout(context) {
    private lateinit var colorLayout: ConstraintLayout
    private lateinit var titleView: TextView
    private var colorBean: ColorBean? = null
    private var selected: Boolean = false
    init {
        val view = View.inflate(context, R.layout.layout_share_tool_color_item_view, this)
        colorLayout = view.findViewById(R.id.cl_share_color)
        titleView = view.findViewById(R.id.tv_share_color_title)
    }

    fun setColorBean(colorBean: ColorBean) {
        // Redraws when a bean unequal to the stored one arrives, or when the stored bean's
        // selected flag no longer matches the cached one. So flipping selected on the same object
        // and passing it again still restyles the swatch.
        if (this.colorBean != colorBean || this.selected != this.colorBean?.selected) {
            this.colorBean = colorBean
            selected = this.colorBean?.selected ?: false

            var strokeWidth: Int
            var strokeColor: Int
            if (selected) {
                strokeWidth = SizeUtils.dp2px(1f)
                strokeColor = Color.parseColor("#3680C7")
            } else {
                // The unselected stroke is one raw pixel, not 1dp.
                strokeWidth = 1
                strokeColor = Color.parseColor("#CFD3DC")
            }
            val cornerRadius = SizeUtils.dp2px(4f).toFloat()

            val drawable = GradientDrawable()
            drawable.setStroke(strokeWidth, strokeColor)
            // A null gradientColor falls into the gradient branch, not the solid one.
            if (this.colorBean?.gradientColor == false) {
                titleView.visibility = View.VISIBLE
                titleView.text = this.colorBean?.name ?: ""
                titleView.setTextColor(Color.parseColor(this.colorBean?.fontColor ?: "#FFFFFF"))
                drawable.cornerRadius = cornerRadius
                drawable.setColor(Color.parseColor(this.colorBean?.bgColor ?: "#FFFFFF"))
                colorLayout.background = drawable
            } else {
                titleView.visibility = View.GONE
                var colors = intArrayOf(
                    Color.parseColor(this.colorBean?.startColor ?: "#FFFFFF"),
                    Color.parseColor(this.colorBean?.endColor ?: "#FFFFFF"))
                drawable.orientation = GradientDrawable.Orientation.LEFT_RIGHT
                drawable.gradientType = GradientDrawable.LINEAR_GRADIENT
                drawable.cornerRadius = cornerRadius
                drawable.colors = colors
                colorLayout.background = drawable
            }
        }
    }
}
