/*
 * Runs a search screen whose search bar feeds a keyword into eight SearchFragment pages held in a
 * ViewPager. The "search_type" extra picks the mode: -1 opens with the SearchHotView panel and
 * swipeable tabs, while any other value locks the pager on that page with the panel and tabs
 * hidden. Choosing a panel item hides the panel and tabs and plays a margin animation on the
 * search bar; the back key or the back item reverses this. The adapter records each created
 * fragment in a SparseArray by page index, and updateFragmentVisibility uses it with currentPage
 * and the adapter's currentPosition to mark the old page inactive and load the new one.
 */
package tech.quamerel.judourili.ui.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.image.KeyboardVisibilityListener
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.flyco.tablayout.SlidingTabLayout
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity

class SearchGlobalActivity: BaseActivity(), ViewPager.OnPageChangeListener {

    override fun usesEventBus(): Boolean {
        return true
    }

    private lateinit var searchBarView: SearchBarView
    private lateinit var backActionBarItem: ActionBarItem
    private lateinit var searchHotView: SearchHotView
    private lateinit var searchViewPager: CustomViewPager
    private lateinit var searchTabLayout: SlidingTabLayout
    private lateinit var containerView:ConstraintLayout
    private lateinit var tabContainer: ConstraintLayout

    /**
     * The hide animation moves the bar's margin from small to large and reveals the back item; the
     * show animation goes from large to small and removes it.
     */
    private var showAnimation: MarginAnimation? = null
    private var hideAnimation: MarginAnimation? = null

    private var pagerAdapter: SearchListViewPagerAdapter? = null

    /**
     * -1 means global mode with the hot panel and tabs; any other value is a fixed page index read
     * from the intent in onPreInit.
     */
    private var searchType:Int = 0

    /**
     * Page whose fragment was last loaded; it trails pagerAdapter.currentPosition until
     * updateFragmentVisibility brings the two together.
     */
    private var currentPage: Int = 0

    /**
     * Converted once to pixels; the MarginAnimation listener compares its start margin against
     * these two values to tell which direction it runs.
     */
    private val smallMargin:Int = SizeUtils.dp2px(20f)
    private val largeMargin:Int = SizeUtils.dp2px(46f)

    /**
     * Last text from the search bar, handed to each fragment as it is created or instantiated.
     */
    private var keyword:String = ""

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_search_global)

        containerView = findViewById(R.id.cl_root_container)

        backActionBarItem = findViewById(R.id.view_action_bar_back)
        searchBarView = findViewById(R.id.view_search_bar)
        searchHotView = findViewById(R.id.cl_search_hot)
        searchTabLayout = findViewById(R.id.tl_search)
        tabContainer = findViewById(R.id.cl_tab_container)
        searchViewPager = findViewById(R.id.vp_search)
        val cancelView = findViewById<ActionBarItem>(R.id.view_action_bar_cancel)

        backActionBarItem.setOnClickListener {
            showSearchHot()
        }

        cancelView.setOnClickListener {
            finish()
        }

        searchBarView.setOnTextChangeListener(object :SearchBarView.TextChangeListener{
            override fun onTextChange(key: String) {
                // In global mode with tabs showing, emptying the text brings the panel back, and
                // typing hides it and jumps to page 0 so results start on the first tab.
                if (searchType == -1 && tabContainer.visibility == View.VISIBLE) {
                    if (key.isEmpty() && searchHotView.visibility == View.GONE) {
                        searchHotView.visibility = View.VISIBLE
                    } else if (key.isNotEmpty() && searchHotView.visibility == View.VISIBLE) {
                        searchHotView.visibility = View.GONE
                        searchViewPager.setCurrentItem(0, false)
                        updateFragmentVisibility()
                    }
                }
                keyword = key
                // Only fragments already created get the keyword here; later ones receive it in
                // getItem or instantiateItem.
                for (i in 0 until pagerAdapter!!.fragments.size()) {
                    val key = pagerAdapter!!.fragments.keyAt(i)
                    pagerAdapter!!.fragments.get(key)?.setKeyword(keyword)
                }
            }
        })

        searchHotView.setSearchHotListener(object :SearchHotView.OnSearchHotListener{
            override fun onHotItemSelected(position: Int) {
                // The hide animation's flag ignores repeat taps while the bar is still moving.
                if (obtainHideAnimation().isAnimating) return
                searchBarView.startAnimation(obtainHideAnimation())
                searchHotView.visibility = View.GONE
                tabContainer.visibility = View.GONE
                searchViewPager.setCurrentItem(position, false)
                // Swiping is turned off so the chosen category stays the only reachable page until
                // the panel is shown again.
                searchViewPager.canScroll = false
                updateFragmentVisibility()
            }
        })

        KeyboardVisibilityListener(this).setListener(object :KeyboardVisibilityListener.KeyboardListener{
            override fun onKeyboardOpened(keyboardHeight: Int) {

            }

            override fun onKeyboardClosed(keyboardHeight: Int) {
                // Moving focus to the container takes it away from the search bar once the
                // keyboard closes.
                containerView.requestFocus()
            }
        })

        // Posted so the keyboard is requested after the view hierarchy has been laid out.
        containerView.post {
            searchBarView.showKeyboard()
        }

        pagerAdapter = SearchListViewPagerAdapter(supportFragmentManager)
        searchViewPager.offscreenPageLimit = 1
        searchViewPager.adapter = pagerAdapter
        searchViewPager.addOnPageChangeListener(this)
        searchTabLayout.setViewPager(searchViewPager)
        // A null type passed to startActivity has no int stored, so it reads back here as 0.
        searchType = intent.getIntExtra("search_type", 0)
        if (searchType == -1) {
            currentPage = 0
            searchViewPager.canScroll = true
        } else {
            currentPage = searchType
            searchHotView.visibility = View.GONE
            tabContainer.visibility = View.GONE
            searchViewPager.canScroll = false
        }
        val titles = listOf(R.string.sentence, R.string.post, R.string.subject, R.string.buzzword,
            R.string.poem, R.string.author, R.string.reference, R.string.user)
        // This order fixes page indices: onEvent relies on page 0 being sentences and page 7 being
        // users, and the panel's eight buttons report the same indices.
        pagerAdapter!!.setItems(titles)
        searchTabLayout.notifyDataSetChanged()
        // When currentPage is not 0, the page change reported to onPageSelected sets
        // currentPosition to it, so the following check finds the two equal.
        searchViewPager.setCurrentItem(currentPage, false)
        updateFragmentVisibility()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed only in global mode while the panel is hidden; otherwise default
        // handling applies. Tabs are hidden only after a panel item was chosen, so only then is
        // the bar animated back.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchType == -1) {
            if (searchHotView.visibility == View.GONE) {
                searchBarView.clearText()
                if (tabContainer.visibility == View.GONE) {
                    // Clearing the hide flag keeps it from blocking the next panel selection if
                    // the hide animation was cut short.
                    obtainHideAnimation().isAnimating = false
                    searchBarView.startAnimation(obtainShowAnimation())
                }
                searchHotView.visibility = View.VISIBLE
                tabContainer.visibility = View.VISIBLE
                searchViewPager.canScroll = true
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun showSearchHot() {
        // Ignores taps while the show animation is still running.
        if (obtainShowAnimation().isAnimating) return
        searchBarView.clearText()
        obtainHideAnimation().isAnimating = false
        searchBarView.startAnimation(obtainShowAnimation())
        searchHotView.visibility = View.VISIBLE
        tabContainer.visibility = View.VISIBLE
        searchViewPager.canScroll = true
    }

    // Created on first use
    private fun obtainShowAnimation(): MarginAnimation {
        if (showAnimation == null) {
            showAnimation = MarginAnimation(largeMargin, smallMargin)
        }
        return showAnimation!!
    }

    // Created on first use
    private fun obtainHideAnimation(): MarginAnimation {
        if (hideAnimation == null) {
            hideAnimation = MarginAnimation(smallMargin, largeMargin)
        }
        return hideAnimation!!
    }

    /**
     * Only records the position; the fragments are swapped once scrolling settles in
     * onPageScrollStateChanged.
     */
    override fun onPageSelected(position: Int) {
        pagerAdapter?.currentPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            updateFragmentVisibility()
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onResume() {
        super.onResume()

        // Paired with onStop so the visible page reloads whenever the screen returns to the
        // foreground.
        val fragment = pagerAdapter!!.fragments.get(currentPage)
        fragment?.loadData()
    }

    override fun onStop() {
        super.onStop()

        val fragment = pagerAdapter!!.fragments.get(currentPage)
        fragment?.markInactive()
    }

    private fun updateFragmentVisibility() {
        // Example: moving from page 2 to page 5 marks fragment 2 inactive, sets currentPage to 5
        // and loads fragment 5; a call with no page change does nothing.
        if (currentPage != pagerAdapter!!.currentPosition) {
            pagerAdapter!!.fragments.get(currentPage)?.markInactive()
            currentPage = pagerAdapter!!.currentPosition
            pagerAdapter!!.fragments.get(currentPage)?.loadData()
        }
    }

    /**
     * Delivered on the main thread because it touches fragments; pages not yet created are skipped
     * by the null-safe calls.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when(event.type) {
            MessageType.SENTENCE_HANDLE_MSG -> {
                pagerAdapter!!.fragments.get(0)?.handleSentenceEvent(event.data)
            }
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG -> {
                pagerAdapter!!.fragments.get(7)?.setRefreshing(true)
            }
            else -> {}
        }
    }

    /**
     * Under this behavior only the current page's fragment is resumed; data loading is still
     * driven by loadData and markInactive calls from the activity.
     */
    inner class SearchListViewPagerAdapter(fm: FragmentManager):
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val items = ArrayList<Int>()
        /**
         * Keyed by page index and filled in instantiateItem.
         */
        val fragments = SparseArray<SearchFragment>()
        /**
         * Mirror of the pager's selected page, written by onPageSelected.
         */
        var currentPosition = 0

        /**
         * Null or empty input leaves the adapter with zero pages.
         */
        fun setItems(items: List<Int>?) {
            this.items.clear()
            if (items != null && items.isNotEmpty()) {
                this.items.addAll(items)
            }
            this.notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // super may return a fragment the FragmentManager already holds without calling
            // getItem, so type, keyword and the map entry are set again here.
            val fragment = super.instantiateItem(container, position)
            (fragment as? SearchFragment)?.let {
                it.type = position
                it.setKeyword(keyword)
                fragments.put(position, it)
            }
            return fragment
        }

        override fun getItem(position: Int): Fragment {
            val fragment = SearchFragment()
            fragment.setKeyword(keyword)
            // Only the page that is current when its fragment is created loads on its own; the
            // others wait for loadData from updateFragmentVisibility.
            fragment.setLoadOnCreate(currentPage == position)
            fragment.type = position
            fragments.put(position, fragment)
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // items holds string resource ids, which are resolved to the tab text.
            return StringUtils.getString(items[position])
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {

        }

    }

    // Animates the search bar's start margin from startMargin to endMargin
    inner class MarginAnimation(
        private val startMargin:Int,
        private val endMargin: Int,
    ):Animation() {

        /**
         * Set by the listener between start and end; callers read it to ignore taps mid-animation
         * and clear it on the hide animation before playing the show animation.
         */
        var isAnimating: Boolean = false

        init {
            duration = 250L
            setAnimationListener(object: AnimationListener{
                override fun onAnimationStart(animation: Animation?) {
                    isAnimating = true
                    // Starting from the small margin means the hide direction, which reveals the
                    // back item.
                    if (startMargin == smallMargin) {
                        backActionBarItem.visibility = View.VISIBLE
                    }
                }

                override fun onAnimationEnd(animation: Animation?) {
                    isAnimating = false
                    // Ending a run that started from the large margin means the show direction has
                    // finished, so the back item is removed.
                    if (startMargin == largeMargin) {
                        backActionBarItem.visibility = View.GONE
                    }
                }

                override fun onAnimationRepeat(animation: Animation?) {

                }
            })
        }

        override fun applyTransformation(interpolatedTime: Float, transformation: Transformation?) {
            super.applyTransformation(interpolatedTime, transformation)
            val params: ConstraintLayout.LayoutParams = searchBarView.layoutParams as ConstraintLayout.LayoutParams
            // Linear in interpolatedTime: with smallMargin 60px and largeMargin 138px at 3x
            // density, the hide animation at 0.5 gives 60 + 39 = 99px.
            params.marginStart = startMargin + ((endMargin - startMargin) * interpolatedTime).toInt()
            searchBarView.layoutParams = params
        }
    }

    companion object {
        /**
         * type lands in the "search_type" extra read in onPreInit, where -1 opens global mode.
         */
        fun startActivity(activity: Activity, type: Int?) {
            val intent = Intent(activity, SearchGlobalActivity::class.java)
            intent.putExtra("search_type", type)
            activity.startActivity(intent)
        }
    }
}
