/*
 * One character cell for BuzzwordView: a word label and an optional pinyin label, inflated into
 * this ConstraintLayout. BuzzwordView reuses these cells and calls all three setters again on each
 * layout pass.
 */
package tech.quamerel.judourili.ui.buzzword

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import tech.quamerel.judourili.R

class BuzzwordItemView(context: Context) : ConstraintLayout(context, null, 0) {
    private val pinyinView: TextView
    private val wordView: TextView

    init {
        inflate(context, R.layout.layout_buzzword_item, this)
        pinyinView = findViewById(R.id.tv_buzzword_pinyin)
        wordView = findViewById(R.id.tv_buzzword_word)
    }

    fun setHasPinyin(hasPinyin: Boolean) {
        if (hasPinyin) pinyinView.visibility = View.VISIBLE else pinyinView.visibility = View.GONE
    }

    fun setPinyin(pinyin: String?) {
        // Null maps to empty text so a reused cell drops its previous pinyin.
        pinyinView.text = pinyin ?: ""
    }

    fun setWord(word: String?) {
        wordView.text = word ?: ""
    }

}
