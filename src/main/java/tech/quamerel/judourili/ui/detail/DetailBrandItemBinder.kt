/*
 * Binds ADBean items into a RecyclerView row that shows one cover image and reports taps on it.
 * onCreateViewHolder inflates the row and gives the shared listener to each ViewHolder.
 * onBindViewHolder passes the item to ViewHolder.bind, which stores it and loads the cover
 * thumbnail through Glide when the network is available.
 */
package tech.quamerel.judourili.ui.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.ui.base.ADImageView
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.ViewClickHelper

class DetailBrandItemBinder(private val listener: OnAdClickListener?) :
    ItemViewBinder<ADBean, DetailBrandItemBinder.ViewHolder>() {

    interface OnAdClickListener {
        fun onAdClick(adBean: ADBean?)
    }

    override fun onBindViewHolder(
        holder: DetailBrandItemBinder.ViewHolder,
        item: ADBean
    ) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): DetailBrandItemBinder.ViewHolder {
        val holder = inflater.inflate(
            R.layout.layout_detail_brand_item,
            parent,
            false
        )
        return ViewHolder(holder, listener)
    }

    class ViewHolder(itemView: View, private val listener: OnAdClickListener?) :
        RecyclerView.ViewHolder(itemView) {
        private val coverView: ADImageView = itemView.findViewById(R.id.iv_detail_brand_cover)
        /**
         * Holds the bean from the latest bind, so the click handler set once in init reports
         * whatever item the recycled holder shows now. It is null until the first bind.
         */
        private var adBean: ADBean? = null

        init {
            // The handler is registered once per holder, not once per bind. With a null listener a
            // tap does nothing.
            ViewClickHelper.setOnClick(coverView) {
                listener?.onAdClick(adBean)
            }
        }

        fun bind(adBean: ADBean?) {
            this.adBean = adBean
            coverView.adBean = adBean
            // Without a network no load is started, and coverView shows the placeholder.
            if (NetworkUtils2.isNetworkAvailable(itemView.context)) {
                val thumbUrl = ImageSaveUtils.getThumbnailUrl(this.adBean?.cover, 0, 0)
                Glide.with(itemView.context)
                    .load(thumbUrl)
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .into(coverView)
            } else {
                // A recycled holder may still have a Glide request in flight from an earlier bind.
                // Clearing it stops that load from landing on top of the placeholder.
                Glide.with(itemView.context).clear(coverView)
                coverView.setImageResource(R.drawable.img_placeholder)
            }
        }
    }
}
