/*
 * Shows the user's collections in five category tabs, with one CollectionFragment per tab in a
 * ViewPager driven by a SlidingTabLayout. The inner adapter turns each tab's title resource into a
 * category string through categoryFor and records every page's fragment in fragmentsMap. The
 * activity works only through that map: it marks the old page inactive and loads the new one once
 * a swipe settles, reloads the current page on resume, and sets every page refreshing on login or
 * logout. The add button opens the create screen, and a returned collection is put at the top of
 * the page for its category.
 */
package tech.quamerel.judourili.ui.collection

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.StringUtils
import com.flyco.tablayout.SlidingTabLayout
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState

class CollectionListActivity : BaseActivity(), ViewPager.OnPageChangeListener {
    private lateinit var collectionTabLayout: SlidingTabLayout
    private lateinit var collectionViewPager: ViewPager
    private lateinit var addActionBarItem: ActionBarItem
    private lateinit var adapter: CollectionViewPagerAdapter
    /**
     * Registered as a field so the launcher exists before the activity starts, which the Activity
     * Result API requires. It receives the result of the create screen opened by publish.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), object :
        ActivityResultCallback<ActivityResult> {
        override fun onActivityResult(result: ActivityResult) {
            // 103: a new collection came back in the result data
            if (result.resultCode == 103) {
                result.data?.let {
                    val collection: CollectionBean? = it.getParcelableExtra("collection")
                    // categoryFor never yields an empty key, so a missing collection finds no
                    // fragment and nothing is added.
                    val fragment: CollectionFragment? = adapter.fragmentsMap[collection?.category ?: ""]
                    fragment?.addBeanToTop(collection)
                }
            }
        }
    })
    /**
     * Category of the page whose data is loaded and shown; it starts as "sentence" to match the
     * first tab, and it changes only when scrolling stops.
     */
    private var currentCategory: String = "sentence"

    override fun usesEventBus(): Boolean {
        return true
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)

        setContentView(R.layout.activity_collection_list)

        collectionTabLayout = findViewById(R.id.tl_collection)
        collectionViewPager = findViewById(R.id.vp_collection)
        addActionBarItem = findViewById(R.id.view_action_bar_add)
        addActionBarItem.setOnClickListener {
            publish()
        }
        val backItem = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        backItem.setOnClickListener {
            finish()
        }

        adapter = CollectionViewPagerAdapter(supportFragmentManager)
        // Keeps the pages next to the current one alive so a swipe does not rebuild them.
        collectionViewPager.offscreenPageLimit = 1
        collectionViewPager.adapter = adapter
        collectionViewPager.addOnPageChangeListener(this)

        val titles = listOf(
            R.string.sentence, R.string.post, R.string.poem, R.string.buzzword, R.string.comment
        )
        // The tab layout is bound while the adapter is still empty, so notifyDataSetChanged below
        // is what builds the tabs from the new titles.
        collectionTabLayout.setViewPager(collectionViewPager)
        adapter.setItems(titles)
        collectionTabLayout.notifyDataSetChanged()
    }
    /**
     * Maps a tab title resource to the key used by fragmentsMap and the fragments; for example
     * R.string.poem gives "poem", and null or an unknown id falls back to "sentence".
     */
    private fun categoryFor(titleRes: Int?): String {
        return when (titleRes) {
            R.string.sentence -> "sentence"
            R.string.post -> "post"
            R.string.poem -> "poem"
            R.string.buzzword -> "buzzword"
            R.string.comment -> "comment"
            else -> "sentence"
        }
    }

    /**
     * A disabled-publish setting shows its tip as a toast; otherwise the bind dialog or the create
     * screen opens, and the create screen gets the current category.
     */
    private fun publish() {
        val category = currentCategory
        // No category selected: nothing to do.
        if (category.isEmpty()) return
        val forbiddenPublish = ConfigUtil.getInstance().config?.forbiddenPublish
        if (forbiddenPublish == true) {
            ToastUtils.showShort(ConfigUtil.getInstance().config?.forbiddenPublishTips!!)
        } else {
            if (ReviewPromptState.isBindRequired())
                JumpRouter.showBindDialog(this)
            else
                JumpRouter.openCreateCollection(this, resultLauncher, category)
        }
    }

    /**
     * Delivered on the main thread; a login or logout change puts every page that has been created
     * into the refreshing state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG -> {
                for (fragment in adapter.fragmentsMap.values) {
                    fragment.setRefreshing(true)
                }
            }
            else -> {}
        }
    }

    /**
     * State 0 is ViewPager's idle state. For example, swiping from "sentence" to "poem" sets
     * adapter.category to "poem" in onPageSelected; once idle, the sentence page is marked
     * inactive and the poem page loads. Settling back on the same tab changes nothing.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == 0 && currentCategory != adapter.category) {
            adapter.fragmentsMap[currentCategory]?.markInactive()
            currentCategory = adapter.category
            adapter.fragmentsMap[currentCategory]?.loadData()
        }
    }
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    /**
     * Only records the target category; the switch waits for the scroll to end so a page passed
     * over mid-swipe is not loaded.
     */
    override fun onPageSelected(position: Int) {
        val value = adapter.getItemValue(position)
        adapter.category = categoryFor(value)
    }

    override fun onResume() {
        super.onResume()
        adapter.fragmentsMap[currentCategory]?.loadData()
    }

    override fun onStop() {
        super.onStop()
        adapter.fragmentsMap[currentCategory]?.markInactive()
    }

    /**
     * With this behavior only the current page's fragment reaches the resumed state.
     */
    inner class CollectionViewPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Category of the last selected page; it can run ahead of currentCategory until scrolling
         * stops.
         */
        var category: String = "sentence"
        private val items = ArrayList<Int>()
        /**
         * Filled in instantiateItem and keyed by category. Because destroyItem keeps pages, each entry
         * keeps pointing at the page that is in use.
         */
        val fragmentsMap = HashMap<String, CollectionFragment>()

        /**
         * index must be within the list given to setItems.
         */
        fun getItemValue(index: Int): Int = items[index]

        /**
         * A null or empty list leaves the pager with no pages.
         */
        fun setItems(items: List<Int>?) {
            this.items.clear()
            if (!items.isNullOrEmpty()) {
                this.items.addAll(items)
            }
            notifyDataSetChanged()
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Pages are kept; nothing is destroyed here.
        }

        /**
         * super may hand back a fragment that the FragmentManager kept or restored instead of
         * calling getItem, so the keyword and map entry are set again here.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            if (fragment is CollectionFragment) {
                val keyword = categoryFor(items[position])
                fragment.keyword = keyword
                fragmentsMap[keyword] = fragment
            }
            return fragment
        }

        override fun getCount(): Int {
            return items.size
        }

        /**
         * Only the page for the current category loads as soon as it is created; the others wait
         * for loadData.
         */
        override fun getItem(position: Int): Fragment {
            val titleRes = items[position]
            val fragment = CollectionFragment()
            val keyword = categoryFor(titleRes)
            fragment.keyword = keyword
            fragment.setLoadOnCreate(currentCategory == keyword)
            fragmentsMap[keyword] = fragment
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return StringUtils.getString(items[position])
        }
    }

    /**
     * Starts the list screen with a plain intent and no extras.
     */
    companion object Launcher {
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, CollectionListActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
