/*
 * Binds each CollectionBean to a cell of a two-column grid, with a cover image, name, private
 * badge and a category plus count line. Padding is chosen from the item's adapter position so the
 * columns get outer margins and the first row gets a top gap. Taps on the cover are passed to the
 * listener. The cover loads through Glide as a thumbnail only while the network is available;
 * otherwise the cell's image is cleared.
 */
package tech.quamerel.judourili.ui.collection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.ViewClickHelper

class CollectionListItemBinder(private val hideTopPadding: Boolean,
        private val clickListener: OnCollectionClickListener)
    : ItemViewBinder<CollectionBean, CollectionListItemBinder.ViewHolder>() {
    private val horizontalPadding = SizeUtils.dp2px(12.5f)
    private val topPadding = SizeUtils.dp2px(20F)

    override fun onBindViewHolder(holder: ViewHolder, item: CollectionBean) {
        // Even positions form the left column and odd positions the right. Position 0 gets 12.5dp
        // on the left and, unless hideTopPadding is set, 20dp on top; position 3 gets 12.5dp on
        // the right and no top gap.
        val left = if (holder.adapterPosition % 2 == 0) horizontalPadding else 0
        val right = if (holder.adapterPosition % 2 == 0) 0 else horizontalPadding
        val h = if (holder.adapterPosition < 2 && !hideTopPadding) topPadding else 0
        holder.itemView.setPadding(left, h, right, 0)
        ViewClickHelper.setOnClick(holder.coverView) {
            clickListener.onCollectionClick(item)
        }
        // The image is center-cropped first and then rounded with 4dp corners.
        val options = com.bumptech.glide.request.RequestOptions().transform(
            com.bumptech.glide.load.resource.bitmap.CenterCrop(), RoundedCorners(SizeUtils.dp2px(4F))
        )
        if (NetworkUtils2.isNetworkAvailable(holder.itemView.context)) {
            if (item.coverUrl.isNullOrEmpty()) {
                com.bumptech.glide.Glide.with(holder.itemView.context)
                    .load(0).apply(options).into(holder.coverView)
            } else {
                com.bumptech.glide.Glide.with(holder.itemView.context)
                    .load(ImageSaveUtils.getThumbnailUrl(item.coverUrl, 3)).apply(options).into(holder.coverView)
            }
        } else {
            // Offline, any pending request is cancelled and the drawable removed so a recycled
            // cell does not keep or later receive another item's cover.
            com.bumptech.glide.Glide.with(holder.itemView.context).clear(holder.coverView)
            holder.coverView.setImageDrawable(null)
        }
        holder.nameView.text = item.name
        // A null isPrivate counts as public and hides the badge.
        if (item.isPrivate != null && item.isPrivate!!) {
            holder.privateIcon.visibility = View.VISIBLE
        } else {
            holder.privateIcon.visibility = View.GONE
        }
        // A null count shows as 0; for example cateName "Poem" with 12 items gives "Poem · 12".
        holder.countView.text = String.format("%s · %d", item.cateName, item.collectableCount ?: 0)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val itemView = inflater.inflate(R.layout.layout_collection_list_item, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * Looks up the cell's views once when the holder is created, so binding does not search the
     * view tree again.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val coverView: ImageView = itemView.findViewById(R.id.iv_collection_cover)
        val nameView: TextView = itemView.findViewById(R.id.tv_collection_name)
        val privateIcon: ImageView = itemView.findViewById(R.id.iv_collection_private)
        val countView: TextView = itemView.findViewById(R.id.tv_collection_num)
    }

    interface OnCollectionClickListener {
        fun onCollectionClick(collection: CollectionBean?)
    }
}
