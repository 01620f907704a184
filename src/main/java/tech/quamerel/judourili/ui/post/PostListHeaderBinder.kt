/*
 * Binds a PostBean into the header row at the top of a multitype RecyclerView post list.
 * onCreateViewHolder inflates the header layout, and the ViewHolder looks up its child views once.
 * Each later onBindViewHolder call sends taps on the container to the PostClickListener passed in
 * at construction. It also hides any text field whose value is null or empty. The cover is loaded
 * through Glide with a centre crop and rounded corners. The placeholder drawable is shown for an
 * empty cover, while the image loads and on error. The remote request is only made when the
 * network check passes.
 */
package tech.quamerel.judourili.ui.post

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * 文章列表页顶部的Header
 */

class PostListHeaderBinder(private val clickListener: PostClickListener) :
    ItemViewBinder<PostBean, PostListHeaderBinder.ViewHolder>() {
        
    /**
     * Holds the view references found once when the holder is created, so rebinding a recycled row
     * needs no further findViewById calls.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: ConstraintLayout = itemView.findViewById(R.id.cl_post_list_header_container)
        val title: TextView =  itemView.findViewById(R.id.tv_post_list_header_title)
        val summary: TextView = itemView.findViewById(R.id.tv_post_list_header_summary)
        val author: TextView = itemView.findViewById(R.id.tv_post_list_header_author)
        val cover: ImageView = itemView.findViewById(R.id.iv_post_list_header_cover)
    }

    override fun onBindViewHolder(holder: ViewHolder, post: PostBean) {
        // The listener is set again on every bind, so a recycled holder reports the post it shows
        // now and not the one it was first bound to.
        holder.container.setOnClickListener {
            clickListener.onPostClick(post)
        }

        // Each field sets VISIBLE again as well as GONE, because a recycled holder may still have
        // the field hidden from an earlier post. GONE also frees the field's space in the layout.
        if (post.title.isNullOrEmpty()) {
            holder.title.visibility = View.GONE
        } else {
            holder.title.visibility = View.VISIBLE
            holder.title.text = post.title
        }

        if (post.author.isNullOrEmpty()) {
            holder.author.visibility = View.GONE
        } else {
            holder.author.visibility = View.VISIBLE
            holder.author.text = post.author
        }

        if (post.summary.isNullOrEmpty()) {
            holder.summary.visibility = View.GONE
        } else {
            holder.summary.visibility = View.VISIBLE
            holder.summary.text = post.summary
        }

        // Three cases are handled: an empty cover shows the local placeholder, a cover with the
        // network available starts a Glide load, and no other case changes the image here.
        if (post.cover.isNullOrEmpty()) {
            holder.cover.setImageResource(R.drawable.img_placeholder)
        } else if (NetworkUtils2.isNetworkAvailable(holder.itemView.context)) {
            val radius = SizeUtils.dp2px(4f) // 圆角大小
            val options: RequestOptions = RequestOptions()
                .transform(CenterCrop(), RoundedCorners(radius))

            // The placeholder is sent as a thumbnail request with the same crop and corner
            // options, so it looks like the final image while the thumbnail URL loads.
            val placeholderReq: RequestBuilder<Drawable> = Glide.with(holder.itemView.context)
                .load(R.drawable.img_placeholder)
                .apply(options)

            // The header passes 1 to getThumbnailUrl, where the list item binder passes 3.
            val thumbUrl = ImageSaveUtils.getThumbnailUrl(post.cover, 1)
            Glide.with(holder.itemView.context)
                .load(thumbUrl)
                .placeholder(R.drawable.img_placeholder)
                .error(R.drawable.img_placeholder)
                .apply(options)
                .thumbnail(placeholderReq)
                .into(holder.cover)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself. The parent still
        // supplies the layout params.
        val view: View = inflater.inflate(R.layout.layout_post_list_header, parent, false)
        return ViewHolder(view)
    }
}
