/*
 * Shows a detail screen with a name and an optional description for either an author or a
 * reference. The object arrives as a parcelable intent extra, placed there by the companion
 * startActivity. If an author is present it wins. Otherwise the reference's type picks the action
 * bar title. If neither is present, the views keep their layout defaults apart from the back
 * button.
 */
package tech.quamerel.judourili.ui.author

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.util.ViewClickHelper
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity

class AuthorMoreInfoActivity : BaseActivity() {
    override fun onBaseCreate(savedInstanceState: Bundle?) {
        super.onBaseCreate(savedInstanceState)

        setContentView(R.layout.activity_author_more_info)

        val actionBarBack = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val actionBarTitle = findViewById<TextView>(R.id.tv_action_bar_title)
        val nameView = findViewById<TextView>(R.id.tv_author_info_name)
        val descView = findViewById<TextView>(R.id.tv_author_info_desc)

        ViewClickHelper.setOnClick(actionBarBack) {
            finish()
        }

        // The keys must match those written in startActivity below.
        val author: AuthorBean? = intent?.getParcelableExtra("author")
        val reference: ReferenceBean? = intent?.getParcelableExtra("reference")

        // When both extras are set, only the author is shown, because the elvis branch runs only
        // when author is null.
        author?.let {
            actionBarTitle.text = String.format("%s%s", StringUtils.getString(R.string.author), StringUtils.getString(
                R.string.detail))

            nameView.text = author.name ?: ""

            // A null or empty description hides the view entirely instead of leaving a blank gap.
            if (author.description.isNullOrEmpty()) {
                descView.visibility = View.GONE
            } else {
                descView.visibility = View.VISIBLE
                descView.text = author.description
            }
        } ?: reference?.let {
            // Any type not listed, including null, falls back to the generic reference label; for
            // example "poem" gets R.string.reference.
            val referenceTitle = when(reference.referenceType) {
                "series" -> {
                    R.string.reference_series
                }
                "book" -> {
                    R.string.reference_book
                }
                "song" -> {
                    R.string.reference_song
                }
                "anime" -> {
                    R.string.reference_anime
                }
                "essay" -> {
                    R.string.reference_essay
                }
                "movie" -> {
                    R.string.reference_movie
                }
                else -> {
                    R.string.reference
                }
            }
            // The two strings are joined with no separator, e.g. the book label followed directly
            // by the detail label.
            actionBarTitle.text = String.format("%s%s", StringUtils.getString(referenceTitle), StringUtils.getString(
                R.string.detail))

            nameView.text = reference.name ?: ""

            if (reference.description.isNullOrEmpty()) {
                descView.visibility = View.GONE
            } else {
                descView.visibility = View.VISIBLE
                descView.text = reference.description
            }
        }
    }

    companion object {
        /**
         * Both arguments default to null, so callers pass one by name; a null argument is still
         * written as a null extra and reads back as null.
         */
        fun startActivity(activity: Activity, author: AuthorBean? = null, reference: ReferenceBean? = null) {
            val intent = Intent(activity, AuthorMoreInfoActivity::class.java)
            intent.putExtra("author", author)
            intent.putExtra("reference", reference)
            activity.startActivity(intent)
        }
    }
}
