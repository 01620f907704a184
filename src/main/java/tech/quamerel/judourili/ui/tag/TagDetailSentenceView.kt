/*
 * Builds both page views up front. For each sentence it shows one of them and hides the other, so
 * the same instance can be bound to any sentence.
 */
package tech.quamerel.judourili.ui.tag

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SentenceBean

/**
 * One sentence page of a tag: the picture page when the sentence has pictures, the text page
 * otherwise, with the source strip on top of either.
 */
class TagDetailSentenceView(context: Context) : ConstraintLayout(context) {

    private val imageView = TagDetailSentenceImageView(context)
    private val textView = TagDetailSentenceTextView(context)
    private val sourceView: TagDetailSentenceSourceView

    init {
        val view = inflate(context, R.layout.layout_tag_detail_sentence_view, this)
        sourceView = view.findViewById(R.id.view_tag_detail_sentence_source)
        // Both views go in at index 0, below the inflated source strip. The image view is added
        // last, so it ends up first and is drawn under the text view.
        addView(textView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(imageView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setSentenceBean(sentence: SentenceBean) {
        // A null list and an empty list both choose the text page.
        val hasPictures = !sentence.pictures.isNullOrEmpty()
        imageView.visibility = if (hasPictures) View.VISIBLE else View.GONE
        textView.visibility = if (hasPictures) View.GONE else View.VISIBLE
        // Only the visible page gets the sentence; the hidden one keeps whatever it was last
        // given.
        if (hasPictures) imageView.setSentenceBean(sentence) else textView.setSentenceBean(sentence)
        sourceView.setSentenceBean(sentence)
    }

    /**
     * Called when the page leaves the screen: running fades are ended.
     */
    fun stop() {
        imageView.clearAnimation()
        textView.clearAnimation()
    }
}
