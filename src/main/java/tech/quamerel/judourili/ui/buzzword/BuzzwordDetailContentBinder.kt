/*
 * Renders one BuzzwordBean as the detail page content. onCreateViewHolder inflates the detail
 * layout, and each ViewHolder sizes its root once from GlobalData. onBindViewHolder hands the bean
 * to bind, which lays the title out character by character in a BuzzwordView and shows the content
 * as plain text.
 */
package tech.quamerel.judourili.ui.buzzword

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BuzzwordBean

class BuzzwordDetailContentBinder : ItemViewBinder<BuzzwordBean, BuzzwordDetailContentBinder.ViewHolder>() {

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val rootLayout: ConstraintLayout = itemView.findViewById(R.id.cl_buzzword_detail_content_root)
        private val titleView: BuzzwordView = itemView.findViewById(R.id.view_buzzword_title)
        private val contentView: TextView = itemView.findViewById(R.id.tv_buzzword_content)

        init {
            // The three margins are summed before the single SizeUtils.dp2px call. The minimum height is set
            // once per holder, not on each bind, so every bound item uses the same floor.
            val margins = SizeUtils.dp2px(8f + 16f + 80f)
            // Worked example: the margins total 104dp, which is 312px at a density of 3, so a
            // contentHeight of 2000px gives a minimum height of 1688px.
            rootLayout.minHeight = GlobalData.instance.contentHeight - margins
        }

        fun bind(buzzwordBean: BuzzwordBean) {
            // Title and pinyin list go to layoutText together, and it pairs the pinyin entries
            // with the title's characters in order.
            titleView.layoutText(buzzwordBean.title, buzzwordBean.pinyin)
            contentView.text = buzzwordBean.content
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val itemView = inflater.inflate(R.layout.layout_buzzword_detail_content, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: BuzzwordBean) {
        holder.bind(item)
    }
}
