/*
 * Binds a PostBean into an ordinary row of the post list. It follows the header binder's steps,
 * but with its own layout and a different thumbnail argument. Besides showing or hiding title,
 * author and summary, it caps how many lines the summary may use, so the three texts share the
 * row. Without a title the cap is fixed. With a title, the cap depends on the title's laid-out
 * line count, which is only known after layout, so a one-shot pre-draw listener sets it. When the
 * network is unavailable, it clears any Glide request on the cover before showing the placeholder.
 */
package tech.quamerel.judourili.ui.post

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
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
 * 文章列表项
 */

class PostListItemBinder(private val clickListener: PostClickListener) :
    ItemViewBinder<PostBean, PostListItemBinder.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: ConstraintLayout = itemView.findViewById(R.id.cl_post_item_container)
        val title: TextView =  itemView.findViewById(R.id.tv_post_list_item_title)
        val summary: TextView = itemView.findViewById(R.id.tv_post_list_item_summary)
        val author: TextView = itemView.findViewById(R.id.tv_post_list_item_author)
        val cover: ImageView = itemView.findViewById(R.id.iv_post_list_item_cover)
    }

    override fun onBindViewHolder(holder: ViewHolder, post: PostBean) {
        holder.container.setOnClickListener {
            clickListener.onPostClick(post)
        }

        // These flags record which fields were shown, so the summary cap below can depend on them.
        var hasTitle = false
        if (post.title.isNullOrEmpty()) {
            holder.title.visibility = View.GONE
        } else {
            hasTitle = true
            holder.title.visibility = View.VISIBLE
            holder.title.text = post.title
        }

        var hasAuthor = false
        if (post.author.isNullOrEmpty()) {
            holder.author.visibility = View.GONE
        } else {
            hasAuthor = true
            holder.author.visibility = View.VISIBLE
            holder.author.text = post.author
        }

        if (post.summary.isNullOrEmpty()) {
            holder.summary.visibility = View.GONE
        } else {
            holder.summary.visibility = View.VISIBLE
            holder.summary.text = post.summary
            // 简介的最大行数的动态计算
            if (!hasTitle && !hasAuthor) {
                holder.summary.maxLines = 4
            } else if (!hasTitle && hasAuthor) {
                holder.summary.maxLines = 3
            } else {
                // 标题文字是否为单行，影响着简介行数的计算
                // 如果标题为1行，有作者时简介为2行，无作者时简介为3行。
                // 如果标题为2行或2行以上，有作者时简介为1行，无作者时简介为2行。
                holder.title.viewTreeObserver.addOnPreDrawListener(object :
                    ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // The listener removes itself first so it runs once per bind. Otherwise it
                        // would fire on every frame, and listeners from earlier binds of this
                        // recycled holder would pile up.
                        holder.title.viewTreeObserver.removeOnPreDrawListener(this)
                        // Any count other than 1, including 0, takes the shorter cap.
                        val lineCount = holder.title.lineCount
                        if (hasAuthor) {
                            if (lineCount == 1) holder.summary.maxLines = 2
                            else holder.summary.maxLines = 1
                        } else {
                            if (lineCount == 1) holder.summary.maxLines = 3
                            else holder.summary.maxLines = 2
                        }
                        // Returning false cancels this frame. The row is then drawn again with the
                        // new maxLines instead of once with the old cap.
                        return false
                    }
                })
            }
        }

        if (post.cover.isNullOrEmpty()) {
            holder.cover.setImageResource(R.drawable.img_placeholder)
        } else if (NetworkUtils2.isNetworkAvailable(holder.itemView.context)) {
            val radius = SizeUtils.dp2px(4f) // 圆角大小
            val options: RequestOptions = RequestOptions()
                .transform(CenterCrop(), RoundedCorners(radius))

            val placeholderReq: RequestBuilder<Drawable> = Glide.with(holder.itemView.context)
                .load(R.drawable.img_placeholder)
                .apply(options)

            // The list item passes 3 here, where the header passes 1.
            val thumbUrl = ImageSaveUtils.getThumbnailUrl(post.cover, 3)
            Glide.with(holder.itemView.context)
                .load(thumbUrl)
                .placeholder(R.drawable.img_placeholder)
                .error(R.drawable.img_placeholder)
                .apply(options)
                .thumbnail(placeholderReq)
                .into(holder.cover)
        } else {
            // Clearing cancels any Glide load still aimed at this recycled ImageView, so a late
            // result from an earlier post cannot replace the placeholder.
            Glide.with(holder.itemView.context).clear(holder.cover)
            holder.cover.setImageResource(R.drawable.img_placeholder)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view: View = inflater.inflate(R.layout.layout_post_list_item, parent, false)
        return ViewHolder(view)
    }
}
