/*
 * Shows one collection's header and a paged list of the items saved in it. The kind of item
 * (sentence, comment, post, poem or buzzword) comes from the category extra that the Launcher puts
 * on the intent. onBaseCreate reads the extras, wires the refresh layout and scroll listener,
 * registers one binder per item type and calls loadData. Each response then passes through
 * onDataLoaded and updateItems into totalItems, whose first element is the collection itself. Row
 * actions go to other screens through JumpRouter or to the view models, and sentence changes come
 * back as SENTENCE_HANDLE_MSG events that handleSentenceMessage applies to the matching row.
 * Editing or deleting the collection is reported to the caller with setResult code 100 and a
 * handle_type of edit or delete.
 */
package tech.quamerel.judourili.ui.collection

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import com.google.gson.Gson
import tech.quamerel.judourili.util.ViewClickHelper
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import javax.inject.Inject
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.CollectResultBean
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.ad.DspCloseListener
import tech.quamerel.judourili.ui.ad.SentenceListDSPItemBinder
import tech.quamerel.judourili.ui.base.ActionBar
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.buzzword.BuzzwordListItemBinder
import tech.quamerel.judourili.ui.comment.CollectionCommentItemBinder
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog
import tech.quamerel.judourili.ui.other.SpeedyLinearLayoutManager
import tech.quamerel.judourili.ui.poem.PoemListItemBinder
import tech.quamerel.judourili.ui.post.PostClickListener
import tech.quamerel.judourili.ui.post.PostListItemBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.ui.sentence.SentenceListItemBinder
import tech.quamerel.judourili.ui.sentence.SentenceListItemContentView
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.viewmodel.CollectionViewModel
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel
import java.util.Collections
import kotlin.math.min

/**
 * Implements the listener interface of each registered binder, so every row action lands here;
 * setupAdapter passes this activity into the binders and the DSP binder.
 */
class CollectionDetailActivity : BaseActivity(),
    SentenceListItemContentView.ContentClickListener,
    PostClickListener,
    BuzzwordListItemBinder.ClickListener,
    PoemListItemBinder.ItemClickListener,
    DspCloseListener,
    CollectionCommentItemBinder.CommentActionListener {

    /**
     * Each lazy view model below reads this factory on first use, so the factory must be set
     * before any of them is touched.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Each view model is built on first access and scoped to this activity; in this class
     * sentenceViewModel is used only to delete a sentence.
     */
    private val sentenceViewModel: SentenceViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(SentenceViewModel::class.java) }

    private val reportViewModel: ReportViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(ReportViewModel::class.java) }

    /**
     * Loads each category's pages, keeps the hasMore paging flag that updateListView reads,
     * deletes the collection and fetches a comment's collect state.
     */
    private val collectionViewModel: CollectionViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(CollectionViewModel::class.java) }

    private val favouriteViewModel: FavouriteViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(FavouriteViewModel::class.java) }

    companion object Launcher {
        /**
         * Stores the collection and category under the keys "collection" and "category", which
         * onBaseCreate reads back; the given launcher receives the code 100 results set after an
         * edit or delete.
         */
        fun startActivity(
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>,
            collectionBean: CollectionBean,
            category: String
        ) {
            val intent = Intent(activity, CollectionDetailActivity::class.java)
            intent.putExtra("collection", collectionBean)
            intent.putExtra("category", category)
            launcher.launch(intent)
        }
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: CustomRefreshLayout
    private lateinit var actionBar: ActionBar
    private lateinit var titleTextView: TextView
    private lateinit var refreshProgress: ProgressBar
    private lateinit var headerView: CollectionDetailHeaderView

    /**
     * Backing list handed to the adapter. When collectionBean is non-null it sits at index 0,
     * drawn by CollectionDetailContentBinder, and the loaded rows of the one category follow it.
     */
    private lateinit var totalItems: ArrayList<Any>
    private var multiTypeAdapter: MultiTypeAdapter? = null

    /**
     * Running sum of vertical scroll deltas since the list was last at its top; updateScrollState
     * resets it to 0 there.
     */
    private var scrollOffset = 0
    /**
     * Last state passed to setTitleVisible, so the title animation runs only when the state
     * actually flips.
     */
    private var titleVisible = false

    /**
     * Sequence number from GDTManager that keys this screen's ads; the DSP binder receives it, and
     * onResume and onDestroy use it to resume and release the same ads.
     */
    private var adPosition = 0

    private var category: String? = null
    /**
     * Stays null unless the collection belongs to the current user, so every later use goes
     * through a safe call and is a no-op for other users' collections.
     */
    private var moreButton: ActionBarItem? = null
    private var collectionBean: CollectionBean? = null

    override fun useDarkStatusBarFont(): Boolean {
        return false
    }

    override fun usesEventBus(): Boolean {
        return true
    }

    /**
     * Chooses the binder for each SentenceBean: isAD == true uses the DSP ad binder, while false
     * or null uses the normal sentence binder. It must return one of the two classes registered
     * together in setupAdapter.
     */
    private object SentenceBinderSelector : ClassLinker<SentenceBean> {
        override fun index(position: Int, t: SentenceBean): Class<out ItemViewBinder<SentenceBean, *>> {
            return if (t.isAD == true) {
                SentenceListDSPItemBinder::class.java
            } else {
                SentenceListItemBinder::class.java
            }
        }
    }

    /**
     * Binds the views, reads the extras, wires the listeners and the adapter, then starts the
     * first load. adPosition is taken first because setupAdapter hands it to the DSP binder.
     */
    override fun onBaseCreate(savedInstanceState: Bundle?) {
        super.onBaseCreate(savedInstanceState)
        adPosition = GDTManager.getInstance().nextSequence()

        setContentView(R.layout.activity_collection_detail)

        actionBar = findViewById(R.id.custom_action_bar)
        refreshProgress = findViewById(R.id.pb_action_bar_loading)
        titleTextView = findViewById(R.id.tv_action_bar_title)
        headerView = findViewById(R.id.view_collection_header)
        recyclerView = findViewById(R.id.rv_detail)
        refreshLayout = findViewById(R.id.refresh_layout)

        val close = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        ViewClickHelper.setOnClick(close) {
            finishActivity()
        }

        recyclerView.layoutManager = SpeedyLinearLayoutManager(this@CollectionDetailActivity)

        // Both extras may be absent; a null category starts no request in loadData, and a null
        // collection gives id 0 and no header row.
        category = intent?.getStringExtra("category")
        collectionBean = intent?.getParcelableExtra("collection")

        // The edit and delete menu is wired only for the owner's collection, so showMoreMenu is
        // reachable only in that case.
        if (collectionBean?.isSelf == true) {
            moreButton = findViewById(R.id.view_action_bar_more)
            moreButton!!.visibility = View.VISIBLE
            ViewClickHelper.setOnClick(moreButton!!) {
                showMoreMenu()
            }
        }

        // Pull to refresh reloads from the first page, load more requests the next page, and
        // header drag offsets are forwarded to the header view.
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                loadData(true)
            }

            override fun onLoadMore() {
                loadData(false)
            }

            override fun onHeaderPositionChanged(y: Int) {
                headerView.setScrollOffset(y)
            }
        })

        // Every scroll delta feeds updateScrollState, which drives the header blur, the header
        // offset and the title animation.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateScrollState(dy)
            }
        })

        totalItems = ArrayList()

        multiTypeAdapter = MultiTypeAdapter()

        // updateHeader runs after the header view is found, and setupAdapter runs before loadData
        // so that a response always has an adapter to fill.
        updateHeader()
        setupAdapter()
        loadData(true)

        // Puts the collection row in front right away. If the refresh result arrives after this,
        // updateItems clears the list and adds the bean again, so the row ends up only once.
        collectionBean?.let {
            totalItems.add(it)
            multiTypeAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Registers one binder per row type. SentenceBean gets two binders chosen per item by
     * SentenceBinderSelector. The header/footer wrapper becomes the RecyclerView adapter, and the
     * refresh layout's footer is enabled for load more.
     */
    private fun setupAdapter() {
        multiTypeAdapter?.register(SentenceBean::class.java)?.to(SentenceListItemBinder(0, this), SentenceListDSPItemBinder(this, adPosition))?.withClassLinker(
            SentenceBinderSelector)
        multiTypeAdapter?.register(CollectionBean::class.java, CollectionDetailContentBinder())
        multiTypeAdapter?.register(PostBean::class.java, PostListItemBinder(this))
        multiTypeAdapter?.register(BuzzwordBean::class.java, BuzzwordListItemBinder(this))
        multiTypeAdapter?.register(PoemBean::class.java, PoemListItemBinder(this))
        multiTypeAdapter?.register(CommentBean::class.java, CollectionCommentItemBinder(true, this))
        recyclerView.adapter = RecyclerAdapterWithHF(multiTypeAdapter!!)

        // The adapter is given totalItems itself; updateListView sets the same list again before
        // each notifyDataSetChanged.
        multiTypeAdapter?.setItems(totalItems)

        refreshLayout.setFooterEnabled(true)
    }

    /**
     * Asks for confirmation, then deletes the collection. On success it returns handle_type
     * "delete" with the bean under result code 100 and closes. On failure it only hides the
     * progress dialog.
     */
    private fun showDeleteConfirm() {
        if (collectionBean == null) return
        if (isFinishing) return
        val alertViewDialog = AlertViewDialog(this,
            getString(R.string.tips),
            getString(R.string.collection_delete_tips),
            getString(R.string.cancel),
            getString(R.string.confirm))
        alertViewDialog.setListener(object : AlertViewDialog.AlertViewListener {
            override fun onConfirm() {
                showProgress(R.string.deleting)
                // A missing id is sent as 0.
                collectionViewModel.delete(collectionBean!!.id ?: 0L, object : ApiCallback<BlankBean> {
                    override fun onFailure(ex: ApiException) {
                        dismissProgress()
                    }

                    override fun onSuccess(t: BlankBean) {
                        dismissProgress()
                        val intent = Intent()
                        val bundle = Bundle()
                        bundle.putString("handle_type", "delete")
                        bundle.putParcelable("data", collectionBean)
                        intent.putExtras(bundle)
                        setResult(100, intent)
                        ToastUtils.showShort(R.string.delete_collection_success)
                        // finish is posted on the main looper 350 ms later rather than called at
                        // once, after the success toast has been requested.
                        Handler(Looper.getMainLooper()).postDelayed({
                            finish()
                        }, 350)
                    }
                })
            }
        })
        alertViewDialog.show()
    }

    /**
     * Owner menu with Edit and Delete. The listener matches the chosen label text against the same
     * string resources. Edit requires a valid session, publishing not forbidden by config, and no
     * pending bind; Delete requires only a session.
     */
    private fun showMoreMenu() {
        if (collectionBean == null) return
        if (isFinishing) return
        val array = arrayOf(StringUtils.getString(R.string.edit), StringUtils.getString(R.string.delete))
        val actionSheetDialog = ActionSheetDialog(this, array)
        actionSheetDialog.setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(which: String, index: Int) {
                if (which == StringUtils.getString(R.string.edit)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@CollectionDetailActivity)
                        return
                    }
                    if (ConfigUtil.getInstance().config?.forbiddenPublish == true) {
                        ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenPublishTips!!)
                        return
                    }
                    if (ReviewPromptState.isBindRequired()) {
                        JumpRouter.showBindDialog(this@CollectionDetailActivity)
                        return
                    }
                    // Opens the editor through resultLauncher, so a saved edit comes back to the
                    // callback below.
                    JumpRouter.openCollectionEdit(this@CollectionDetailActivity, resultLauncher, collectionBean!!)
                } else if (which == StringUtils.getString(R.string.delete)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@CollectionDetailActivity)
                        return
                    }
                    showDeleteConfirm()
                }
            }
        })
        actionSheetDialog.show()
    }

    /**
     * Registered while the activity is being constructed, which the Activity Result API requires
     * to happen before the activity starts. Only result code 103 with a "collection" extra is
     * used: it replaces collectionBean, refreshes the header and sets result 100 with handle_type
     * "edit" for the caller.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == 103) {
            it?.data?.let { intent ->
                val collection = intent.getParcelableExtra<CollectionBean>("collection")
                collection?.let { it1 ->
                    collectionBean = it1
                    updateHeader()
                    val intent1 = Intent()
                    val bundle = Bundle()
                    bundle.putString("handle_type", "edit")
                    bundle.putParcelable("data", it1)
                    intent1.putExtras(bundle)
                    setResult(100, intent1)
                }
            }
        }
    }

    /**
     * Tracks how far the list has scrolled and maps it onto the header. Example: with
     * initialCoverHeight 300 and actionBarHeight 100, an offset of 150 gives fraction 0.75, so the
     * title shows and the blur alpha is 0.75. An offset of 250 gives 1.25, which is clamped to
     * 1.0.
     */
    private fun updateScrollState(dy: Int) {
        // At the very top the sum is reset to 0, so drift from summed deltas does not carry over.
        scrollOffset = if (recyclerView.computeVerticalScrollOffset() == 0) {
            0
        } else {
            scrollOffset + dy
        }
        val fraction = min(scrollOffset.toFloat() / (headerView.initialCoverHeight - headerView.actionBarHeight), 1.0f)
        // The title appears once half of the scroll range between the cover and the action bar has
        // been passed.
        if (fraction < 0.5) {
            setTitleVisible(false)
        } else {
            setTitleVisible(true)
        }
        headerView.setBlurAlpha(fraction)
        // The header moves opposite to the scroll, so it scrolls up with the content.
        headerView.setScrollOffset(-scrollOffset)
    }

    /**
     * Action sheet for a comment row, showing only the collection label. For a valid session the
     * collect state is fetched at the same time, and fetch failures are ignored.
     */
    override fun onMoreClick(bean: CommentBean?) {
        if (bean == null) return
        var sheet: ActionSheetDialog? = null
        val items = ArrayList<String>()
        items.add(getString(R.string.collection))
        if (UserSessionUtil.isSessionValid()) {
            // The callback reads sheet when it fires, so it reaches the dialog only after the
            // assignment below has run. The bean id is dereferenced with !! here, unlike the
            // chooser calls, which fall back to 0.
            collectionViewModel.fetchCollectState(bean.id!!.toString(), "comment", object : ApiCallback<CollectResultBean> {
                override fun onFailure(ex: ApiException) {

                }

                override fun onSuccess(t: CollectResultBean) {
                    sheet?.setCollected(t.isCollected == true)
                }
            })
        }
        if (isFinishing) return
        sheet = ActionSheetDialog(this@CollectionDetailActivity, items.toTypedArray())
        sheet.setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(which: String, index: Int) {
                if (which == getString(R.string.collection)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@CollectionDetailActivity)
                        return
                    }
                    JumpRouter.showCollectionChooser(supportFragmentManager, "comment", (bean.id ?: 0L).toString(), false)
                } else if (which == getString(R.string.collection_cancel)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@CollectionDetailActivity)
                        return
                    }
                    JumpRouter.showCollectionChooser(supportFragmentManager, "comment", (bean.id ?: 0L).toString(), true)
                }
            }
        })
        sheet.show()
    }

    /**
     * Called when an ad row is closed. A user with a bound phone only gets a toast; anyone else is
     * sent to the member page tagged "ad_button".
     */
    override fun onClose() {
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
        } else {
            JumpRouter.openMember(this@CollectionDetailActivity, "ad_button")
        }
    }

    override fun onUserClicked(author: UserBean?) {
        author?.uid?.let {
            JumpRouter.openUserDetail(this@CollectionDetailActivity, it.toString())
        }
    }

    /**
     * Users with a bound phone are left where they are; others open the member page tagged
     * "badge_button".
     */
    override fun onCrownClick() {
        if (UserSessionUtil.isBindPhone()) {
            return
        }
        JumpRouter.openMember(this@CollectionDetailActivity, "badge_button")
    }

    /**
     * This and the following click handlers ignore a null bean or a null id and otherwise open the
     * matching detail screen with the id as a string.
     */
    override fun onReferenceClicked(bean: ReferenceBean?) {
        if (bean == null) return
        bean.id?.let {
            JumpRouter.openReferenceDetail(this@CollectionDetailActivity, it.toString(), bean)
        }

    }

    override fun onTagClick(bean: TagBean?) {
        if (bean == null) return
        bean.id?.let {
            JumpRouter.openTagDetail(this@CollectionDetailActivity, it.toString(), bean)
        }
    }

    override fun onAuthorClicked(bean: AuthorBean?) {
        if (bean == null) return
        bean.id?.let {
            JumpRouter.openAuthorDetail(this@CollectionDetailActivity, it.toString(), bean)
        }
    }

    override fun onUserClick(userId: Long?) {
        if (userId == null) return
        JumpRouter.openUserDetail(this@CollectionDetailActivity, userId.toString())
    }

    /**
     * Handles a sentence row's action buttons by type code. 0 toggles favourite, 1 opens the
     * sentence detail, 2 opens the collection chooser, and 3 shares; any other code does nothing.
     * Codes 0 to 2 first require a valid session.
     */
    override fun onHandle(bean: SentenceBean?, type: Int) {
        if (bean == null) return
        when (type) {
            0 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this@CollectionDetailActivity)
                    return
                }
                // The list is not changed here. Success and failure both post SENTENCE_HANDLE_MSG,
                // and this activity's own onEvent applies or reverts the favourite state on the
                // matching row. Success also marks the user's own page for refresh.
                favouriteViewModel.toggleFavourite(bean.uuid, "sentence", object : ApiCallback<FavouriteBean> {
                    override fun onFailure(ex: ApiException) {
                        EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, bean.getFavouriteHandleMsg(false)))
                    }

                    override fun onSuccess(t: FavouriteBean) {
                        GlobalData.getInstanceLazy().needRefreshMine = true
                        EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, bean.getFavouriteHandleMsg(true)))
                    }
                })
                // Reads isFavourite right after the request is started, so it sees the bean's
                // state at that moment, not the server result.
                if (bean.isFavourite == true) {
                    JumpRouter.showMarkDialogIfNeeded(this@CollectionDetailActivity, true)
                }
            }
            1 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this@CollectionDetailActivity)
                    return
                }
                JumpRouter.openSentenceDetail(this@CollectionDetailActivity, bean.uuid, bean)
            }
            2 -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this@CollectionDetailActivity)
                    return
                }
                // A null uuid is passed as "" and a null collect state as not collected.
                JumpRouter.showCollectionChooser(supportFragmentManager, "sentence", bean.uuid ?: "", bean.isCollected ?: false)
            }
            3 -> {
                JumpRouter.shareSentence(this@CollectionDetailActivity, bean)
            }
        }
    }

    /**
     * Sentence overflow menu. Editable sentences get edit, copy, errata and delete; others get
     * report, copy and errata. The chosen item is matched by its label text.
     */
    override fun onMoreClick(bean: SentenceBean?) {
        if (bean == null) return
        val array = if (bean.isEditable == true) {
            arrayOf(StringUtils.getString(R.string.edit), StringUtils.getString(R.string.copy), StringUtils.getString(R.string.errata), StringUtils.getString(R.string.delete))
        } else {
            arrayOf(StringUtils.getString(R.string.report), StringUtils.getString(R.string.copy), StringUtils.getString(R.string.errata))
        }
        if (isFinishing) return
        val actionSheetDialog = ActionSheetDialog(this@CollectionDetailActivity, array)
        actionSheetDialog.setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(which: String, index: Int) {
                if (which == StringUtils.getString(R.string.edit)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@CollectionDetailActivity)
                        return
                    }
                    if (ConfigUtil.getInstance().config?.forbiddenPublish == true) {
                        ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenPublishTips!!)
                        return
                    }
                    if (ReviewPromptState.isBindRequired()) {
                        JumpRouter.showBindDialog(this@CollectionDetailActivity)
                        return
                    }
                    JumpRouter.openSentenceAddWith(this@CollectionDetailActivity, bean)
                } else if (which == StringUtils.getString(R.string.copy)) {
                    // An empty copy text shows the failure toast instead of writing to the
                    // clipboard.
                    val copyText = bean.copyText
                    if (copyText.isNotEmpty()) {
                        AppUtils.copyToClipboard(this@CollectionDetailActivity, "sentence", copyText)
                        ToastUtils.showShort(R.string.copy_success)
                    } else {
                        ToastUtils.showShort(R.string.copy_fail)
                    }
                } else if (which == StringUtils.getString(R.string.errata)) {
                    JumpRouter.openErrataRecords(this@CollectionDetailActivity, "sentence", bean.uuid)
                } else if (which == StringUtils.getString(R.string.delete)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@CollectionDetailActivity)
                        return
                    }
                    if (isFinishing) return
                    val alertViewDialog = AlertViewDialog(
                        this@CollectionDetailActivity,
                        getString(R.string.tips),
                        getString(R.string.sentence_delete_tips),
                        getString(R.string.cancel),
                        getString(R.string.confirm))
                    alertViewDialog.setListener(object : AlertViewDialog.AlertViewListener {
                        override fun onConfirm() {
                            showProgress(R.string.deleting)
                            // On success the row is not removed directly: the posted delete
                            // message reaches handleSentenceMessage, which removes it.
                            sentenceViewModel.delete(bean.uuid, object : ApiCallback<BlankBean> {
                                override fun onFailure(ex: ApiException) {
                                    dismissProgress()
                                }

                                override fun onSuccess(t: BlankBean) {
                                    dismissProgress()
                                    GlobalData.getInstanceLazy().needRefreshMine = true
                                    EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, bean.deleteHandleMsg))
                                    ToastUtils.showShort(R.string.delete_sentence_success)
                                }
                            })
                        }
                    })
                    alertViewDialog.show()
                } else if (which == StringUtils.getString(R.string.report)) {
                    if (!UserSessionUtil.isSessionValid()) {
                        JumpRouter.openLogin(this@CollectionDetailActivity)
                        return
                    }
                    // Local guard so that at most one reason dialog opens for this selection, even
                    // if onSuccess runs more than once.
                    var reasonDialogShown = false
                    showProgress(R.string.loading)
                    reportViewModel.fetchReportReasons("sentence", object : ApiCallback<Response<String>> {
                        override fun onFailure(ex: ApiException) {
                            dismissProgress()
                        }

                        override fun onSuccess(t: Response<String>) {
                            dismissProgress()
                            // The dialog is skipped when the server returns no reasons or the
                            // activity is finishing; the progress dialog is dismissed either way.
                            if (!reasonDialogShown && !t.data.isNullOrEmpty() && !isFinishing) {
                                reasonDialogShown = true
                                val reasonDialog = ReportReasonDialog(this@CollectionDetailActivity, t.data!!.toTypedArray())
                                reasonDialog.setListener(object : ReportReasonDialog.ReportReasonListener {
                                    override fun onReasonSelected(which: String, index: Int) {
                                        // Choosing the cancel entry sends nothing; any other label
                                        // is sent as the report reason.
                                        if (which == StringUtils.getString(R.string.report_cancel)) {
                                            return
                                        }
                                        showProgress(R.string.reporting)
                                        reportViewModel.report("sentence", which, bean.uuid, object : ApiCallback<BlankBean> {
                                            override fun onFailure(ex: ApiException) {
                                                dismissProgress()
                                            }

                                            override fun onSuccess(t: BlankBean) {
                                                dismissProgress()
                                                // A toast is shown only if the server returned a
                                                // non-empty message.
                                                if (!t.message.isNullOrEmpty()) {
                                                    ToastUtils.showShort(t.message!!)
                                                }
                                            }
                                        })
                                    }

                                    override fun onCancel() {}

                                })
                                reasonDialog.show()
                            }
                        }
                    })
                }
            }
        })
        actionSheetDialog.show()
    }

    override fun onPostClick(bean: PostBean?) {
        if (bean == null) return
        bean.id?.let {
            JumpRouter.openPostDetail(this@CollectionDetailActivity, it.toString(), bean)
        }
    }

    override fun onItemClick(bean: CommentBean?) {
        if (bean == null) return
        bean.id?.let {
            JumpRouter.openCommentDetail(this@CollectionDetailActivity, it.toString())
        }
    }

    /**
     * Requires a uuid because the detail screen is opened by uuid.
     */
    override fun onSentenceClicked(bean: SentenceBean?) {
        if (bean?.uuid == null) return
        JumpRouter.openSentenceDetail(this@CollectionDetailActivity, bean.uuid, bean)
    }

    override fun onFavouriteClick(bean: CommentBean?) {

    }

    override fun onItemClick(bean: PoemBean?) {
        if (bean == null) return
        bean.id?.let {
            JumpRouter.openPoemDetail(this@CollectionDetailActivity, it.toString(), bean)
        }
    }

    override fun onItemClick(bean: BuzzwordBean?) {
        if (bean == null) return
        bean.id?.let {
            JumpRouter.openBuzzwordDetail(this@CollectionDetailActivity, it.toString(), bean)
        }
    }

    /**
     * Copies the header view's height onto the bean, then shows the bean's name as the action bar
     * title and gives the bean to the header view. A null bean leaves an empty title.
     */
    private fun updateHeader() {
        collectionBean?.headerHeight = headerView.headerHeight
        val title = collectionBean?.name ?: ""
        titleTextView.text = title
        headerView.setCollectionBean(collectionBean)
    }

    /**
     * Skips repeated calls with the same state. fillAfter keeps the end position after the 250 ms
     * animation. With visible true the title slides from 0 to moveDistance; with false it slides
     * from moveDistance back to 0.
     */
    private fun setTitleVisible(visible: Boolean) {
        if (titleVisible == visible) return
        titleVisible = visible
        // 44 dp converted to pixels and negated, so at a density of 3 it is -132 px, an upward
        // shift.
        val moveDistance = (-SizeUtils.dp2px(44.0f)).toFloat()
        val animation =
            TranslateAnimation(0.0f, 0.0f, (if (visible) 0.0f else moveDistance), (if (!visible) 0.0f else moveDistance))
        animation.also {
            it.duration = 250
            it.repeatCount = 0
            it.fillAfter = true
        }
        titleTextView.startAnimation(animation)
    }

    private fun finishActivity() {
        finish()
    }

    /**
     * Sets the footer state, then redraws the whole list. loadMore true starts the load-more
     * footer. Otherwise the footer is stopped when the view model reports no more pages, and
     * paused so it can load again when it reports more.
     */
    private fun updateListView(loadMore: Boolean) {
        if (loadMore) {
            refreshLayout.startLoadMore()
        } else if (!collectionViewModel.hasMore) {
            refreshLayout.stopLoadMore()
        } else {
            refreshLayout.pauseLoadMore()
        }
        multiTypeAdapter?.setItems(totalItems)
        multiTypeAdapter?.notifyDataSetChanged()
    }

    /**
     * A refresh empties the list and puts collectionBean back at index 0. A later page is appended
     * after the existing rows. Null or empty data adds nothing but still redraws and updates the
     * footer.
     */
    private fun updateItems(refresh: Boolean, data: List<Any>?) {
        if (refresh) {
            totalItems.clear()
            collectionBean?.let {
                totalItems.add(it)
            }
        }
        if (!data.isNullOrEmpty()) {
            totalItems.addAll(data)
        }
        updateListView(false)
    }

    /**
     * Picks the request by category. refresh true asks the view model for the first page, and
     * false asks for the next. A refresh hides the more button and shows the action bar spinner
     * until onDataLoaded runs.
     */
    fun loadData(refresh: Boolean) {
        if (refresh) {
            moreButton?.visibility = View.GONE
            refreshProgress.visibility = View.VISIBLE
        }
        // Without a collection the requests use id 0.
        val id = collectionBean?.id ?: 0L
        // A category outside these five starts no request, so onDataLoaded is not called and the
        // spinner shown above stays visible.
        when (category) {
            "sentence" -> {
                collectionViewModel.loadSentences(id, refresh, object : ApiCallback<Response<SentenceBean>> {
                    override fun onSuccess(t: Response<SentenceBean>) {
                        onDataLoaded(true, refresh, t.data)
                    }

                    override fun onFailure(ex: ApiException) {
                        onDataLoaded(false, refresh, null)
                    }
                })
            }
            "comment" -> {
                collectionViewModel.loadComments(id, refresh, object : ApiCallback<Response<CommentBean>> {
                    override fun onFailure(ex: ApiException) {
                        onDataLoaded(false, refresh, null)
                    }

                    override fun onSuccess(t: Response<CommentBean>) {
                        onDataLoaded(true, refresh, t.data)
                    }
                })
            }
            "post" -> {
                collectionViewModel.loadPosts(id, refresh, object : ApiCallback<Response<PostBean>> {
                    override fun onFailure(ex: ApiException) {
                        onDataLoaded(false, refresh, null)
                    }

                    override fun onSuccess(t: Response<PostBean>) {
                        onDataLoaded(true, refresh, t.data)
                    }
                })
            }
            "poem" -> {
                collectionViewModel.loadPoems(id, refresh, object : ApiCallback<Response<PoemBean>> {
                    override fun onFailure(ex: ApiException) {
                        onDataLoaded(false, refresh, null)
                    }

                    override fun onSuccess(t: Response<PoemBean>) {
                        onDataLoaded(true, refresh, t.data)
                    }
                })
            }
            "buzzword" -> {
                collectionViewModel.loadBuzzwords(id, refresh, object : ApiCallback<Response<BuzzwordBean>> {
                    override fun onFailure(ex: ApiException) {
                        onDataLoaded(false, refresh, null)
                    }

                    override fun onSuccess(t: Response<BuzzwordBean>) {
                        onDataLoaded(true, refresh, t.data)
                    }
                })
            }
        }
    }

    /**
     * Shared end point of every load. It always dismisses the progress dialog, settles the refresh
     * header and restores the more button and spinner. Success merges the data through
     * updateItems; failure keeps the current rows and calls updateListView(true), which starts the
     * load-more footer.
     */
    private fun onDataLoaded(isSuccess: Boolean, refresh: Boolean, data: List<Any>?) {
        dismissProgress()
        refreshLayout.refreshIfIdle()
        if (isSuccess) {
            updateItems(refresh, data)
            moreButton?.visibility = View.VISIBLE
            refreshProgress.visibility = View.GONE
        } else {
            updateListView(true)
            moreButton?.visibility = View.VISIBLE
            refreshProgress.visibility = View.GONE
        }
    }

    /**
     * Ads keyed by adPosition are released in both ad managers after the base teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        CSJManager.getInstance().clearAds(adPosition)
        GDTManager.getInstance().releaseAds(adPosition)
    }

    /**
     * Runs on the main thread. A login or logout reloads from the first page. Sentence messages
     * apply only in the sentence category, the only one whose rows are SentenceBean.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG -> {
                loadData(true)
            }
            MessageType.SENTENCE_HANDLE_MSG -> {
                if (category == "sentence") {
                    handleSentenceMessage(event.data)
                }
            }
            else -> {}
        }
    }

    /**
     * Applies a change posted for a sentence. The map needs "uuid" and "type"; "success" defaults
     * to false when absent. Messages for a uuid not in totalItems are ignored. Each branch redraws
     * only when the row actually changes, so a repeated message causes no extra redraw.
     */
    private fun handleSentenceMessage(map: HashMap<String, String>?) {
        if (map == null) return
        if (!map.containsKey("uuid")) return
        val uuid = map["uuid"]
        if (!map.containsKey("type")) return
        val type = map["type"]
        // toBoolean is true only for the text "true", in any letter case; any other value counts
        // as failure.
        val isSuccess = if (map.containsKey("success")) map["success"]!!.toBoolean() else false
        val sentence = SentenceBean.findByUuid(totalItems, uuid!!)
        if (sentence != null) {
            when (type) {
                "not_favourite" -> {
                    if (isSuccess) {
                        if (sentence.isFavourite == true) {
                            sentence.favouriteStateChanged(false)
                            multiTypeAdapter?.notifyDataSetChanged()
                        }
                    } else {
                        if (sentence.isFavourite != true) {
                            sentence.favouriteStateChanged(true)
                            multiTypeAdapter?.notifyDataSetChanged()
                        }
                    }
                }
                "favourite" -> {
                    if (isSuccess) {
                        if (sentence.isFavourite != true) {
                            sentence.favouriteStateChanged(true)
                            multiTypeAdapter?.notifyDataSetChanged()
                        }
                    } else {
                        if (sentence.isFavourite == true) {
                            sentence.favouriteStateChanged(false)
                            multiTypeAdapter?.notifyDataSetChanged()
                        }
                    }
                }
                "delete" -> {
                    // Removes the row by equality and redraws through updateListView, which also
                    // resets the footer state.
                    totalItems.remove(sentence)
                    updateListView(false)
                }
                "edit" -> {
                    if (map.containsKey("data")) {
                        // The edited sentence arrives as JSON under "data". Its tags are taken
                        // from the current row before it replaces every list element equal to that
                        // row; unparsable input leaves the list as it is.
                        val bean = Gson().fromJson<SentenceBean>(map["data"], SentenceBean::class.java)
                        if (bean != null) {
                            bean.tags = sentence.tags
                            Collections.replaceAll(totalItems, sentence, bean)
                            multiTypeAdapter?.notifyDataSetChanged()
                        }
                    }
                }
                "collect" -> {
                    // Only a successful collect with an "is_collected" value changes the row; a
                    // missing or non-"true" value sets it to not collected.
                    if (isSuccess) {
                        if (map.containsKey("is_collected")) {
                            sentence.isCollected = map["is_collected"].toBoolean()
                            multiTypeAdapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * Resumes this screen's ads under the same adPosition key that onDestroy releases.
     */
    override fun onResume() {
        super.onResume()
        GDTManager.getInstance().resumeAds(adPosition)
    }
}
