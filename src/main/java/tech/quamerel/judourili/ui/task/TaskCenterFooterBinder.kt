/*
 * Supplies the static footer row of the task list. It inflates its layout for each holder, and
 * binding does nothing with the FooterBean, whose type is all that routes an item to this binder.
 */
package tech.quamerel.judourili.ui.task

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FooterBean

class TaskCenterFooterBinder : ItemViewBinder<FooterBean, TaskCenterFooterBinder.ViewHolder>() {
    /**
     * Left empty because the footer layout has no views that depend on item data.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: FooterBean) {

    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(
            R.layout.layout_task_footer, parent, false
        )
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
