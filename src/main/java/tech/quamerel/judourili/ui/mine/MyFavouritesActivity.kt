/*
 * Hosts a ViewPager of favourites pages under a sliding tab strip. The adapter records every page
 * fragment in fragments by position, whether it builds the fragment in getItem or gets it back
 * from the FragmentManager in instantiateItem, so the page listener can reach it. When the page
 * changes, the old page gets markInactive and the new one gets loadData. The first page loads on
 * creation because currentPosition starts at 0.
 */
package tech.quamerel.judourili.ui.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.StringUtils
import com.flyco.tablayout.SlidingTabLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.util.JumpRouter

/**
 * My favourites, one MyFavouritesFragment page per content type. Only the page a swipe settles on
 * loads; the search action opens the favourites search.
 */
class MyFavouritesActivity : BaseActivity() {

    /**
     * These string ids give both the tab titles and each page's content type, so the list order is
     * the tab order.
     */
    private val tabTitleIds = listOf(R.string.sentence, R.string.dynamic, R.string.comment, R.string.poem,
        R.string.post, R.string.subject, R.string.buzzword)
    /**
     * A slot stays null until the adapter creates or restores that page; the ?. calls below skip a
     * page that is not there yet.
     */
    private val fragments = arrayOfNulls<MyFavouritesFragment>(tabTitleIds.size)
    private var currentPosition = 0

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_my_favourites)
        findViewById<View>(R.id.view_action_bar_back).setOnClickListener { finish() }
        findViewById<View>(R.id.view_action_bar_search).setOnClickListener { JumpRouter.openFavouritesSearch(this) }
        val viewPager = findViewById<ViewPager>(R.id.vp_my_favourites)
        viewPager.adapter = PagerAdapter(supportFragmentManager)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // currentPosition still holds the old page at this point, so these three lines
                // must run in this order.
                fragments[currentPosition]?.markInactive()
                currentPosition = position
                fragments[position]?.loadData()
            }
        })
        findViewById<SlidingTabLayout>(R.id.tl_my_favourites).setViewPager(viewPager)
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the resumed
     * state; the others stay started.
     */
    inner class PagerAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getPageTitle(position: Int): CharSequence = StringUtils.getString(tabTitleIds[position])

        override fun getItem(position: Int): Fragment = MyFavouritesFragment().apply {
            setContentType(tabTitleIds[position])
            // Only the page at currentPosition gets true; every other page waits for
            // onPageSelected to load.
            setLoadOnCreate(currentPosition == position)
            fragments[position] = this
        }

        /**
         * After a restart FragmentPagerAdapter can return a fragment that the FragmentManager
         * already holds, without calling getItem, so it is recorded and given its content type
         * again here.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also {
                fragments[position] = (it as MyFavouritesFragment).apply { setContentType(tabTitleIds[position]) }
            }

        override fun getCount(): Int = tabTitleIds.size
    }

    companion object {
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, MyFavouritesActivity::class.java))
        }
    }
}
