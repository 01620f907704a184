/*
 * Sets the height of a placeholder row to the user's header height plus room for a 44dp tab strip.
 * The strip is left out when the user is banned.
 */
package tech.quamerel.judourili.ui.user

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.UserBean

class UserDetailContentBinder : ItemViewBinder<UserBean, UserDetailContentBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: UserBean) {
        // Comparing to true makes a null isBaned count as not banned.
        val tabHeight = if (item.isBaned == true) {
            0
        } else {
            SizeUtils.dp2px(44f)
        }

        // Example: headerHeight 600px on a 3x-density screen gives 600 + 132 = 732px. If the user
        // is banned, the height is 600px.
        val layoutParams = holder.itemView.layoutParams
        layoutParams.height = item.headerHeight + tabHeight
        // Assigning the params back makes the view lay itself out again with the new height.
        holder.itemView.layoutParams = layoutParams
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_user_detail_content, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
