/*
 * Binds one exchange offer in a two-column grid. onCreateViewHolder inflates the cell and caches
 * its cover, title and credits views in ViewHolder. onBindViewHolder pads the cell by position
 * parity, loads the cover through Glide when allowed, fills the text and sends cell taps to the
 * ExchangeClickListener given to the constructor.
 */
package tech.quamerel.judourili.ui.task

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.bumptech.glide.Glide
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ExchangeBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.onClick

class TaskCenterExchangeItemBinder(
    private val mClickListener: ExchangeClickListener
) : ItemViewBinder<ExchangeBean, TaskCenterExchangeItemBinder.ViewHolder>() {

    /**
     * Gap between the two columns, converted once from 8 dp to pixels for each binder instance.
     */
    private val itemPadding = SizeUtils.dp2px(8f)

    override fun onBindViewHolder(holder: ViewHolder, item: ExchangeBean) {
        // Two columns: the gap goes on the side facing the other column
        if (holder.adapterPosition % 2 != 0) {
            holder.itemView.setPadding(itemPadding, 0, 0, 0)
        } else {
            holder.itemView.setPadding(0, 0, itemPadding, 0)
        }

        // Nothing is loaded into the cover unless NetworkUtils2 allows image loading; otherwise it
        // is cleared and shows the placeholder.
        if (NetworkUtils2.canLoadImage(holder.itemView.context)) {
            // A null or empty cover loads the placeholder drawable directly instead of a URL.
            if (item.cover.isNullOrEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(R.drawable.img_head_placeholder)
                    .into(holder.cover)
            } else {
                // A thumbnail URL is built from the cover, and the placeholder and error images
                // both fall back to the same drawable.
                val url =
                    ImageSaveUtils.getThumbnailUrl(item.cover, 2)
                Glide.with(holder.itemView.context)
                    .load(url)
                    .placeholder(R.drawable.img_head_placeholder)
                    .error(R.drawable.img_head_placeholder)
                    .into(holder.cover)
            }
        } else {
            // Clearing cancels any earlier Glide request on this recycled ImageView, so a late
            // image cannot replace the placeholder.
            Glide.with(holder.itemView.context).clear(holder.cover)
            holder.cover.setImageResource(R.drawable.img_head_placeholder)
        }
        holder.title.text = item.name
        // The amount is printed as an integer followed directly by the credits string, with no
        // space between them.
        holder.credits.text = String.format("%d%s", item.amount, StringUtils.getString(R.string.credits))

        holder.itemView.onClick {
            mClickListener.onExchangeClick(item)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(
            R.layout.layout_task_exchange_item, parent, false
        )
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: ImageView = itemView.findViewById(R.id.iv_task_exchange_cover)
        val title: TextView = itemView.findViewById(R.id.tv_task_exchange_title)
        val credits: TextView = itemView.findViewById(R.id.tv_task_exchange_credits)
    }

    interface ExchangeClickListener {
        fun onExchangeClick(item: ExchangeBean?)
    }
}
