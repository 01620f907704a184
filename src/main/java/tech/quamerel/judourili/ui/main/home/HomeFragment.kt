/*
 * Shows a horizontally paged calendar of daily sentences, one screen-wide page per day, with a
 * shared ad page at index 1 when the user has no bound phone. onCreateView may seed the sentence
 * list from a cached first sentence; onViewCreated then runs setupAdapter, which starts a network
 * load and rebuilds the page list (today, generated past dates, optional ad) in refreshHomeItems.
 * Scroll callbacks go through updatePageOffset, which works out the page from the scroll offset
 * and slides the content of the two visible holders. Once a page settles it updates selectedBean,
 * the share/favourite/comment buttons and the host HomeView. Favourite taps change the state at
 * once and are corrected later through EventBus handle messages read in onSentenceHandleMessage.
 */
package tech.quamerel.judourili.ui.main.home

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.umeng.analytics.MobclickAgent
import javax.inject.Inject
import kotlin.math.ceil
import kotlin.math.floor
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.BasePopDialogBean
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.HomeBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.BasePopDialog
import tech.quamerel.judourili.ui.guide.GuideComponent
import tech.quamerel.judourili.ui.main.HomeView
import tech.quamerel.judourili.ui.main.MainBaseFragment
import tech.quamerel.judourili.util.ADUploadUtil
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.HomeDateUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel

/**
 * Acts as the refresh listener of the HorizontalRefreshLayout and as the click listener of both
 * item binders; setupAdapter passes `this` to each binder.
 */
class HomeFragment : MainBaseFragment(), HorizontalRefreshLayout.RefreshListener, HomeCalendarBinder.SentenceClickListener, HomeADBinder.ADClickListener {

    // VM
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Lazy, so viewModelFactory must be injected before the first access, which happens in
     * onCreateView when a cached sentence exists, or otherwise in setupAdapter.
     */
    private val sentenceViewModel by lazy { ViewModelProvider(this, viewModelFactory)[SentenceViewModel::class.java] }
    private val favouriteViewModel by lazy { ViewModelProvider(this, viewModelFactory)[FavouriteViewModel::class.java] }
    // View
    private var adapter: MultiTypeAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var refreshLayout: HorizontalRefreshLayout? = null
    private var titleImage: ImageView? = null
    private var refreshText: TextView? = null
    private var handleContainer: ConstraintLayout? = null
    private var shareView: HomeHandleItemView? = null
    private var favouriteView: HomeHandleItemView? = null
    private var commentView: HomeHandleItemView? = null
    private var adInfoImage: ImageView? = null
    private var mainCallback: HomeView? = null
    // data
    private var homeItems: ArrayList<HomeBean>? = null
    /**
     * Typed as Any, but refreshHomeItems casts every element to SentenceBean and pairs element i
     * with homeItems[i].
     */
    private var sentences: ArrayList<Any>? = null
    /**
     * One HomeBean with isAD set, reused across rebuilds; refreshHomeItems inserts it at index 1,
     * and a non-null value also gates the exposure upload when scrolling stops.
     */
    private var adItem: HomeBean? = null
    /**
     * Holder at the ceiling page index during a swipe; previousHolder is the one at the floor
     * index, one position earlier.
     */
    private var currentHolder: HomeViewHolder? = null
    private var previousHolder: HomeViewHolder? = null
    /**
     * loadSentences dereferences this with !! when it succeeds, so reloadHomeItems must have set
     * it before that callback runs.
     */
    private var todayBean: HomeBean? = null
    private var selectedBean: HomeBean? = null
    /**
     * Stops onInitData from starting a second random-sentence request while one is in flight;
     * every branch that ends a request resets it.
     */
    private var loading: Boolean = false
    private var itemWidthPx: Int? = null    // content translation distance (120sp) in px
    /**
     * Sum of the ceiling and floor page indices: a settled page n gives 2n and a swipe between n
     * and n+1 gives 2n+1. Each page and each gap between pages therefore has its own key, and a
     * change means the cached holders must be looked up again.
     */
    private var lastPageKey: Int = 0
    /**
     * Together with selectedMonth and selectedDay, this holds the date whose page asked for a
     * random sentence; a zero in any field makes findBeanByDate return null.
     */
    private var selectedYear: Int = 0
    private var selectedMonth: Int = 0
    private var selectedDay: Int = 0
    /**
     * Tells whether the ad info icon or the handle buttons are showing, so refreshHandleButtons
     * fades only when the page type changes.
     */
    private var adShowing: Boolean = false

    /**
     * Looks only at adapter position 1, where refreshHomeItems puts the ad; the as? cast yields
     * null when that slot holds a calendar page or is not laid out, and then nothing is uploaded.
     */
    private fun uploadAdExposure() {
        val view = recyclerView ?: return
        val holder = view.findViewHolderForAdapterPosition(1) as? HomeADBinder.ViewHolder ?: return
        ADUploadUtil.checkExposure(holder.itemView, view)
    }

    /**
     * A fade-in first sets alpha to 0 and makes the view VISIBLE so the animation starts from
     * transparent. A fade-out without a listener leaves the view VISIBLE at alpha 0. With delay
     * set, FadeAnimatorListener hides a view with GONE when the animation ends.
     */
    private fun fadeView(view: View?, visible: Boolean, delay: Boolean) {
        if (view == null) return
        if (visible) {
            view.alpha = 0F
            view.visibility = View.VISIBLE
        }
        val animator = ObjectAnimator.ofFloat(view, "alpha", if (visible) 0F else 1F, if (visible) 1F else 0F)
        if (delay) {
            animator.addListener(FadeAnimatorListener(visible))
        }
        animator.duration = 250
        animator.start()
    }

    /**
     * Picks the cover by screen height divided by width. For example, 1920x1080 gives about 1.78
     * and takes the second cover, while 2340x1080 gives about 2.17 and falls through to the last
     * one.
     */
    private fun createDefaultAd(): ADBean {
        val adBean = ADBean()
        adBean.content = StringUtils.getString(R.string.home_default_ad_content)
        val screenDisplayRate = GlobalData.instance.screenHeight.toFloat() / GlobalData.instance.screenWidth.toFloat()
        when {
            screenDisplayRate < 1.7F -> adBean.cover = "http://media.example/storage/39si7fjlmwi8jop8xbjltppew6i5"
            screenDisplayRate < 2.0F -> adBean.cover = "http://media.example/storage/kjldyx5eepnwg1bpad9381waxfwg"
            else -> adBean.cover = "http://media.example/storage/5vn0kyjzz46ekpk9h98mmkn1s5y8"
        }
        return adBean
    }

    /**
     * The list is created on first use and kept, so the adapter and all later edits share one
     * instance.
     */
    private fun ensureHomeItems(): ArrayList<HomeBean> {
        var items = homeItems
        if (items == null) {
            items = ArrayList()
            homeItems = items
        }
        return items
    }

    private fun ensureSentences(): ArrayList<Any> {
        var sentences = sentences
        if (sentences == null) {
            sentences = ArrayList()
            this.sentences = sentences
        }
        return sentences
    }

    /**
     * isAD is set only when the item is first created; later calls return the same object and
     * change only its adBean.
     */
    private fun ensureAdItem(): HomeBean {
        var adItem = adItem
        if (adItem == null) {
            adItem = HomeBean()
            this.adItem = adItem
            this.adItem!!.isAD = true
        }
        return adItem
    }

    /**
     * The HomeBean class is registered once with two binders, and HomeBinderSelector picks between
     * them per item. The sync reloadHomeItems shows today (plus any cached sentence) at once;
     * loadSentences rebuilds the list again when its request succeeds.
     */
    private fun setupAdapter() {
        val multiTypeAdapter = MultiTypeAdapter()
        this.adapter = multiTypeAdapter
        multiTypeAdapter.register(HomeBean::class.java).to(HomeCalendarBinder(this), HomeADBinder(this)).withClassLinker(HomeBinderSelector)
        multiTypeAdapter.setItems(ensureHomeItems())
        recyclerView!!.adapter = multiTypeAdapter
        // Converts 120sp to pixels with rounding; for example, with a scaledDensity of 3.0 this
        // gives 360.5 and truncates to 360. updateHolderOffsets reads the result with !!, so this
        // must run before the first scroll callback.
        val pxWidth = (120 * Resources.getSystem().displayMetrics.scaledDensity + 0.5F).toInt()
        itemWidthPx = pxWidth
        loadSentences()
        reloadHomeItems()
    }

    /**
     * Buttons are matched by identity. Favourite and comment send users without a valid session to
     * login. Every action needs a sentence on the selected page and otherwise does nothing.
     */
    private fun handleClick(view: View) {
        if (view === shareView) {
            val sentenceBean = selectedBean?.sentence ?: return
            JumpRouter.shareSentence(requireActivity(), sentenceBean)
        } else if (view === favouriteView) {
            if (!UserSessionUtil.isSessionValid()) {
                JumpRouter.openLogin(requireActivity())
                return
            }
            val sentenceBean2 = selectedBean?.sentence ?: return
            val favouriteFlag = sentenceBean2.isFavourite
            // A null isFavourite counts as not favourited, so the target becomes true. The new
            // state is applied and drawn before the request is sent, and FavouriteCallback later
            // posts the outcome.
            val targetState = if (favouriteFlag == true) false else true
            sentenceBean2.favouriteStateChanged(targetState)
            refreshHandleButtons()
            favouriteViewModel.toggleFavourite(sentenceBean2.uuid, "sentence", FavouriteCallback(sentenceBean2))
            val itemFavoured = sentenceBean2.isFavourite
            if (itemFavoured == true) {
                JumpRouter.showMarkDialogIfNeeded(requireActivity(), true)
            }
        } else if (view === commentView) {
            if (!UserSessionUtil.isSessionValid()) {
                JumpRouter.openLogin(requireActivity())
                return
            }
            val sentenceBean3 = selectedBean?.sentence ?: return
            JumpRouter.openSentenceDetail(requireActivity(), sentenceBean3.uuid, sentenceBean3)
        }
    }

    /**
     * The 200px bias selects the next page once it is within 200px of settling. For example, with
     * a width of 1080 and an offset of 900, (900+200)/1080 floors to 1. An index past the end
     * leaves the selection unchanged.
     */
    private fun updateSelectedBean() {
        val recyclerView = recyclerView ?: return
        val width = recyclerView.computeHorizontalScrollOffset()
        val unit = ScreenUtils.getScreenWidth().toDouble()
        val index = floor((width.toDouble() + 200.0) / unit).toInt()
        val items = ensureHomeItems()
        if (index < items.size) {
            selectedBean = items[index]
            refreshHandleButtons()
            val bean = selectedBean
            mainCallback?.setHomeData(bean)
        }
    }

    /**
     * Clears the list down to a fresh today page, then lets refreshHomeItems add the dates,
     * sentences and ad from the current sentences list.
     */
    private fun reloadHomeItems() {
        ensureHomeItems().clear()
        val homeDateUtil = HomeDateUtil.getInstance()
        val todayBean = HomeBean(homeDateUtil.year, homeDateUtil.month, homeDateUtil.day, homeDateUtil.weekDay)
        this.todayBean = todayBean
        ensureHomeItems().add(todayBean)
        refreshHomeItems()
    }

    /**
     * Turns the pixel offset into a fractional page: 1620px on a 1080px screen gives 1.5, so
     * ceiling 2 and floor 1, key 3, and holders at positions 2 and 1 slide by the fraction 0.5.
     * When the offset is a whole number of pages, ceiling equals floor, so offsets are cleared and
     * the scroll edges and selection are updated.
     */
    private fun updatePageOffset() {
        val recyclerView = recyclerView ?: return
        val totalOffset = recyclerView.computeHorizontalScrollOffset().toFloat()
        val unit = ScreenUtils.getAppScreenWidth().toFloat()
        val pageOffset = totalOffset / unit
        val currentIndex = ceil(pageOffset).toInt()
        val prevIndex = floor(pageOffset).toInt()
        val indexSum = currentIndex + prevIndex
        if (lastPageKey != indexSum) {
            lastPageKey = indexSum
            resetHolderOffsets()
            updateViewHolders(currentIndex)
        }
        if (currentIndex == prevIndex) {
            resetHolderOffsets()
            updateScrollEnabled(prevIndex)
            updateSelectedBean()
        } else {
            updateHolderOffsets(pageOffset - prevIndex)
        }
    }

    private fun resetHolderOffsets() {
        previousHolder?.translateContent(0)
        currentHolder?.translateContent(0)
    }

    /**
     * Caches the holders at the target position and the one before it; either can be null when
     * that position is not laid out.
     */
    private fun updateViewHolders(currentPosition: Int) {
        val recyclerView = recyclerView ?: return
        currentHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition) as HomeViewHolder?
        previousHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition - 1) as HomeViewHolder?
    }

    /**
     * The previous page moves right by fraction × itemWidthPx, and the current page starts
     * itemWidthPx to the left and closes in. With a width of 360 and a fraction of 0.5, the
     * previous page moves by 180 and the current one by −180; at a fraction of 0 the current page
     * sits at −360.
     */
    private fun updateHolderOffsets(offset: Float) {
        val prevOffset = (offset * itemWidthPx!!.toFloat()).toInt()
        previousHolder?.translateContent(prevOffset)
        currentHolder?.translateContent(prevOffset - itemWidthPx!!.toInt())
    }

    /**
     * Only the first page allows canScrollRight and only the last page allows canScrollLeft; a
     * single-page list sets both.
     */
    private fun updateScrollEnabled(pageIndex: Int) {
        refreshLayout?.canScrollRight = pageIndex == 0
        refreshLayout?.canScrollLeft = pageIndex == ensureHomeItems().size - 1
    }

    /**
     * Requires all three date fields to be non-zero and returns the first page that matches on
     * day, month and year.
     */
    private fun findBeanByDate(): HomeBean? {
        if (selectedYear == 0 || selectedMonth == 0 || selectedDay == 0) {
            return null
        }
        for (bean in ensureHomeItems()) {
            if (bean.day == selectedDay && bean.month == selectedMonth && bean.year == selectedYear) {
                return bean
            }
        }
        return null
    }

    /**
     * Skips the ad page and returns the first matching sentence; an empty uuid never matches.
     */
    private fun findSentenceByUuid(uuid: String): SentenceBean? {
        if (uuid.isEmpty()) return null
        val items = ensureHomeItems()
        val matched = items.firstOrNull { bean ->
            val sentence = bean.sentence
            !bean.isAD && sentence != null && sentence.uuid == uuid
        }
        return matched?.sentence
    }

    /**
     * Both callbacks clear loading and ask the host to reload. On success the random sentence
     * replaces the sentence of the page for the stored date; if that date's page is no longer in
     * the list, the result is dropped.
     */
    private fun loadSelectedSentence() {
        sentenceViewModel.loadRandomSentence(object : ApiCallback<SentenceBean> {
            override fun onFailure(apiException: ApiException) {
                loading = false
                getMainCallback()?.reloadData()
            }

            override fun onSuccess(any: SentenceBean) {
                loading = false
                val callback = getMainCallback()
                callback?.reloadData()
                val bean = findBeanByDate()
                if (bean != null) {
                    bean.sentence = any
                    adapter?.setItems(ensureHomeItems())
                    adapter?.notifyDataSetChanged()
                    updateSelectedBean()
                }
            }
        })
    }

    /**
     * Handles three cases: an ad page, a page with a sentence (icons and counts from the
     * sentence), or no page or no sentence (default icons, empty counts). Because adShowing starts
     * false, the first call on a non-ad page runs no fade.
     */
    private fun refreshHandleButtons() {
        val bean = selectedBean
        val sentence = bean?.sentence
        val adFlag: Boolean
        if (bean != null && bean.isAD) {
            adFlag = true
        } else {
            adFlag = false
            if (bean != null && sentence != null) {
                val favoured = sentence.isFavourite
                if (favoured == true) {
                    favouriteView?.setIcon(R.drawable.ic_handle_favourite_selected)
                } else {
                    favouriteView?.setIcon(R.drawable.ic_handle_favourite)
                }
                favouriteView?.setText(sentence.favouriteCountString)
                commentView?.setText(sentence.commentCountString)
            } else {
                shareView?.setIcon(R.drawable.ic_handle_share)
                commentView?.setIcon(R.drawable.ic_handle_comment)
                favouriteView?.setIcon(R.drawable.ic_handle_favourite)
                commentView?.setText("")
                favouriteView?.setText("")
            }
        }
        if (adShowing != adFlag) {
            adShowing = adFlag
            if (adFlag) {
                fadeView(handleContainer, false, false)
                fadeView(adInfoImage, true, true)
            } else {
                fadeView(handleContainer, true, false)
                fadeView(adInfoImage, false, true)
            }
        }
    }

    /**
     * Expects homeItems to hold only the today page. With n sentences it adds n−1 generated dates,
     * so page i gets sentence i. The ad is inserted only after that pairing, so it does not shift
     * it. For example, 3 sentences give today, ad, date1, date2. It returns early without an
     * adapter, which defers the cached sentence from onCreateView until setupAdapter runs.
     */
    private fun refreshHomeItems() {
        if (adapter == null) return
        if (ensureSentences().size > 1) {
            val homeDateUtil = HomeDateUtil.getInstance()
            // Relies on buildDates returning at least size−1 dates; otherwise the indexed
            // assignment below runs past the end of homeItems.
            val generatedDates = HomeDateUtil.buildDates(ensureSentences().size - 1, homeDateUtil.year, homeDateUtil.month, homeDateUtil.day, homeDateUtil.weekDay)
            ensureHomeItems().addAll(generatedDates)
        }
        for (index in ensureSentences().indices) {
            val sentenceData = ensureSentences()[index] as SentenceBean
            ensureHomeItems()[index].sentence = sentenceData
        }
        // The ad page is added only when isBindPhone() returns false. It uses the first ad the
        // host has cached, or a default ad when there is none.
        val userValid = UserSessionUtil.isBindPhone()
        if (!userValid) {
            val adList = mainCallback?.getCachedAdList()
            ensureAdItem().adBean = if (!adList.isNullOrEmpty()) adList[0] else createDefaultAd()
            ensureHomeItems().add(1, ensureAdItem())
        }
        adapter!!.setItems(ensureHomeItems())
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Success replaces the sentences (an empty response leaves none), saves the first uuid and
     * rebuilds the pages from todayBean. Failure only stops the refresh animation and keeps the
     * current pages.
     */
    private fun loadSentences() {
        val viewModel = sentenceViewModel
        viewModel.fetchDailySentences(object : ApiCallback<Response<SentenceBean>> {
            override fun onFailure(apiException: ApiException) {
                refreshLayout?.finishRefresh()
            }

            override fun onSuccess(any: Response<SentenceBean>) {
                ensureSentences().clear()
                val dataList = any.data
                if (dataList != null && dataList.isNotEmpty()) {
                    ensureSentences().addAll(dataList)
                    SPUtil.getInstance().todaySentenceUUID = dataList[0].uuid
                }
                ensureHomeItems().clear()
                ensureHomeItems().add(todayBean!!)
                refreshHomeItems()
                refreshLayout?.finishRefresh()
                // The scroll edges use the plain floor of the offset, while updateSelectedBean
                // uses its 200px-biased index.
                val unit = ScreenUtils.getAppScreenWidth().toDouble()
                val recyclerView = recyclerView
                val scrollOffset = (recyclerView?.computeHorizontalScrollOffset() ?: 0).toFloat()
                val scrollIndex = floor(scrollOffset / unit).toInt()
                updateScrollEnabled(scrollIndex)
                updateSelectedBean()
            }
        })
    }

    /**
     * Does not change the sentence itself. It posts a SENTENCE_HANDLE_MSG event carrying the
     * payload from getFavouriteHandleMsg with the success flag, and on success it also sets
     * needRefreshMine.
     */
    private inner class FavouriteCallback(private val sentence: SentenceBean) : ApiCallback<FavouriteBean> {

        override fun onFailure(apiException: ApiException) {
            val beanFavourite = sentence.getFavouriteHandleMsg(false)
            EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, beanFavourite))
        }

        override fun onSuccess(any: FavouriteBean) {
            GlobalData.instance.needRefreshMine = true
            val beanFavourite = sentence.getFavouriteHandleMsg(true)
            EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, beanFavourite))
        }
    }

    /**
     * Must name only the two binders registered in setupAdapter; isAD alone decides which one
     * draws an item.
     */
    private object HomeBinderSelector : ClassLinker<HomeBean> {
        override fun index(postion: Int, item: HomeBean): Class<out ItemViewBinder<HomeBean, *>> {
            return if (item.isAD) HomeADBinder::class.java else HomeCalendarBinder::class.java
        }
    }

    /**
     * Guide spec shown over the host's first page view. Dismissing it records that it was shown
     * and clears GuideComponent.isTipsVisible so another tip can appear.
     */
    private class HomeGuideStep : GuideComponent.GuideSpec() {
        override fun getTargetCorner(): Int = 2
        override fun getOverlayColor(): Int = 16
        override fun getImageResource(): Int = R.drawable.ic_guide_home_random
        override fun getTipsWidth(): Int = SizeUtils.dp2px(236F)
        override fun getTipsHeight(): Int = SizeUtils.dp2px(116F)
        override fun getTargetRadius(): Int = SizeUtils.dp2px(20F)

        override fun onDismissed() {
            SPUtil.getInstance().isHomeRandomGuideShowed = true
            GuideComponent.isTipsVisible = false
        }

        override fun getTopMargin(targetWidth: Int, targetHeight: Int): Int = SizeUtils.dp2px(38F)
        /**
         * These offsets and paddings centre the target inside a box of SizeUtils.dp2px(40F) on each axis.
         */
        override fun getTargetOffsetX(targetWidth: Int, targetHeight: Int): Int = ((SizeUtils.dp2px(40F) - targetHeight) / 2)
        override fun getTargetOffsetY(targetWidth: Int, targetHeight: Int): Int = ((SizeUtils.dp2px(40F) - targetWidth) / 2)
        override fun getTargetWidthPadding(targetWidth: Int, targetHeight: Int): Int = ((SizeUtils.dp2px(40F) - targetWidth) / 2)
        override fun getTargetHeightPadding(targetWidth: Int, targetHeight: Int): Int = ((SizeUtils.dp2px(40F) - targetHeight) / 2)
        override fun getOffsetX(targetWidth: Int, targetHeight: Int): Int = -13
        override fun getOffsetY(targetWidth: Int, targetHeight: Int): Int = 42
    }

    /**
     * Opens the detail only when both the sentence and its uuid are present.
     */
    override fun onSentenceClick(sentenceBean: SentenceBean?) {
        val sentence = sentenceBean ?: return
        val uuid = sentence.uuid ?: return
        JumpRouter.openSentenceDetail(requireActivity(), uuid, sentence)
    }

    /**
     * Offers all three copy actions when the author's name differs from the nameless string or a
     * reference exists; otherwise it offers content only. The choice is matched by title text, not
     * index, and empty text shows the failure toast instead of copying.
     */
    override fun onSentenceLongClick(sentenceBean: SentenceBean?) {
        val sentence = sentenceBean ?: return
        val author = sentence.author
        val hasAuthor = author != null && author.name != StringUtils.getString(R.string.nameless)
        val hasReference = sentence.reference != null
        val menuActions = if (hasAuthor || hasReference) {
            arrayOf(StringUtils.getString(R.string.sentence_copy_content),
                    StringUtils.getString(R.string.sentence_copy_author),
                    StringUtils.getString(R.string.sentence_copy_all))
        } else {
            arrayOf(StringUtils.getString(R.string.sentence_copy_content))
        }
        if (activity == null || requireActivity().isFinishing) return
        ActionSheetDialog(requireActivity(), menuActions).setListener(object : ActionSheetDialog.ActionSheetListener {
            override fun onItemSelected(itemTitle: String, index: Int) {
                when (itemTitle) {
                    StringUtils.getString(R.string.sentence_copy_content) -> {
                        val content = sentence.content ?: ""
                        if (content.isNotEmpty()) {
                            AppUtils.copyToClipboard(activity!!, "sentence", content)
                            ToastUtils.showShort(R.string.copy_success)
                        } else {
                            ToastUtils.showShort(R.string.copy_fail)
                        }
                    }
                    StringUtils.getString(R.string.sentence_copy_author) -> {
                        val text = sentence.getCopyAuthor()
                        if (text.isNotEmpty()) {
                            AppUtils.copyToClipboard(activity!!, "sentence", text)
                            ToastUtils.showShort(R.string.copy_success)
                        } else {
                            ToastUtils.showShort(R.string.copy_fail)
                        }
                    }
                    StringUtils.getString(R.string.sentence_copy_all) -> {
                        val fullText = sentence.copyText
                        if (fullText.isNotEmpty()) {
                            AppUtils.copyToClipboard(activity!!, "sentence", fullText)
                            ToastUtils.showShort(R.string.copy_success)
                        } else {
                            ToastUtils.showShort(R.string.copy_fail)
                        }
                    }
                }
            }
        }).show()
    }

    /**
     * visibleFlag true is used when the ad icon fades in, so the handle container is hidden at the
     * end. visibleFlag false is used when the ad icon fades out, so the icon itself is hidden.
     */
    inner class FadeAnimatorListener(private val visibleFlag: Boolean) : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator?) {
            if (visibleFlag) {
                handleContainer?.visibility = View.GONE
            } else {
                adInfoImage?.visibility = View.GONE
            }
        }
        override fun onAnimationStart(animation: Animator?) {
            // no-op
        }
        override fun onAnimationCancel(animation: Animator?) {
            // no-op
        }
        override fun onAnimationRepeat(animation: Animator?) {
            // no-op
        }
    }

    /**
     * Ignores the bean and always opens the member page with the fixed string "slide_ad".
     */
    override fun onAdClick(adBean: ADBean?) {
        JumpRouter.openMember(requireActivity(), "slide_ad")
    }

    /**
     * A size of one or less means no more than the today page exists, so a new load is started.
     */
    fun loadSentencesIfEmpty() {
        if (ensureHomeItems().size <= 1) {
            loadSentences()
        }
    }

    /**
     * reloadHomeItems shows today's page at once, and loadSentences rebuilds the list when its
     * request succeeds.
     */
    fun refreshAll() {
        loadSentences()
        reloadHomeItems()
        scrollToTop()
    }

    /**
     * State 2 starts a reload; the finishRefresh calls in the loadSentences callbacks end it. The
     * context check avoids getString on a detached fragment.
     */
    override fun onRefreshStateChanged(state: Int) {
        if (context == null) return
        when (state) {
            1 -> refreshText?.text = getString(R.string.refresh_dragging)
            2 -> {
                refreshText?.text = getString(R.string.refresh_refreshing)
                loadSentences()
            }
            else -> refreshText?.text = getString(R.string.refresh_normal)
        }
    }

    /**
     * Does nothing unless the flag is true. It changes the shared ad item in place and redraws,
     * but never adds or removes the ad page.
     */
    fun updateAdBeans(switchedFromVip: Boolean, adBeans: List<ADBean>?) {
        val shouldUpdate = switchedFromVip
        if (!shouldUpdate) return
        if (!adBeans.isNullOrEmpty()) {
            ensureAdItem().adBean = adBeans[0]
        } else {
            ensureAdItem().adBean = createDefaultAd()
        }
        adapter?.notifyDataSetChanged()
    }

    fun scrollToTop() {
        recyclerView?.scrollToPosition(0)
    }

    /**
     * Uses the same 200px-biased index as updateSelectedBean. An ad page or an index past the end
     * clears loading and asks the host to reload at once. A calendar page stores its date for
     * findBeanByDate and requests a random sentence for it.
     */
    override fun onInitData() {
        val recyclerLocal = recyclerView ?: return
        if (loading) return
        loading = true
        val scrollPx = recyclerLocal.computeHorizontalScrollOffset()
        val unit = ScreenUtils.getScreenWidth().toDouble()
        val index = floor((scrollPx.toDouble() + 200.0) / unit).toInt()
        if (index < ensureHomeItems().size) {
            val bean = ensureHomeItems()[index]
            if (bean.isAD) {
                loading = false
                mainCallback?.reloadData()
            } else {
                selectedYear = bean.year
                selectedMonth = bean.month
                selectedDay = bean.day
                loadSelectedSentence()
            }
        } else {
            loading = false
            mainCallback?.reloadData()
        }
    }

    /**
     * A hidden fragment only sets needRefreshHome, which startPageTracking later picks up.
     */
    override fun onDataReady() {
        if (isVisible) {
            loadSentences()
            scrollToTop()
        } else {
            GlobalData.instance.needRefreshHome = true
        }
    }

    /**
     * Binds the views and draws the buttons in their empty state before any data exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        refreshLayout = root.findViewById(R.id.layout_index_calendar_refresh)
        refreshText = root.findViewById(R.id.tv_index_calendar_refresh)
        recyclerView = root.findViewById(R.id.recyclerView_index_calendar)
        titleImage = root.findViewById(R.id.main_home_title)
        handleContainer = root.findViewById(R.id.cl_home_handle_container)
        shareView = root.findViewById(R.id.main_home_share)
        favouriteView = root.findViewById(R.id.main_home_favourite)
        commentView = root.findViewById(R.id.main_home_comment)
        adInfoImage = root.findViewById(R.id.iv_home_ad_info)

        recyclerView!!.isNestedScrollingEnabled = false
        refreshLayout!!.listener = this
        refreshHandleButtons()
        layoutManager = object : LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
            override fun getExtraLayoutSpace(state: RecyclerView.State?): Int {
                return 3
            }
        }
        recyclerView!!.layoutManager = layoutManager
        // Snapping makes a resting offset a whole multiple of the page width when pages are
        // screen-wide, which is what lets updatePageOffset see ceiling equal to floor.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updatePageOffset()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Exposure is checked only after scrolling stops and only once an ad item has been
                // created.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && adItem != null) {
                    uploadAdExposure()
                }
            }
        })
        titleImage!!.setOnClickListener {
            scrollToTop()
        }
        shareView!!.setOnClickListener {
            handleClick(it)
        }
        favouriteView!!.setOnClickListener {
            handleClick(it)
        }
        commentView!!.setOnClickListener {
            handleClick(it)
        }
        adInfoImage!!.setOnClickListener {
            showAdTipsDialog()
        }

        // The cached first sentence goes into sentences after handleData prepares it, so today's
        // page can show it before the network load finishes.
        val cacheStr = SPUtil.getInstance().dailyFirstSentenceCache
        if (!cacheStr.isNullOrEmpty()) {
            val viewModel = sentenceViewModel
            val sentenceBean = viewModel.gson.fromJson(cacheStr, SentenceBean::class.java)
            sentenceBean.handleData()
            ensureSentences().add(sentenceBean)
        }
        return root
    }

    /**
     * Works only when the selected page has an adBean; a null or empty ad content falls back to
     * the default tips string.
     */
    private fun showAdTipsDialog() {
        val currentBean = selectedBean
        val adBean = currentBean?.adBean ?: return
        val content = adBean.content
        val contentDisplay = if (!content.isNullOrEmpty()) content else StringUtils.getString(R.string.home_slide_ad_info_tips)
        val activity = activity ?: return
        if (activity.isFinishing) return
        val popDialog = BasePopDialog(
                requireActivity(),
                StringUtils.getString(R.string.tips),
                listOf(BasePopDialogBean().apply {
                    title = contentDisplay
                }),
                null,
                listOf(StringUtils.getString(R.string.i_know)),
                null
        )
        popDialog.showDialog()
    }

    /**
     * setupAdapter needs the views bound in onCreateView, and the share guide waits on shareView's
     * layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdapter()
        showShareGuide()
    }

    /**
     * Follows the same visible-or-defer rule as onDataReady.
     */
    override fun onRefreshData() {
        if (isVisible) {
            loadSentences()
            scrollToTop()
        } else {
            GlobalData.instance.needRefreshHome = true
        }
    }

    /**
     * Reconciles the favourite state changed at tap time with the request outcome. For
     * "favourite", success keeps the sentence favourited and failure turns it back off;
     * "not_favourite" works the other way round. favouriteStateChanged runs only when the state
     * differs, so a repeated message changes nothing.
     */
    fun onSentenceHandleMessage(payload: HashMap<String, String>?) {
        payload ?: return
        if (!payload.containsKey("uuid") || !payload.containsKey("type")) return
        val uuid = payload["uuid"]
        val handleType = payload["type"]
        // Only a "success" value that String.toBoolean reads as true, ignoring case, counts as
        // success; a missing key means failure.
        val success = payload.containsKey("success") && payload["success"]!!.toBoolean()
        val sentence = findSentenceByUuid(uuid!!) ?: return
        handleType?.let { type ->
            when (type) {
                "favourite" -> {
                    if (success) {
                        if (sentence.isFavourite != true) {
                            sentence.favouriteStateChanged(true)
                        }
                    } else if (sentence.isFavourite == true) {
                        sentence.favouriteStateChanged(false)
                    }
                }
                "not_favourite" -> {
                    if (success) {
                        if (sentence.isFavourite == true) {
                            sentence.favouriteStateChanged(false)
                        }
                    } else if (sentence.isFavourite != true) {
                        sentence.favouriteStateChanged(true)
                    }
                }
            }
        }
        // Buttons are redrawn only when the changed sentence is on the selected page.
        if (sentence.uuid == selectedBean?.sentence?.uuid) {
            refreshHandleButtons()
        }
    }

    override fun startPageTracking() {
        super.startPageTracking()
        MobclickAgent.onEvent(context, "tab_view", "home")
        // onDataReady and onRefreshData set needRefreshHome when the fragment is not visible. The next
        // time this tab is viewed, the flag is cleared and a full reload runs.
        if (GlobalData.instance.needRefreshHome) {
            GlobalData.instance.needRefreshHome = false
            refreshAll()
        }
    }

    /**
     * Chains two guides. If the share guide has not been shown, it waits for shareView's first
     * global layout, shows the share guide and removes the listener so it runs once; dismissing it
     * shows the today guide at once. Otherwise the today guide waits for layout.
     * GuideComponent.isOverlayDismissed is true while the share guide is pending, so a second call
     * meanwhile does nothing.
     */
    private fun showShareGuide() {
        if (shareView == null) return
        if (!SPUtil.getInstance().isHomeShareGuideShowed && this.shareView != null) {
            if (!GuideComponent.isOverlayDismissed) {
                GuideComponent.isOverlayDismissed = true
                this.shareView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        GuideComponent(this@HomeFragment.shareView!!, activity!!, object : GuideComponent.GuideSpec() {
                            override fun getTargetCorner(): Int = 4
                            override fun getOverlayColor(): Int = 48
                            override fun getImageResource(): Int = R.drawable.ic_guide_home_share
                            override fun getTipsWidth(): Int = SizeUtils.dp2px(183F)
                            override fun getTipsHeight(): Int = SizeUtils.dp2px(104F)
                            override fun getTargetRadius(): Int = SizeUtils.dp2px(20F)

                            override fun onDismissed() {
                                SPUtil.getInstance().isHomeShareGuideShowed = true
                                GuideComponent.isOverlayDismissed = false
                                showTodayGuide(false)
                            }

                            override fun getBottomMargin(targetWidth: Int, targetHeight: Int): Int = SizeUtils.dp2px(36F)
                            override fun getTargetOffsetX(targetWidth: Int, targetHeight: Int): Int = ((SizeUtils.dp2px(40F) - targetHeight) / 2)
                            override fun getTargetOffsetY(targetWidth: Int, targetHeight: Int): Int = ((SizeUtils.dp2px(40F) - targetWidth) / 2)
                            override fun getTargetWidthPadding(targetWidth: Int, targetHeight: Int): Int = ((SizeUtils.dp2px(40F) - targetWidth) / 2)
                            override fun getTargetHeightPadding(targetWidth: Int, targetHeight: Int): Int = ((SizeUtils.dp2px(40F) - targetHeight) / 2)
                            override fun getOffsetY(targetWidth: Int, targetHeight: Int): Int = -37
                        })
                        this@HomeFragment.shareView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        } else {
            showTodayGuide(true)
        }
    }

    /**
     * Needs the host and its first page view. GuideComponent.isTipsVisible allows one tip at a
     * time and is cleared by HomeGuideStep.onDismissed. When delayed, the guide waits for the
     * panel's next global layout.
     */
    private fun showTodayGuide(delayed: Boolean) {
        mainCallback?.let { mainCallback ->
            mainCallback.getPageView(0)?.let { todayPanel ->
                if (!SPUtil.getInstance().isHomeRandomGuideShowed && !GuideComponent.isTipsVisible) {
                    GuideComponent.isTipsVisible = true
                    if (delayed) {
                        todayPanel.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                showGuide(todayPanel)
                                todayPanel.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            }
                        })
                    } else {
                        showGuide(todayPanel)
                    }
                }
            }
        }
    }

    /**
     * Creates the guide for the given view with a new HomeGuideStep; the GuideComponent instance
     * is not kept.
     */
    private fun showGuide(view: View) {
        val guideScope = requireActivity()
        val guideStep = HomeGuideStep()
        GuideComponent(view, guideScope, guideStep)
    }

    /**
     * May return null; every caller in this class uses a safe call.
     */
    fun getMainCallback(): HomeView? {
        return mainCallback
    }

    /**
     * Set by the host; until then, host reloads and page-data updates are skipped.
     */
    fun setMainCallback(mainCallback: HomeView?) {
        this.mainCallback = mainCallback
    }
}
