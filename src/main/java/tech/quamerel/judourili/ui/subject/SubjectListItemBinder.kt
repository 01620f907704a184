/*
 * Binds a SubjectBean into one RecyclerView row for a multitype adapter. onCreateViewHolder
 * inflates the row, and ViewHolder looks up its views once per holder. onBindViewHolder then sets
 * the click handler, the title, the cover, the sponsored badge, up to three attender avatars and
 * the count text. Glide loads images only when NetworkUtils2.canLoadImage allows it; otherwise the
 * views get placeholder drawables. The count view's top margin depends on whether there is a title
 * and, after layout, on the title's line count through PreDrawTitleListener. Its start margin
 * depends on how many avatars are visible.
 */
package tech.quamerel.judourili.ui.subject

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * item subject在列表中
 */
class SubjectListItemBinder(private val clickListener: SubjectClickListener) :
    ItemViewBinder<SubjectBean, SubjectListItemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: tech.quamerel.judourili.model.SubjectBean) {
        holder.apply {
            // The listener is set again on every bind, so a recycled row always reports the item
            // it currently shows.
            containerLayout.setOnClickListener { clickListener.onSubjectClicked(item) }
            if (item.title.isNullOrEmpty()) {
                titleView.visibility = View.GONE
                // With no title, the count view uses the same 49dp top margin that
                // PreDrawTitleListener applies to a one-line title.
                val params = numView.layoutParams as ConstraintLayout.LayoutParams
                params.topMargin = SizeUtils.dp2px(49F)
                numView.layoutParams = params
            } else {
                titleView.visibility = View.VISIBLE
                titleView.text = item.title
                // A TextView's line count is known only after layout, so the margin change waits
                // until the next pre-draw.
                titleView.viewTreeObserver.addOnPreDrawListener(PreDrawTitleListener(this))
            }

            if (item.cover.isNullOrEmpty()) {
                coverView.setImageResource(R.drawable.img_placeholder)
            } else {
                // When image loading is not allowed, the else branch leaves the cover with the
                // placeholder drawable instead of a network image.
                if (NetworkUtils2.canLoadImage(itemView.context)) {
                    // CenterCrop runs before RoundedCorners, so the corners are cut from the
                    // cropped image.
                    val roundedCorners = RequestOptions().transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4F)))
                    // The thumbnail request shows the local placeholder with the same rounded
                    // transform while the real cover loads.
                    val thumbnailRequestBuilder = Glide.with(itemView.context)
                        .load(R.drawable.img_placeholder)
                        .apply(roundedCorners)
                    // The cover comes from ImageSaveUtils.getThumbnailUrl(cover, 3). Both the
                    // placeholder and the error image use the same drawable.
                    Glide.with(itemView.context)
                        .load(
                            ImageSaveUtils.getThumbnailUrl(
                                item.cover,
                                3
                            )
                        )
                        .placeholder(R.drawable.img_placeholder)
                        .error(R.drawable.img_placeholder)
                        .apply(roundedCorners)
                        .thumbnail(thumbnailRequestBuilder)
                        .into(coverView)
                } else {
                    // Clearing cancels any pending Glide request on this recycled view, so a late
                    // result cannot replace the placeholder set next.
                    Glide.with(itemView.context).clear(coverView)
                    coverView.setImageResource(R.drawable.img_placeholder)
                }
            }
            // isSponsored is nullable, so null is treated the same as false.
            if (item.isSponsored == true) {
                rewardView.visibility = View.VISIBLE
            } else {
                rewardView.visibility = View.GONE
            }
            // A null attender list counts as zero attenders.
            val attenderCount: Int = if (item.attenders == null) {
                0
            } else {
                item.attenders!!.size
            }
            val numMargin: Int
            // Avatars show for at most three attenders. The count's start margin grows with each
            // visible avatar: 20, 50, 66 and 82 dp, which is 16dp per avatar after the first. For
            // example, 5 attenders take the else branch, show all three avatars and get 82dp.
            when (attenderCount) {
                0 -> {
                    firstAvatarView.visibility = View.GONE
                    secondAvatarView.visibility = View.GONE
                    thirdAvatarView.visibility = View.GONE
                    numMargin = SizeUtils.dp2px(20F)
                }
                1 -> {
                    firstAvatarView.visibility = View.VISIBLE
                    secondAvatarView.visibility = View.GONE
                    thirdAvatarView.visibility = View.GONE
                    numMargin = SizeUtils.dp2px(50F)
                }
                2 -> {
                    firstAvatarView.visibility = View.VISIBLE
                    secondAvatarView.visibility = View.VISIBLE
                    thirdAvatarView.visibility = View.GONE
                    numMargin = SizeUtils.dp2px(66F)
                }
                else -> {
                    firstAvatarView.visibility = View.VISIBLE
                    secondAvatarView.visibility = View.VISIBLE
                    thirdAvatarView.visibility = View.VISIBLE
                    numMargin = SizeUtils.dp2px(82F)
                }
            }
            val params = numView.layoutParams as ConstraintLayout.LayoutParams
            params.marginStart = numMargin
            numView.layoutParams = params
            // Avatars use larger 10dp corners and their own head placeholder for the thumbnail.
            if (NetworkUtils2.canLoadImage(holder.itemView.context)) {
                val roundedCorners = RequestOptions().transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(10F)))
                val thumbnailRequestBuilder = Glide.with(holder.itemView.context)
                    .load(R.drawable.img_head_placeholder)
                    .apply(roundedCorners)

                // attenderCount comes from the same list, so the index is in range and attenders
                // is non-null here.
                if (attenderCount >= 1) {
                    val attender = item.attenders!![0]
                    Glide.with(holder.itemView.context)
                        .load(
                            ImageSaveUtils.getThumbnailUrl(
                                attender.avatar,
                                5
                            )
                        )
                        .placeholder(R.drawable.img_head_placeholder)
                        .error(R.drawable.ic_default_avatar)
                        .apply(roundedCorners)
                        .thumbnail(thumbnailRequestBuilder)
                        .into(firstAvatarView)
                }
                if (attenderCount >= 2) {
                    val attender = item.attenders!![1]
                    Glide.with(holder.itemView.context)
                        .load(
                            ImageSaveUtils.getThumbnailUrl(
                                attender.avatar,
                                5
                            )
                        )
                        .placeholder(R.drawable.img_head_placeholder)
                        .error(R.drawable.ic_default_avatar)
                        .apply(roundedCorners)
                        .thumbnail(thumbnailRequestBuilder)
                        .into(secondAvatarView)
                }
                if (attenderCount >= 3) {
                    val attender = item.attenders!![2]
                    Glide.with(holder.itemView.context)
                        .load(
                            ImageSaveUtils.getThumbnailUrl(
                                attender.avatar,
                                5
                            )
                        )
                        .placeholder(R.drawable.img_head_placeholder)
                        .error(R.drawable.ic_default_avatar)
                        .apply(roundedCorners)
                        .thumbnail(thumbnailRequestBuilder)
                        .into(thirdAvatarView)
                }
            } else {
                // All three avatar views are cleared and reset, including hidden ones, so a
                // recycled row shows no stale avatar.
                for (avatarView in listOf(firstAvatarView, secondAvatarView, thirdAvatarView)) {
                    Glide.with(holder.itemView.context).clear(avatarView)
                    avatarView.setImageResource(R.drawable.ic_default_avatar)
                }
            }
            // The number shown is attendeesCount, not the size of attenders, so it can be larger
            // than the count of visible avatars. String.format uses the default locale.
            numView.text = String.format(
                "%d %s",
                item.attendeesCount,
                StringUtils.getString(R.string.subject_discussion_suffix)
            )
        }
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root: View =
            inflater.inflate(R.layout.layout_subject_list_item, parent, false)
        return ViewHolder(root)
    }

    /**
     * Holds the row's views so that findViewById runs once per holder, not on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val containerLayout: ConstraintLayout = itemView.findViewById(R.id.cl_subject_item_container)

        val titleView: TextView = itemView.findViewById(R.id.tv_subject_list_item_title)

        val coverView: ImageView = itemView.findViewById(R.id.iv_subject_list_item_cover)

        val numView: TextView = itemView.findViewById(R.id.tv_subject_list_item_num)

        val rewardView: TextView = itemView.findViewById(R.id.tv_subject_list_item_reward)

        val firstAvatarView: ImageView =
            itemView.findViewById(R.id.iv_subject_list_item_avatar_1)

        val secondAvatarView: ImageView =
            itemView.findViewById(R.id.iv_subject_list_item_avatar_2)

        val thirdAvatarView: ImageView =
            itemView.findViewById(R.id.iv_subject_list_item_avatar_3)

    }

    /**
     * Sets the count view's top margin from the title's laid-out line count. It is registered on
     * the title's ViewTreeObserver during bind.
     */
    class PreDrawTitleListener(private val holder: SubjectListItemBinder.ViewHolder) :
        ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // The listener removes itself first so that it runs once per bind instead of before
            // every frame.
            holder.titleView.viewTreeObserver.removeOnPreDrawListener(this)
            val lineCount = holder.titleView.lineCount
            val params = holder.numView.layoutParams as ConstraintLayout.LayoutParams
            // A one-line title gives the count 49dp of top margin. Two or more lines give 40dp,
            // moving it 9dp up.
            if (lineCount == 1) {
                params.topMargin = SizeUtils.dp2px(49F)
            } else {
                params.topMargin = SizeUtils.dp2px(40F)
            }
            holder.numView.layoutParams = params
            // Returning false cancels this draw pass. Setting the layout params requests a new
            // layout, so the next draw uses the new margin.
            return false
        }
    }
}
