/*
 * Renders one task row with a title, a description, a credit reward and an action button whose
 * text and style depend on whether the task is done. Button taps and row taps go to separate
 * TaskClickListener callbacks supplied by the owner. For undone tasks 7 and 8, a button tap also
 * changes the bound TaskBean and sets a GlobalData flag, so the new label outlives this binding.
 */
package tech.quamerel.judourili.ui.task

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.TaskBean
import tech.quamerel.judourili.util.onClick

class TaskCenterTaskItemBinder(
    private val mClickListener: TaskClickListener
) : ItemViewBinder<TaskBean, TaskCenterTaskItemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: TaskBean) {
        // Null text fields show as empty strings, so a recycled row never keeps the previous
        // task's text.
        holder.title.text = item.name ?: ""
        holder.description.text = item.description ?: ""
        // Any amount that is null, zero or negative shows "+??". For example, 15 becomes "+15" and
        // -3 becomes "+??".
        if (item.amount == null || item.amount == 0) {
            holder.credits.text = "+??"
        } else {
            if (item.amount!! > 0) {
                holder.credits.text = String.format("+%d", item.amount)
            } else {
                holder.credits.text = "+??"
            }
        }
        // A null isDone counts as not done, the same as false.
        if (item.isDone != null && item.isDone == true) {
            holder.button.setText(R.string.done)
            holder.button.setTextColor(Color.parseColor("#979797"))
            holder.button.setBackgroundResource(R.drawable.shape_task_button_done)
        } else {
            // An undone task uses its own btnName when it is non-empty, else the generic undone
            // string.
            if (!item.btnName.isNullOrEmpty()) {
                holder.button.text = item.btnName
            } else {
                holder.button.setText(R.string.undone)
            }
            holder.button.setTextColor(Color.parseColor("#EC6256"))
            holder.button.setBackgroundResource(R.drawable.shape_task_button)
        }

        // The last row hides its divider. Visibility is set in both branches because holders are
        // reused.
        if (item.lastItem) {
            holder.bottomLine.visibility = View.GONE
        } else {
            holder.bottomLine.visibility = View.VISIBLE
        }

        // The listener is notified first. Then, for an undone task with id 7 or 8, the exchange
        // label is written into item.btnName so later rebinds keep it. Id 7 also sets the global
        // weiboFollowTaskTapped flag, and id 8 sets wechatFollowTaskTapped.
        holder.button.onClick {
            mClickListener.onTaskClick(item)
            // isDone is read at tap time from the same bound object, so a task marked done after
            // binding does not get the exchange label.
            if (item.isDone != true) {
                if (item.id != null && item.id == 7) {
                    item.btnName = StringUtils.getString(R.string.exchange)
                    holder.button.text = item.btnName
                    GlobalData.instance.weiboFollowTaskTapped = true
                } else if (item.id != null && item.id == 8) {
                    item.btnName = StringUtils.getString(R.string.exchange)
                    holder.button.text = item.btnName
                    GlobalData.instance.wechatFollowTaskTapped = true
                }
            }
        }

        // Row taps go to the detail callback, kept separate from the button's task callback.
        holder.itemView.onClick {
            mClickListener.onTaskDetailClick(item)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(
            R.layout.layout_task_task_item, parent, false
        )
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tv_task_item_title)
        val description: TextView = itemView.findViewById(R.id.tv_task_item_desc)
        val credits: TextView = itemView.findViewById(R.id.tv_task_item_credits)
        val button: TextView = itemView.findViewById(R.id.tv_task_item_button)
        val bottomLine: View = itemView.findViewById(R.id.view_task_item_bottom_line)
    }

    /**
     * Both callbacks accept a nullable TaskBean, although this binder always passes the non-null
     * bound item.
     */
    interface TaskClickListener {
        fun onTaskDetailClick(item: TaskBean?)
        fun onTaskClick(item: TaskBean?)
    }
}
