/*
 * Pages through a list of TaskCenterBaseView fragments held by reference and supplied through
 * setViewList. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the
 * resumed state.
 */
package tech.quamerel.judourili.ui.task

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TaskPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var viewList: ArrayList<TaskCenterBaseView>? = null

    fun setViewList(viewList: ArrayList<TaskCenterBaseView>?) {
        this.viewList = viewList
    }

    override fun getCount(): Int {
        // An unset list reports zero pages, so the pager has no position to request from getItem.
        return if (viewList == null) 0 else viewList!!.size
    }

    override fun getItem(position: Int): Fragment {
        return viewList!![position]
    }
}
