/*
 * Shows a refreshable task-center list in a fragment: a header, then either exchange items two per
 * row (type 0) or tasks in one column, then a footer and a trailing "more" exchange entry. Type,
 * threshold and the listeners are read when the view is built or on scroll, so type must be set
 * before onViewCreated runs. setupViews creates the single items list the adapter shows, and the
 * public setters change that same list. Scroll and pull offsets are summed and reported through
 * OffsetListener. setScrollable lets the owner move the list by scrolling or by translationY, and
 * taps lead to navigation, login or dialogs whose confirm is passed to Listener.
 */
package tech.quamerel.judourili.ui.task

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.BasePopDialogBean
import tech.quamerel.judourili.model.ExchangeBean
import tech.quamerel.judourili.model.FooterBean
import tech.quamerel.judourili.model.HeaderBean
import tech.quamerel.judourili.model.TaskBean
import tech.quamerel.judourili.ui.dialog.BasePopDialog
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.TaskUtil
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * Serves as the click listener for both the task binder and the exchange binder, which get this
 * instance in registerBinders.
 */
class TaskCenterBaseView : Fragment(),
    TaskCenterTaskItemBinder.TaskClickListener,
    TaskCenterExchangeItemBinder.ExchangeClickListener {
    /**
     * Refresh and load-more come straight from the refresh layout; the invite, recharge and
     * exchange callbacks fire only after a session check or a confirm dialog in this class.
     */
    interface Listener {
        fun onRefresh(view: TaskCenterBaseView)
        fun onLoadMore(view: TaskCenterBaseView)
        fun onInviteRequested()
        fun onRechargeRequested()
        fun onExchangeConfirmed(exchange: ExchangeBean)
    }

    /**
     * The page type is passed with each offset, so one owner can follow several instances of this
     * fragment.
     */
    interface OffsetListener {
        fun onOffsetChanged(type: Int, offset: Int)
    }

    /**
     * Read in setupViews and dispatchScroll; 0 selects the two-column grid and turns on load-more.
     */
    private var type = 0
    private var hasMore = false
    private var listener: Listener? = null
    /**
     * dispatchScroll sets atBottom when offset <= -threshold; with threshold 300 and scrollOffset
     * 320, offset is -320, so atBottom becomes true.
     */
    private var threshold = 0
    private var recyclerView: RecyclerView? = null
    private var refreshLayout: CustomRefreshLayout? = null
    private var header: HeaderBean? = null
    private var footer: FooterBean? = null
    private var moreBean: ExchangeBean? = null
    private var atBottom = false
    private var offsetListener: OffsetListener? = null
    private var adapter: MultiTypeAdapter? = null
    private var items: ArrayList<Any>? = null
    /**
     * Running sum of dy from onScrolled; it is not reset when the items change.
     */
    private var scrollOffset = 0

    fun setType(type: Int) {
        this.type = type
    }

    fun setThreshold(threshold: Int) {
        this.threshold = threshold
    }

    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setOffsetListener(offsetListener: OffsetListener?) {
        this.offsetListener = offsetListener
    }

    /**
     * Removes the translation from the distance: scrollOffset 200 with translationY 50 gives 150,
     * and with translationY -50 it gives 250.
     */
    fun getScrollDistance(): Int {
        return scrollOffset - (recyclerView?.translationY ?: 0f).toInt()
    }

    /**
     * On enable, snaps the list once to exactly threshold pixels scrolled (scrollOffset 120 and
     * threshold 300 scroll by 180); the atBottom guard stops a repeat snap. On disable, matches
     * the owner's offset by scrolling while content remains below, otherwise by a negative
     * translationY (offset 400 and scrollOffset 300 give -100).
     */
    fun setScrollable(scrollable: Boolean, offset: Int) {
        if (scrollable) {
            if (!atBottom) {
                atBottom = true
                recyclerView?.scrollBy(0, threshold - scrollOffset)
            }
        } else {
            atBottom = false
            if (recyclerView?.canScrollVertically(1) == true) {
                recyclerView?.scrollBy(0, offset - scrollOffset)
            } else {
                recyclerView?.translationY = -(offset - scrollOffset).toFloat()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_task_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
    }

    private fun setupViews(view: View) {
        recyclerView = view.findViewById(R.id.rv_task_center)
        refreshLayout = view.findViewById(R.id.refresh_layout)
        // Type 0 shows the exchange items two per row
        if (type == 0) {
            val layoutManager = GridLayoutManager(activity, 2)
            // Only ExchangeBean rows, including the "more" entry, take one of the two spans; the
            // header, footer and tasks take the full width. A position equal to items.size returns
            // 2 before items is indexed, so it cannot go out of bounds.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (items == null || items!!.isEmpty() || position == items!!
                            .size || items!![position] !is ExchangeBean
                    ) 2 else 1
                }
            }
            recyclerView!!.layoutManager = layoutManager
        } else {
            recyclerView!!.layoutManager = LinearLayoutManager(context)
        }
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The negated total is dispatched, so the offset grows more negative as the user
                // scrolls down.
                scrollOffset += dy
                dispatchScroll(-scrollOffset)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val list = this@TaskCenterBaseView.recyclerView
                // When the scroll state changes while the list is pushed down by a positive
                // translation, that amount is applied as a real scroll and the translation is
                // cleared.
                if ((list?.translationY ?: 0f) > 0) {
                    list?.scrollBy(0, (this@TaskCenterBaseView.recyclerView?.translationY ?: 0f).toInt())
                    this@TaskCenterBaseView.recyclerView?.translationY = 0f
                }
            }
        })
        // items exists only from here on; before this the setters use safe calls, so any data they
        // receive is dropped.
        items = ArrayList()
        // The shared header instance is always the first item.
        items!!.add(getHeader())
        adapter = MultiTypeAdapter()
        registerBinders()
        recyclerView!!.adapter = RecyclerAdapterWithHF(adapter!!)
        // Load-more is enabled only for the type-0 grid.
        refreshLayout!!.setFooterEnabled(type == 0)
        refreshLayout!!.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onHeaderPositionChanged(offset: Int) {
                dispatchScroll(offset)
                // A negative translation left by setScrollable is cleared as soon as the pull
                // header moves.
                if ((recyclerView?.translationY ?: 0f) < 0) {
                    recyclerView?.scrollBy(0, 0)
                    recyclerView?.translationY = 0f
                }
            }

            override fun onLoadMore() {
                listener?.onLoadMore(this@TaskCenterBaseView)
            }

            override fun onRefresh() {
                listener?.onRefresh(this@TaskCenterBaseView)
            }
        })
        adapter!!.setItems(items!!)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Completed tasks are ignored. Id 5 needs a valid session and goes to the owner as an invite
     * request; any other id goes to TaskUtil.
     */
    override fun onTaskClick(task: TaskBean?) {
        if (task == null) {
            return
        }
        if (task.isDone == true) {
            return
        }
        if (task.id != null && task.id == 5) {
            if (!UserSessionUtil.isSessionValid()) {
                JumpRouter.openLogin(requireActivity())
                return
            }
            listener?.onInviteRequested()
        } else {
            TaskUtil.handleTaskAction(requireActivity(), task.id)
        }
    }

    /**
     * Shows the task rule in a dialog. Only ids 7 and 8 add a second, clickable row that opens the
     * exchange screen.
     */
    override fun onTaskDetailClick(task: TaskBean?) {
        if (task == null) {
            return
        }
        if (activity == null || requireActivity().isFinishing) {
            return
        }
        val rule = BasePopDialogBean()
        rule.title = task.rule ?: ""
        val dialogItems: List<BasePopDialogBean>
        // The rule alone is shown when the id is null or neither 7 nor 8; for example, id 3 gives
        // one row and id 8 gives two.
        if (task.id == null || task.id != 7 && task.id != 8) {
            dialogItems = listOf(rule)
        } else {
            val record = StringUtils.getString(R.string.task_i_have_exchange_code)
            val er = BasePopDialogBean()
            er.title = record
            er.clickTitles = listOf(record)
            // onItemClick below matches this same tag string, so the two must change together.
            er.clickEvents = listOf("judou://codeexchange")
            dialogItems = listOf(rule, er)
        }
        BasePopDialog(requireContext(),
            StringUtils.getString(R.string.tips),
            dialogItems,
            null,
            listOf(StringUtils.getString(R.string.i_know)),
            null
        ).setListener(object : BasePopDialog.Listener() {
            override fun onItemClick(dialog: BasePopDialog?, tag: String?) {
                if (tag == "judou://codeexchange") {
                    JumpRouter.openExchange(activity!!)
                }
            }
        }).showDialog()
    }

    /**
     * The "more" entry is ignored, and login is required. With 80 points and an amount of 100, a
     * not-enough dialog appears whose confirm asks the owner to recharge. With 120 points, the
     * prompt shows 100 in place of NUM, and confirm passes this exchange on.
     */
    override fun onExchangeClick(exchange: ExchangeBean?) {
        if (exchange == null) {
            return
        }
        if (exchange.isMore) {
            return
        }
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(requireActivity())
            return
        }
        // A null amount counts as 0 in this check and in the prompt below.
        if (UserSessionUtil.getPoints() < if (exchange.amount == null) 0 else exchange.amount!!) {
            // A dialog is not built when there is no activity or it is finishing.
            if (activity == null || requireActivity().isFinishing) {
                return
            }
            val message = BasePopDialogBean()
            message.title = StringUtils.getString(R.string.task_no_enough_credits)
            BasePopDialog(requireContext(),
                StringUtils.getString(R.string.tips),
                listOf(message),
                null,
                listOf(
                    StringUtils.getString(R.string.cancel),
                    StringUtils.getString(R.string.confirm)
                ),
                null
            ).setListener(object : BasePopDialog.Listener() {
                override fun onConfirm(dialog: BasePopDialog?) {
                    if (listener != null) {
                        listener!!.onRechargeRequested()
                    }
                }
            }).showDialog()
            return
        }
        if (activity == null || requireActivity().isFinishing) {
            return
        }
        val message = BasePopDialogBean()
        // The replacement is case-sensitive because ignoreCase is false.
        message.title =
            StringUtils.getString(R.string.task_exchange_pop_desc).replace(
                "NUM",
                (exchange.amount ?: 0).toString(),
                false
            )
        BasePopDialog(requireContext(),
            StringUtils.getString(R.string.tips),
            listOf(message),
            null,
            listOf(
                StringUtils.getString(R.string.cancel),
                StringUtils.getString(R.string.confirm)
            ),
            null
        ).setListener(object : BasePopDialog.Listener() {
            override fun onConfirm(dialog: BasePopDialog?) {
                if (listener != null) {
                    listener!!.onExchangeConfirmed(exchange)
                }
            }
        }).showDialog()
    }

    fun getListener(): Listener? {
        return listener
    }

    fun getOffsetListener(): OffsetListener? {
        return offsetListener
    }

    /**
     * Lazily creates one instance, so the list always holds the same header object.
     */
    private fun getHeader(): HeaderBean {
        if (header == null) {
            header = HeaderBean()
        }
        return header!!
    }

    private fun getFooter(): FooterBean {
        if (footer == null) {
            footer = FooterBean()
        }
        return footer!!
    }

    /**
     * The cached instance lets onLoadComplete find this entry with contains and avoid adding a
     * duplicate.
     */
    private fun getMoreBean(): ExchangeBean {
        if (moreBean == null) {
            moreBean = ExchangeBean()
            moreBean!!.isMore = true
        }
        return moreBean!!
    }

    fun getItems(): ArrayList<Any>? {
        return items
    }

    private fun dispatchScroll(offset: Int) {
        // atBottom is recomputed on every dispatch, so scrolling back above the threshold allows
        // the snap in setScrollable to happen again.
        atBottom = offset <= -threshold
        if (offsetListener != null) {
            offsetListener!!.onOffsetChanged(type, offset)
        }
    }

    private fun registerBinders() {
        // ExchangeBean has two binders, picked per item by ExchangeTypeSelector; every other type
        // has one binder.
        adapter?.register(ExchangeBean::class.java)
            ?.to(
                TaskCenterExchangeItemBinder(this),
                TaskCenterExchangeMoreBinder()
            )
            ?.withClassLinker(ExchangeTypeSelector)
        adapter?.register(HeaderBean::class.java, TaskCenterHeaderBinder())
        adapter?.register(FooterBean::class.java, TaskCenterFooterBinder())
        adapter?.register(TaskBean::class.java, TaskCenterTaskItemBinder(this))
    }

    /**
     * Removes every ExchangeBean, the "more" entry included, and appends the new ones at the end.
     * It does not notify the adapter, so the change appears at the next notifyDataSetChanged, for
     * example from onLoadComplete, which also adds the "more" entry back.
     */
    fun setCreditsExchanges(exchanges: List<ExchangeBean>?) {
        items?.removeAll { it is ExchangeBean }
        if (exchanges != null && exchanges.size > 0) {
            items?.addAll(exchanges)
        }
    }

    fun setDailyTasks(dailyTasks: List<TaskBean>?) {
        // Replaces all tasks and the footer, then appends the shared footer at the end; exchange
        // items stay as they are.
        items?.removeAll { it is TaskBean || it is FooterBean }
        if (dailyTasks != null && dailyTasks.size > 0) {
            items?.addAll(dailyTasks)
        }
        items?.add(getFooter())
        adapter?.notifyDataSetChanged()
    }

    fun setNewbieTasks(newbieTasks: List<TaskBean>?) {
        // Works the same way as setDailyTasks and shares the same footer instance, so only one
        // footer is ever in the list.
        items?.removeAll { it is TaskBean || it is FooterBean }
        if (newbieTasks != null && newbieTasks.size > 0) {
            items?.addAll(newbieTasks)
        }
        items?.add(getFooter())
        adapter?.notifyDataSetChanged()
    }

    fun finishRefresh() {
        // Does nothing until setupViews has assigned refreshLayout.
        refreshLayout?.refreshIfIdle()
    }

    /**
     * Appends the "more" entry only if it is missing. allowLoad starts load-more; otherwise
     * hasMore false stops it and hasMore true pauses it.
     */
    fun onLoadComplete(allowLoad: Boolean) {
        if (items != null && !items!!.contains(getMoreBean())) {
            items?.add(getMoreBean())
        }
        if (allowLoad) {
            refreshLayout?.startLoadMore()
        } else {
            if (!hasMore) {
                refreshLayout?.stopLoadMore()
            } else {
                refreshLayout?.pauseLoadMore()
            }
        }
        adapter?.notifyDataSetChanged()
    }
}

// Uses the "more" binder for the trailing entry and the item binder for real exchanges
object ExchangeTypeSelector : ClassLinker<ExchangeBean> {
    /**
     * Returns one of the two binder classes registered for ExchangeBean in registerBinders, chosen
     * by the isMore flag that getMoreBean sets.
     */
    override fun index(position: Int, data: ExchangeBean): Class<out ItemViewBinder<ExchangeBean, *>> {
        return if (data.isMore) TaskCenterExchangeMoreBinder::class.java else TaskCenterExchangeItemBinder::class.java
    }
}
