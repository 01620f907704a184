/*
 * Binds a FindBean into one list row showing a cover image, title, summary, a sponsored badge and
 * up to three attendee avatars with a count. The multitype framework calls onCreateViewHolder to
 * inflate the row and build a ViewHolder, then onBindViewHolder, which hands the item to
 * ViewHolder.bind. bind reads everything through the inherited bean after calling super.bind. It
 * loads network images through Glide only when NetworkUtils2 reports Wi-Fi and shows local
 * placeholder images otherwise. Because rows are recycled, every branch sets each view's text,
 * image and visibility explicitly so nothing from a previous item remains.
 */
package tech.quamerel.judourili.ui.main.find

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FindBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * The listener may be null; it is passed unchanged to every ViewHolder this binder creates.
 */
class FindSubjectBinder(private val listener: FindActionListener?): ItemViewBinder<FindBean, FindSubjectBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: FindBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // Inflates with attachToRoot false so the parent list, not the inflater, attaches the row.
        return ViewHolder(inflater.inflate(R.layout.layout_find_subject, parent, false), listener)
    }

    class ViewHolder(itemView: View, listener: FindActionListener?): FindItemViewHolder(itemView, listener) {

        private val coverView: ImageView = itemView.findViewById(R.id.iv_find_subject_cover)
        private val lotteryView: ImageView = itemView.findViewById(R.id.iv_find_subject_lottery)
        private val titleView: TextView = itemView.findViewById(R.id.tv_find_subject_title)
        private val summaryView: TextView = itemView.findViewById(R.id.tv_find_subject_summary)
        private val numBgView: View = itemView.findViewById(R.id.v_find_subject_num_bg)
        private val numDotView: View = itemView.findViewById(R.id.v_find_subject_num_dot)
        private val avatar1View: ImageView = itemView.findViewById(R.id.iv_find_subject_avatar_1)
        private val avatar2View: ImageView = itemView.findViewById(R.id.iv_find_subject_avatar_2)
        private val avatar3View: ImageView = itemView.findViewById(R.id.iv_find_subject_avatar_3)
        private val numTextView: TextView = itemView.findViewById(R.id.tv_find_subject_num)

        override fun bind(item: FindBean?) {
            // Must run first: every line below reads the inherited bean, not item, so it depends
            // on the superclass having stored the item.
            super.bind(item)
            // Empty-string fallbacks clear text left from a recycled row when the metadata or
            // field is null.
            titleView.text = bean?.metadata?.title ?: ""
            summaryView.text = bean?.metadata?.summary ?: ""

            // The badge shows only when isSponsored is exactly true; null or false hide it.
            lotteryView.visibility = if (bean?.metadata?.isSponsored == true) View.VISIBLE else View.GONE

            if (NetworkUtils2.isWifi(coverView.context)) {
                // 10dp converted to pixels, used for the top-left and top-right corners only; the
                // bottom corners stay square.
                val r = SizeUtils.dp2px(10f).toFloat()
                val option = RequestOptions().transforms(CenterCrop(), GranularRoundedCorners(r, r, 0f, 0f))
                // The placeholder gets the same crop and corners, so its shape matches while the
                // real cover loads.
                val thumb: RequestBuilder<Drawable> = Glide.with(coverView.context)
                    .load(R.drawable.img_placeholder).apply(option)

                Glide.with(coverView.context)
                    .load(ImageSaveUtils.getThumbnailUrl(bean?.metadata?.coverUrl, 1))
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .apply(option)
                    .thumbnail(thumb)
                    .into(coverView)
            } else {
                // Clearing cancels any request still running for a previous item, which would
                // otherwise replace the placeholder when it finished.
                Glide.with(coverView.context).clear(coverView)
                coverView.setImageResource(R.drawable.img_placeholder)
            }

            // A null or empty list hides the whole attendee strip, including the count.
            if (bean?.metadata?.attendedUsers.isNullOrEmpty()) {
                numBgView.visibility = View.GONE
                numDotView.visibility = View.GONE
                avatar1View.visibility = View.GONE
                avatar2View.visibility = View.GONE
                avatar3View.visibility = View.GONE
                numTextView.visibility = View.GONE
            } else {
                numBgView.visibility = View.VISIBLE
                numDotView.visibility = View.VISIBLE
                numTextView.visibility = View.VISIBLE
                val attendedUsers = bean?.metadata?.attendedUsers

                // Each slot is shown only if the list has at least that many entries; with two
                // users, avatars 1 and 2 load from indexes 0 and 1 and avatar 3 is hidden, and
                // users past the third never get an avatar.
                if (NetworkUtils2.isWifi(numBgView.context)) {
                    // 13.5dp in pixels is the corner radius for every avatar.
                    val size = SizeUtils.dp2px(13.5f)
                    val option = RequestOptions().transforms(CenterCrop(), RoundedCorners(size))
                    val thumb: RequestBuilder<Drawable> = Glide.with(numBgView.context).load(R.drawable.img_head_placeholder).apply(option)

                    if (attendedUsers.isNullOrEmpty().not() && attendedUsers!!.size >= 1) {
                        avatar1View.visibility = View.VISIBLE
                        Glide.with(avatar1View.context)
                            .load(ImageSaveUtils.getThumbnailUrl(attendedUsers[0].avatar, 5))
                            .placeholder(R.drawable.img_head_placeholder)
                            .error(R.drawable.ic_default_avatar)
                            .apply(option)
                            .thumbnail(thumb)
                            .into(avatar1View)
                    } else {
                        avatar1View.visibility = View.GONE
                    }

                    if (attendedUsers.isNullOrEmpty().not() && attendedUsers!!.size >= 2) {
                        avatar2View.visibility = View.VISIBLE
                        Glide.with(avatar2View.context)
                            .load(ImageSaveUtils.getThumbnailUrl(attendedUsers[1].avatar, 5))
                            .placeholder(R.drawable.img_head_placeholder)
                            .error(R.drawable.ic_default_avatar)
                            .apply(option)
                            .thumbnail(thumb)
                            .into(avatar2View)
                    } else {
                        avatar2View.visibility = View.GONE
                    }

                    if (attendedUsers.isNullOrEmpty().not() && attendedUsers!!.size >= 3) {
                        avatar3View.visibility = View.VISIBLE
                        Glide.with(avatar3View.context)
                            .load(ImageSaveUtils.getThumbnailUrl(attendedUsers[2].avatar, 5))
                            .placeholder(R.drawable.img_head_placeholder)
                            .error(R.drawable.ic_default_avatar)
                            .apply(option)
                            .thumbnail(thumb)
                            .into(avatar3View)
                    } else {
                        avatar3View.visibility = View.GONE
                    }
                } else {
                    // Off Wi-Fi no avatar is fetched; each slot is cleared, shows the head
                    // placeholder and is visible when i is below the list size, matching the Wi-Fi
                    // rule above. The !! holds because this branch runs only for a non-empty list.
                    listOf(avatar1View, avatar2View, avatar3View).forEachIndexed { i, avatarView ->
                        Glide.with(avatarView.context).clear(avatarView)
                        avatarView.setImageResource(R.drawable.img_head_placeholder)
                        avatarView.visibility = if (i < attendedUsers!!.size) View.VISIBLE else View.GONE
                    }
                }

                // A positive count fills the formatted placeholder string; for example, 12 is
                // inserted into that string. A null, zero or negative count falls back to a fixed
                // string without a number.
                if (bean?.metadata?.attendeesCount != null && bean?.metadata?.attendeesCount!! > 0) {
                    numTextView.text = String.format(
                        numTextView.resources.getString(R.string.find_subject_attended_placeholder),
                        bean?.metadata?.attendeesCount)
                } else {
                    numTextView.text = StringUtils.getString(R.string.find_subject_attended)
                }
            }
        }

    }
}
