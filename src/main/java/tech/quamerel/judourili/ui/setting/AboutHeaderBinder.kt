/*
 * Renders the header row of the About list, which shows the app version taken from AppUtils.
 */
package tech.quamerel.judourili.ui.setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SettingBean
import tech.quamerel.judourili.util.AppUtils

class AboutHeaderBinder : ItemViewBinder<SettingBean, AboutHeaderBinder.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.layout_about_header, parent, false)
        val viewHolder = ViewHolder(root)

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, item: SettingBean) {
        // Joins the version name and code, so a name of 2.1 and a code of 30 give V2.1.30; the
        // item itself is never read.
        val version = String.format(
                "V%s.%d", AppUtils.getVersionName(), AppUtils.getVersionCode())
        holder.versionView.text = version
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val versionView: TextView = itemView.findViewById(R.id.tv_about_version)
    }
}
