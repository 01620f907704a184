/*
 * Shows a fixed prompt card whose only behaviour is two click handlers forwarding to the listener.
 * The item's data is never read: onBindViewHolder does nothing, and the holder wires its clicks
 * once at creation.
 */
package tech.quamerel.judourili.ui.main.find

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.onClick
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FindBean

class FindPushBinder(private val listener: FindActionListener?) : ItemViewBinder<FindBean, FindPushBinder.ViewHolder>() {

    /**
     * Left empty, so every item renders the same layout no matter its content.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: FindBean) {
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.layout_find_push, parent, false), listener)
    }

    /**
     * Unlike the other find holders, this one extends RecyclerView.ViewHolder directly and keeps
     * the listener itself.
     */
    class ViewHolder(itemView: View, private val listener: FindActionListener?) : RecyclerView.ViewHolder(itemView) {
        private val closeView: ImageView = itemView.findViewById(R.id.iv_find_push_close)
        private val buttonView: TextView = itemView.findViewById(R.id.tv_find_push_button)

        init {
            // The close icon reports onAttendClick and the button reports onMoreClick. When the
            // listener is null, both taps are ignored.
            closeView.onClick {
                listener?.onAttendClick()
            }
            buttonView.onClick {
                listener?.onMoreClick()
            }
        }
    }
}
