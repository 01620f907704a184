/*
 * Binds ReferenceBean items into rows of a multitype RecyclerView list. The binder inflates the
 * row layout, gives each new ViewHolder the optional click listener, and forwards every bind call
 * to that holder. The holder looks up its child views once and registers one click handler on the
 * content layout. On each bind it fills in the cover, title, verified badge, description, and a
 * type icon and label. The click handler reads the holder's item field, so it reports the item
 * bound most recently, not the one present when the holder was created.
 */
package tech.quamerel.judourili.ui.reference

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.util.ImageSaveUtils

import tech.quamerel.judourili.util.ViewClickHelper

/**
 * The listener may be null; the holder calls it with a safe call, so clicks then do nothing.
 */
class ReferenceListItemBinder(private val listener: ItemClickListener?) :
    ItemViewBinder<ReferenceBean, ReferenceListItemBinder.ViewHolder>() {

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        val view = inflater.inflate(R.layout.layout_reference_list_item, parent, false)
        return ViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: ReferenceBean) {
        holder.bind(item)
    }

    class ViewHolder(itemView: View, private val listener: ItemClickListener?) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Holds the last bound item, which both bind and the click handler set up in init read.
         */
        private var item: ReferenceBean? = null
        private val contentLayout: ConstraintLayout =
            itemView.findViewById(R.id.cl_reference_list_item_content)
        private val coverView: ImageView = itemView.findViewById(R.id.iv_reference_list_item_cover)
        private val titleView: TextView = itemView.findViewById(R.id.tv_reference_list_item_title)
        private val verifiedView: ImageView = itemView.findViewById(R.id.iv_reference_list_item_verified)
        private val descView: TextView = itemView.findViewById(R.id.tv_reference_list_item_desc)
        private val typeIconView: ImageView = itemView.findViewById(R.id.iv_reference_list_item_type)
        private val typeLabelView: TextView = itemView.findViewById(R.id.tv_reference_list_item_type)

        /**
         * This runs once per holder, not once per bind, so the handler is registered a single time
         * however often the row is recycled.
         */
        init {
            ViewClickHelper.setOnClick(contentLayout) {
                listener?.onReferenceClicked(item)
            }
        }

        fun bind(item: ReferenceBean?) {
            // Skips all work when an equal item is bound again, so Glide requests and text updates
            // are not repeated. On a fresh holder, binding null also returns here and leaves the
            // views as inflated.
            if (this.item == item) {
                return
            }
            this.item = item
            // The radius is 4 dp converted to pixels for the screen density, for example 12 px at
            // density 3.0.
            val cornerRadius = SizeUtils.dp2px(4.0f)
            // The image is center-cropped first and then rounded, so the corners apply to the
            // cropped image.
            val requestOptions = RequestOptions()
                .transform(CenterCrop(), RoundedCorners(cornerRadius)) as RequestOptions
            val url = item?.cover
            // A null or an empty cover URL both go to the else branch, which shows only the
            // placeholder.
            if (!url.isNullOrEmpty()) {
                val thumbUrl =
                    ImageSaveUtils.getThumbnailUrl(url, 3)
                // While the main image loads, this thumbnail request shows the placeholder
                // drawable with the same crop and rounding.
                val thumbnailRequest = Glide.with(itemView.context)
                    .load(R.drawable.img_head_placeholder).apply(requestOptions)
                Glide
                    .with(itemView)
                    .load(thumbUrl)
                    .placeholder(R.drawable.img_head_placeholder)
                    .error(R.drawable.img_head_placeholder)
                    .apply(requestOptions)
                    .thumbnail(thumbnailRequest)
                    .into(coverView)
            } else {
                // Loading into coverView replaces any earlier Glide request on the recycled view,
                // so a cover from a previous row does not stay.
                Glide
                    .with(itemView)
                    .load(R.drawable.img_head_placeholder)
                    .apply(requestOptions)
                    .into(coverView)
            }
            // Missing fields become empty text so that a recycled row does not keep the previous
            // row's values.
            titleView.text = item?.name ?: ""
            // Only true shows the badge; false or null hides it with GONE.
            verifiedView.visibility = if (item?.isVerified == true) View.VISIBLE else View.GONE
            descView.text = item?.description ?: ""
            // Types are matched as exact strings; any other value, including null, falls through
            // to the unknown icon and label.
            when(item?.referenceType) {
                "anime" -> {
                    typeLabelView.setText(R.string.reference_anime)
                    typeIconView.setImageResource(R.drawable.ic_reference_type_anime)
                }
                "series" -> {
                    typeLabelView.setText(R.string.reference_series)
                    typeIconView.setImageResource(R.drawable.ic_reference_type_series)
                }
                "movie" -> {
                    typeLabelView.setText(R.string.reference_movie)
                    typeIconView.setImageResource(R.drawable.ic_reference_type_movie)
                }
                "book" -> {
                    typeLabelView.setText(R.string.reference_book)
                    typeIconView.setImageResource(R.drawable.ic_reference_type_book)
                }
                "essay" -> {
                    typeLabelView.setText(R.string.reference_essay)
                    typeIconView.setImageResource(R.drawable.ic_reference_type_essay)
                }
                "song" -> {
                    typeLabelView.setText(R.string.reference_song)
                    typeIconView.setImageResource(R.drawable.ic_reference_type_song)
                }
                else -> {
                    typeLabelView.setText(R.string.reference_unknown)
                    typeIconView.setImageResource(R.drawable.ic_reference_type_unknown)
                }
            }
        }
    }

    interface ItemClickListener {
        /**
         * The reference may be null if the holder was bound with a null item.
         */
        fun onReferenceClicked(reference: ReferenceBean?)
    }
}
