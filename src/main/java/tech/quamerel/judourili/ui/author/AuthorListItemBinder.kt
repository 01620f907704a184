/*
 * Renders one author row in a multi-type RecyclerView list: cover image, name, verified badge and
 * description, with taps forwarded to an optional listener. The binder inflates the row and hands
 * its listener to each ViewHolder, and onBindViewHolder passes the item to ViewHolder.bind, which
 * fills the views. The holder remembers the last bound author: the click handler reads it, and
 * bind skips all work when it gets an equal author again. After each full bind, a one-shot
 * pre-draw listener adjusts the description's top margin once the text has been laid out.
 */
package tech.quamerel.judourili.ui.author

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
import tech.quamerel.judourili.util.ViewClickHelper
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * The listener may be null, in which case row clicks do nothing.
 */
class AuthorListItemBinder (private val listener: AuthorClickListener?) : ItemViewBinder<AuthorBean, AuthorListItemBinder.ViewHolder>() {

    class ViewHolder(itemView: View, private val listener: AuthorClickListener?) : RecyclerView.ViewHolder(itemView) {
        /**
         * Holds the most recently bound item, so the click handler always reports the author
         * currently shown even after the holder is recycled.
         */
        private var author: AuthorBean? = null
        private val contentLayout = itemView.findViewById<ConstraintLayout>(R.id.cl_author_list_item_content)
        private val coverImage = itemView.findViewById<ImageView>(R.id.iv_author_list_item_cover)
        private val titleView = itemView.findViewById<TextView>(R.id.tv_author_list_item_title)
        private val verifiedIcon = itemView.findViewById<ImageView>(R.id.iv_author_list_item_verified)
        private val descView = itemView.findViewById<TextView>(R.id.tv_author_list_item_desc)

        init {
            ViewClickHelper.setOnClick(contentLayout) {
                listener?.onAuthorClicked(author)
            }
        }

        fun bind(author: AuthorBean?) {
            // Compared with ==, so an author equal to the current one leaves the views untouched;
            // on a fresh holder, binding null also returns here because the field starts as null.
            if (this.author == author) {
                return
            }
            this.author = author

            // Offline, the cover shows the default avatar.
            val isNetConnected = NetworkUtils2.isNetworkConnected(itemView.context)
            if (isNetConnected) {
                val radius = SizeUtils.dp2px(30f)
                val transformations = RequestOptions().transform(CenterCrop(), RoundedCorners(radius))
                // Loads the local default avatar with the same crop and 30dp rounding, and is
                // passed to thumbnail() below so it shows while the remote cover loads.
                val placeholder: RequestBuilder<Drawable> = Glide.with(itemView.context)
                    .load(R.drawable.ic_default_avatar)
                    .apply(transformations as RequestOptions)
                // A null cover takes the elvis branch at the end and an empty string takes the
                // else branch; both show the default avatar.
                author?.cover?.let {
                    if (it.isNotEmpty()) {
                        val headUrl = ImageSaveUtils.getThumbnailUrl(it, 3)

                        Glide.with(itemView.context)
                            .load(headUrl)
                            .placeholder(R.drawable.img_head_placeholder)
                            .error(R.drawable.ic_default_avatar)
                            .apply(transformations as RequestOptions)
                            .thumbnail(placeholder)
                            .into(coverImage)
                    } else {
                        Glide.with(itemView.context)
                            .load(R.drawable.ic_default_avatar)
                            .apply(transformations as RequestOptions)
                            .into(coverImage)
                    }
                } ?: Glide.with(itemView.context)
                    .load(R.drawable.ic_default_avatar)
                    .apply(transformations as RequestOptions)
                    .into(coverImage)
            } else {
                Glide.with(itemView.context)
                    .load(R.drawable.ic_default_avatar)
                    .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(30f))))
                    .into(coverImage)
            }

            titleView.text = author?.name ?: ""
            // let returns Unit rather than null after the assignment, so the elvis branch runs
            // only when isVerified is null, which hides the badge.
            author?.isVerified?.let {
                verifiedIcon.visibility = if (it) View.VISIBLE else View.GONE
            } ?: let {
                verifiedIcon.visibility = View.GONE
            }

            descView.text = author?.description ?: ""
            // Adjust the description's top margin once its line count is known
            descView.viewTreeObserver.addOnPreDrawListener(object :
                ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    descView.viewTreeObserver.removeOnPreDrawListener(this)

                    val lineCount = descView.lineCount
                    val param = descView.layoutParams as ConstraintLayout.LayoutParams
                    // One line gets a 10dp top margin; any other count, including 0, gets 4dp, so
                    // a two-line description sits closer to the title.
                    if (lineCount == 1) {
                        param.topMargin = SizeUtils.dp2px(10f)
                    } else {
                        param.topMargin = SizeUtils.dp2px(4f)
                    }
                    descView.layoutParams = param

                    // Returning false cancels this frame so it is redrawn with the new margin.
                    return false
                }
            })
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, item: AuthorBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = inflater.inflate(R.layout.layout_author_list_item, parent, false)
        return ViewHolder(view, listener)
    }

    interface AuthorClickListener {
        fun onAuthorClicked(author: AuthorBean?)
    }
}
