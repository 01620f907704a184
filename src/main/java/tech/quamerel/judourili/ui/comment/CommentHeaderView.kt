/*
 * Shows a two-tab header (hottest and latest) with a sliding select bar, and can watch the
 * enclosing RecyclerView to report when the list has scrolled to the header. A tab click goes
 * through selectTab, which moves the bar via moveSelectBar and then tells clickListener which tab
 * was chosen. When needObserver is set before the view is attached, onAttachedToWindow finds the
 * nearest RecyclerView ancestor and adds a scroll listener once. That listener compares
 * currentPosition with the first visible item and calls stateListener only when the stuck state
 * changes.
 */
package tech.quamerel.judourili.ui.comment

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewParent
import android.widget.TextView

import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils

import tech.quamerel.judourili.util.ViewClickHelper

import tech.quamerel.judourili.R

class CommentHeaderView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs, 0) {

    private lateinit var hottestTab: TextView
    private lateinit var latestTab: TextView
    private lateinit var selectBar: View
    /**
     * Index of the highlighted tab, 0 for hottest and 1 for latest; because it starts at 0, a call
     * for tab 0 before any other change does nothing and the layout's own styling stays.
     */
    private var selectedTab = 0
    private var scrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Last reported state, so onStuck and onUnstuck fire only when it flips, not on every scroll
     * callback.
     */
    private var stuck = false
    /**
     * Read only in onAttachedToWindow, so it must be set before the view is attached for the
     * scroll observer to be installed.
     */
    var needObserver = false
    /**
     * Adapter position of this header in the enclosing list, compared against the first visible
     * position on each scroll.
     */
    var currentPosition = 0

    var clickListener: TabClickListener? = null
    var stateListener: StateListener? = null

    init {
        View.inflate(context, R.layout.layout_comment_header_view, this).also {
            hottestTab = it.findViewById(R.id.tv_comment_hottest)
            latestTab = it.findViewById(R.id.tv_comment_latest)
            selectBar = it.findViewById(R.id.view_comment_select_bar)
        }

        ViewClickHelper.setOnClick(hottestTab) {
            selectTab(0)
        }

        ViewClickHelper.setOnClick(latestTab) {
            selectTab(1)
        }
    }

    /**
     * Walks up the parent chain recursively and returns the first RecyclerView ancestor, or null
     * when the chain ends without one.
     */
    private fun findRecyclerView(parent: ViewParent?): ViewParent? {
        return parent?.let {
            if (it !is RecyclerView) {
                findRecyclerView(it.parent)
            } else {
                it
            }
        }
    }

    /**
     * The listener is told even when the tab was already selected; only the bar movement is
     * skipped in that case.
     */
    private fun selectTab(tab: Int) {
        moveSelectBar(tab, true)
        clickListener?.onTabSelected(tab == 0)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (!needObserver) {
            return
        }

        // Installs the listener once; later re-attachments find it set and add no second copy.
        if (scrollListener == null) {
            val recyclerView = findRecyclerView(parent)
            recyclerView?.let {
                if (it is RecyclerView) {
                    // The list must use a LinearLayoutManager, since this cast throws for any
                    // other manager.
                    val layoutManager = it.layoutManager as LinearLayoutManager
                    val scrollListener = object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)

                            val firstVisible = layoutManager.findFirstVisibleItemPosition()
                            // With currentPosition 3, a first visible position of 3 or more
                            // reports stuck; scrolling back until position 2 is first reports
                            // unstuck.
                            if (currentPosition <= firstVisible) {
                                if (!stuck) {
                                    stuck = true
                                    stateListener?.onStuck()
                                }
                            } else {
                                if (stuck) {
                                    stuck = false
                                    stateListener?.onUnstuck()
                                }
                            }
                        }
                    }

                    this.scrollListener = scrollListener
                    it.addOnScrollListener(scrollListener)
                }
            }
        }
    }


    @Keep
    class ViewWrapper(var target: View) {
        fun getMarginStart(): Int {
            val layoutParams = target.layoutParams as ConstraintLayout.LayoutParams
            return layoutParams.marginStart
        }

        fun setMarginStart(start: Int) {
            val layoutParams = target.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.marginStart = start
            target.layoutParams = layoutParams
            // Lays the bar out again on every animation frame so the margin change shows.
            target.requestLayout()
        }
    }


    @SuppressLint("AnimatorKeep")
    fun moveSelectBar(index: Int, anim: Boolean) {
        if (selectedTab == index) {
            return
        }

        selectedTab = index

        // Margins are given in dp and converted to pixels for the current screen density.
        val start: Int
        if (index == 0) {
            // Hottest Tab
            start = SizeUtils.dp2px(29f)

            hottestTab.setTextColor(Color.parseColor("#474A4D"))
            latestTab.setTextColor(Color.parseColor("#80666666"))
        } else {
            // Latest Tab
            start = SizeUtils.dp2px(91f)

            latestTab.setTextColor(Color.parseColor("#474A4D"))
            hottestTab.setTextColor(Color.parseColor("#80666666"))
        }

        if (anim) {
            val wrapper = ViewWrapper(selectBar)
            // With only an end value, the animator reads the start value through getMarginStart,
            // so the bar slides from wherever it is now.
            val animator = ObjectAnimator.ofInt(wrapper, "marginStart", start)
            animator.duration = 250L
            animator.start()
        } else {
            // Without animation the margin is set once; reassigning the layout params makes the
            // bar lay out again.
            val layoutParams = selectBar.layoutParams as LayoutParams
            layoutParams.marginStart = start
            selectBar.layoutParams = layoutParams
        }
    }

    interface TabClickListener {
        fun onTabSelected(hottest: Boolean)
    }

    interface StateListener {
        fun onStuck()
        fun onUnstuck()
    }
}
