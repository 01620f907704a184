/*
 * Binds a PlaceholderBean into a row inflated from layout_user_detail_placeholder for a MultiType
 * list. onCreateViewHolder inflates the row, and the ViewHolder looks up its three views once.
 * onBindViewHolder then copies the bean's icon, title and tips into those views each time the row
 * is reused.
 */
package tech.quamerel.judourili.ui.user

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.PlaceholderBean

class UserDetailPlaceholderBinder : ItemViewBinder<PlaceholderBean, UserDetailPlaceholderBinder.ViewHolder>() {

    /**
     * Keeps the icon, title and tips views so that binding does no view lookups, and exposes them
     * through read-only properties.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private val icon = itemView.findViewById<ImageView>(R.id.iv_user_detail_placeholder_icon)
        private val title = itemView.findViewById<TextView>(R.id.tv_user_detail_placeholder_title)
        private val tips = itemView.findViewById<TextView>(R.id.tv_user_detail_placeholder_tips)
        val iconView : ImageView
            get() = icon

        val titleView : TextView
            get() = title

        val tipsView : TextView
            get() = tips
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // Passing false keeps the parent's layout params without attaching the row, because
        // RecyclerView adds the row itself.
        val view = inflater.inflate(R.layout.layout_user_detail_placeholder, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: PlaceholderBean) {
        // The bean must carry a non-null icon resource because of the force-unwrap, while title
        // and tips go to setText as they are.
        holder.iconView.setImageResource(item.icon!!)
        holder.titleView.setText(item.title)
        holder.tipsView.setText(item.tips)
    }

}
