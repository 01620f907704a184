/*
 * Shows five history tabs in a ViewPager, one HistoryFragment per content type, with a
 * SlidingTabLayout driven by the same adapter. The adapter keeps a position-to-fragment
 * SparseArray and a selected position. The activity compares that position with currentPage once
 * scrolling settles, to deactivate the old fragment and load the new one. onResume and onStop load
 * and deactivate the current fragment. Event-bus messages route sentence updates to the first tab
 * and trigger a refresh on every registered fragment after login or logout.
 */
package tech.quamerel.judourili.ui.history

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
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity

class HistoryActivity : BaseActivity(), ViewPager.OnPageChangeListener {
    private lateinit var tabLayout: SlidingTabLayout

    private lateinit var viewPager: ViewPager

    private var pagerAdapter: MyFavouritesViewPagerAdapter? = null

    /**
     * This is the page whose fragment is currently active. It only changes in
     * onPageScrollStateChanged, so it can lag behind the adapter's currentPosition during a swipe.
     */
    private var currentPage = 0

    /**
     * These string resource ids double as tab titles and as each fragment's contentType. Index 0
     * is the sentence tab that onEvent relies on.
     */
    private var tabTitles: List<Int>? = null

    /**
     * Opting in here is what lets onEvent below receive MessageEvent posts.
     */
    override fun usesEventBus(): Boolean {
        return true
    }

    companion object {
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, HistoryActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_history)
        tabLayout = findViewById(R.id.tl_history)
        viewPager = findViewById(R.id.vp_history)

        val leftItem = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        leftItem.setOnClickListener {
            finish()
        }

        pagerAdapter = MyFavouritesViewPagerAdapter(supportFragmentManager)
        // Keeps one page on each side alive beside the visible one.
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(this)
        tabTitles = listOf(
            R.string.sentence, R.string.post, R.string.subject, R.string.buzzword, R.string.poem
        )
        // setViewPager runs while the adapter is still empty, so the tabs must be rebuilt after
        // updateItems fills it.
        tabLayout.setViewPager(viewPager)
        pagerAdapter!!.updateItems(tabTitles!!)
        tabLayout.notifyDataSetChanged()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Only the adapter position is recorded here, and the data switch waits until the pager goes
     * idle.
     */
    override fun onPageSelected(position: Int) {
        pagerAdapter?.setCurrentPosition(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        // For example, on page 0 with a jump to tab 2, onPageSelected stores 2. At idle, fragment
        // 0 is marked inactive, currentPage becomes 2 and fragment 2 loads. A fragment not yet
        // instantiated is null and is skipped.
        if (state == ViewPager.SCROLL_STATE_IDLE && currentPage != pagerAdapter!!.getCurrentPosition()) {
            val cFragment = pagerAdapter!!.getFragments().get(currentPage)
            cFragment?.markInactive()
            currentPage = pagerAdapter!!.getCurrentPosition()
            val nFragment = pagerAdapter!!.getFragments().get(currentPage)
            nFragment?.loadData()
        }
    }

    override fun onResume() {
        super.onResume()

        // This assumes onPreInit already created the adapter, otherwise the !! throws. It pairs
        // with onStop's markInactive.
        val cFragment = pagerAdapter!!.getFragments().get(currentPage)
        cFragment?.loadData()

    }

    override fun onStop() {
        super.onStop()
        val cFragment = pagerAdapter!!.getFragments().get(currentPage)
        cFragment?.markInactive()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        val eventType = event.type
        when (eventType) {
            MessageType.SENTENCE_HANDLE_MSG -> {
                val fragment = pagerAdapter!!.getFragments().get(0)
                fragment?.handleSentenceEvent(event.data)
            }
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG -> {
                // The loop iterates by keyAt because the SparseArray holds only the positions that
                // have been instantiated, so its keys need not be contiguous.
                for (i in 0 until pagerAdapter!!.getFragments().size()) {
                    val key = pagerAdapter!!.getFragments().keyAt(i)
                    val fragment = pagerAdapter!!.getFragments().get(key)
                    fragment?.setRefreshing(true)
                }
            }
            else -> {}
        }
    }

    /**
     * With this behavior, only the current page's fragment reaches the resumed state, and the
     * others stop at started.
     */
    inner class MyFavouritesViewPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val items: MutableList<Int> = mutableListOf()

        /**
         * Positions are filled in getItem and instantiateItem, and entries are never removed
         * because destroyItem does nothing.
         */
        private var fragments: SparseArray<HistoryFragment> = SparseArray()

        fun getFragments(): SparseArray<HistoryFragment> {
            return fragments
        }

        private var currentPosition: Int = 0

        fun getCurrentPosition(): Int {
            return currentPosition
        }

        fun setCurrentPosition(position: Int) {
            currentPosition = position
        }

        /**
         * Null or empty input leaves the adapter with zero pages.
         */
        fun updateItems(list: List<Int>?) {
            items.clear()
            list?.takeIf { it.isNotEmpty() }?.let {
                items.addAll(it)
            }
            notifyDataSetChanged()
        }

        /**
         * The empty body skips FragmentPagerAdapter's detach, so fragments that leave the
         * offscreen window stay attached and stay in fragments.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        }

        override fun getCount(): Int {
            return items.size
        }

        /**
         * The pager calls this only when the FragmentManager has no fragment for this position.
         * Only the page matching currentPage loads on creation, and the others wait for loadData.
         */
        override fun getItem(position: Int): Fragment {
            val fragment = HistoryFragment()
            fragment.contentType = tabTitles!![position]
            fragment.setLoadOnCreate(currentPage == position)
            fragments.put(position, fragment)
            return fragment
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // This also covers fragments the FragmentManager restored itself, where getItem is
            // skipped. Here they are re-registered and their contentType is reset.
            val obj = super.instantiateItem(container, position)
            if (obj is HistoryFragment) {
                obj.contentType = tabTitles!![position]
                fragments.put(position, obj)
            }
            return obj
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // items holds string resource ids, which StringUtils resolves to text.
            return StringUtils.getString(items[position])
        }

    }
}
