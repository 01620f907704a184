/*
 * Runs a search over saved favourites. A search bar passes its keyword to one fragment per content
 * tab, and a sliding tab strip drives a ViewPager of those fragments. The inner adapter builds or
 * reattaches each page fragment, gives it its content type and the current keyword, and records it
 * in a sparse array keyed by position. The activity uses that array to push keyword changes, flag
 * every page for refresh on login or logout, and move loading between pages once a swipe settles.
 * onPreInit must assign the adapter before any of these callbacks run, because they dereference it
 * with !!.
 */
package tech.quamerel.judourili.ui.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.image.KeyboardVisibilityListener
import com.blankj.utilcode.util.StringUtils
import com.flyco.tablayout.SlidingTabLayout
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.search.SearchBarView

class MyFavouritesSearchActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    companion object {

        fun startActivity(activity: Activity) {
            val intent = Intent(activity, MyFavouritesSearchActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private lateinit var mContainerView : ConstraintLayout

    private lateinit var mSearchBarView : SearchBarView

    private lateinit var mMyFavouritesTabLayout : SlidingTabLayout

    private lateinit var mMyFavouritesViewPager : ViewPager

    private var adapter : MyFavouritesViewPagerAdapter? = null

    /**
     * Settled page whose fragment is loading; it lags behind adapter.currentPosition until the
     * pager goes idle.
     */
    private var currentPosition = 0

    private var tabTitleIds : MutableList<Int>? = null

    /**
     * Last search text. getItem and instantiateItem read it, so pages created after typing start
     * with the same filter.
     */
    private var keyword = ""

    override fun usesEventBus(): Boolean {
        return true
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_my_favourites_search)

        mContainerView = findViewById(R.id.cl_root_container)
        mSearchBarView = findViewById(R.id.view_search_bar)
        mMyFavouritesTabLayout = findViewById(R.id.tl_my_favourites)
        mMyFavouritesViewPager = findViewById(R.id.vp_my_favourites)

        findViewById<ActionBarItem>(R.id.view_action_bar_cancel).setOnClickListener {
            finish()
        }

        mSearchBarView.setOnTextChangeListener(object : SearchBarView.TextChangeListener {
            override fun onTextChange(string: String) {
                keyword = string
                // Only fragments already in the sparse array receive the keyword here; pages
                // created later read it from the activity instead.
                for (i in 0 until adapter!!.fragments.size()) {
                    adapter!!.fragments[adapter!!.fragments.keyAt(i)]?.setKeyword(keyword)
                }
            }
        })

        KeyboardVisibilityListener(this).setListener(object : KeyboardVisibilityListener.KeyboardListener {
            override fun onKeyboardClosed(softKeyboardHeight: Int) {
                mContainerView.requestFocus()
            }

            override fun onKeyboardOpened(softKeyboardHeight: Int) {

            }
        })
        // Queued with post so the keyboard is requested after onPreInit has finished building the
        // views.
        mContainerView.post {
            mSearchBarView.showKeyboard()
        }

        adapter = MyFavouritesViewPagerAdapter(supportFragmentManager)
        mMyFavouritesViewPager.offscreenPageLimit = 1
        mMyFavouritesViewPager.adapter = adapter
        mMyFavouritesViewPager.addOnPageChangeListener(this)

        // The order of this list fixes each tab's content type, because getItem indexes it by page
        // position. It is also the list passed to setItems, so titles and types stay aligned.
        tabTitleIds = mutableListOf(R.string.sentence, R.string.dynamic, R.string.comment, R.string.poem,
            R.string.post, R.string.subject, R.string.buzzword)

        // The strip is bound before the items are filled; the notifyDataSetChanged call below then
        // rebuilds the tabs from the adapter's titles.
        mMyFavouritesTabLayout.setViewPager(mMyFavouritesViewPager)

        adapter!!.setItems(tabTitleIds!!)

        mMyFavouritesTabLayout.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG -> {
                for (i in 0 until adapter!!.fragments.size()) {
                    adapter!!.fragments[adapter!!.fragments.keyAt(i)]?.setRefreshing(true)
                }
            }

            MessageType.SENTENCE_HANDLE_MSG -> {
                // Sentence events go only to position 0, the sentence tab in tabTitleIds, so
                // reordering that list would need this index changed.
                adapter!!.fragments[0]?.handleSentenceEvent(event.data)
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
     * onPageSelected only records the target, and the switch happens here once motion stops. For
     * example, moving from tab 0 to tab 2 marks fragment 0 inactive and calls loadData on fragment
     * 2 once. A swipe that returns to the starting page changes nothing.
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
        // On the first resume the fragment for this position may not be registered yet, in which
        // case the ?. call is skipped.
        adapter!!.fragments.get(currentPosition)?.loadData()
    }

    override fun onStop() {
        super.onStop()
        adapter!!.fragments.get(currentPosition)?.markInactive()
    }

    inner class MyFavouritesViewPagerAdapter(
        fragmentManager: FragmentManager
    ) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Filled from both getItem and instantiateItem; because destroyItem is empty, entries are
         * never removed.
         */
        val fragments = SparseArray<MyFavouritesSearchFragment>()

        /**
         * Latest target from onPageSelected; it differs from the activity's currentPosition while
         * a scroll is still settling.
         */
        var currentPosition = 0

        private val mItems = ArrayList<Int>()

        fun setItems(items: MutableList<Int>?) {
            mItems.clear()
            if (!items.isNullOrEmpty()) {
                mItems.addAll(items)
            }
            notifyDataSetChanged()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return StringUtils.getString(mItems[position])
        }

        override fun getItem(position: Int): Fragment {
            return MyFavouritesSearchFragment().apply {
                this.setContentType(tabTitleIds!![position])
                this.setKeyword(this@MyFavouritesSearchActivity.keyword)
                // Only the page matching the activity's settled position loads when created; other
                // pages wait for loadData from onPageScrollStateChanged.
                this.setLoadOnCreate(this@MyFavouritesSearchActivity.currentPosition == position)
                fragments.put(position, this)
            }
        }

        /**
         * When the FragmentManager already holds a fragment for this page, getItem is not called,
         * so this re-registers it and reapplies its type and keyword.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also {
                fragments.put(position, (it as MyFavouritesSearchFragment).apply {
                    setContentType(tabTitleIds!![position])
                    setKeyword(this@MyFavouritesSearchActivity.keyword)
                })
            }

        // Pages are kept; the default destroy is skipped
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        }

        /**
         * Follows setItems; an empty or null list leaves the pager with no pages.
         */
        override fun getCount(): Int {
            return mItems.size
        }
    }
}
