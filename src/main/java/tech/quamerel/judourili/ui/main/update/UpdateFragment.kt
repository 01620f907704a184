/*
 * Hosts three list pages (square, follow, diary) in a tabbed ViewPager. The adapter asks
 * createFragment for each page, and the pages are cached in fields so that the tab actions and
 * refresh calls can reach them. The pages are saved and restored through the parent fragment
 * manager. currentIndex is the page the pager last settled on. When a swipe ends, the old page is
 * marked inactive and the new one loads. startPageTracking applies the global refresh flags and
 * loads the current page, and endPageTracking marks it inactive. A publish request that arrives
 * before the view exists is stored in pendingAction and replayed in onViewCreated.
 */
package tech.quamerel.judourili.ui.main.update

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ToastUtils
import com.flyco.tablayout.SlidingTabLayout
import com.umeng.analytics.MobclickAgent
import tech.quamerel.judourili.R
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseListFragment
import tech.quamerel.judourili.ui.guide.GuideComponent
import tech.quamerel.judourili.ui.main.MainBaseFragment
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil

class UpdateFragment : MainBaseFragment(), ViewPager.OnPageChangeListener, UpdateViewPagerAdapter.FragmentProvider {

    private var tabLayout: SlidingTabLayout? = null
    private var viewPager: ViewPager? = null
    private var pagerAdapter: UpdateViewPagerAdapter? = null
    private var squareFragment: UpdateSquareFragment? = null
    private var followFragment: UpdateFollowFragment? = null
    private var addButton: ActionBarItem? = null
    private var diaryFragment: UpdateDiaryFragment? = null
    private var guideComponent: GuideComponent? = null
    private var currentIndex = 0
    /**
     * Holds "show_add_pop" only between an early onPublishClicked and the next onViewCreated, and
     * is empty otherwise.
     */
    private var pendingAction = ""

    private fun showGuideIfNeeded() {
        // isSkipGuide is set before the listener is registered, so a repeat call cannot queue a
        // second guide until UpdateGuideStep.onDismissed clears it.
        if (!SPUtil.getInstance().isUpdateCreateGuideShowed && addButton != null && !GuideComponent.isSkipGuide) {
            GuideComponent.isSkipGuide = true
            // The guide is built on the first global layout, once the button has been laid out.
            // The listener then removes itself so the guide is built only once.
            addButton!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    guideComponent = GuideComponent(addButton!!, activity!!, UpdateGuideStep())
                    addButton!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    /**
     * Returns null for an index outside 0..2, or for a page the adapter has not created yet, so
     * callers' safe calls do nothing.
     */
    private fun getFragmentAt(index: Int): BaseListFragment? {
        return when (index) {
            0 -> squareFragment
            1 -> followFragment
            2 -> diaryFragment
            else -> null
        }
    }

    /**
     * The checks run in order: login, a live activity, the publish ban (which shows its tip), then
     * the bind prompt. The menu opens only if all of them pass.
     */
    private fun showAddMenu() {
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(requireActivity())
            return
        }
        if (activity == null || requireActivity().isFinishing) {
            return
        }
        val config = ConfigUtil.getInstance().config
        if (config?.forbiddenPublish == true) {
            val forbiddenTips = ConfigUtil.getInstance().config!!.forbiddenPublishTips!!
            ToastUtils.showShort(forbiddenTips)
            return
        }
        if (ReviewPromptState.isBindRequired()) {
            JumpRouter.showBindDialog(requireActivity())
            return
        }

        val addMenuDialog = AddMenuDialog(requireContext())
        addMenuDialog.setListener(object : AddMenuDialog.AddMenuListener {
            override fun onItemSelected(position: Int) {
                // These positions match the dialog's item order: sentence, status, diary.
                when (position) {
                    0 -> JumpRouter.openSentenceAddFromSource(activity!!)
                    1 -> JumpRouter.openStatusAdd(activity!!)
                    2 -> JumpRouter.openDiaryAdd(activity!!)
                }
            }

            override fun onDismissed() {
            }
        }).show()
    }

    fun selectTab(index: Int, needRefresh: Boolean) {
        // When needRefresh is set, the target page refreshes even if it is already the current
        // tab.
        if (needRefresh) {
            getFragmentAt(index)?.setRefreshing(true)
        }
        // currentIndex itself is updated later, by onPageScrollStateChanged, once the pager
        // settles.
        if (currentIndex != index) {
            tabLayout?.setCurrentTab(index, true)
        }
        // Index 0 also resets the square page's own inner tab to its first entry.
        if (index == 0) {
            squareFragment?.selectTab(0)
        }
    }

    /**
     * This and the two methods below pass the message to one page, and do nothing if that page has
     * not been created.
     */
    fun refreshSquare(message: HashMap<String, String>?) {
        squareFragment?.handleStatusEvent(message)
    }

    fun refreshSubscription(message: HashMap<String, String>?) {
        followFragment?.handleSentenceMsg(message)
    }

    fun refreshDiary(message: HashMap<String, String>?) {
        diaryFragment?.handleDiaryMessage(message)
    }

    fun onPublishClicked() {
        // Before the view exists, the menu is opened later in onViewCreated
        if (!isViewCreated()) {
            pendingAction = "show_add_pop"
        } else {
            showAddMenu()
        }
    }

    /**
     * A cached or restored page is reused, so the pager never creates a duplicate. Only the
     * current page loads on create. For example, with currentIndex restored as 1, the follow page
     * loads at once, while square and diary wait until they are selected.
     */
    override fun createFragment(titleResId: Int, position: Int): BaseListFragment {
        val fragment = if (position == 0) {
            if (squareFragment == null) {
                squareFragment = UpdateSquareFragment()
            }
            squareFragment!!
        } else if (position == 1) {
            if (followFragment == null) {
                followFragment = UpdateFollowFragment()
            }
            followFragment!!
        } else {
            if (diaryFragment == null) {
                diaryFragment = UpdateDiaryFragment()
            }
            diaryFragment!!
        }
        fragment.setLoadOnCreate(currentIndex == position)
        return fragment
    }

    override fun onInitData() {
        super.onInitData()
        getFragmentAt(currentIndex)?.scrollToTop()
    }

    /**
     * This flag makes the next startPageTracking refresh all three pages.
     */
    override fun onDataReady() {
        GlobalData.instance.needRefreshUpdate = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keys match onSaveInstanceState. If "current_index" is missing, getInt gives 0, the
        // square page.
        if (savedInstanceState != null) {
            val squareFm = parentFragmentManager.getFragment(savedInstanceState, "update_square")
            if (squareFm != null) {
                squareFragment = squareFm as UpdateSquareFragment
            }
            val subscriptionFm = parentFragmentManager.getFragment(savedInstanceState, "update_subscription")
            if (subscriptionFm != null) {
                followFragment = subscriptionFm as UpdateFollowFragment
            }
            val diaryFm = parentFragmentManager.getFragment(savedInstanceState, "update_diary")
            if (diaryFm != null) {
                diaryFragment = diaryFm as UpdateDiaryFragment
            }
            currentIndex = savedInstanceState.getInt("current_index")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.fragment_update, container, false)
        tabLayout = contentView.findViewById(R.id.tl_update)
        viewPager = contentView.findViewById(R.id.vp_update)
        addButton = contentView.findViewById(R.id.view_action_bar_add)
        addButton!!.setOnClickListener {
            showAddMenu()
        }
        return contentView
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Waiting for the idle state keeps pages that are only passed over during a swipe from
        // loading. For example, on a swipe from 0 to 2, onPageSelected stores 2. At idle, page 0
        // is marked inactive, currentIndex becomes 2, and the diary page loads.
        if (state == ViewPager.SCROLL_STATE_IDLE && currentIndex != pagerAdapter!!.currentPosition) {
            getFragmentAt(currentIndex)?.markInactive()
            currentIndex = pagerAdapter!!.currentPosition
            getFragmentAt(currentIndex)?.loadData()
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        pagerAdapter?.currentPosition = position
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (squareFragment != null) {
            parentFragmentManager.putFragment(outState, "update_square", squareFragment!!)
        }
        if (followFragment != null) {
            parentFragmentManager.putFragment(outState, "update_subscription", followFragment!!)
        }
        if (diaryFragment != null) {
            parentFragmentManager.putFragment(outState, "update_diary", diaryFragment!!)
        }
        outState.putInt("current_index", currentIndex)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The provider is set before the titles. getItem dereferences it as soon as the title list
        // makes the count non-zero.
        pagerAdapter = UpdateViewPagerAdapter(requireActivity().supportFragmentManager)
        pagerAdapter?.setListener(this)
        viewPager?.offscreenPageLimit = 1
        viewPager?.adapter = pagerAdapter
        viewPager?.addOnPageChangeListener(this)
        // Title order fixes the page positions: 0 square, 1 follow, 2 diary.
        val titleList = listOf(R.string.square, R.string.follow, R.string.diary)
        tabLayout?.setViewPager(viewPager)
        pagerAdapter?.setTitleResIds(titleList)
        // The tab layout is rebuilt after the titles are set, since it was attached while the
        // adapter still had no pages.
        tabLayout?.notifyDataSetChanged()
        // The deferred publish request is consumed here, now that the view and the pager exist.
        if (pendingAction == "show_add_pop") {
            pendingAction = ""
            showAddMenu()
        }
    }

    override fun startPageTracking() {
        super.startPageTracking()
        showGuideIfNeeded()
        MobclickAgent.onEvent(context, "tab_view", "update")
        // needRefreshUpdate clears every other pending flag and refreshes all three pages, so the single-page
        // checks below do nothing in that case.
        if (GlobalData.instance.needRefreshUpdate) {
            GlobalData.instance.needRefreshUpdate = false
            GlobalData.instance.needRefreshSquare = false
            GlobalData.instance.needRefreshFollow = false
            GlobalData.instance.needRefreshDiary = false
            squareFragment?.setRefreshing(true)
            followFragment?.setRefreshing(true)
            diaryFragment?.setRefreshing(true)
        }
        if (GlobalData.instance.needRefreshSquare) {
            GlobalData.instance.needRefreshSquare = false
            squareFragment?.setRefreshing(true)
        }
        if (GlobalData.instance.needRefreshFollow) {
            GlobalData.instance.needRefreshFollow = false
            followFragment?.setRefreshing(true)
        }
        if (GlobalData.instance.needRefreshDiary) {
            GlobalData.instance.needRefreshDiary = false
            diaryFragment?.setRefreshing(true)
        }
        // The current page loads after the refresh flags are applied, so a page flagged above
        // reloads in refreshing mode.
        getFragmentAt(currentIndex)?.loadData()
    }

    override fun endPageTracking() {
        super.endPageTracking()
        // Only when a guide was started is it dismissed and its shown flag stored as false.
        if (GuideComponent.isSkipGuide) {
            guideComponent?.dismiss()
            SPUtil.getInstance().isUpdateCreateGuideShowed = false
        }
        // The visible page is marked inactive when tracking ends, matching the load in
        // startPageTracking.
        getFragmentAt(currentIndex)?.markInactive()
    }

}
