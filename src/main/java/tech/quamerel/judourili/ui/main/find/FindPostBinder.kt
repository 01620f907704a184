/*
 * Binds a post-type feed item into a card with a title, an optional author name and icon, a
 * summary and a cover image. The binder inflates the layout and forwards each item to the holder,
 * whose bind calls the base bind before reading this.bean. The cover is loaded only when the
 * network check passes. It is cropped and rounded on its top corners only, with the same treatment
 * applied to the placeholder.
 */
package tech.quamerel.judourili.ui.main.find

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestOptions
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FindBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class FindPostBinder(private val listener: FindActionListener?) : ItemViewBinder<FindBean, FindPostBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: FindBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.layout_find_post, parent, false), listener)
    }

    class ViewHolder(itemView: View, listener: FindActionListener?) : FindItemViewHolder(itemView, listener) {
        private val titleView3: TextView = itemView.findViewById(R.id.tv_find_post_title)
        private val authorIconView: ImageView = itemView.findViewById(R.id.iv_find_post_author_icon)
        private val authorView: TextView = itemView.findViewById(R.id.tv_find_post_author)
        private val summaryView: TextView = itemView.findViewById(R.id.tv_find_post_summary)
        private val coverView: ImageView = itemView.findViewById(R.id.iv_find_post_cover)

        override fun bind(bean: FindBean?) {
            super.bind(bean)
            titleView3.text = this.bean?.metadata?.title ?: ""
            // The author icon and name are shown or hidden together. The non-null assertions on
            // the next lines rely on this check having passed.
            if (!this.bean?.metadata?.author.isNullOrEmpty()) {
                authorIconView.visibility = View.VISIBLE
                authorView.visibility = View.VISIBLE
                authorView.text = this.bean!!.metadata!!.author
            } else {
                authorIconView.visibility = View.GONE
                authorView.visibility = View.GONE
            }

            summaryView.text = this.bean?.metadata?.summary ?: ""

            if (NetworkUtils2.isAvailable(coverView.context)) {
                val radius = SizeUtils.dp2px(10f).toFloat()
                // Glide orders the radii as top-left, top-right, bottom-right, bottom-left. Only
                // the top two corners are rounded, by 10dp.
                val cornerOptions = GranularRoundedCorners(radius, radius, 0f, 0f)
                val requestOptions = RequestOptions().transform(
                    CenterCrop(), cornerOptions
                )
                // Placeholder image with the same rounding, shown while the cover loads
                val placeholder = Glide.with(coverView.context).load(R.drawable.img_placeholder).apply(requestOptions)
                // A null coverUrl is passed straight on to getThumbnailUrl. When the load fails,
                // the error drawable shows the placeholder.
                val url = ImageSaveUtils.getThumbnailUrl(this.bean?.metadata?.coverUrl, size = 1)
                // The placeholder appears twice. The plain drawable is shown untransformed at
                // once, and the thumbnail request shows it cropped and rounded until the cover
                // arrives.
                Glide.with(coverView.context)
                    .load(url)
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .apply(requestOptions)
                    .thumbnail(placeholder)
                    .into(coverView)
            }
        }
    }
}
