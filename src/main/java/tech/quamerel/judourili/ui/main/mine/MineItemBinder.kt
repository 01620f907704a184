/*
 * Binds the ordinary rows of the mine list. Each MineBean supplies an optional icon and title
 * resource id, and that title id also decides which badges appear. The holder keeps the bean from
 * its latest bind, so the single click handler set at creation can pass the current bean to
 * onItemClick.
 */
package tech.quamerel.judourili.ui.main.mine

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.MineBean
import tech.quamerel.judourili.util.SPUtil

class MineItemBinder(private val listener: MineClickListener?) : ItemViewBinder<MineBean, MineItemBinder.ViewHolder>() {

    class ViewHolder(itemView: View, private val listener: MineClickListener?) : RecyclerView.ViewHolder(itemView) {

        /**
         * Overwritten on every bind and null until the first one, so a tap before any bind is
         * ignored by the let block.
         */
        var item: MineBean? = null

        val icon: ImageView
        val memberBadge: ImageView
        val title: TextView
        val newBadge: TextView

        init {
            icon = itemView.findViewById(R.id.iv_mine_icon)
            memberBadge = itemView.findViewById(R.id.iv_mine_member)
            title = itemView.findViewById(R.id.tv_mine_title)
            newBadge = itemView.findViewById(R.id.tv_mine_new)

            itemView.findViewById<ConstraintLayout>(R.id.cl_mine_item_content).setOnClickListener {
                item?.let {
                    listener?.onItemClick(it)
                }
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_mine_item, parent, false)
        return ViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: MineBean) {
        holder.item = item
        // A null icon makes no call, so the ImageView keeps its previous image, whereas a null
        // title clears the text to "".
        if (null != item.icon) {
            holder.icon.setImageResource(item.icon!!)
        }
        if (null != item.title) {
            holder.title.setText(item.title!!)
        } else {
            holder.title.text = ""
        }
        // Only the view_history and mine_recommend rows show the member badge; every other title,
        // null included, hides it.
        when (item.title) {
            R.string.view_history -> {
                holder.memberBadge.visibility = View.VISIBLE
            }
            R.string.mine_recommend -> {
                holder.memberBadge.visibility = View.VISIBLE
            }
            else -> holder.memberBadge.visibility = View.GONE
        }
        // The new badge can only appear on the widget row and stays until SPUtil reports
        // isMineWidgetNewShowed; this binder reads that flag but never sets it.
        if (item.title == R.string.widget) {
            holder.newBadge.visibility = if (SPUtil.getInstance().isMineWidgetNewShowed) View.GONE else View.VISIBLE
        } else {
            holder.newBadge.visibility = View.GONE
        }
    }
}
