/*
 * Shows a TagsBean's tag names in a TagGroup and reports taps back as tag objects. A tapped name
 * is mapped to its entry in tags by its position in tagNames, so the two lists are read as
 * parallel. Binding skips empty name lists and name strings that are unchanged.
 */
package tech.quamerel.judourili.ui.sentence

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import me.gujun.android.taggroup.TagGroup
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.TagsBean

class SentenceDetailTagsBinder(private val callback: SentenceItemListener?)
    : ItemViewBinder<TagsBean, SentenceDetailTagsBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: TagsBean) {
        holder.bindTags(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_sentence_detail_tags, parent, false)
        return ViewHolder(view, callback)
    }

    class ViewHolder(itemView: View, private val callback: SentenceItemListener?) : RecyclerView.ViewHolder(itemView) {

        private var tagsBean: TagsBean? = null
        /**
         * The tagNameString from the last bind; a change in this string is what triggers a redraw.
         */
        private var lastTagNames: String? = null

        private val tagGroup: TagGroup = itemView.findViewById(R.id.view_sentence_detail_tags)

        init {
            // Uses indexOf, so when names repeat, a tap resolves to the first matching entry in
            // tags.
            tagGroup.setOnTagClickListener(object : TagGroup.OnTagClickListener {
                override fun onTagClick(tag: String) {
                    // Reads the field rather than a bind-time copy, so a tap resolves against the
                    // most recently bound bean.
                    if (tagsBean?.tagNames != null && tagsBean!!.tagNames.size > 0) {
                        val index = tagsBean?.tagNames!!.indexOf(tag)
                        val tagBean = tagsBean?.tags!!.get(index)
                        callback?.onTagClick(tagBean)
                    }
                }
            })
        }

        fun bindTags(tagsBean: TagsBean) {
            // Assigned before the early returns, so the click listener always sees the latest bean
            // even when the drawing is skipped.
            this.tagsBean = tagsBean
            // With null or empty names the TagGroup is left as it was, holding whatever tags were
            // drawn before.
            if (tagsBean.tagNames == null || tagsBean.tagNames.size <= 0) return
            if (tagsBean.tagNameString == lastTagNames) return
            lastTagNames = tagsBean.tagNameString
            tagGroup.setTags(tagsBean.tagNames)
        }
    }
}
