/*
 * Shows one message category, chosen by an int intent extra, as a paged pull-to-refresh list.
 * onPreInit maps the category to a title and a server key, asks for the unread count half a second
 * later, builds the adapter and loads page one. Every load, whether from refresh, load-more, login
 * or logout events, or reload, goes through requestData and returns to responseCallback.
 * handleResponse merges pages into items, and updateUi sets the footer state and an empty
 * placeholder. Taps arrive through MessageActionListener, mark the message read and route by its
 * links.
 */
package tech.quamerel.judourili.ui.message

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.Reloadable
import com.blankj.utilcode.util.StringUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import tech.quamerel.judourili.event.MessageEvent
import javax.inject.Inject
import me.drakeet.multitype.MultiTypeAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.MessageBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.UnreadBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.GlobalViewModel
import tech.quamerel.judourili.viewmodel.UserViewModel

class MessageCateActivity : BaseActivity(), Reloadable, MessageActionListener {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: CustomRefreshLayout
    private lateinit var multiAdapter: MultiTypeAdapter
    /**
     * Shared with the adapter. It holds either MessageBean rows or a single EmptyBean, because
     * updateUi adds the placeholder only to an empty list and handleResponse removes it before
     * appending messages.
     */
    private lateinit var items: ArrayList<Any>
    private val globalViewModel: GlobalViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(
            GlobalViewModel::class.java
        )
    }
    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(
            UserViewModel::class.java
        )
    }
    private var emptyBean: EmptyBean? = null
    /**
     * The titles set in onPreInit map 0 to announcements, 1 to follow, 2 to praise, 3 to comment
     * and 4 to collection.
     */
    private var cateType: Int? = null
    /**
     * Stays empty for any category outside 0 to 4.
     */
    private var cateKey: String = ""

    override fun usesEventBus(): Boolean = true

    /**
     * Setup order matters: setupRecycler must create items and the adapter before requestData or
     * updateUi touch them.
     */
    override fun onPreInit(savedInstanceState: Bundle?) = super.onPreInit(savedInstanceState).let {
        // A missing extra gives 0, the announcement category.
        cateType = intent.getIntExtra("message_cate", 0)

        setContentView(R.layout.activity_message_cate)
        recyclerView = findViewById(R.id.rv_message_cate)
        refreshLayout = findViewById(R.id.refresh_layout)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val ivBack: ActionBarItem = findViewById(R.id.view_action_bar_back)
        val tvTitle = findViewById<TextView>(R.id.tv_action_bar_title)
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        when (cateType) {
            0 -> {
                tvTitle.text = StringUtils.getString(R.string.announcement)
                cateKey = "inform"
            }
            1 -> {
                tvTitle.text = StringUtils.getString(R.string.follow)
                cateKey = "follow"
            }
            2 -> {
                tvTitle.text = StringUtils.getString(R.string.praise)
                cateKey = "favourite"
            }
            3 -> {
                tvTitle.text = StringUtils.getString(R.string.comment)
                cateKey = "comment"
            }
            4 -> {
                tvTitle.text = StringUtils.getString(R.string.collection)
                cateKey = "collection"
            }
        }
        fetchUnreadCount()
        setupRecycler()
        // The progress stays until responseCallback, or the no-session branch of requestData,
        // dismisses it.
        showProgress(R.string.loading)
        requestData(true)
    }

    /**
     * Waits 500 ms on the main looper, then asks globalViewModel for this category's unread data.
     * On success it lets the result run handleData and posts MESSAGE_NUM_CHANGE_MSG on the default
     * bus; failures are ignored.
     */
    private fun fetchUnreadCount() {
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                globalViewModel.loadMessage(cateKey, null, object : ApiCallback<UnreadBean> {
                    override fun onSuccess(result: UnreadBean) {
                        result.handleData()
                        EventBus.getDefault().post(MessageEvent(MessageType.MESSAGE_NUM_CHANGE_MSG))
                    }

                    override fun onFailure(throwable: ApiException) {
                    }
                })
            }
        }, 500)
    }

    private fun setupRecycler() {
        items = arrayListOf()
        multiAdapter = MultiTypeAdapter()
        // Registers both binders for MessageBean, and BinderSelector picks one per item from its
        // cateType.
        multiAdapter.register(MessageBean::class.java)
            .to(
                MessageCateSysListItemBinder(this),
                MessageCateListItemBinder(this)
            )
            .withClassLinker(BinderSelector)
        multiAdapter.register(EmptyBean::class.java, EmptyViewBinder(this))
        recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)

        refreshLayout.setFooterEnabled(true)
        // Pull-to-refresh reloads page one, and load-more asks for the next page.
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                requestData(true)
            }

            override fun onLoadMore() {
                requestData(false)
            }

            override fun onHeaderPositionChanged(position: Int) {
            }

        })
    }

    /**
     * Picks the footer state, then hands the whole list to the adapter. An empty list gets the
     * placeholder, told by checkEmpty whether the load failed, and a list holding only the
     * placeholder just finishes load-more. Otherwise a failed load starts load-more, no further
     * pages stops it, and more pages pauses it. Example: page one returns zero messages, so
     * handleResponse leaves items empty and the placeholder is added with checkEmpty(false).
     */
    private fun updateUi(empty: Boolean) {
        if (items.size == 0) {
            items.add(getEmptyBean())
            getEmptyBean().checkEmpty(empty)
            refreshLayout.finishLoadMore()
        } else if (items.size == 1 && items.last() is EmptyBean) {
            refreshLayout.finishLoadMore()
        } else if (empty) {
            refreshLayout.startLoadMore()
        } else if (!userViewModel.hasMore) {
            refreshLayout.stopLoadMore()
        } else {
            refreshLayout.pauseLoadMore()
        }
        multiAdapter.setItems(items)
        multiAdapter.notifyDataSetChanged()
    }

    /**
     * Built once and reused. Categories outside 0 to 4 keep the defaults of EmptyBean(true).
     */
    private fun getEmptyBean(): EmptyBean {
        if (emptyBean == null) {
            emptyBean = EmptyBean(true)
            when (cateType) {
                0 -> {
                    emptyBean!!.noContentTipString = StringUtils.getString(R.string.message_no_announcement)
                    emptyBean!!.noContentImage = R.drawable.ic_placeholder_default
                }
                1 -> {
                    emptyBean!!.noContentTipString = StringUtils.getString(R.string.message_no_follow)
                    emptyBean!!.noContentImage = R.drawable.ic_placeholder_follow
                }
                2 -> {
                    emptyBean!!.noContentTipString = StringUtils.getString(R.string.message_no_favourite)
                    emptyBean!!.noContentImage = R.drawable.ic_placeholder_like
                }
                3 -> {
                    emptyBean!!.noContentTipString = StringUtils.getString(R.string.message_no_comment)
                    emptyBean!!.noContentImage = R.drawable.ic_placeholder_comment
                }
                4 -> {
                    emptyBean!!.noContentTipString=StringUtils.getString(R.string.message_no_collection)
                    emptyBean!!.noContentImage = R.drawable.ic_placeholder_default
                }
            }
        }
        return emptyBean!!
    }

    /**
     * Shared by refresh and load-more requests. Both outcomes dismiss the progress and call
     * refreshIfIdle before the list is touched.
     */
    private val responseCallback = object : ApiCallback<Response<MessageBean>> {
        override fun onSuccess(response: Response<MessageBean>) {
            dismissProgress()
            refreshLayout.refreshIfIdle()
            handleResponse(response)
        }

        // Keeps the current items and passes empty=true, so the failed state shows in the
        // placeholder or the footer.
        override fun onFailure(throwable: ApiException) {
            dismissProgress()
            refreshLayout.refreshIfIdle()
            updateUi(true)
        }
    }

    /**
     * Without a valid session it skips the server and shows the placeholder in its failed state.
     * onPreInit always sets cateType before any request reaches the !!.
     */
    private fun requestData(firstPage: Boolean) {
        if (!UserSessionUtil.isSessionValid()) {
            items.clear()
            dismissProgress()
            refreshLayout.refreshIfIdle()
            updateUi(true)
            return
        }
        userViewModel.loadMessages(cateType!!, cateKey, firstPage, responseCallback)
    }

    /**
     * Page one replaces the list and later pages append to it. A null or empty page adds nothing,
     * but updateUi still runs, so the footer follows userViewModel.hasMore.
     */
    private fun handleResponse(response: Response<MessageBean>) {
        if (response.isFirstPage()) {
            items.clear()
        }
        val messages = response.data
        if (!messages.isNullOrEmpty()) {
            // The placeholder is only ever added to an empty list, so when present it is the sole
            // element, at index 0.
            if (items.isNotEmpty() && items.last() is EmptyBean) {
                items.removeAt(0)
            }
            items.addAll(messages)
        }
        updateUi(false)
    }

    override fun onMessageRead(message: MessageBean?) {
        if (message == null) return
        checkReadState(message)
        if (!message.notifiable?.schemeUrl.isNullOrEmpty()) {
            JumpRouter.routeJudouUrl(this, message.notifiable!!.schemeUrl)
        }
    }

    /**
     * Announcements route by the announcement's scheme URL. Categories 1 to 4 open the thread by
     * threadId and fall back to the notifiable's scheme URL. Any other cateType only marks the
     * message read.
     */
    override fun onMessageClick(message: MessageBean?) {
        if (message == null) return
        checkReadState(message)
        when (message.cateType) {
            0 -> {
                JumpRouter.routeJudouUrl(this, message.announcement?.schemeUrl)
            }
            1, 2, 3, 4 -> {
                if (!message.notifiable?.threadId.isNullOrEmpty()) {
                    JumpRouter.openCommentDetailOrNull(this, message.notifiable!!.threadId)
                } else if (!message.notifiable?.schemeUrl.isNullOrEmpty()) {
                    JumpRouter.routeJudouUrl(this, message.notifiable!!.schemeUrl)
                }
            }
        }
    }

    /**
     * An unread message is set read and every row is redrawn; an already-read message causes no
     * redraw.
     */
    private fun checkReadState(message: MessageBean?) {
        if (message?.isRead != true) {
            message!!.isRead = true
            multiAdapter.notifyDataSetChanged()
        }
    }

    override fun onUserClick(user: UserBean?) {
        if (user?.uid == null) return
        JumpRouter.openUserDetail(this, user.uid.toString())
    }

    /**
     * Does nothing once a phone is bound; otherwise it opens the member page with "badge_button".
     */
    override fun onRefresh() {
        if (UserSessionUtil.isBindPhone()) return
        JumpRouter.openMember(this, "badge_button")
    }

    /**
     * Runs on the main thread. A login or logout reloads page one, because the session check in
     * requestData may now give a different result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.LOGIN_MSG, MessageType.LOGOUT_MSG -> {
                showProgress(R.string.loading)
                requestData(true)
            }
            else -> {}
        }
    }

    override fun reload() {
        // Empty view of type 1 asks the user to log in
        if (getEmptyBean().type == 1) {
            JumpRouter.openLogin(this)
            return
        }
        showProgress(R.string.loading)
        requestData(true)
    }

    companion object {
        /**
         * Stores the category under "message_cate", the extra that onPreInit reads back.
         */
        fun startActivity(activity: Activity, messageCate: Int?) {
            val intent = Intent(activity, MessageCateActivity::class.java)
            intent.putExtra("message_cate", messageCate)
            activity.startActivity(intent)
        }
    }
}
