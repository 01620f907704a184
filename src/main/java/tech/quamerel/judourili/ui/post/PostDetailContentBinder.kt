/*
 * Renders the body of a single post as one RecyclerView item. The MultiType adapter calls
 * onCreateViewHolder to inflate the layout, and onBindViewHolder hands each bean to
 * ViewHolder.bind. bind shows or hides the title, the author line, the text and the cover
 * depending on whether each field is null or empty, and it stores the bean in post. The cover
 * click handler set up in the holder's init reads that same field, so it acts on the bean last
 * stored by bind.
 */
package tech.quamerel.judourili.ui.post

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.bumptech.glide.Glide
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.NetworkUtils2

class PostDetailContentBinder : ItemViewBinder<PostBean, PostDetailContentBinder.ViewHolder>() {

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Last bean passed to bind. It is null until the first bind, and in that state the cover
         * click does nothing.
         */
        private var post: PostBean? = null

        private val rootLayout: ConstraintLayout = itemView.findViewById(R.id.cl_post_detail_content_root)
        private val titleView: TextView = itemView.findViewById(R.id.tv_post_title)
        private val authorView: TextView = itemView.findViewById(R.id.tv_post_author)
        private val coverView: ImageView = itemView.findViewById(R.id.iv_post_cover)
        private val contentView: TextView = itemView.findViewById(R.id.tv_post_content)

        init {
            // The minimum height is the global content height less 104dp. For example, a
            // contentHeight of 2000 px on a 3x density screen gives 2000 - 312 = 1688 px.
            val minHeight = GlobalData.instance.contentHeight - SizeUtils.dp2px(104f)
            rootLayout.minHeight = minHeight
            coverView.setOnClickListener {
                if (!post?.cover.isNullOrEmpty()) {
                    val bean = PictureBean()
                    // The viewer receives the thumbnail URL as a separate list, built with the
                    // same getThumbnailUrl argument 1 that bind uses to load the cover. The bean
                    // carries the full cover URL, index 0 selects the single entry, and coverView
                    // is passed as the source view.
                    val url = ImageSaveUtils.getThumbnailUrl(post!!.cover,1)
                    val imageUrl = post!!.cover
                    bean.url = imageUrl
                    JumpRouter.showImageViewer(itemView.context, listOf<PictureBean>(bean), listOf<String>(url), coverView, 0)
                }
            }
        }

        fun bind(postBean: PostBean) {
            // The comparison uses equals, so rebinding an equal bean skips every view update
            // below, including the cover load.
            if (post != postBean) {
                post = postBean
                if (!post!!.title.isNullOrEmpty()) {
                    titleView.visibility = View.VISIBLE
                    titleView.text = post!!.title
                } else {
                    titleView.visibility = View.GONE
                }

                if (!post?.author.isNullOrEmpty()) {
                    authorView.visibility = View.VISIBLE
                    // Produces "<article string> / <author>", with the first part read from the
                    // article string resource.
                    authorView.text = String.format("%s / %s", StringUtils.getString(R.string.article), post!!.author)
                } else {
                    authorView.visibility = View.GONE
                }

                if (!post?.content.isNullOrEmpty()) {
                    contentView.visibility = View.VISIBLE
                    contentView.text = post!!.content
                    // Selectability is switched off while the view is measured with MATCH_PARENT
                    // specs and switched back on afterwards, so the text ends up selectable.
                    contentView.setTextIsSelectable(false)
                    contentView.measure(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                    contentView.setTextIsSelectable(true)
                } else {
                    contentView.visibility = View.GONE
                }

                if (!post?.cover.isNullOrEmpty()) {
                    coverView.visibility = View.VISIBLE
                    // Without a network the cover stays visible, but no Glide request is started
                    // for it.
                    if (NetworkUtils2.isNetworkAvailable(itemView.context)) {
                        Glide.with(itemView.context)
                                .load(ImageSaveUtils.getThumbnailUrl(post!!.cover,1))
                                .placeholder(R.drawable.img_placeholder)
                                .error(R.drawable.img_placeholder)
                                .into(coverView)
                    }
                } else {
                    coverView.visibility = View.GONE
                }
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, item: PostBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(
        layoutInflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        val view = layoutInflater.inflate(R.layout.layout_post_detail_content, parent, false)
        return ViewHolder(view)
    }
}
