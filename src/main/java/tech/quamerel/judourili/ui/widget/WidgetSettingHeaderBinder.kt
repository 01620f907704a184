/*
 * Provides the header row of the widget settings list. WidgetSettingActivity routes SettingBean
 * items with type 0 to it. The row is the inflated layout alone.
 */
package tech.quamerel.judourili.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SettingBean

class WidgetSettingHeaderBinder : ItemViewBinder<SettingBean, WidgetSettingHeaderBinder.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Nothing is bound, so every header row looks the same whatever SettingBean it receives.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: SettingBean) {

    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val itemView = inflater.inflate(R.layout.layout_widget_setting_header, parent, false)
        return ViewHolder(itemView)
    }

}
