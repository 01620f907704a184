/*
 * Hosts three tabbed pages of the user's own works, one MyWorksFragment per tab, each given its
 * tab's string resource as its type. The pager adapter keeps every fragment it creates or restores
 * in a position-keyed SparseArray and never destroys them. This lets the activity refresh any
 * page, forward sentence, status and diary events to it, and mark pages active or inactive as the
 * user swipes. currentPage is the page whose data is loaded, and the adapter's currentPosition
 * follows the selected page; the two are brought together only when a swipe settles.
 */
package tech.quamerel.judourili.ui.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.flyco.tablayout.SlidingTabLayout
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.main.update.AddMenuDialog
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil

class MyWorksActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    private lateinit var mMyWorksTabLayout: SlidingTabLayout
    private lateinit var mMyWorksViewPager: ViewPager
    private var pagerAdapter: MyWorksViewPagerAdapter? = null
    /**
     * Lags behind the adapter's currentPosition until scrolling goes idle. It also decides which
     * newly created fragment loads on creation.
     */
    private var currentPage = 0

    override fun usesEventBus(): Boolean {
        return true
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_my_works)
        mMyWorksTabLayout = findViewById(R.id.tl_my_works)
        mMyWorksViewPager = findViewById(R.id.vp_my_works)
        val actionBarBack = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val actionBarAdd = findViewById<ActionBarItem>(R.id.view_action_bar_add)
        actionBarBack.setOnClickListener { finish() }
        actionBarAdd.setOnClickListener { tryPublish() }
        actionBarAdd.visibility = if (ConfigUtil.isEnabled()) View.VISIBLE else View.GONE
        mMyWorksTabLayout.isTabSpaceEqual = true
        pagerAdapter = MyWorksViewPagerAdapter(supportFragmentManager)
        mMyWorksViewPager.offscreenPageLimit = 1
        mMyWorksViewPager.adapter = pagerAdapter
        mMyWorksViewPager.addOnPageChangeListener(this)
        val items = listOf(R.string.sentence_collect, R.string.dynamic, R.string.diary)
        // The tabs are bound to the pager before the adapter has items, so notifyDataSetChanged on
        // the tab layout afterwards builds the titles from getPageTitle.
        mMyWorksTabLayout.setViewPager(mMyWorksViewPager)
        pagerAdapter!!.setItems(items)
        mMyWorksTabLayout.notifyDataSetChanged()
    }

    /**
     * Checks run in order and the first one that fails stops the rest. Signed-out users go to
     * login, a finishing activity does nothing, a config publish ban shows its tip, and a required
     * phone binding opens the bind screen. Menu choices 0, 1 and 2 open the sentence, status and
     * diary editors, which match the tab order.
     */
    private fun tryPublish() {
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(this)
            return
        }
        if (isFinishing) {
            return
        }
        if (ConfigUtil.getInstance().config?.forbiddenPublish == true) {
            ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenPublishTips!!)
            return
        }
        if (ReviewPromptState.isBindRequired()) {
            JumpRouter.openBindPhone(this)
            return
        }
        AddMenuDialog(this)
                .setListener(object : AddMenuDialog.AddMenuListener {
                    override fun onDismissed() {
                    }

                    override fun onItemSelected(which: Int) {
                        when (which) {
                            0 -> {
                                JumpRouter.openSentenceAddFromSource(this@MyWorksActivity, null, null)
                            }
                            1 -> {
                                JumpRouter.openStatusAdd(this@MyWorksActivity)
                            }
                            2 -> {
                                JumpRouter.openDiaryAdd(this@MyWorksActivity)
                            }
                        }
                    }
                }).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            // Signing in or out changes whose works are shown, so every cached page is set
            // refreshing, not only the visible one.
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG -> {
                val adapter = pagerAdapter!!
                for (i in 0 until adapter.fragments.size()) {
                    val key = adapter.fragments.keyAt(i)
                    adapter.fragments[key]?.setRefreshing(true)
                }
            }
            MessageType.SENTENCE_HANDLE_MSG -> {
                //switch to sentences tab when one was added
                pagerAdapter!!.fragments[0]?.handleSentenceEvent(event.data)
                // The elvis binds tighter than ==, so a missing type becomes an empty string. The
                // tab switches only for type add; any other type is forwarded to the page but
                // keeps the current tab.
                if (event.data != null && event.data!!["type"] ?: "" == "add") {
                    selectTab(0)
                }
            }
            MessageType.STATUS_HANDLE_MSG -> {
                //switch to statuses tab when one was added
                pagerAdapter!!.fragments[1]?.handleStatusEvent(event.data)
                if (event.data != null && event.data!!["type"] ?: "" == "add") {
                    selectTab(1)
                }
            }
            MessageType.DIARY_HANDLE_MSG -> {
                //switch to diary tab when one was added
                pagerAdapter!!.fragments[2]?.handleDiaryEvent(event.data)
                if (event.data != null && event.data!!["type"] ?: "" == "add") {
                    selectTab(2)
                }
            }
            else -> {
            }
        }
    }

    /**
     * The target page is refreshed even when it is already shown. The tab is switched only when it
     * differs, and currentPage then moves in onPageScrollStateChanged once the scroll settles.
     */
    private fun selectTab(position: Int) {
        val adapter = pagerAdapter!!
        val fragment = adapter.fragments[position]
        fragment?.setRefreshing(true)
        if (currentPage != position) {
            mMyWorksTabLayout.setCurrentTab(position, true)
        }
    }

    /**
     * Work happens only when the swipe settles. A fast swipe that passes through several
     * selections switches once, from the settled start page to the final one: the old fragment is
     * marked inactive before currentPage moves, and then the new one loads.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            val adapter = pagerAdapter!!
            if (currentPage != adapter.currentPosition) {
                adapter.fragments[currentPage]?.markInactive()
                currentPage = adapter.currentPosition
                adapter.fragments[currentPage]?.loadData()
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        pagerAdapter?.currentPosition = position
    }

    override fun onResume() {
        super.onResume()
        // On the first resume the fragment may not exist yet, so the safe call skips it; getItem's
        // load-on-create flag covers that page instead.
        pagerAdapter!!.fragments[currentPage]?.loadData()
    }

    override fun onStop() {
        super.onStop()
        pagerAdapter!!.fragments[currentPage]?.markInactive()
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the selected page's fragment reach the
     * resumed state.
     */
    inner class MyWorksViewPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Keyed by page position. Entries are overwritten but never removed, because destroyItem
         * keeps fragments.
         */
        val fragments: SparseArray<MyWorksFragment> = SparseArray()
        private val mItems: MutableList<Int> = mutableListOf()
        var currentPosition: Int = 0

        fun setItems(list: List<Int>?) {
            mItems.clear()
            list?.let {
                if (it.isNotEmpty()) {
                    mItems.addAll(list)
                }
            }
            notifyDataSetChanged()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return StringUtils.getString(mItems[position])
        }

        override fun getItem(position: Int): Fragment {
            val fragment = MyWorksFragment()
            fragment.setType(mItems[position])
            // Only the page equal to currentPage when it is created loads at once. Other pages
            // wait for loadData when they become current.
            fragment.setLoadOnCreate(currentPage == position)
            fragments.put(position, fragment)
            return fragment
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also {
                // A fragment restored by the FragmentManager is a new instance that does not pass
                // through getItem, so it is registered here and its type is set again.
                fragments.put(position, (it as MyWorksFragment).apply { setType(mItems[position]) })
            }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            //Keep the fragment instead of destroying it
        }

        override fun getCount(): Int {
            return mItems.size
        }
    }

    companion object {

        fun startActivity(activity: Activity) {
            val intent = Intent(activity, MyWorksActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
