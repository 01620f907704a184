/*
 * Hosts a scrollable child in a pull-to-refresh frame with a custom header and an optional
 * load-more footer, and forwards refresh, load-more and header-position events to one
 * RefreshListener. dispatchTouchEvent decides for each gesture whether a pull may refresh.
 * checkCanDoRefresh also refuses while loading more, while refresh is forbidden, or while the
 * content can still scroll up. The footer exists only after setFooterEnabled(true); before that
 * the load-more methods do nothing.
 */
package tech.quamerel.judourili.ui.refresh

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.chanven.lib.cptr.loadmore.OnLoadMoreListener
import com.blankj.utilcode.util.SizeUtils
import com.chanven.lib.cptr.PtrClassicFrameLayout
import com.chanven.lib.cptr.PtrFrameLayout
import loadmore.LoadMoreFooter
import tech.quamerel.judourili.R
import com.chanven.lib.cptr.PtrHandler

class CustomRefreshLayout(context: Context, attrs: AttributeSet) : PtrClassicFrameLayout(context, attrs, 0), CustomRefreshHeader.PositionListener {

    private val header: CustomRefreshHeader

    private var customRefreshListener: RefreshListener? = null

    fun setCustomRefreshListener(listener: RefreshListener?) {
        customRefreshListener = listener
    }
    private var footer: LoadMoreFooter? = null
    /**
     * forbiddenRefresh is set only from outside, while allowRefresh is reset on each ACTION_DOWN
     * and cleared by dispatchTouchEvent for sideways drags.
     */
    private var forbiddenRefresh = false
    private var allowRefresh = true
    private var downX = 0f
    private var downY = 0f
    /**
     * Stays true from ACTION_DOWN until the gesture is classified, so each gesture decides
     * allowRefresh at most once.
     */
    private var touchTracking = false
    private var footerStyle = 0

    init {
        header = CustomRefreshHeader(context)
        header.setTextColor(context.resources.getColor(R.color.colorBlack))
        header.setPositionListener(this)
        val verticalPadding = SizeUtils.dp2px(8f)
        header.setPadding(0, verticalPadding, 0, verticalPadding)
        header.setStringArray(R.array.storehouse)
        headerView = header
        addPtrUIHandler(header)

        if (!isKeepHeaderWhenRefresh()) {
            header.visibility = View.INVISIBLE
        }

        setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                // A refresh first hides the footer and ends load-more; onRefresh then runs 350 ms
                // later on the main thread.
                finishLoadMore()
                val refreshHandler = Handler(Looper.getMainLooper())
                refreshHandler.postDelayed({
                    customRefreshListener?.onRefresh()
                }, 350)
            }

            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                return when {
                    isLoadingMore() -> {
                        false
                    }
                    forbiddenRefresh -> {
                        false
                    }
                    !allowRefresh -> {
                        false
                    }
                    else -> {
                        canRefresh(frame, content, header)
                    }
                }
            }
        })
    }

    private fun canScrollUp(view: View?): Boolean {
        if (view == null) return false
        return view.canScrollVertically(-1)
    }

    private fun canRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
        // A null content view counts as scrolled to the top, so refresh is allowed.
        return !canScrollUp(content)
    }

    fun refreshIfIdle() {
        if (isRefreshing()) {
            refreshComplete()
        }
    }

    fun finishLoadMore() {
        if (footer != null) {
            footer?.holder?.setFooterVisible(false)
            loadMoreComplete(false)
        }
    }

    fun resetHeaderColor() {
        header.setTextColor(Color.parseColor("#EEEEEE"))
    }

    override fun onPositionChanged(position: Int) {
        customRefreshListener?.onHeaderPositionChanged(position)
    }

    /**
     * startLoadMore and pauseLoadMore pass true to loadMoreComplete, and stopLoadMore and
     * finishLoadMore pass false. Only finishLoadMore hides the footer, and only startLoadMore
     * switches it to the retryable end view.
     */
    fun startLoadMore() {
        if (footer != null) {
            footer?.holder?.setFooterVisible(true)
            loadMoreComplete(true)
            footer?.holder?.showEndRetryable()
        }
    }

    fun stopLoadMore() {
        if (footer != null) {
            footer?.holder?.setFooterVisible(true)
            loadMoreComplete(false)
        }
    }

    fun pauseLoadMore() {
        if (footer != null) {
            footer?.holder?.setFooterVisible(true)
            loadMoreComplete(true)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return super.dispatchTouchEvent(ev)
        if (ev.action == MotionEvent.ACTION_DOWN) {
            touchTracking = true
            allowRefresh = true
            downX = ev.x
            downY = ev.y
        } else if (ev.action == MotionEvent.ACTION_MOVE && touchTracking) {
            // Example: a down at (100,100) then a move to (130,103) gives moveX 30 and moveY 3, so
            // the gesture stays undecided; a later move to (160,107) gives moveY 7 and blocks
            // refresh. A move to (108,160) instead ends tracking with refresh still allowed.
            val moveX = Math.abs(downX - ev.x)
            val moveY = Math.abs(downY - ev.y)
            if (moveX < moveY) {
                if (moveX > 5) {
                    touchTracking = false
                }
            } else {
                // Moves where the horizontal distance is at least the vertical one stay undecided
                // while the vertical drift is 5 px or less. Past that, refresh is blocked until
                // the next ACTION_DOWN.
                if (moveY <= 5) {
                    return super.dispatchTouchEvent(ev)
                }
                allowRefresh = false
                touchTracking = false
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Passing false only disables load-more and keeps the footer. Enabling again reuses the footer
     * and replaces the listener.
     */
    fun setFooterEnabled(enabled: Boolean) {
        if (enabled) {
            var footer = this.footer
            if (footer == null) {
                footer = LoadMoreFooter()
                this.footer = footer
                footer.setState(footerStyle)
                setFooterView(footer)
            }
            this.setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun loadMore() {
                    customRefreshListener?.onLoadMore()
                }
            })
        }
        setLoadMoreEnable(enabled)
    }

    fun setFooterStyle(style: Int) {
        footerStyle = style
        footer?.setState(style)
    }

    fun setForbiddenRefresh(forbidden: Boolean) {
        forbiddenRefresh = forbidden
    }

    /**
     * INVISIBLE keeps the header's layout space, unlike the GONE used by setRefreshHidden.
     */
    override fun setKeepHeaderWhenRefresh(keepHeaderWhenRefresh: Boolean) {
        super.setKeepHeaderWhenRefresh(keepHeaderWhenRefresh)
        if (keepHeaderWhenRefresh) {
            header.visibility = View.VISIBLE
        } else {
            header.visibility = View.INVISIBLE
        }
    }

    fun setOffsetY(offsetY: Float) {
        this.headerView.translationY = offsetY
    }

    fun setRefreshHidden(hidden: Boolean) {
        if (hidden) {
            this.headerView.visibility = View.GONE
        } else {
            this.headerView.visibility = View.VISIBLE
        }
    }

    /**
     * Reports 0 while the footer view is GONE. It needs setFooterEnabled(true) to have run, as
     * footer and holder are dereferenced with !!.
     */
    fun getFooterPaddingBottom(): Int {
        return if (footer!!.holder!!.footerView.visibility == View.GONE) {
            0
        } else {
            footer!!.holder!!.footerView.paddingBottom
        }
    }

    /**
     * While the footer is GONE the requested padding is ignored and all padding is cleared to 0.
     */
    fun setFooterPaddingBottom(bottomPadding: Int) {
        if (footer!!.holder!!.footerView.visibility == View.GONE) {
            footer!!.holder!!.footerView.setPadding(0, 0, 0, 0)
        } else {
            footer!!.holder!!.footerView.setPadding(0, 0, 0, bottomPadding)
        }
    }

    /**
     * onRefresh arrives 350 ms after a refresh begins, onLoadMore comes from the footer's
     * load-more listener, and onHeaderPositionChanged is forwarded from the header's
     * PositionListener callback.
     */
    interface RefreshListener {
        fun onRefresh()
        fun onLoadMore()
        fun onHeaderPositionChanged(position: Int)
    }
}
