/*
 * Lets the user search for an author or a reference, chosen by the "type" extra, and returns the
 * picked item to the launching screen with result code 100. Typing in the search bar drives paged
 * searches through SearchViewModel. Their results fill a shared items list, which refreshList
 * pushes into a MultiTypeAdapter and ends with a footer row once the view model reports no more
 * pages. The footer opens an add screen whose result comes back through authorLauncher or
 * referenceLauncher and is handled like a tapped row. Each selection moves the item to the front
 * of the stored recent list before the activity closes, and SearchBarAnimation expands and
 * collapses the search bar while its listener keeps searchShown in step.
 */
package tech.quamerel.judourili.ui.add

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.onClick
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import javax.inject.Inject
import app.image.KeyboardVisibilityListener
import me.drakeet.multitype.MultiTypeAdapter
import me.gujun.android.taggroup.TagGroup
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.FooterBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.author.AuthorListItemBinder
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.reference.ReferenceListItemBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.ui.search.SearchBarView
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.viewmodel.SearchViewModel

/**
 * The search and select activity for authors and references.
 */
class SourceSearchActivity : BaseActivity(), AuthorListItemBinder.AuthorClickListener,
    ReferenceListItemBinder.ItemClickListener, SourceSearchFooterBinder.OnFooterClickListener {

    companion object Starter {

        /**
         * Starts the screen through the caller's launcher so the result reaches it, and swaps in
         * the present/silent transition. The "type" and "data" extras are read back in onPreInit,
         * and hasData decides whether leaving needs a confirmation dialog.
         */
        fun startActivity(
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>,
            type: Int,
            hasData: Boolean
        ) {
            val intent = Intent(activity, SourceSearchActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("data", hasData)
            launcher.launch(intent)
            activity.overridePendingTransition(
                R.anim.anim_activity_present,
                R.anim.anim_activity_silent
            )
        }
    }

    /**
     * Set from the "data" extra. When true, closing through the action bar or the back key
     * finishes at once instead of asking for confirmation.
     */
    private var hasData = false
    /**
     * Becomes true only after the show animation ends and false again only after the hide
     * animation ends, so it keeps its old value while either animation runs.
     */
    private var searchShown = false

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var customActionBar: ConstraintLayout
    private lateinit var recentTitleLayout: ConstraintLayout
    private lateinit var recentTagGroup: TagGroup
    private lateinit var refreshLayout: CustomRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var clearImage: ImageView
    private lateinit var searchBarView: SearchBarView
    private lateinit var cancelTextView: TextView

    /**
     * Created on first use, which happens in loadRecentSearches at the end of onPreInit, so
     * viewModelFactory must already be injected by then or the lateinit access throws.
     */
    private val searchViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SearchViewModel::class.java)
    }

    private var adapter: MultiTypeAdapter? = null
    private var showAnimation: SearchBarAnimation? = null
    private var hideAnimation: SearchBarAnimation? = null
    /**
     * recentItems and recentNames are parallel lists in the same order, rebuilt together by
     * updateRecentTags, so a tag's index in recentNames points at its item in recentItems.
     */
    private var recentItems: ArrayList<Any>? = null
    private var recentNames: ArrayList<String>? = null

    /**
     * Result code 101 from the add-author screen carries the new author under "author", which is
     * then selected exactly as if its row had been tapped. Any other code is ignored.
     */
    private val authorLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 101) {
                result.data?.getParcelableExtra<AuthorBean>("author")?.let {
                    selectItem(it)
                }
            }
        }
    /**
     * Works like authorLauncher for references: only result code 102 with a "reference" extra
     * leads to selectItem.
     */
    private val referenceLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 102) {
                result.data?.getParcelableExtra<ReferenceBean>("reference")?.let {
                    selectItem(it)
                }
            }
        }

    private var type = 0 // 0: author; 1:reference
    /**
     * Created once by getFooter and reused, so refreshList can find and remove the same instance.
     */
    private var footer: FooterBean? = null
    private val items = arrayListOf<Any>()
    /**
     * Latest search bar text, reused by refresh and load-more and passed to the add screen from
     * the footer.
     */
    private var keyword = ""
    /**
     * Stays 0 here, so the show animation shrinks the custom action bar to zero height and the
     * hide animation grows it back from zero.
     */
    private var extraSpace = 0
    /**
     * Search bar end margins in pixels: 20dp while the bar is collapsed and 62dp while it is
     * expanded, which leaves room for the cancel text.
     */
    private val marginSmall = SizeUtils.dp2px(20f)
    private val marginLarge = SizeUtils.dp2px(62f)
    private val barHeight = SizeUtils.dp2px(44f)

    /**
     * Returns the entries of source with the same class and id as item, or null when source is
     * null. Example: recent authors with ids [3, 7, 9] and an item with id 7 give [author 7]. A
     * reference item checked against an author list gives an empty list, because both the type and
     * the id must match.
     */
    private fun filterSameItems(source: List<Any>?, item: Any?): List<Any>? {
        if (source == null) return null
        val result = arrayListOf<Any>()
        for (one in source) {
            if ((one is AuthorBean && item is AuthorBean && one.id == item.id) ||
                (one is ReferenceBean && item is ReferenceBean && one.id == item.id))
                result.add(one)
        }
        return result
    }

    /**
     * Binds views, reads the launch extras, wires the listeners and finally loads the recent
     * searches. The list itself is set up later, when the search bar first starts expanding.
     */
    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_source_search)

        rootLayout = findViewById(R.id.cl_root_container)
        customActionBar = findViewById(R.id.custom_action_bar)
        recentTitleLayout = findViewById(R.id.cl_search_recent_title)
        recentTagGroup = findViewById(R.id.view_search_recent_items)
        refreshLayout = findViewById(R.id.refresh_layout)
        recyclerView = findViewById(R.id.rv_source_search)
        clearImage = findViewById(R.id.iv_search_recent_clear)
        searchBarView = findViewById(R.id.view_search_bar)
        cancelTextView = findViewById(R.id.tv_search_cancel)
        searchBarView.setHint(R.string.search)
        val actionBarCloseItemView = findViewById<ActionBarItem>(R.id.view_action_bar_close)
        val actionBarTitle = findViewById<TextView>(R.id.tv_action_bar_title)

        actionBarCloseItemView.onClick {
            onCancelClicked()
        }
        cancelTextView.onClick {
            hideSearchBar()
        }
        // A missing intent or extra falls back to author mode and to hasData false.
        type = intent?.getIntExtra("type", 0) ?: 0
        hasData = intent?.getBooleanExtra("data", false) ?: false
        if (type == 0) {
            actionBarTitle.text = StringUtils.getString(R.string.add_author)
        } else {
            actionBarTitle.text = StringUtils.getString(R.string.add_reference)
        }
        // Opening the keyboard starts the expand animation unless that animation is already
        // running or the bar is already expanded. Closing the keyboard moves focus back to the
        // root layout.
        KeyboardVisibilityListener(this).setListener(object : KeyboardVisibilityListener.KeyboardListener {

            override fun onKeyboardOpened(keyboardHeight: Int) {
                if (!getShowAnimation().running && !searchShown) {
                    searchBarView.startAnimation(getShowAnimation())
                }
            }

            override fun onKeyboardClosed(keyboardHeight: Int) {
                rootLayout.requestFocus()
            }
        })
        // Maps a tapped tag back to its item through the tag's position in recentNames. When two
        // entries share a name, indexOf picks the first one.
        recentTagGroup.setOnTagClickListener { tag ->
            val tempIndex = recentNames?.indexOf(tag) ?: 0
            recentItems?.let { list ->
                if (list.isNotEmpty()) selectItem(list[tempIndex])
            }
        }
        clearImage.onClick {
            showClearDialog()
        }
        // Each text change scrolls the list to the top and starts a fresh first-page search. An
        // empty text clears the results instead; see search.
        searchBarView.setOnTextChangeListener(object : SearchBarView.TextChangeListener {
            override fun onTextChange(text: String) {
                keyword = text
                recyclerView.smoothScrollToPosition(0)
                search(true, keyword)
            }
        })
        loadRecentSearches()
    }

    /**
     * Fetches the stored recent authors or references for the current type and shows them as tags.
     * A failure leaves the recent section untouched.
     */
    private fun loadRecentSearches() {
        if (type == 0) {
            searchViewModel.getRecentAuthors(object : ApiCallback<List<AuthorBean>> {
                override fun onSuccess(result: List<AuthorBean>) {
                    updateRecentTags(result)
                }

                override fun onFailure(exception: ApiException) { }
            })
        } else {
            searchViewModel.getRecentReferences(object : ApiCallback<List<ReferenceBean>> {
                override fun onSuccess(result: List<ReferenceBean>) {
                    updateRecentTags(result)
                }

                override fun onFailure(exception: ApiException) { }
            })
        }
    }

    /**
     * A refresh replaces the list and a load-more appends to it. Null or empty results add
     * nothing, so an empty refresh leaves the list empty. refreshList then settles the footer and
     * the loading state.
     */
    private fun updateItems(refresh: Boolean, newItems: List<Any>?) {
        if (refresh) items.clear()
        if (!newItems.isNullOrEmpty()) {
            items.addAll(newItems)
        }
        refreshList(false)
    }

    private fun getFooter(): FooterBean {
        if (footer == null) footer = FooterBean()
        return footer!!
    }

    /**
     * Close button handler. It follows the same rule as the back key when the search bar is
     * collapsed.
     */
    private fun onCancelClicked() {
        if (hasData) {
            finishWithAnimation()
        } else {
            confirmExit()
        }
    }

    /**
     * Sets the result first: code 100, the item under "data" and its type, 0 or 1. It then reads
     * the stored recent list, removes any entry with the same id, puts the item at the front and
     * saves the list. Example: with recents [A, B, C], picking B saves [B, A, C], and picking a
     * new D saves [D, A, B, C]. The activity finishes in each success and failure callback, so the
     * result is already set whenever it closes.
     */
    private fun selectItem(item: Any) {
        val intent = Intent()
        val bundle = Bundle()
        if (item is AuthorBean) {
            bundle.putParcelable("data", item)
            bundle.putInt("type", 0)
            intent.putExtras(bundle)
            setResult(100, intent)
            searchViewModel.getRecentAuthors(object : ApiCallback<List<AuthorBean>> {
                override fun onSuccess(result: List<AuthorBean>) {
                    val tempItems = filterSameItems(result, item)
                    val newItems = arrayListOf<Any>()
                    newItems.addAll(result)
                    if (!tempItems.isNullOrEmpty()) newItems.removeAll(tempItems)
                    newItems.add(0, item)
                    searchViewModel.saveRecentAuthors(newItems, object : ApiCallback<BlankBean> {
                        override fun onSuccess(result: BlankBean) {
                            finishWithAnimation()
                        }

                        override fun onFailure(exception: ApiException) {
                            finishWithAnimation()
                        }
                    })
                }

                override fun onFailure(exception: ApiException) {
                    finishWithAnimation()
                }
            })
        } else {
            // Any item that is not an author is treated as a reference, and the cast throws for
            // other types.
            bundle.putParcelable("data", item as ReferenceBean)
            bundle.putInt("type", 1)
            intent.putExtras(bundle)
            setResult(100, intent)
            searchViewModel.getRecentReferences(object : ApiCallback<List<ReferenceBean>> {
                override fun onSuccess(result: List<ReferenceBean>) {
                    val tempItems = filterSameItems(result,item)
                    val newItems = arrayListOf<Any>()
                    newItems.addAll(result)
                    if (!tempItems.isNullOrEmpty()) newItems.removeAll(tempItems)
                    newItems.add(0, item)
                    searchViewModel.saveRecentReferences(newItems, object : ApiCallback<BlankBean> {
                        override fun onSuccess(result: BlankBean) {
                            finishWithAnimation()
                        }

                        override fun onFailure(exception: ApiException) {
                            finishWithAnimation()
                        }
                    })
                }

                override fun onFailure(exception: ApiException) {
                    finishWithAnimation()
                }
            })
        }
    }

    /**
     * Rebuilds recentItems and its label list from tags, reusing the existing lists. The recent
     * title and tag group are shown only when at least one entry exists. Entries that are not
     * authors are cast to ReferenceBean, and a null name becomes an empty tag label.
     */
    private fun updateRecentTags(tags: List<Any>?) {
        if (recentItems == null) {
            recentItems = arrayListOf()
        } else {
            recentItems?.clear()
        }
        if (recentNames == null) {
            recentNames = arrayListOf()
        } else {
            recentNames?.clear()
        }
        if (!tags.isNullOrEmpty()) {
            recentItems?.addAll(tags)
        }

        recentItems?.let { list ->
            for (item in list) {
                recentNames?.add(if (item is AuthorBean) item.name ?: "" else (item as ReferenceBean).name ?: "")
            }
        }
        val currentNames = recentNames!!
        if (currentNames.isNotEmpty()) {
            recentTitleLayout.visibility = View.VISIBLE
            recentTagGroup.visibility = View.VISIBLE
            recentTagGroup.setTags(currentNames)
        } else {
            recentTitleLayout.visibility = View.GONE
            recentTagGroup.visibility = View.GONE
        }
    }

    /**
     * An empty key skips the network. It marks that more pages exist and runs a refresh with no
     * data, which clears the list and leaves no footer. Otherwise the view model is asked for the
     * first page when refresh is true, or the next page when it is false. Its answer goes through
     * onLoadSucceeded or onLoadFailed.
     */
    private fun search(refresh: Boolean, key: String) {
        if (key.isEmpty()) {
            searchViewModel.hasMore = true
            onLoadSucceeded(null, true)
            return
        }
        if (type == 0) {
            searchViewModel.searchAuthors(key, refresh, object : ApiCallback<Response<AuthorBean>> {
                override fun onSuccess(result: Response<AuthorBean>) {
                    onLoadSucceeded(result.data, refresh)
                }

                override fun onFailure(exception: ApiException) {
                    onLoadFailed()
                }
            })
        } else {
            searchViewModel.searchReferences(key, refresh, object : ApiCallback<Response<ReferenceBean>> {
                override fun onSuccess(result: Response<ReferenceBean>) {
                    onLoadSucceeded(result.data, refresh)
                }

                override fun onFailure(exception: ApiException) {
                    onLoadFailed()
                }
            })
        }
    }

    /**
     * Runs only once, guarded by adapter being null, when the expand animation first starts. The
     * footer, author and reference types each get their own binder with this activity as click
     * listener, and the footer binder is told whether it is in author mode. The adapter is wrapped
     * in RecyclerAdapterWithHF, and both pull-to-refresh and load-more search with the current
     * keyword.
     */
    private fun setupRecyclerView() {
        if (adapter == null) {
            recyclerView.layoutManager = LinearLayoutManager(this)
            adapter = MultiTypeAdapter().apply {
                register(FooterBean::class.java, SourceSearchFooterBinder(type == 0, this@SourceSearchActivity))
                register(AuthorBean::class.java, AuthorListItemBinder(this@SourceSearchActivity))
                register(ReferenceBean::class.java, ReferenceListItemBinder(this@SourceSearchActivity))
            }
            recyclerView.adapter = RecyclerAdapterWithHF(adapter!!)
            refreshLayout.setFooterEnabled(true)
            // Applies the current items and loading state before any search has returned.
            refreshList(false)
            refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
                override fun onRefresh() {
                    search(true, keyword)
                }

                override fun onLoadMore() {
                    search(false, keyword)
                }

                override fun onHeaderPositionChanged(offset: Int) { }
            })
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // hide keyboard if list is being scrolled by user
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        searchBarView.hideKeyboard()
                    }
                }
            })
        }
    }

    /**
     * Appends the footer when the view model reports no more pages and drops it when more exist.
     * It then picks the loading state: stopLoadMore on an empty list, startLoadMore when isRefresh
     * is true (which only onLoadFailed passes), pauseLoadMore at the end of the data, and
     * finishLoadMore while more pages remain. Example: a last page of two authors gives [a1, a2,
     * footer] and pauseLoadMore.
     */
    private fun refreshList(isRefresh: Boolean) {
        if (!searchViewModel.hasMore) {
            items.add(getFooter())
        } else if (items.contains(getFooter())) {
            items.remove(getFooter())
        }
        if (items.size == 0) {
            refreshLayout.stopLoadMore()
        } else {
            if (isRefresh) {
                refreshLayout.startLoadMore()
            } else {
                if (!searchViewModel.hasMore) {
                    refreshLayout.pauseLoadMore()
                } else {
                    refreshLayout.finishLoadMore()
                }
            }
        }
        adapter?.setItems(items)
        adapter?.notifyDataSetChanged()
    }

    /**
     * A failed search keeps the current items and calls refreshList with isRefresh true.
     */
    private fun onLoadFailed() {
        refreshLayout.refreshIfIdle()
        refreshList(true)
    }

    /**
     * Both outcomes first call refreshIfIdle on the layout and then update the list.
     */
    private fun onLoadSucceeded(data: List<Any>?, refresh: Boolean) {
        refreshLayout.refreshIfIdle()
        updateItems(refresh, data)
    }

    /**
     * Row taps from the binders. A null item is ignored.
     */
    override fun onAuthorClicked(item: AuthorBean?) {
        item?.let {
            selectItem(it)
        }
    }

    override fun onReferenceClicked(item: ReferenceBean?) {
        item?.let {
            selectItem(it)
        }
    }

    /**
     * The back key is always consumed. It collapses an expanded search bar first; otherwise it
     * follows the same rule as the close button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchShown) {
                hideSearchBar()
            } else {
                if (hasData) {
                    finishWithAnimation()
                } else {
                    confirmExit()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Finishes with the silent/dismiss transition, which mirrors the present/silent pair used by
     * startActivity.
     */
    private fun finishWithAnimation() {
        finish()
        overridePendingTransition(R.anim.anim_activity_silent, R.anim.anim_activity_dismiss)
    }

    /**
     * Asks before leaving when the launcher passed hasData false, and only confirming finishes. No
     * dialog is shown once the activity is already finishing.
     */
    private fun confirmExit() {
        val desc = if (type == 0) StringUtils.getString(R.string.add_author_tips_desc)
        else StringUtils.getString(R.string.add_reference_tips_desc)
        if (!isFinishing) {
            AlertViewDialog(
                this,
                StringUtils.getString(R.string.tips),
                desc,
                StringUtils.getString(R.string.cancel),
                StringUtils.getString(R.string.confirm)
            ).setListener(object : AlertViewDialog.AlertViewListener {
                override fun onConfirm() {
                    finishWithAnimation()
                }
            }).show()
        }
    }

    private fun showClearDialog() {
        if (!isFinishing) {
            AlertViewDialog(
                this,
                StringUtils.getString(R.string.tips),
                StringUtils.getString(R.string.recent_search_clear_desc),
                StringUtils.getString(R.string.cancel),
                StringUtils.getString(R.string.confirm)
            ).setListener(object : AlertViewDialog.AlertViewListener {
                override fun onConfirm() {
                    clearRecentSearches()
                }
            }).show()
        }
    }

    /**
     * Stores an empty recent list for the current type. Only on success are the local lists
     * cleared and the recent section hidden, so a failed save leaves the tags visible.
     */
    private fun clearRecentSearches() {
        if (type == 0) {
            searchViewModel.saveRecentAuthors(emptyList(), object : ApiCallback<BlankBean> {
                override fun onSuccess(result: BlankBean) {
                    recentItems?.clear()
                    recentNames?.clear()
                    recentTitleLayout.visibility = View.GONE
                    recentTagGroup.visibility = View.GONE
                }

                override fun onFailure(exception: ApiException) { }
            })
        } else {
            searchViewModel.saveRecentReferences(emptyList(), object : ApiCallback<BlankBean> {
                override fun onSuccess(result: BlankBean) {
                    recentItems?.clear()
                    recentNames?.clear()
                    recentTitleLayout.visibility = View.GONE
                    recentTagGroup.visibility = View.GONE
                }

                override fun onFailure(exception: ApiException) { }
            })
        }
    }

    /**
     * Collapses only when the bar is expanded and not already collapsing. It clears the text,
     * starts the hide animation and hides the keyboard.
     */
    private fun hideSearchBar() {
        if (!getHideAnimation().running && searchShown) {
            searchBarView.clearText()
            searchBarView.startAnimation(getHideAnimation())
            searchBarView.hideKeyboard()
        }
    }

    /**
     * The expand animation moves the end margin from 20dp to 62dp, the action bar height from 44dp
     * to extraSpace, and the list alpha from 0 to 1. It is created once and reused, so its running
     * flag reflects the last start.
     */
    private fun getShowAnimation(): SearchBarAnimation {
        if (showAnimation == null) {
            showAnimation = SearchBarAnimation(
                marginSmall,
                marginLarge,
                barHeight,
                extraSpace,
                0.0f,
                1.0f
            )
        }
        return showAnimation!!
    }

    /**
     * The reverse of getShowAnimation: margin from 62dp to 20dp, action bar height from extraSpace
     * to 44dp, and list alpha from 1 to 0.
     */
    private fun getHideAnimation(): SearchBarAnimation {
        if (hideAnimation == null) {
            hideAnimation = SearchBarAnimation(
                marginLarge,
                marginSmall,
                extraSpace,
                barHeight,
                1.0f,
                0.0f
            )
        }
        return hideAnimation!!
    }

    /**
     * A footer tap opens the add-author or add-reference screen prefilled with the current
     * keyword. If the config forbids publishing, its tip is toasted instead; if a bind is
     * required, the bind dialog is shown instead. A new item returns through the matching
     * launcher.
     */
    override fun onFooterClick() {
        if (ConfigUtil.getInstance().config?.forbiddenPublish == true) {
            ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenPublishTips!!)
            return
        }
        if (ReviewPromptState.isBindRequired()) {
            JumpRouter.showBindDialog(this)
            return
        }
        if (type == 0) {
            JumpRouter.openAddAuthor(this, authorLauncher, keyword)
        } else {
            JumpRouter.openAddReference(this, referenceLauncher, keyword)
        }
    }

    /**
     * Animates the search bar's end margin, the custom action bar's height and the list's alpha
     * linearly between the given start and end values over 250 ms. The direction is told apart by
     * startMargin: starting from marginSmall means expanding, and starting from marginLarge means
     * collapsing.
     */
    inner class SearchBarAnimation(
        private val startMargin: Int,
        private val endMargin: Int,
        private val startHeight: Int,
        private val endHeight: Int,
        private val startAlpha: Float,
        private val endAlpha: Float
    ) : Animation() {
        /**
         * True between start and end. The show and hide callers check it so they do not restart a
         * running animation.
         */
        var running = false

        init {
            duration = 250
            setAnimationListener(object : AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    running = true
                    // Expanding makes the cancel text and the list visible before the first frame
                    // and builds the recycler view on first use.
                    if (startMargin == marginSmall) {
                        cancelTextView.visibility = View.VISIBLE
                        refreshLayout.visibility = View.VISIBLE
                        setupRecyclerView()
                    }
                }

                override fun onAnimationEnd(animation: Animation?) {
                    running = false
                    // Collapsing hides them only after the last frame, and searchShown changes
                    // only here, at the end.
                    if (startMargin == marginLarge) {
                        cancelTextView.visibility = View.GONE
                        refreshLayout.visibility = View.GONE
                        searchShown = false
                    } else {
                        searchShown = true
                    }
                }

                override fun onAnimationRepeat(animation: Animation?) { }
            })
        }

        /**
         * Each frame writes new layout params so the views lay out again. Example, expanding at
         * interpolatedTime 0.5: the end margin becomes 20dp plus half of 42dp, about 41dp in
         * pixels. The action bar is at 22dp, half of 44dp, and the list alpha is 0.5.
         */
        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            super.applyTransformation(interpolatedTime, t)
            val searchBarParams = searchBarView.layoutParams as ConstraintLayout.LayoutParams
            val deltaMargin = (endMargin - startMargin) * interpolatedTime
            searchBarParams.marginEnd = startMargin + deltaMargin.toInt()
            searchBarView.layoutParams = searchBarParams
            val actionBarParams = customActionBar.layoutParams as ConstraintLayout.LayoutParams
            val deltaHeight = (endHeight - startHeight) * interpolatedTime
            actionBarParams.height = startHeight + deltaHeight.toInt()
            customActionBar.layoutParams = actionBarParams
            refreshLayout.alpha = startAlpha + (endAlpha - startAlpha) * interpolatedTime
        }
    }
}
