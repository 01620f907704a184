/*
 * A multitype binder that renders a CollectionBean row inside a swipe menu. It loads the cover
 * thumbnail through Glide and sets the name and description. The isCollected, isDefault and
 * isPrivate flags control the selection mark, the default label, the default button text and the
 * private icon. Row taps and default-button taps are sent to the ItemClickListener, and the button
 * first closes the swipe menu. Each bind sets every view state in both branches, so a recycled
 * holder never keeps values from the previous item.
 */
package tech.quamerel.judourili.ui.collection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import tech.quamerel.judourili.util.onClick

import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.mcxtzhang.swipemenulib.SwipeMenuLayout

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class CollectionChooseItemBinder(private val mClickListener: ItemClickListener)
    : ItemViewBinder<CollectionBean, CollectionChooseItemBinder.ViewHolder>() {

    /**
     * Views are looked up once when the holder is created. If an ID is missing from the layout,
     * assigning to these non-null types fails at that point.
     */
    class ViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {
        val layoutItem: ConstraintLayout = itemView.findViewById(R.id.cl_collection_choose_item)
        val coverImage: ImageView = itemView.findViewById(R.id.iv_collection_cover)
        val selectionImage: ImageView = itemView.findViewById(R.id.iv_collection_selection)
        val nameText: TextView = itemView.findViewById(R.id.tv_collection_name)
        val descText: TextView = itemView.findViewById(R.id.tv_collection_desc)
        val defaultText: TextView = itemView.findViewById(R.id.tv_collection_default)
        val privateIcon: ImageView = itemView.findViewById(R.id.iv_collection_list_private)
        val defaultButton: Button = itemView.findViewById(R.id.btn_default)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_collection_choose_item, parent , false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: CollectionBean) {
        // The cover load only starts when a network is available; otherwise coverImage is cleared.
        if (NetworkUtils2.isNetworkAvailable(holder.itemView.context)) {
            // Center crop runs first, then 5 dp converted to pixels rounds the corners, so the
            // rounding applies to the cropped image.
            val request = RequestOptions()
                    .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), RoundedCorners(SizeUtils.dp2px(5f)))
            Glide.with(holder.itemView.context)
                    .load(ImageSaveUtils.getThumbnailUrl(item.coverUrl ,4))
                    .apply(request)
                    .into(holder.coverImage)
        } else {
            // Clearing cancels any pending load from the previous item, so that load cannot land
            // in this recycled view later.
            Glide.with(holder.itemView.context).clear(holder.coverImage)
            holder.coverImage.setImageDrawable(null)
        }
        holder.nameText.text = item.name
        // A null description becomes empty text, so old text is not left behind.
        holder.descText.text = item.description ?: ""
        // The check against true treats null as false. INVISIBLE keeps the view's space in the
        // layout.
        if (item.isCollected == true) {
            holder.selectionImage.visibility = View.VISIBLE
        } else {
            holder.selectionImage.visibility = View.INVISIBLE
        }
        // The same flag drives both the label and the button text, so the button offers whichever
        // action reverses the current state.
        if (item.isDefault == true) {
            holder.defaultText.visibility = View.VISIBLE
            holder.defaultButton.setText(R.string.collection_cancel_default)
        } else {
            holder.defaultText.visibility = View.INVISIBLE
            holder.defaultButton.setText(R.string.collection_set_default)
        }
        if (item.isPrivate == true) {
            holder.privateIcon.visibility = View.VISIBLE
        } else {
            holder.privateIcon.visibility = View.INVISIBLE
        }
        holder.layoutItem.onClick {
            mClickListener.onItemClick(item)
        }
        holder.defaultButton.onClick {
            (holder.itemView as SwipeMenuLayout).quickClose()
            mClickListener.onSetDefault(item)
        }
    }

    /**
     * Both callbacks receive the bound item. This binder never passes null, even though the
     * parameters are nullable.
     */
    interface ItemClickListener {
        fun onItemClick(item: CollectionBean?)
        fun onSetDefault(item: CollectionBean?)
    }
}
