/*
 * Shows an author or reference name from an inflated layout and reports taps on it to an optional
 * listener, either as an author click or as a reference click. setAuthor and setReference each
 * clear the other field, so one tap fires at most one callback.
 */
package tech.quamerel.judourili.ui.sentence

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.ReferenceBean

class SentenceDetailAuthorView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private lateinit var nameText: TextView
    private lateinit var iconView: ImageView
    private var author: AuthorBean? = null
    private var reference: ReferenceBean? = null
    var sentenceAuthorListener: SentenceItemListener? = null

    init {
        val root = View.inflate(context, R.layout.layout_sentence_detail_author, this)
        nameText = root.findViewById(R.id.tv_sentence_detail_author)
        iconView = root.findViewById(R.id.iv_sentence_detail_icon)
        root.setOnClickListener {
            // Both lets run, but after either setter only one field is non-null, and before any
            // setter is called a tap fires nothing.
            author?.let { sentenceAuthorListener?.onAuthorClick(it) }
            reference?.let { sentenceAuthorListener?.onReferenceClick(it) }
        }
    }

    private fun setName(name: String) {
        nameText.text = name
        // Names containing 《 shift the whole view 20 px left and the icon a further 10 px; other
        // names reset both to 0, so a later plain name clears an earlier shift.
        if (name.contains("《")) {
            translationX = -20f
            iconView.translationX = -10f
        } else {
            translationX = 0f
            iconView.translationX = 0f
        }
    }

    fun setAuthor(author: AuthorBean) {
        this.author = author
        reference = null
        this.setName(author.name ?: "")
    }

    fun setReference(reference: ReferenceBean) {
        this.reference = reference
        this.author = null
        this.setName(reference.name ?: "")
    }
}
