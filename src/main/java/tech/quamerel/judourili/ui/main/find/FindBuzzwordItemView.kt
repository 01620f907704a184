/*
 * A single character cell for the buzzword grid. It inflates its layout into itself and offers
 * setters for the word, its pinyin and whether the pinyin line takes space.
 */
package tech.quamerel.judourili.ui.main.find

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R

class FindBuzzwordItemView(context: Context) : ConstraintLayout(context, null, 0) {
    private val pinyinView: TextView
    private val wordView: TextView

    init {
        val rootView = View.inflate(context, R.layout.layout_find_buzzword_item, this)
        pinyinView = rootView.findViewById(R.id.tv_find_buzzword_pinyin)
        wordView = rootView.findViewById(R.id.tv_find_buzzword_word)
    }

    fun setHasPinyin(hasPinyin: Boolean) {
        if (hasPinyin) {
            pinyinView.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the pinyin line takes no space when the title has no
            // pinyin.
            pinyinView.visibility = View.GONE
        }
    }

    fun setPinyin(pinyin: String?) {
        pinyinView.text = pinyin ?: ""
    }

    fun setWord(word: String?) {
        wordView.text = word ?: ""
    }

}
