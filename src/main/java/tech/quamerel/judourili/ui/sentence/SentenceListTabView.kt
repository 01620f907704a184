/*
 * Two-tab header for a sentence list, with an optional tag button and an indicator bar that slides
 * under the selected tab. A tab tap goes through tryChangeTab, which asks the TabClickListener
 * before updateTabIndicator recolors both tabs and moves the bar. The host can also call
 * updateTabIndicator directly, without animation, to sync state. The darkMode flag set by
 * applyDarkTheme picks the color pair on every later update, and currentTab makes repeated
 * selections of the same tab do nothing.
 */
package tech.quamerel.judourili.ui.sentence

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.util.ViewClickHelper
import tech.quamerel.judourili.R

/**
 * @description: 句子列表标签栏
 */
class SentenceListTabView(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet, 0) {

    /**
     * Implemented by the host; shouldSelectTab returning false leaves the selection and the
     * indicator as they are.
     */
    interface TabClickListener {
        fun shouldSelectTab(tab: Int): Boolean

        fun onTagButtonClick()
    }

    private var clickListener: TabClickListener? = null
    private lateinit var tabContainer: ConstraintLayout
    private lateinit var firstTab: TextView
    private lateinit var secondTab: TextView
    private lateinit var indicatorBar: View
    private lateinit var tagLayout: LinearLayout
    private lateinit var tabLine: View

    private var hasTagButton = false
    private var darkMode = false
    /**
     * Starts at 0, so the first tab counts as selected before any update runs.
     */
    private var currentTab = 0

    fun setClickListener(clickListener: TabClickListener) {
        this.clickListener = clickListener
    }

    /**
     * Entries are string resource ids; only the first two are used, and a shorter list falls back
     * to the two default label resources.
     */
    fun setTabs(tabs: List<Int>) {
        if (tabs.size < 2) {
            firstTab.setText(R.string.sentence_list_latest)
            secondTab.setText(R.string.sentence_list_featured)
            return
        }
        val firstTab = tabs[0]
        val secondTab = tabs[1]
        this.firstTab.setText(firstTab)
        this.secondTab.setText(secondTab)
    }

    fun setHasTagButton(hasTagButton: Boolean) {
        // The flag starts false, so a first call with false returns here and leaves the tag layout
        // at its inflated visibility.
        if (this.hasTagButton == hasTagButton) return
        this.hasTagButton = hasTagButton
        if (hasTagButton) {
            tagLayout.visibility = View.VISIBLE
        } else {
            tagLayout.visibility = View.GONE
        }
    }

    private fun tryChangeTab(tab: Int) {
        // With no listener set the comparison is false, so taps never change tabs.
        if (clickListener?.shouldSelectTab(tab) == true) {
            updateTabIndicator(tab, true)
        }
    }

    fun clearBackground() {
        tabContainer.setBackgroundColor(Color.TRANSPARENT)
    }

    @SuppressLint("AnimatorKeep")
    fun updateTabIndicator(tab: Int, animate: Boolean) {
        // Any index other than 0 is treated as the second tab; passing the current index,
        // including 0 at start, returns before colors or margin change.
        if (currentTab == tab) return
        currentTab = tab
        val margin: Int
        // The bar's start margin is 29dp under the first tab and 91dp under the second.
        if (tab == 0) {
            margin = SizeUtils.dp2px(29.0f)
            if (darkMode) {
                firstTab.setTextColor(Color.parseColor("#EEEEEE"))
                secondTab.setTextColor(Color.parseColor("#7A7A7A"))
            } else {
                firstTab.setTextColor(Color.parseColor("#474A4D"))
                secondTab.setTextColor(Color.parseColor("#80666666"))
            }
        } else {
            margin = SizeUtils.dp2px(91.0f)
            if (darkMode) {
                secondTab.setTextColor(Color.parseColor("#EEEEEE"))
                firstTab.setTextColor(Color.parseColor("#7A7A7A"))
            } else {
                secondTab.setTextColor(Color.parseColor("#474A4D"))
                firstTab.setTextColor(Color.parseColor("#80666666"))
            }
        }
        if (animate) {
            // ObjectAnimator reaches getMarginStart and setMarginStart on the wrapper through the
            // property name and animates from the current margin to the target.
            val animator = ObjectAnimator.ofInt(ViewWrapper(indicatorBar), "marginStart", margin)
            animator.duration = 250L
            animator.start()
        } else {
            // The cast requires the bar's params to be ConstraintLayout params, as in the animated
            // path.
            val layoutParams = indicatorBar.layoutParams as LayoutParams
            layoutParams.marginStart = margin
            indicatorBar.layoutParams = layoutParams
        }
    }

    fun applyDarkTheme() {
        // Set first so later updateTabIndicator calls use the dark pair; the colors below match
        // the first tab being selected, whatever currentTab holds.
        darkMode = true
        clearBackground()
        firstTab.setTextColor(Color.parseColor("#EEEEEE"))
        secondTab.setTextColor(Color.parseColor("#7A7A7A"))
        tabLine.setBackgroundColor(Color.parseColor("#33FFFFFF"))
    }

    /**
     * 供属性动画通过 "marginStart" 修改指示条的起始边距
     */
    @Keep
    class ViewWrapper(var target: View) {
        fun getMarginStart(): Int {
            return (target.layoutParams as LayoutParams).marginStart
        }

        fun setMarginStart(value: Int) {
            (target.layoutParams as LayoutParams).let {
                it.marginStart = value
                target.layoutParams = it
                // Reassigning the params and requesting layout makes each animation frame move the
                // bar on screen.
                target.requestLayout()
            }
        }
    }

    init {
        val view = View.inflate(context, R.layout.layout_sentence_list_tab, this)
        tabContainer = view.findViewById(R.id.cl_sentence_list_tab_container)
        firstTab = view.findViewById(R.id.tv_sentence_list_first)
        secondTab = view.findViewById(R.id.tv_sentence_list_second)
        indicatorBar = view.findViewById(R.id.view_sentence_list_bar)
        tagLayout = view.findViewById(R.id.ll_sentence_list_tag)
        tabLine = view.findViewById(R.id.view_sentence_list_tab_line)
        firstTab.tag = 1
        secondTab.tag = 2
        tagLayout.tag = 3
        ViewClickHelper.setOnClick(firstTab) {
            tryChangeTab(0)
        }
        ViewClickHelper.setOnClick(secondTab) {
            tryChangeTab(1)
        }
        ViewClickHelper.setOnClick(tagLayout) {
            clickListener?.onTagButtonClick()
        }
    }
}
