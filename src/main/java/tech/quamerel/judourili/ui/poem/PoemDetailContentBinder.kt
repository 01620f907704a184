/*
 * Binds a PoemBean into a RecyclerView row through the multitype ItemViewBinder.
 * onCreateViewHolder inflates the row, and onBindViewHolder passes the poem to ViewHolder.bind.
 * The holder remembers the last poem it showed and skips all work when handed an equal one.
 * Otherwise it shows or hides the title, the dynasty and author line and the content, bolding the
 * highlight and applying the alignment.
 */
package tech.quamerel.judourili.ui.poem

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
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
import tech.quamerel.judourili.model.PoemBean

class PoemDetailContentBinder : ItemViewBinder<PoemBean, PoemDetailContentBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: PoemBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_poem_detail_content, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var poem: PoemBean? = null
        private val rootLayout: ConstraintLayout
        private val titleView: TextView
        private val authorView: TextView
        private val contentView: TextView

        init {
            rootLayout = itemView.findViewById(R.id.cl_poem_detail_content_root)
            titleView = itemView.findViewById(R.id.tv_poem_title)
            authorView = itemView.findViewById(R.id.tv_poem_author)
            contentView = itemView.findViewById(R.id.tv_poem_content)
            // Computed once when the holder is created, so later changes to contentHeight do not
            // reach rows that already exist.
            val trueHeight = SizeUtils.dp2px(104f)
            // The minimum height is the global content height minus SizeUtils.dp2px(104f), so short poems
            // still take that much room.
            rootLayout.minHeight = GlobalData.getInstanceLazy().contentHeight- trueHeight
        }

        fun bind(poemBean: PoemBean) {
            // An equal poem, compared with !=, leaves every view as it is.
            if (poem != poemBean) {
                poem = poemBean
                // isNullOrEmpty covers both null and empty text. Every branch here sets
                // visibility, so a recycled holder shows nothing left over from its previous poem.
                if (poem?.title.isNullOrEmpty()) {
                    titleView.visibility = View.GONE
                } else {
                    titleView.visibility = View.VISIBLE
                    titleView.text = poem!!.title
                }
                val hasAuthor = !poem?.author.isNullOrEmpty()
                val hasDynasty = !poem?.dynasty.isNullOrEmpty()
                if (hasAuthor || hasDynasty) {
                    authorView.visibility = View.VISIBLE
                    if (hasAuthor && hasDynasty) {
                        // With both present, the dynasty comes first: dynasty "D" and author "A"
                        // give "D・A". With only one present, only that one is shown.
                        authorView.text = String.format("%s・%s", poem!!.dynasty, poem!!.author)
                    } else if (hasAuthor) {
                        authorView.text = poem!!.author
                    } else {
                        authorView.text = poem!!.dynasty
                    }
                } else {
                    authorView.visibility = View.GONE
                }
                if (poem?.content.isNullOrEmpty()) {
                    contentView.visibility = View.GONE
                } else {
                    contentView.visibility = View.VISIBLE
                    // Plain text is used when there is no highlight or the content does not
                    // contain it, so the span never gets a -1 start.
                    if (poem!!.highlight.isNullOrEmpty() || !poem!!.content!!.contains(poem!!.highlight!!)) {
                        contentView.text = poem!!.content
                    } else {
                        val sp = SpannableString(poem!!.content!!)
                        // indexOf finds only the first match: content "abcabc" with highlight "bc"
                        // bolds characters 1 to 3 and leaves the second "bc" plain.
                        val start = sp.indexOf(poem!!.highlight!!)
                        sp.setSpan(StyleSpan(Typeface.BOLD), start, start + poem!!.highlight!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        contentView.text = sp
                    }
                    // "right" maps to TEXT_END and "center" to CENTER; any other value, including
                    // null, gives TEXT_START. Alignment is set only when the content is shown.
                    when (poem?.align) {
                        "right" -> {
                            contentView.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
                        }
                        "center" -> {
                            contentView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        }
                        else -> {
                            contentView.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                        }
                    }
                }
            }
        }
    }
}
