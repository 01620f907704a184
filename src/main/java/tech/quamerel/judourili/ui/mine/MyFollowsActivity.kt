/*
 * Shows follow lists as three tabs in a ViewPager driven by a sliding tab strip. The inner adapter
 * creates or reattaches a fragment per page, passes the page index as its follow type, and stores
 * it in a sparse array keyed by position. The activity reads that array to flag every page for
 * refresh on login or logout events and to move loading to a new page only after a swipe settles.
 * It also reloads the current page on resume and marks it inactive on stop.
 */
package tech.quamerel.judourili.ui.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.StringUtils
import com.flyco.tablayout.SlidingTabLayout
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity

class MyFollowsActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    companion object {

        fun startActivity(activity: Activity) {
            val intent = Intent(activity, MyFollowsActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private lateinit var mMyFollowsTabLayout : SlidingTabLayout

    private lateinit var mMyFollowsViewPager : ViewPager

    private var adapter : MyFollowsViewPagerAdapter? = null

    /**
     * Settled page whose fragment is loading; it changes only when the pager becomes idle on a
     * different page.
     */
    private var currentPosition = 0

    override fun usesEventBus(): Boolean {
        return true
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_my_follows)

        mMyFollowsTabLayout = findViewById(R.id.tl_my_follows)

        mMyFollowsViewPager = findViewById(R.id.vp_my_follows)

        findViewById<ActionBarItem>(R.id.view_action_bar_back).setOnClickListener {
            finish()
        }

        mMyFollowsTabLayout.setTabSpaceEqual(true)

        adapter = MyFollowsViewPagerAdapter(supportFragmentManager)
        mMyFollowsViewPager.offscreenPageLimit = 1
        mMyFollowsViewPager.adapter = adapter
        mMyFollowsViewPager.addOnPageChangeListener(this)
        mMyFollowsTabLayout.setViewPager(mMyFollowsViewPager)

        // Tab order doubles as the follow type: getItem and instantiateItem pass the page index (0
        // user, 1 author, 2 reference) to setFollowType.
        adapter!!.setItems(mutableListOf(R.string.user, R.string.author, R.string.reference))

        mMyFollowsTabLayout.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG -> {
                // Only fragments already registered are flagged; pages created later are not
                // touched here.
                for (i in 0 until adapter!!.fragments.size()) {
                    adapter!!.fragments[adapter!!.fragments.keyAt(i)]?.setRefreshing(true)
                }
            }
            else -> {}
        }
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        adapter?.currentPosition = position
    }

    /**
     * Loading moves only when scrolling stops on a page other than the settled one. For example,
     * going from tab 0 to tab 1 marks fragment 0 inactive and then calls loadData on fragment 1.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (currentPosition != adapter!!.currentPosition) {
                adapter!!.fragments.get(currentPosition)?.markInactive()
                currentPosition = adapter!!.currentPosition
                adapter!!.fragments.get(currentPosition)?.loadData()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // If no fragment is registered yet for this position, for example on the first resume, the
        // ?. call is skipped.
        adapter!!.fragments.get(currentPosition)?.loadData()
    }

    override fun onStop() {
        super.onStop()
        adapter!!.fragments.get(currentPosition)?.markInactive()
    }

    inner class MyFollowsViewPagerAdapter(
        fragmentManager: FragmentManager
    ) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Entries are added on both create and reattach and are never removed, since destroyItem
         * is empty.
         */
        val fragments = SparseArray<MyFollowsFragment>()

        var currentPosition = 0

        private val mItems = ArrayList<Int>()

        fun setItems(items: MutableList<Int>?) {
            mItems.clear()
            if (items != null && items.size > 0) {
                mItems.addAll(items)
            }
            notifyDataSetChanged()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return StringUtils.getString(mItems[position])
        }

        override fun getItem(position: Int): Fragment {
            return MyFollowsFragment().apply {
                this.setFollowType(position)
                // Only the page equal to the settled position loads at creation; the others wait
                // for a settled swipe.
                this.setLoadOnCreate(this@MyFollowsActivity.currentPosition == position)
                fragments.put(position, this)
            }
        }

        /**
         * A fragment the FragmentManager already holds bypasses getItem, so this re-registers it
         * and reapplies its follow type.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also {
                fragments.put(position, (it as MyFollowsFragment).apply { setFollowType(position) })
            }

        // Pages are kept; the default destroy is skipped
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        }

        /**
         * Three after onPreInit; zero if setItems gets a null or empty list.
         */
        override fun getCount(): Int {
            return mItems.size
        }
    }
}
