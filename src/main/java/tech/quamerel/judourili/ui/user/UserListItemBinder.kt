/*
 * Binds user rows for a MultiType RecyclerView list. onCreateViewHolder inflates the row and hands
 * the click listener to a ViewHolder, and onBindViewHolder passes each UserBean to
 * ViewHolder.bind. bind stores the bean that the row's click handlers report, then loads the
 * avatar with Glide, fills in the nickname, badge and description, and sets the description margin
 * once its line count is known. Rebinding an equal bean skips all of this.
 */
package tech.quamerel.judourili.ui.user

import android.graphics.Color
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
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import tech.quamerel.judourili.util.onClick
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil

class UserListItemBinder(private val listener: ItemClickListener?) : ItemViewBinder<UserBean, UserListItemBinder.ViewHolder>() {

    interface ItemClickListener {
        fun onUserClicked(user: UserBean?)
        fun onVipClick()
    }

    class ViewHolder(itemView: View, private val listener: ItemClickListener?) : RecyclerView.ViewHolder(itemView) {

        /**
         * Read by the click lambdas set in init, so a click reports the bean from the latest bind;
         * it is null until the first bind.
         */
        private var userBean: UserBean? = null

        private val contentLayout = itemView.findViewById<ConstraintLayout>(R.id.cl_user_list_item_content)
        private val coverView = itemView.findViewById<ImageView>(R.id.iv_user_list_item_cover)
        private val titleView = itemView.findViewById<TextView>(R.id.tv_user_list_item_title)
        private val descView = itemView.findViewById<TextView>(R.id.tv_user_list_item_desc)
        private val vipIcon = itemView.findViewById<ImageView>(R.id.iv_user_list_item_vip)

        init {
            contentLayout.onClick {
                listener?.onUserClicked(userBean)
            }
            vipIcon.onClick {
                listener?.onVipClick()
            }
        }

        fun bind(userBean: UserBean) {
            // The != test uses equals, so rebinding an equal bean leaves the row as it is and adds
            // no second pre-draw listener.
            if (this.userBean != userBean) {
                this.userBean = userBean

                // Without network no image request is made and coverView shows the default avatar.
                if (NetworkUtils2.isNetworkAvailable(itemView.context)) {
                    // Corner radius of 30dp converted to pixels and shared by every request below.
                    val r = SizeUtils.dp2px(30f)
                    val options: RequestOptions =
                        RequestOptions()
                            .transforms(CenterCrop(), RoundedCorners(r))
                    if (!this.userBean?.avatar.isNullOrEmpty()) {
                        val url = ImageSaveUtils.getThumbnailUrl(this.userBean!!.avatar, 3)
                        // While the URL loads, this request shows the default avatar with the same
                        // crop and rounding.
                        val thumbnail = Glide.with(itemView.context)
                            .load(R.drawable.ic_default_avatar)
                            .apply(options)
                        Glide.with(itemView.context)
                            .load(url)
                            .placeholder(R.drawable.img_head_placeholder)
                            .error(R.drawable.ic_default_avatar)
                            .apply(options)
                            .thumbnail(thumbnail)
                            .into(coverView)
                    } else {
                        Glide.with(itemView.context)
                            .load(R.drawable.ic_default_avatar)
                            .apply(options)
                            .into(coverView)
                    }
                } else {
                    // Clearing cancels any pending request on this view, so a late image from an
                    // earlier bind cannot replace the default avatar.
                    Glide.with(itemView.context).clear(coverView)
                    coverView.setImageResource(R.drawable.ic_default_avatar)
                }
                titleView.text = this.userBean?.nickname?:""
                // Only members get the badge and a custom nickname color. Non-members always get
                // black text.
                if (this.userBean?.isMember == true) {
                    vipIcon.visibility = View.VISIBLE
                    vipIcon.setImageResource(
                        UserSessionUtil.getMemberBadgeRes(this.userBean?.isYearMember == true)
                    )
                    if (this.userBean?.nicknameColor.isNullOrEmpty()) {
                        titleView.setTextColor(Color.parseColor("#000000"))
                    } else {
                        // The stored color must be in a form Color.parseColor accepts, such as
                        // "#RRGGBB".
                        titleView.setTextColor(Color.parseColor(this.userBean!!.nicknameColor!!))
                    }
                } else {
                    vipIcon.visibility = View.GONE
                    titleView.setTextColor(Color.parseColor("#000000"))
                }
                if (this.userBean?.description.isNullOrEmpty()) {
                    descView.setText(R.string.author_desc_placeholder)
                } else {
                    descView.text = this.userBean!!.description
                }
                // 监听文本高度变化
                descView.viewTreeObserver.addOnPreDrawListener(object :
                    ViewTreeObserver.OnPreDrawListener {
                    // This runs after layout, so lineCount reflects the description text just set.
                    override fun onPreDraw(): Boolean {
                        // 移除监听器，防止多次触发
                        descView.viewTreeObserver.removeOnPreDrawListener(this)
                        val lineCount = descView.lineCount
                        val params = descView.layoutParams as ConstraintLayout.LayoutParams
                        // One line gives a 10dp top margin. Two or more lines give 4dp. A count of
                        // 0 also takes the 4dp branch.
                        if (lineCount == 1) {
                            // 文本高度为一行
                            params.topMargin = SizeUtils.dp2px(10f)
                        } else {
                            // 文本高度为两行或以上
                            params.topMargin = SizeUtils.dp2px(4f)
                        }
                        descView.layoutParams = params
                        // Returning false skips this frame. The new layout params request another
                        // layout, so the next frame draws with the new margin.
                        return false
                    }
                })
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets the inflated root use its layout params.
        val root: View = inflater.inflate(R.layout.layout_user_list_item, parent, false)
        return ViewHolder(root, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: UserBean) {
        holder.bind(item)
    }
}
