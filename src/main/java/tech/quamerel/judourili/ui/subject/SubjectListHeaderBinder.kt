/*
 * Binds one SubjectBean into the header row layout, showing its title, cover, sponsored label, up
 * to three attendee avatars and a count line. Every bind resets the click listener and each
 * visibility, because holders are recycled between subjects. Images are requested through Glide
 * only when NetworkUtils2 reports the network as available. The placeholder drawable, given the
 * same rounded transform, serves as the thumbnail while loading. The count text's start margin is
 * moved to follow however many avatars are shown.
 */
package tech.quamerel.judourili.ui.subject

import android.graphics.drawable.Drawable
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
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class SubjectListHeaderBinder(
    private val clickListener: SubjectClickListener
) : ItemViewBinder<SubjectBean, SubjectListHeaderBinder.ViewHolder>() {

  override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
    // attachToRoot is false because RecyclerView attaches the row itself.
    val view: View = inflater.inflate(R.layout.layout_subject_list_header, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, subject: SubjectBean) {
    // Replaced on every bind so a recycled holder reports the subject it currently shows.
    holder.containerLayout.setOnClickListener {
      clickListener.onSubjectClicked(subject)
    }

    // A null or empty title hides the view instead of leaving an empty gap.
    if (!subject.title.isNullOrEmpty()) {
      holder.titleText.visibility = View.VISIBLE
      holder.titleText.text = subject.title
    } else {
      holder.titleText.visibility = View.GONE
    }

    if (!subject.cover.isNullOrEmpty()) {
      // Without network, no cover request is made at all.
      if (NetworkUtils2.isAvailable(holder.itemView.context)) {
        // 加载封面图片
        var radius: Int = SizeUtils.dp2px(4f)
        // CenterCrop runs before RoundedCorners, so the 4dp corners are cut on the already-cropped
        // image.
        val glideOptions: RequestOptions = RequestOptions()
            .transform(CenterCrop(), RoundedCorners(radius))

        // Loads the local placeholder with the same transform, so the thumbnail shows with rounded
        // corners until the cover arrives.
        val thumbnailOptions: RequestBuilder<Drawable> = Glide.with(holder.itemView.context)
            .load(R.drawable.img_placeholder)
            .apply(glideOptions)

        val imageUrl: String = ImageSaveUtils.getThumbnailUrl(subject.cover, 1)
        Glide.with(holder.itemView.context)
            .load(imageUrl)
            .placeholder(R.drawable.img_placeholder)
            .error(R.drawable.img_placeholder)
            .apply(glideOptions)
            .thumbnail(thumbnailOptions)
            .into(holder.coverImage)
      }
    } else {
      // With no cover URL, the placeholder is set directly without Glide.
      holder.coverImage.setImageResource(R.drawable.img_placeholder)
    }

    // isSponsored is nullable, and null counts as not sponsored.
    if (subject.isSponsored == true) {
      holder.rewardText.visibility = View.VISIBLE
    } else {
      holder.rewardText.visibility = View.GONE
    }

    var marginStart: Int = 0
    // A null attenders list counts as zero.
    val attendCount: Int = subject.attenders?.size ?: 0
    // Each shown avatar shifts the count text right. With none the margin is 10dp, then 46, 64 and
    // 82dp for one, two, and three or more. For example, 2 attenders shows avatars 1 and 2 and
    // uses 64dp.
    when (attendCount) {
      0 -> {
        holder.avatar1.visibility = View.GONE
        holder.avatar2.visibility = View.GONE
        holder.avatar3.visibility = View.GONE

        marginStart = SizeUtils.dp2px(10f)
      }
      1 -> {
        holder.avatar1.visibility = View.VISIBLE
        holder.avatar2.visibility = View.GONE
        holder.avatar3.visibility = View.GONE

        marginStart = SizeUtils.dp2px(46f)
      }
      2 -> {
        holder.avatar1.visibility = View.VISIBLE
        holder.avatar2.visibility = View.VISIBLE
        holder.avatar3.visibility = View.GONE

        marginStart = SizeUtils.dp2px(64f)
      }
      else -> {
        holder.avatar1.visibility = View.VISIBLE
        holder.avatar2.visibility = View.VISIBLE
        holder.avatar3.visibility = View.VISIBLE

        marginStart = SizeUtils.dp2px(82f)
      }
    }

    // Assumes numText sits in a ConstraintLayout. Reassigning layoutParams makes the new margin
    // take effect.
    val params: ConstraintLayout.LayoutParams = holder.numText.layoutParams as ConstraintLayout.LayoutParams
    params.marginStart = marginStart
    holder.numText.layoutParams = params

    //region Avatar

    if (NetworkUtils2.isAvailable(holder.itemView.context)) {
      // Avatars use a 12dp corner radius, larger than the cover's 4dp.
      var radius: Int = SizeUtils.dp2px(12f)
      val glideOptions: RequestOptions = RequestOptions()
          .transform(CenterCrop(), RoundedCorners(radius))

      val thumbnailOptions: RequestBuilder<Drawable> = Glide.with(holder.itemView.context)
          .load(R.drawable.img_head_placeholder)
          .apply(glideOptions)

      // attendCount is at least 1 only when attenders is non-null, so the !! cannot throw, and
      // index 0 exists. With 5 attenders, only the first three are loaded.
      if (attendCount >= 1) {
        subject.attenders!!.let { attenders ->
          attenders[0].let { attend ->
            val imageUrl: String = ImageSaveUtils.getThumbnailUrl(attend.avatar, 5)
            Glide.with(holder.itemView.context)
                .load(imageUrl)
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.ic_default_avatar)
                .apply(glideOptions)
                .thumbnail(thumbnailOptions)
                .into(holder.avatar1)
          }
        }
      }

      // Same pattern for the second avatar, guarded so index 1 exists.
      if (attendCount >= 2) {
        subject.attenders!!.let { attenders ->
          attenders[1].let { attend ->
            val imageUrl: String = ImageSaveUtils.getThumbnailUrl(attend.avatar, 5)
            Glide.with(holder.itemView.context)
                .load(imageUrl)
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.ic_default_avatar)
                .apply(glideOptions)
                .thumbnail(thumbnailOptions)
                .into(holder.avatar2)
          }
        }
      }

      // Third avatar. Any attenders beyond index 2 are not shown.
      if (attendCount >= 3) {
        subject.attenders!!.let { attenders ->
          attenders[2].let { attend ->
            val imageUrl: String = ImageSaveUtils.getThumbnailUrl(attend.avatar, 5)
            Glide.with(holder.itemView.context)
                .load(imageUrl)
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.ic_default_avatar)
                .apply(glideOptions)
                .thumbnail(thumbnailOptions)
                .into(holder.avatar3)
          }
        }
      }
    }

    //endregion

    //region Attend number

    val countText =
        String.format("%d %s",
            subject.attendeesCount,
            StringUtils.getString(R.string.subject_discussion_suffix))
    // Uses attendeesCount, not the size of attenders. For example, 12 gives "12 " followed by the
    // suffix string.
    holder.numText.text = countText

    //endregion
  }

  /**
   * Views are looked up once per holder and reused on every bind.
   */
  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val containerLayout: ConstraintLayout = itemView.findViewById(R.id.cl_subject_list_header_container)
    val titleText: TextView = itemView.findViewById(R.id.tv_subject_list_header_title)
    val coverImage: ImageView = itemView.findViewById(R.id.iv_subject_list_header_cover)
    val numText: TextView = itemView.findViewById(R.id.tv_subject_list_header_num)
    val rewardText: TextView = itemView.findViewById(R.id.tv_subject_list_header_reward)
    val avatar1: ImageView = itemView.findViewById(R.id.iv_subject_list_header_avatar_1)
    val avatar2: ImageView = itemView.findViewById(R.id.iv_subject_list_header_avatar_2)
    val avatar3: ImageView = itemView.findViewById(R.id.iv_subject_list_header_avatar_3)
  }
}
