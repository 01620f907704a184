/*
 * Binds DiaryBean items into RecyclerView rows for a MultiType list. The binder inflates the row
 * layout and passes its fixed display mode and optional click listener to each ViewHolder. The
 * ViewHolder looks up its views and wires click handlers once in init; the handlers read a mutable
 * diary field, so they always report whichever item was bound last. bind fills the name, time,
 * avatar, member badge, pictures, content and private marker, and hides views whose data is empty.
 * The display mode switches content to full, unclipped text in detail mode and turns on the
 * private marker in detail and "my" modes.
 */
package tech.quamerel.judourili.ui.diary

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.DiaryBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.ui.sentence.SentenceListPicsView
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * displayMode is compared only against the companion constants, so any other value gives the plain
 * list row.
 */
class DiaryListItemBinder(
    private val displayMode: Int,
    private val listener: OnDiaryClickListener?
) : ItemViewBinder<DiaryBean, DiaryListItemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: DiaryBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_diary_list_item, parent, false)
        return ViewHolder(view, displayMode, listener)
    }

    class ViewHolder(
        itemView: View,
        private val displayMode: Int,
        private val listener: OnDiaryClickListener?
    ) : RecyclerView.ViewHolder(itemView) {
        private val container: ConstraintLayout = itemView.findViewById(R.id.cl_diary_container)
        private val avatarView: ImageView = itemView.findViewById(R.id.iv_diary_user_avatar)
        private val nameView: TextView = itemView.findViewById(R.id.tv_diary_user_name)
        private val timeView: TextView = itemView.findViewById(R.id.tv_diary_create_time)
        private val crownView: ImageView = itemView.findViewById(R.id.iv_diary_crown)
        private val moreView: ImageView = itemView.findViewById(R.id.iv_diary_more)
        private val privateView:TextView = itemView.findViewById(R.id.iv_diary_private)
        private val contentView: TextView = itemView.findViewById(R.id.tv_diary_content)
        private val picsView: SentenceListPicsView = itemView.findViewById(R.id.view_diary_pics)

        /**
         * The corner radius is converted from 18dp to pixels once per holder and reused for every
         * avatar request.
         */
        private val avatarCornerRadius = SizeUtils.dp2px(18f)

        /**
         * bind sets this before anything else, and click handlers read it when the click happens,
         * so a click before the first bind passes null to the listener.
         */
        private var diary: DiaryBean? = null

        init {
            // Caps the name width at the screen width minus 166dp; for example, a 1080px screen at
            // density 3 gives 1080 - 498 = 582px.
            nameView.maxWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(166f)
            container.setOnClickListener { listener?.onDiaryClick(diary) }
            moreView.setOnClickListener{listener?.onMoreClick(diary)}
            avatarView.setOnClickListener{
                listener?.onUserClicked(diary?.user)
            }
            nameView.setOnClickListener{
                listener?.onUserClicked(diary?.user)
            }
            timeView.setOnClickListener{
                listener?.onUserClicked(diary?.user)
            }
            crownView.setOnClickListener {
                listener?.onCrownClick2()
            }
            // Because displayMode never changes for a holder, detail-mode setup runs once here
            // rather than on every bind.
            if (displayMode == DIARY_LIST_DISPLAY_MODE_DETAIL) {
                contentView.maxLines = Int.MAX_VALUE
                contentView.ellipsize = null
                picsView.inDetail = true
            }
        }

        fun bind(diaryBean: DiaryBean) {
            diary = diaryBean
            nameView.text = diary?.user?.nickname ?: ""
            timeView.text = diary?.timeString ?: ""
            val isNetworkConnected = NetworkUtils2.isNetworkAvailable(itemView.context)
            // With no network connection, bind shows the rounded default avatar, so a reused
            // holder never keeps the previous item's image.
            if (isNetworkConnected) {
                val placeholderRequest = RequestOptions()
                    .transform(CenterCrop(), RoundedCorners(avatarCornerRadius))
                val defaultRequest = Glide.with(itemView.context)
                    .load(R.drawable.ic_default_avatar)
                    .apply(placeholderRequest)
                // When the user has an avatar, a size-4 thumbnail URL from ImageSaveUtils is
                // loaded. The rounded default avatar shows as the thumbnail while it loads, and
                // the default avatar also appears if the load fails.
                if (!diary?.user?.avatar.isNullOrEmpty()) {
                    val thumbUrl = ImageSaveUtils.getThumbnailUrl(
                        diary!!.user!!.avatar,
                        4
                    )
                    Glide.with(itemView.context)
                        .load(thumbUrl)
                        .placeholder(R.drawable.img_head_placeholder)
                        .error(R.drawable.ic_default_avatar)
                        .apply(placeholderRequest)
                        .thumbnail(defaultRequest)
                        .into(avatarView)
                } else {
                    Glide.with(itemView.context)
                        .load(R.drawable.ic_default_avatar)
                        .apply(placeholderRequest)
                        .into(avatarView)
                }
            } else {
                Glide.with(itemView.context)
                    .load(R.drawable.ic_default_avatar)
                    .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(avatarCornerRadius)))
                    .into(avatarView)
            }
            // Members get a badge chosen by year membership and a nickname colour from the user's
            // hex string, falling back to #333333; a string parseColor can't read makes it throw
            // IllegalArgumentException.
            if (diary?.user?.isMember == true) {
                crownView.visibility = View.VISIBLE
                crownView.setImageResource(UserSessionUtil.getMemberBadgeRes(diary?.user?.isYearMember == true))
                if (diary?.user?.nicknameColor.isNullOrEmpty()) {
                    nameView.setTextColor(Color.parseColor("#333333"))
                } else {
                    nameView.setTextColor(Color.parseColor(diary!!.user!!.nicknameColor!!))
                }

            } else {
                // Resetting the crown and colour here keeps a reused holder from showing the
                // previous member's styling.
                crownView.visibility = View.GONE
                nameView.setTextColor(Color.parseColor("#333333"))
            }
            // Pictures show only when the list is non-null and non-empty; otherwise the view
            // collapses with GONE.
            if (!diary?.pictures.isNullOrEmpty()) {
                picsView.visibility = View.VISIBLE
                picsView.setPics(diary!!.pictures!!)
            } else {
                picsView.visibility = View.GONE
            }
            // Empty or null content collapses the text view entirely instead of leaving a blank
            // line.
            if (!diary?.content.isNullOrEmpty()) {
                contentView.visibility = View.VISIBLE
                contentView.text = diary!!.content
                if (displayMode == DIARY_LIST_DISPLAY_MODE_DETAIL) {
                    // Re-enable selection after the new text has been measured
                    contentView.setTextIsSelectable(false)
                    contentView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    contentView.setTextIsSelectable(true)
                }
            } else {
                contentView.visibility = View.GONE
            }

            // In other modes privateView's visibility is never touched, so it keeps whatever the
            // layout set.
            if (displayMode == DIARY_LIST_DISPLAY_MODE_MY || displayMode == DIARY_LIST_DISPLAY_MODE_DETAIL) {
                if(diary?.isPrivate == true){
                    privateView.visibility = View.VISIBLE
                }else{
                    privateView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Every callback takes a nullable argument because the values come from the holder's diary
     * field, which is null until the first bind.
     */
    interface OnDiaryClickListener {
        fun onUserClicked(user: UserBean?)

        fun onCrownClick2()

        fun onDiaryClick(diary: DiaryBean?)

        fun onMoreClick(diary: DiaryBean?)
    }

    /**
     * Mode values that select behaviour in ViewHolder; detail shows the full text plus the private
     * marker, and "my" shows only the private marker.
     */
    companion object {
        const val DIARY_LIST_DISPLAY_MODE_DETAIL = 1
        const val DIARY_LIST_DISPLAY_MODE_MY = 2
    }
}
