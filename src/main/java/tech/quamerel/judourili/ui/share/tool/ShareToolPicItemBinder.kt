/*
 * Binds PictureBean items in the share tool's picture list. dataType 1 shows an album entry, 2
 * shows a random entry, and 0 shows a picture with a Glide-loaded thumbnail; a selected picture
 * also gets a clip overlay. Clicks and long clicks are passed to an optional
 * PictureActionListener. The ViewHolder stores the bound bean, so the listeners installed at bind
 * time always read the bean that was bound most recently.
 */
package tech.quamerel.judourili.ui.share.tool

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class ShareToolPicItemBinder(
    private val listener: PictureActionListener?
) : ItemViewBinder<PictureBean, ShareToolPicItemBinder.ViewHolder>() {

    /**
     * Both callbacks may receive a null bean; the long-click callback also receives the cover
     * ImageView.
     */
    interface PictureActionListener {
        fun onPictureClick(pictureBean: PictureBean?)
        fun onPictureLongClick(pictureBean: PictureBean?, iconView: ImageView)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_share_pic_list_item, parent, false)
        return ViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: PictureBean) {
        // Positions 0 to 3 get a 2dp top padding and all others get none. Both branches set the
        // padding because holders are reused. A holder with no position reports -1, which also
        // falls into the padded branch.
        if (holder.adapterPosition < 4) {
            holder.itemView.setPadding(0, SizeUtils.dp2px(2f), 0, 0)
        } else {
            holder.itemView.setPadding(0, 0, 0, 0)
        }

        holder.bindPicture(item)
    }

    class ViewHolder(itemView: View, private val listener: PictureActionListener?) : RecyclerView.ViewHolder(itemView) {
        private val maskLayout: ConstraintLayout = itemView.findViewById(R.id.cl_share_tool_pic_mask)
        private val iconView: ImageView = itemView.findViewById(R.id.iv_share_tool_pic_icon)
        private val titleView: TextView = itemView.findViewById(R.id.tv_share_tool_pic_title)
        private val coverView: ImageView = itemView.findViewById(R.id.iv_share_tool_pic_cover)
        private var pictureBean: PictureBean? = null

        fun bindPicture(pictureBean: PictureBean) {
            this.pictureBean = pictureBean

            // The listeners are installed again on every bind, and the lambdas read the stored
            // bean rather than the argument.
            ViewClickHelper.setOnClick(itemView) { listener?.onPictureClick(this.pictureBean) }
            itemView.setOnLongClickListener {
                listener?.onPictureLongClick(this.pictureBean, coverView)
                // The long click is consumed only for dataType 0; for other types the listener is
                // still called but the event is not consumed.
                this.pictureBean != null && this.pictureBean!!.dataType == 0
            }

            // dataType 1 and 2 are checked before selected, so an album or random entry never
            // shows the clip overlay even when it is selected.
            if (this.pictureBean != null && this.pictureBean!!.dataType == 1) {
                maskLayout.visibility = View.VISIBLE
                // Clearing the background removes a selected shape that a reused holder may still
                // carry.
                maskLayout.background = null
                iconView.setImageResource(R.drawable.ic_share_tool_album)
                titleView.setText(R.string.share_pic_album)
                titleView.setTextColor(Color.parseColor("#666666"))
            } else if (this.pictureBean != null && this.pictureBean!!.dataType == 2) {
                maskLayout.visibility = View.VISIBLE
                maskLayout.background = null
                iconView.setImageResource(R.drawable.ic_share_tool_random)
                titleView.setText(R.string.share_pic_random)
                titleView.setTextColor(Color.parseColor("#666666"))
            } else if (this.pictureBean != null && this.pictureBean!!.selected) {
                maskLayout.visibility = View.VISIBLE
                maskLayout.setBackgroundResource(R.drawable.shape_share_pic_selected)
                iconView.setImageResource(R.drawable.ic_share_tool_clip)
                titleView.setText(R.string.share_pic_clip)
                titleView.setTextColor(Color.parseColor("#FFFFFF"))
            } else {
                // An unselected picture shows no overlay at all.
                maskLayout.visibility = View.GONE
            }

            // Only dataType 0 shows a cover; the album and random entries hide it.
            if (this.pictureBean != null && this.pictureBean!!.dataType == 0) {
                coverView.visibility = View.VISIBLE
                // Without a network connection, no load is started and the cover shows the
                // placeholder.
                if (NetworkUtils2.isNetworkAvailable(itemView.context)) {
                    // A null bean or url is passed to getThumbnailUrl as null.
                    val url = ImageSaveUtils.getThumbnailUrl(
                        if (this.pictureBean != null) this.pictureBean!!.url else null, 4
                    )
                    Glide.with(itemView.context)
                        .load(url)
                        .placeholder(R.drawable.img_head_placeholder)
                        .error(R.drawable.img_head_placeholder)
                        .into(coverView)
                } else {
                    // Clearing cancels any earlier Glide request on this reused view, so it cannot
                    // replace the placeholder afterwards.
                    Glide.with(itemView.context).clear(coverView)
                    coverView.setImageResource(R.drawable.img_head_placeholder)
                }
            } else {
                coverView.visibility = View.GONE
            }
        }
    }
}
