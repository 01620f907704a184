/*
 * Renders the SettingBean rows that SettingItemTypeSelector routes here and forwards taps to the
 * SettingItemClickListener. For the logout row, the title reads "restore" when a backup token
 * exists, matching the branch onItemSelected will take. The click listeners are attached once in
 * the holder's init and read the holder's item field, so they always act on the row bound most
 * recently.
 */
package tech.quamerel.judourili.ui.setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SettingBean
import tech.quamerel.judourili.util.UserSessionUtil

class SettingFooterBinder(
    private val listener: SettingItemClickListener?
) : ItemViewBinder<SettingBean, SettingFooterBinder.ViewHolder>() {

    /**
     * The item is stored first so the listeners set in init act on this row rather than a
     * previously recycled one.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: SettingBean) {
        holder.item = item

        // Any title other than logout is set directly and must be non-null, or the forced unwrap
        // throws.
        when (item.title) {
            R.string.logout -> {
                if (UserSessionUtil.hasBackupToken()) {
                    holder.titleView.setText(R.string.restore)
                } else {
                    holder.titleView.setText(R.string.logout)
                }
            }
            else -> holder.titleView.setText(item.title!!)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val rootView = inflater.inflate(R.layout.layout_setting_footer, parent, false)
        return ViewHolder(rootView, listener)
    }




    class ViewHolder(itemView: View,
                     private val listener: SettingItemClickListener?) :
        RecyclerView.ViewHolder(itemView) {

        val titleView = itemView.findViewById<TextView>(R.id.tv_setting_footer_title)
        var item: SettingBean? = null

        init {
            val contentLayout = itemView.findViewById<ConstraintLayout>(R.id.cl_setting_footer_content)
            val blankView = itemView.findViewById<View>(R.id.v_setting_footer_blank)

            // A tap forwards to onItemSelected; before any item is bound it does nothing.
            contentLayout.setOnClickListener {
                item?.let {
                    listener?.onItemSelected(it)
                }
            }

            // A long-press on the blank area triggers onExtraAction only on the logout row and
            // only when simulated login is allowed. It then returns true to consume the press; in
            // every other case it returns false.
            blankView.setOnLongClickListener {
                if (item?.title == R.string.logout) {
                    if (UserSessionUtil.canSimulateLogin()) {
                        listener?.onExtraAction()
                        return@setOnLongClickListener true
                    }
                }
                false
            }
        }

    }
}
