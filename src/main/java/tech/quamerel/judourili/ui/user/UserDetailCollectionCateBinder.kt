/*
 * Shows a row of category tabs inside a multitype RecyclerView list and reports which tab the user
 * picks. The binder inflates the row and passes its listener to each view holder. Binding does
 * nothing, so the selected tab lives only in the holder. Each tab click goes through selectCate,
 * which ignores a tap on the current tab, greys the old tab, tells the listener, and highlights
 * the new tab.
 */
package tech.quamerel.judourili.ui.user

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ColorUtils

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.HeaderBean

import tech.quamerel.judourili.util.ViewClickHelper
import tech.quamerel.judourili.util.onClick

class UserDetailCollectionCateBinder(private val listener: CateSelectionListener?) : ItemViewBinder<HeaderBean, UserDetailCollectionCateBinder.ViewHolder>() {

    /**
     * The HeaderBean item is not read, and a recycled holder keeps whatever tab was last selected.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: HeaderBean) {

    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_user_detail_collection_cate, parent, false)
        return ViewHolder(view, listener)
    }

    class ViewHolder(itemView: View, private val listener: CateSelectionListener?) : RecyclerView.ViewHolder(itemView) {

        private val allView: TextView = itemView.findViewById(R.id.tv_user_detail_collection_all)
        private val sentenceView: TextView = itemView.findViewById(R.id.tv_user_detail_collection_sentence)
        private val postView: TextView = itemView.findViewById(R.id.tv_user_detail_collection_post)
        private val poemView: TextView = itemView.findViewById(R.id.tv_user_detail_collection_poem)
        private val buzzwordView: TextView = itemView.findViewById(R.id.tv_user_detail_collection_buzzword)
        private val commentView: TextView = itemView.findViewById(R.id.tv_user_detail_collection_comment)

        /**
         * Starts as allView, paired with the empty selectedKey, so the "All" tab begins as the
         * highlighted one.
         */
        private var selectedView: TextView
        private var selectedKey = ""

        init {
            selectedView = allView

            // "All" passes the empty key, so tapping it before any other tab changes nothing and
            // sends no callback.
            ViewClickHelper.setOnClick(allView) { selectCate("", allView) }
            ViewClickHelper.setOnClick(sentenceView) { selectCate("sentence", sentenceView) }
            ViewClickHelper.setOnClick(postView) { selectCate("post", postView) }
            ViewClickHelper.setOnClick(poemView) { selectCate("poem", poemView) }
            ViewClickHelper.setOnClick(buzzwordView) { selectCate("buzzword", buzzwordView) }
            ViewClickHelper.setOnClick(commentView) { selectCate("comment", commentView) }
        }

        /**
         * Example: from the start state, tapping "poem" sets selectedKey to "poem", greys allView,
         * sends "poem" to the listener and highlights poemView. Tapping "poem" again does nothing.
         */
        private fun selectCate(key: String, view: TextView) {
            if (selectedKey != key) {
                selectedKey = key
                selectedView.setTextColor(Color.parseColor("#666666"))
                // selectedKey is already updated here, before the colours change. With a null
                // listener the colours still switch, but nothing is reported.
                listener?.onCategorySelected(selectedKey)
                view.setTextColor(ColorUtils.getColor(R.color.colorHighlight))
                selectedView = view
            }
        }
    }

    interface CateSelectionListener {
        fun onCategorySelected(category: String)
    }
}
