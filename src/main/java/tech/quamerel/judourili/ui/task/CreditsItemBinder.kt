/*
 * Binds one CreditsDetailBean to a credits row showing title, time, signed amount and a divider
 * line. ViewHolder looks up the four views once, and onBindViewHolder sets each of them on every
 * bind because holders are recycled.
 */
package tech.quamerel.judourili.ui.task

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CreditsDetailBean

class CreditsItemBinder : ItemViewBinder<CreditsDetailBean, CreditsItemBinder.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.layout_credits_item, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: CreditsDetailBean) {
        holder.titleView.text = item.name ?: ""
        holder.timeView.text = item.timeString
        // A null amount hides the view. Otherwise visibility is set back to VISIBLE, since a
        // recycled holder may still be hidden.
        if (item.amount == null) {
            holder.amountView.visibility = View.GONE
        } else {
            holder.amountView.visibility = View.VISIBLE
            val amount = item.amount!!
            // %d already prints the minus sign, so only non-negative values get an explicit plus:
            // -20 gives "-20", 0 gives "+0" and 15 gives "+15".
            if (amount < 0) {
                holder.amountView.text = "%d".format(amount)
            } else {
                holder.amountView.text = "+%d".format(amount)
            }
        }
        // CreditsActivity sets firstItem only on the top record of a first page.
        if (item.firstItem) {
            holder.lineView.visibility = View.GONE
        } else {
            holder.lineView.visibility = View.VISIBLE
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! throws at holder construction if the inflated layout lacks the id.
         */
        val titleView = itemView.findViewById<TextView>(R.id.tv_credits_title)!!
        val timeView = itemView.findViewById<TextView>(R.id.tv_credits_time)!!
        val amountView = itemView.findViewById<TextView>(R.id.tv_credits_amount)!!
        val lineView = itemView.findViewById<View>(R.id.view_credits_line)!!
    }
}
