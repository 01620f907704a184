/*
 * Pages the host's fragments through a FragmentPagerAdapter, and only the current page reaches the
 * resumed state. The page count equals the title list size, and each page comes from the
 * FragmentProvider. The host writes currentPosition in onPageSelected and reads it when the pager
 * settles.
 */
package tech.quamerel.judourili.ui.main.update

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.ui.base.BaseListFragment

class UpdateViewPagerAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var listener: FragmentProvider? = null
    private val titleResIds = ArrayList<Int>()

    var currentPosition = 0

    /**
     * A null or empty list clears the titles, which leaves zero pages.
     */
    fun setTitleResIds(titleResIds: List<Int>?) {
        this.titleResIds.clear()
        if (titleResIds != null && titleResIds.size > 0) {
            this.titleResIds.addAll(titleResIds)
        }
        notifyDataSetChanged()
    }

    fun setListener(viewPagerListener: FragmentProvider) {
        this.listener = viewPagerListener
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return StringUtils.getString(titleResIds[position])
    }

    // Pages are kept instead of being detached
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    }

    override fun getCount(): Int {
        return titleResIds.size
    }

    /**
     * The provider must be set before the titles make the count non-zero, because this
     * dereferences it with !!.
     */
    override fun getItem(position: Int): Fragment {
        val titleResId = titleResIds[position]
        return listener!!.createFragment(titleResId, position)
    }

    interface FragmentProvider {
        fun createFragment(titleResId: Int, position: Int): BaseListFragment
    }

}
