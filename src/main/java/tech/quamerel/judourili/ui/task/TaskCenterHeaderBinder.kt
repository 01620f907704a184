/*
 * Supplies the static header row of the task list. It inflates its layout for each holder, and
 * binding does nothing with the HeaderBean, whose type is all that routes an item to this binder.
 */
package tech.quamerel.judourili.ui.task

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.HeaderBean

class TaskCenterHeaderBinder : ItemViewBinder<HeaderBean, TaskCenterHeaderBinder.ViewHolder>() {
    /**
     * Left empty because the header layout has no views that depend on item data.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: HeaderBean) {

    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(
            R.layout.layout_task_header, parent, false
        )
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
