/*
 * Fills one collection row with a cover thumbnail, name, description and three icons, and forwards
 * taps to the ItemClickListener given at construction. Glide loads the cover center-cropped and
 * then rounded, but only when NetworkUtils2 allows images. ViewHolder looks up the row's views
 * once when the row is created. onBindViewHolder then resets every one of them on each bind, so a
 * recycled row never keeps state from the previous item.
 */
package tech.quamerel.judourili.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class WidgetCollectionChooseItemBinder(private val clickListener: ItemClickListener) : ItemViewBinder<CollectionBean, WidgetCollectionChooseItemBinder.ViewHolder>() {

    interface ItemClickListener {
        fun onItemClick(item: CollectionBean?)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: CollectionBean) {
        val context = holder.itemView.context
        // The cover is requested only when shouldLoadImage returns true, and otherwise the cover is
        // cleared.
        if (NetworkUtils2.shouldLoadImage(context)) {
            val radius = SizeUtils.dp2px(5.0f)
            // The transforms apply in order, first CenterCrop and then rounded corners with radius
            // SizeUtils.dp2px(5.0f).
            val options = RequestOptions().transform(CenterCrop(), RoundedCorners(radius))
            val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(item.coverUrl, 4)
            Glide.with(context).load(thumbnailUrl).apply(options).into(holder.cover)
        } else {
            // Clearing cancels any Glide request still aimed at this recycled view, so an earlier
            // row's cover cannot arrive late; the null drawable removes the image it showed.
            Glide.with(context).clear(holder.cover)
            holder.cover.setImageDrawable(null)
        }
        holder.nameText.text = item.name
        // A null description becomes empty text so a reused row does not keep the previous one.
        holder.descText.text = item.description ?: ""
        // Only true shows the icon; null or false hide it with INVISIBLE, which keeps its space so
        // the row layout does not shift. The two flags below follow the same rule.
        if (item.isCollected == true) {
            holder.selectionIcon.visibility = View.VISIBLE
        } else {
            holder.selectionIcon.visibility = View.INVISIBLE
        }
        if (item.isDefault == true) {
            holder.defaultTag.visibility = View.VISIBLE
        } else {
            holder.defaultTag.visibility = View.INVISIBLE
        }
        if (item.isPrivate == true) {
            holder.privateIcon.visibility = View.VISIBLE
        } else {
            holder.privateIcon.visibility = View.INVISIBLE
        }
        // The click handler is set again on each bind so it captures the item now shown in this
        // row.
        ViewClickHelper.setOnClick(holder.container) { clickListener.onItemClick(item) }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_widget_collection_choose_item, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: ConstraintLayout = itemView.findViewById(R.id.cl_collection_choose_item)
        val cover: ImageView = itemView.findViewById(R.id.iv_collection_cover)
        val selectionIcon: ImageView = itemView.findViewById(R.id.iv_collection_selection)
        val nameText: TextView = itemView.findViewById(R.id.tv_collection_name)
        val descText: TextView = itemView.findViewById(R.id.tv_collection_desc)
        val defaultTag: TextView = itemView.findViewById(R.id.tv_collection_default)
        val privateIcon: ImageView = itemView.findViewById(R.id.iv_collection_list_private)
    }

}
