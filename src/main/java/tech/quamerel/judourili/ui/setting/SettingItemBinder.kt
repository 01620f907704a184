/*
 * Binds one settings row onto a recycled row view for a multitype list adapter. onCreateViewHolder
 * inflates the row layout, and ViewHolder looks up the child views once. onBindViewHolder then
 * sets every visual property on each bind, with both branches of each choice setting a value,
 * because a reused holder still carries the previous row's state. User actions go out through the
 * SettingItemClickListener given to the constructor.
 */
package tech.quamerel.judourili.ui.setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.kyleduo.switchbutton.SwitchButton
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SettingBean

class SettingItemBinder(private val clickListener: SettingItemClickListener) : ItemViewBinder<SettingBean, SettingItemBinder.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.layout_setting_item, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: SettingBean) {
        // The background depends on the row's place in its group. A row that is both first and
        // last gets one drawable of its own. Otherwise first rows, last rows and middle rows each
        // get a different drawable.
        if (item.firstRow && item.lastRow) {
            holder.contentLayout.setBackgroundResource(R.drawable.bg_mine_item)
        } else if (item.firstRow) {
            holder.contentLayout.setBackgroundResource(R.drawable.bg_setting_item_first)
        } else if (item.lastRow) {
            holder.contentLayout.setBackgroundResource(R.drawable.bg_setting_item_last)
        } else {
            holder.contentLayout.setBackgroundResource(R.drawable.bg_item_selector)
        }
        // Only the first row gets 10dp of top padding, converted to pixels. Other rows are reset
        // to zero so that padding left from an earlier bind does not stay.
        if (item.firstRow) {
            holder.itemView.setPadding(0, SizeUtils.dp2px(10f), 0, 0)
        } else {
            holder.itemView.setPadding(0, 0, 0, 0)
        }
        // The divider is hidden under the last row and shown under every other row.
        if (item.lastRow) {
            holder.lineView.setVisibility(View.GONE)
        } else {
            holder.lineView.setVisibility(View.VISIBLE)
        }
        // A null title is cleared to an empty string so that text from a recycled row is not left
        // showing.
        if (item.title != null) {
            holder.titleView.setText(item.title!!)
        } else {
            holder.titleView.setText("")
        }
        if (item.subtitle != null) {
            holder.subtitleView.setVisibility(View.VISIBLE)
            holder.subtitleView.setText(item.subtitle)
        } else {
            holder.subtitleView.setVisibility(View.GONE)
        }
        // Selectable rows show an arrow and react to clicks; the others show a switch
        if (item.selectable) {
            holder.switchButton.setVisibility(View.GONE)
            holder.arrowView.setVisibility(View.VISIBLE)
            holder.contentLayout.isClickable = true
            holder.contentLayout.isFocusable = true
            holder.contentLayout.setOnClickListener(View.OnClickListener { clickListener.onItemClicked(item) })
        } else {
            holder.switchButton.setVisibility(View.VISIBLE)
            holder.arrowView.setVisibility(View.GONE)
            holder.contentLayout.isClickable = false
            holder.contentLayout.isFocusable = false
            // The old listener is removed before the checked state is set. Otherwise
            // setCheckedImmediately on a reused holder would fire the previous item's listener and
            // report a change the user never made.
            holder.switchButton.setOnCheckedChangeListener(null)
            // A null checked value counts as off.
            holder.switchButton.setCheckedImmediately(item.checked == true)
            // The new listener captures this bind's item, so a toggle reports the row that is now
            // shown.
            holder.switchButton.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(view: CompoundButton, checked: Boolean) {
                    clickListener.onSwitchChanged(item, checked)
                }
            })
        }
    }

    /**
     * Holds the row's child views, looked up once when the holder is created.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val contentLayout: ConstraintLayout = itemView.findViewById(R.id.cl_setting_item_content)
        val arrowView: ImageView = itemView.findViewById(R.id.iv_setting_arrow)
        val titleView: TextView = itemView.findViewById(R.id.tv_setting_title)
        val subtitleView: TextView = itemView.findViewById(R.id.tv_setting_subtitle)
        val switchButton: SwitchButton = itemView.findViewById(R.id.sb_setting_item)
        val lineView: View = itemView.findViewById(R.id.view_setting_item_line)

    }
}
