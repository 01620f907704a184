/*
 * Shows the fixed "more" cell in the exchange grid. On bind it ignores the ExchangeBean and only
 * applies the same parity padding as the exchange item cell, so it lines up with its column.
 */
package tech.quamerel.judourili.ui.task

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ExchangeBean

class TaskCenterExchangeMoreBinder : ItemViewBinder<ExchangeBean, TaskCenterExchangeMoreBinder.ViewHolder>() {

    /**
     * Same 8 dp column gap as the exchange item binder, in pixels.
     */
    private val itemPadding = SizeUtils.dp2px(8f)

    override fun onBindViewHolder(holder: ViewHolder, item: ExchangeBean) {
        if (holder.adapterPosition % 2 != 0) {
            holder.itemView.setPadding(itemPadding, 0, 0, 0)
        } else {
            holder.itemView.setPadding(0, 0, itemPadding, 0)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(
           R.layout.layout_task_exchange_more, parent, false
        )
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
