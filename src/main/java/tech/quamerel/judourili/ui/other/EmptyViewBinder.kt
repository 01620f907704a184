/*
 * MultiType binder that shows an EmptyBean as a list row, using the same placeholder layout as
 * EmptyView. Each bind fills icon, text and button, then applies optional styling in order: a dark
 * greyed palette when inScreenshot is set, a fixed row height, and a transparent background. The
 * Reloadable given to the binder is handed to each holder and called when that row's button is
 * tapped.
 */
package tech.quamerel.judourili.ui.other

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.image.Reloadable
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.util.ImageSaveUtils

class EmptyViewBinder(private val clickListener: Reloadable?): ItemViewBinder<EmptyBean, EmptyViewBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: EmptyBean) {
        item.image?.let {
            // In screenshot mode the icon is loaded as a drawable and tinted grey instead of set
            // by id, so the id must resolve to a drawable for the !! below.
            if (item.inScreenshot) {
                val drawable = ResourcesCompat.getDrawable(holder.itemView.context.resources, it, null)
                val colorDrawable = ImageSaveUtils.tintDrawable(drawable!!, Color.parseColor("#7A7A7A"))
                holder.iconView.setImageDrawable(colorDrawable)
            } else {
                holder.iconView.setImageResource(it)
            }
        } ?:holder.iconView.setImageResource(0)

        holder.titleView.text = item.tipString ?: ""
        item.buttonString?.let {
            if (it.isNotEmpty()) {
                holder.buttonView.visibility = View.VISIBLE
                holder.buttonView.text = it
            } else {
                holder.buttonView.visibility = View.GONE
            }
        } ?: kotlin.run {
            holder.buttonView.visibility = View.GONE
        }

        // Dark palette for screenshots: dark background, light button text and outline, grey
        // title.
        if (item.inScreenshot) {
            holder.container.setBackgroundColor(Color.parseColor("#222222"))
            holder.buttonView.setTextColor(Color.parseColor("#EEEEEE"))
            holder.titleView.setTextColor(Color.parseColor("#7A7A7A"))
            // The cast requires the button's background in the layout to be a shape drawable; the
            // new outline is 1 px wide.
            val drawable = holder.buttonView.background as GradientDrawable
            drawable.setStroke(1,Color.parseColor("#EEEEEE"))
            holder.buttonView.background = drawable
        }
        // Only a positive height replaces the container's layout height, e.g. 400 makes the row
        // 400 px tall; null or 0 keep the layout's own height.
        item.height?.let {
            if (it > 0) {
                val layoutParams = holder.container.layoutParams
                layoutParams.height = it
                holder.container.layoutParams = layoutParams
            }
        }
        // Runs after the screenshot colour, so a transparent background wins when both flags are
        // set.
        if (item.clearBackground) {
            holder.container.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_empty_item, parent, false)
        return ViewHolder(view, this.clickListener)
    }

    /**
     * Looks up the child views once per inflated row so binding does not search the tree again,
     * and attaches the click listener here once rather than on every bind.
     */
    class ViewHolder(itemView: View, private val clickListener: Reloadable?): RecyclerView.ViewHolder(itemView) {
        val container: ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.cl_empty_container)
        val iconView: ImageView = itemView.findViewById<ImageView>(R.id.iv_empty_icon)
        val titleView: TextView = itemView.findViewById<TextView>(R.id.tv_empty_title)
        val buttonView: TextView = itemView.findViewById<TextView>(R.id.tv_empty_button)

        init {
            buttonView.setOnClickListener {
                this.clickListener?.reload()
            }
        }
    }
}
