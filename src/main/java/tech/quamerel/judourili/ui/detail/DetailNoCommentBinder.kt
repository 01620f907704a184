/*
 * Binds a CommentEmptyBean to a single text row shown in place of comments. Each bind picks a
 * bad-network, failed or no-data message.
 */
package tech.quamerel.judourili.ui.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.NetworkUtils

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CommentEmptyBean

class DetailNoCommentBinder : ItemViewBinder<CommentEmptyBean, DetailNoCommentBinder.ViewHolder>() {

    override fun onBindViewHolder(
        holder: ViewHolder,
        item: CommentEmptyBean
    ) {
        // This check runs before item.failed. When NetworkUtils.isConnected() is false the bad-network text
        // wins, even for a failed item.
        if (!NetworkUtils.isConnected()) {
            holder.titleView.setText(R.string.comment_bad_network)
        } else if (item.failed) {
            holder.titleView.setText(R.string.comment_fail)
        } else {
            holder.titleView.setText(R.string.comment_no_data)
        }
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        // The row is inflated without attaching, so RecyclerView adds it itself using the parent's
        // layout params.
        val view = inflater.inflate(
            R.layout.layout_detail_no_comment_item,
            parent,
            false
        )
        return ViewHolder(view)
    }

    /**
     * titleView is public because onBindViewHolder sets its text directly. It is looked up once,
     * when the holder is created.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tv_no_comment_title)
    }
}
