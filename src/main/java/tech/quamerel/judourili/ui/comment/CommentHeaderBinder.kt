/*
 * Binds CommentHeaderBean items to a header row that holds one CommentHeaderView per holder, with
 * the background chosen once when the holder is created. Each bind attaches the binder's state and
 * tab-click listeners again, moves the select bar to the tab for the item and stores the holder's
 * position in the view.
 */
package tech.quamerel.judourili.ui.comment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ColorUtils
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CommentHeaderBean

class CommentHeaderBinder(
    private val stateListener: CommentHeaderView.StateListener,
    private val clickListener: CommentHeaderView.TabClickListener,
    private val grayBackground: Boolean = false
) :
    ItemViewBinder<CommentHeaderBean, CommentHeaderBinder.ViewHolder>() {

    class ViewHolder(itemView: View, grayBackground: Boolean) :
        RecyclerView.ViewHolder(itemView) {
        val headerView: CommentHeaderView =
            itemView.findViewById(R.id.view_comment_header)

        init {
            headerView.needObserver = true
            // The background is fixed at construction from the binder's flag, so every header made
            // by one binder shares it.
            if (grayBackground) {
                itemView.setBackgroundColor(ColorUtils.getColor(R.color.colorBackground))
            } else {
                itemView.setBackgroundColor(ColorUtils.getColor(R.color.colorWhite))
            }
        }
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        item: CommentHeaderBean
    ) {
        holder.headerView.stateListener = stateListener
        holder.headerView.clickListener = clickListener
        // Tab 0 is selected when item.isHot is set, and tab 1 otherwise.
        holder.headerView.moveSelectBar(if (item.isHot) 0 else 1, false)
        // The position is written on every bind because a recycled header may now sit at a
        // different row; layoutPosition reflects the latest layout pass.
        holder.headerView.currentPosition = holder.layoutPosition
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        return ViewHolder(
            inflater.inflate(
                R.layout.layout_comment_header_item,
                parent,
                false
            ), grayBackground
        )
    }
}
