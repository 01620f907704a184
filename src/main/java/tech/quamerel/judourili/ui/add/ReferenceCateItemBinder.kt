/*
 * Binds category items in a multitype RecyclerView list. Each row is inflated from a layout and
 * shows the item's name. When the network is available, the row also shows a center-cropped
 * thumbnail loaded with Glide. Taps on the row's container are forwarded to the listener given at
 * construction. Each cell's horizontal offset is recomputed from its adapter position on every
 * bind, so a recycled cell moves when it is bound at a new position.
 */
package tech.quamerel.judourili.ui.add

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import tech.quamerel.judourili.util.onClick
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ReferenceCateBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class ReferenceCateItemBinder(
    private val listener: OnCategoryClickListener
) : ItemViewBinder<ReferenceCateBean, ReferenceCateItemBinder.ViewHolder>() {
    /**
     * Six dp converted to pixels once per binder and reused as the sideways shift for the outer
     * columns; on a screen with density 3 this is 18 pixels.
     */
    private val cornerRadius = SizeUtils.dp2px(6f).toFloat()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: ConstraintLayout = itemView.findViewById(R.id.cl_reference_cate_container)
        val icon: ImageView = itemView.findViewById(R.id.iv_reference_cate_icon)
        val name: TextView = itemView.findViewById(R.id.tv_reference_cate_name)
    }

    interface OnCategoryClickListener {
        fun onCategoryClick(item: ReferenceCateBean?)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_reference_cate_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: ReferenceCateBean) {
        // The click handler is replaced on every bind, so a recycled holder reports the item it
        // currently shows rather than one from an earlier bind.
        holder.container.onClick {
            listener.onCategoryClick(item)
        }

        // Pull the outer columns of the three-column grid toward the centre
        when (holder.adapterPosition % 3) {
            // Positions 0, 3, 6 shift right and 2, 5, 8 shift left. The else branch resets the
            // offset so a recycled middle cell drops an old shift, and it also catches
            // RecyclerView.NO_POSITION, since -1 % 3 is -1 in Kotlin.
            0 -> holder.container.translationX = cornerRadius
            2 -> holder.container.translationX = -cornerRadius
            else -> holder.container.translationX = 0f
        }

        if (NetworkUtils2.isNetworkAvailable(holder.itemView.context)) {
            val url = ImageSaveUtils.getThumbnailUrl(item.icon, 0)
            val requestOptions = RequestOptions().transform(CenterCrop())
            Glide.with(holder.itemView.context)
                .load(url)
                .apply(requestOptions)
                .into(holder.icon)
        } else {
            // Offline, any pending Glide request into this recycled ImageView is cancelled and the
            // drawable emptied, so the icon of a previously bound item does not linger.
            Glide.with(holder.itemView.context).clear(holder.icon)
            holder.icon.setImageDrawable(null)
        }
        holder.name.text = item.name
    }
}
