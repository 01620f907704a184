/*
 * Shows a paged list of recommended dates inside a pull-to-refresh layout, with one shared header
 * item at the top and an empty placeholder when nothing is loaded. Every load goes through
 * requestData, which asks the SentenceViewModel for a page. A successful page goes to handleData,
 * while a failure goes straight to updateUi, and both paths end by handing mItems to the
 * MultiTypeAdapter and setting the footer's load-more state. Scrolling adds dy into scrollOffset
 * to slide the toolbar title, and pulling the header moves a background mask. Login and logout
 * events and the placeholder's reload request the first page again, and a date click opens the
 * detail screen.
 */
package tech.quamerel.judourili.ui.recommend

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.Reloadable
import com.blankj.utilcode.util.SizeUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import javax.inject.Inject
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.HeaderBean
import tech.quamerel.judourili.model.RecommendDateBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.SentenceViewModel

class RecommendActivity: BaseActivity(), Reloadable, RecommendDateItemBinder.OnDateClickListener {

    companion object {
        /**
         * Starts the screen with a plain explicit intent that carries no extras, so everything
         * shown is fetched after launch.
         */
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, RecommendActivity::class.java)
            activity.startActivity(intent)
        }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Resolved lazily so the injected factory is read only on first use; touching it before
     * injection has set the lateinit viewModelFactory would throw.
     */
    private val mSentenceViewModel: SentenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SentenceViewModel::class.java)
    }

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mRefreshLayout: CustomRefreshLayout
    private lateinit var mMultiAdapter: MultiTypeAdapter
    private lateinit var mTitleTextView: TextView
    private lateinit var mBgMaskView: View

    /**
     * Backing list for the adapter, changed in place by handleData and updateUi: either the header
     * followed by date items in the order they arrived, or a lone EmptyBean placeholder.
     */
    private lateinit var mItems: ArrayList<Any>

    /**
     * Scroll distance in pixels at which the title switches position; at a screen density of 3
     * this is 210 px.
     */
    private val scrollThreshold: Int = SizeUtils.dp2px(70f)

    /**
     * Created once and then reused, so every refreshed first page puts the same header instance at
     * index 0.
     */
    private var headerBean: HeaderBean? = null
    private fun getHeaderBean(): HeaderBean {
        if (headerBean == null) {
            headerBean = HeaderBean()
        }
        return headerBean!!
    }

    /**
     * Also created once; the same placeholder is added again each time the list ends up empty, and
     * reload reads its type.
     */
    private var emptyBean: EmptyBean? = null
    private fun getEmptyBean(): EmptyBean {
        if (emptyBean == null) {
            emptyBean = EmptyBean(true)
        }
        return emptyBean!!
    }

    /**
     * Running sum of vertical scroll deltas, set back to 0 whenever the list is at its top.
     */
    private var scrollOffset: Int = 0
    /**
     * Last state passed to animateTitle; it starts false, so the first scroll near the top runs
     * the animation.
     */
    private var titleShown: Boolean = false

    override fun useDarkStatusBarFont(): Boolean = false

    override fun usesEventBus(): Boolean = true

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_recommend)
        mRecyclerView = findViewById(R.id.rv_recommend)
        mRefreshLayout = findViewById(R.id.refresh_layout)
        mTitleTextView = findViewById(R.id.tv_action_bar_title)
        mBgMaskView = findViewById(R.id.v_bg_mask)

        mRecyclerView.layoutManager = LinearLayoutManager(this)

        mRefreshLayout.resetHeaderColor()

        findViewById<ActionBarItem>(R.id.view_action_bar_back).setOnClickListener {
            finish()
        }

        // Adapters and listeners must exist before the first request, because its callbacks reach
        // updateUi, which uses mMultiAdapter.
        initAdapters()

        showProgress(R.string.loading)
        // For the first load the view model gets showLoading true and a refresh request, and
        // either callback dismisses the progress shown above.
        requestData(true, true)
    }

    /**
     * Sets the footer state and republishes mItems. An empty list gets the placeholder and
     * finishes load-more, and a list holding only the placeholder also finishes it. extraPage
     * true, passed only from onFailure, calls startLoadMore; otherwise the footer stops when
     * featuredHasMore is false and pauses when more pages remain.
     */
    private fun updateUi(extraPage: Boolean) {
        if (mItems.isEmpty()) {
            mItems.add(getEmptyBean())
            getEmptyBean().checkEmpty(extraPage)
            mRefreshLayout.finishLoadMore()
        } else {
            if (mItems.size == 1 && mItems.last() is EmptyBean) {
                mRefreshLayout.finishLoadMore()
            } else {
                if (extraPage) {
                    mRefreshLayout.startLoadMore()
                } else {
                    if (!mSentenceViewModel.featuredHasMore) {
                        mRefreshLayout.stopLoadMore()
                    } else {
                        mRefreshLayout.pauseLoadMore()
                    }
                }
            }
        }
        // The whole data set is redrawn after each load, because items may have been cleared,
        // removed or appended.
        mMultiAdapter.setItems(mItems)
        mMultiAdapter.notifyDataSetChanged()
    }

    private fun initAdapters() {
        mItems = ArrayList()
        mMultiAdapter = MultiTypeAdapter()
        mMultiAdapter.register(HeaderBean::class.java, RecommendHeaderBinder())
        mMultiAdapter.register(RecommendDateBean::class.java, RecommendDateItemBinder(this))
        mMultiAdapter.register(EmptyBean::class.java, EmptyViewBinder(this))
        mRecyclerView.adapter = RecyclerAdapterWithHF(mMultiAdapter)

        mRefreshLayout.setFooterEnabled(true)
        mRefreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener{
            // Reaching the footer asks for the next page, with no loading indicator and without
            // resetting the list.
            override fun onLoadMore() {
                requestData(false, false)
            }

            // Pulling down reloads from the first page; handleData clears mItems once the response
            // reports that it is the first page.
            override fun onRefresh() {
                requestData(false, true)
            }

            // Keeps the background mask under the pulled header: an offset of 120 moves it down
            // 120 px, and any offset at or below 0 puts it back at 0.
            override fun onHeaderPositionChanged(offset: Int) {
                if (offset > 0) {
                    mBgMaskView.translationY = offset.toFloat()
                } else {
                    mBgMaskView.translationY = 0f
                }
            }
        })
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                handleScroll(dy)
            }
        })
    }

    /**
     * Every data load passes through here. Without a bound phone the screen closes instead of
     * sending a request, and both callbacks check again because the session can change while the
     * request is in flight.
     */
    private fun requestData(showLoading: Boolean, isRefresh: Boolean) {
        if (!UserSessionUtil.isBindPhone()) {
            finish()
            return
        }
        mSentenceViewModel.loadRecommendDates(showLoading, isRefresh, object : ApiCallback<Response<RecommendDateBean>> {
            override fun onFailure(e: ApiException) {
                if (!UserSessionUtil.isBindPhone()) {
                    finish()
                    return
                }
                // A failure still clears the progress and refresh indicators and then redraws with
                // extraPage true; if mItems is empty, this shows the placeholder.
                dismissProgress()
                mRefreshLayout.refreshIfIdle()
                updateUi(true)
            }

            override fun onSuccess(data: Response<RecommendDateBean>) {
                if (!UserSessionUtil.isBindPhone()) {
                    finish()
                    return
                }
                dismissProgress()
                mRefreshLayout.refreshIfIdle()
                handleData(data)
            }
        })
    }

    /**
     * Merges one page into mItems. A first page clears the list and, if it has data, starts with
     * the header, while later pages are appended. A page with null or empty data adds nothing, and
     * updateUi may then insert the placeholder.
     */
    private fun handleData(response: Response<RecommendDateBean>) {
        if (response.isFirstPage()) {
            mItems.clear()
        }
        val data = response.data
        if (data?.isNotEmpty() == true) {
            if (mItems.isNotEmpty()) {
                if (mItems.last() is EmptyBean) {
                    mItems.removeAt(0)
                }
            }
            if (response.isFirstPage()) {
                mItems.add(getHeaderBean())
            }
            mItems.addAll(response.data!!)
        }
        updateUi(false)
    }

    /**
     * The title position follows the accumulated scroll. With scrollThreshold at 210 px, scrolling
     * by 100 and then by 120 gives 220, so the title moves to 0. Scrolling back until the real
     * offset reads 0 resets the sum and moves the title to 44 dp again.
     */
    private fun handleScroll(dy: Int) {
        // Reading the real offset at the top makes the sum restart from an exact 0 rather than
        // from whatever the summed deltas add up to.
        if (mRecyclerView.computeVerticalScrollOffset() == 0) {
            scrollOffset = 0
        } else {
            scrollOffset += dy
        }
        if (scrollOffset < scrollThreshold) {
            animateTitle(true)
        } else {
            animateTitle(false)
        }
    }

    private fun animateTitle(show: Boolean) {
        // Only a change of state starts an animation, so repeated scroll events on the same side
        // of the threshold do nothing.
        if (titleShown != show) {
            titleShown = show
            mTitleTextView.animate().setDuration(250L).translationY(
                    (if (show) SizeUtils.dp2px(44f) else 0).toFloat()
            ).start()
        }
    }

    /**
     * Called from the placeholder view. When the placeholder's type is 1 it opens the login
     * screen; otherwise it shows progress and requests the first page again.
     */
    override fun reload() {
        if (getEmptyBean().type == 1) {
            JumpRouter.openLogin(this)
        } else {
            showProgress(R.string.loading)
            requestData(false, true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            // Login or logout can change what the list holds, so the first page is requested again
            // without the loading state, and requestData closes the screen if no phone is bound.
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG -> requestData(false, true)
            else -> {}
        }
    }

    /**
     * A holder clicked before any bind passes null, so a null bean is ignored here.
     */
    override fun onDateClick(bean: RecommendDateBean?) {
        if (bean == null) {
            return
        }
        RecommendDetailActivity.startActivity(this, bean)
    }
}
