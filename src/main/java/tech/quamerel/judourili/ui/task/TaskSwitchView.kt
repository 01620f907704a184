/*
 * A three-tab switcher that marks the selected tab by showing one of three bottom bars. A tap
 * calls selectTab, which asks the SwitchViewListener whether the switch is allowed, and only then
 * records currentIndex and moves the bar. setIndex changes the selection from code without asking
 * the listener. Both paths share currentIndex, which starts at 0 to match the first tab.
 */
package tech.quamerel.judourili.ui.task

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R

class TaskSwitchView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs, 0) {

    private var currentIndex = 0

    private val bottomBar1: View
    private val bottomBar2: View
    private val bottomBar3: View

    var taskCenterSwitchViewListener: SwitchViewListener? = null

    init {
        // The layout is attached to this view, so the bars and labels found below are its
        // children.
        val rootView: View = inflate(context, R.layout.layout_task_switch, this)
        bottomBar1 = rootView.findViewById(R.id.view_bottom_bar_1)
        bottomBar2 = rootView.findViewById(R.id.view_bottom_bar_2)
        bottomBar3 = rootView.findViewById(R.id.view_bottom_bar_3)
        val tv1: TextView = rootView.findViewById(R.id.tv_task_center_switch_1)
        val tv2: TextView = rootView.findViewById(R.id.tv_task_center_switch_2)
        val tv3: TextView = rootView.findViewById(R.id.tv_task_center_switch_3)

        tv1.setOnClickListener { selectTab(0) }
        tv2.setOnClickListener { selectTab(1) }
        tv3.setOnClickListener { selectTab(2) }
    }

    /**
     * Without a listener, taps never switch tabs. A repeated tap on the current tab returns before
     * the listener is asked.
     */
    private fun selectTab(index: Int) {
        if (currentIndex == index) {
            return
        }
        if (taskCenterSwitchViewListener != null &&
            taskCenterSwitchViewListener!!.canSwitchTo(index)
        ) {
            currentIndex = index
            updateBottomBars(index)
        }
    }

    interface SwitchViewListener {
        fun canSwitchTo(index: Int): Boolean
    }

    /**
     * Exactly one bar is visible for indexes 0 to 2. Any other index leaves the bars unchanged.
     */
    private fun updateBottomBars(index: Int) {
        if (index == 0) {
            bottomBar1.visibility = View.VISIBLE
            bottomBar2.visibility = View.GONE
            bottomBar3.visibility = View.GONE
        } else if (index == 1) {
            bottomBar1.visibility = View.GONE
            bottomBar2.visibility = View.VISIBLE
            bottomBar3.visibility = View.GONE
        } else if (index == 2) {
            bottomBar1.visibility = View.GONE
            bottomBar2.visibility = View.GONE
            bottomBar3.visibility = View.VISIBLE
        }
    }

    /**
     * Skips canSwitchTo, so the listener cannot veto a change made from code.
     */
    fun setIndex(index: Int) {
        if (currentIndex == index) {
            return
        }
        currentIndex = index
        updateBottomBars(index)
    }
}
