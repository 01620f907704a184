/*
 * Shows a MemberBean's comments as a vertical stack of MemberCommentItemView rows inside a
 * LinearLayout. Each bind clears the container and builds fresh rows, so a recycled holder never
 * shows rows from a previous item. Every row is full width, sized to its content, and separated by
 * a top margin.
 */
package tech.quamerel.judourili.ui.member

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.MemberBean

class MemberCommentsBinder: ItemViewBinder<MemberBean, MemberCommentsBinder.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_member_comments, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: MemberBean) {
        holder.bind(item)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * The 10dp gap is converted to pixels once for each holder.
         */
        private val commentSpacing = SizeUtils.dp2px(10f)
        private var memberBean: MemberBean? = null

        private val container: LinearLayout = itemView.findViewById(R.id.ll_member_comments_container)

        fun bind(memberBean: MemberBean) {
            this.memberBean = memberBean
            // Clearing happens before the null and empty checks, so an item with no comments shows
            // an empty container.
            container.removeAllViews()
            val comments = this.memberBean?.memberComments ?: return
            if (comments.isEmpty()) return
            // A new view is created for each comment; old rows are not reused.
            for (i in comments.indices) {
                val bean = comments[i]
                val commentView = MemberCommentItemView(itemView.context)
                commentView.setCommentBean(bean)
                container.addView(commentView)
                val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                // The margin also applies above the first row, so three comments give three 10dp
                // gaps.
                layoutParams.topMargin = commentSpacing
                commentView.layoutParams = layoutParams
            }
        }
    }
}
