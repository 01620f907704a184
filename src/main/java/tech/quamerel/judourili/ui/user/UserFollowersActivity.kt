/*
 * Lists the users who follow, or are followed by, the user whose uid arrives in the intent, with
 * paging through CustomRefreshLayout. onPreInit reads the extras and picks the title, and
 * setupAdapter must run before the first requestUsers because the callbacks write into items and
 * multiAdapter. Pull-to-refresh and load-more both go through requestUsers, which calls
 * loadUserFeed for followers and loadUserList otherwise. Successful pages pass through
 * handleUserResponse, and every response ends in refreshListView, which puts an EmptyBean
 * placeholder into an empty list and chooses the footer state from the failure flag and
 * userViewModel.hasMore.
 */
package tech.quamerel.judourili.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF

import tech.quamerel.judourili.util.onClick

import app.image.Reloadable

import me.drakeet.multitype.MultiTypeAdapter

import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.UserViewModel

import javax.inject.Inject

/**
 * describe：用户关注者或关注列表页面
 */
class UserFollowersActivity : BaseActivity(), Reloadable, UserListItemBinder.ItemClickListener {

    /**
     * Must be injected before the first requestUsers, because userViewModel is built from it
     * lazily.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    //是否是用户的关注者页面（false表示用户的关注页面）
    private var isFollowers = false
    //用户id
    private var uid = 0L

    // 列表项
    private lateinit var multiAdapter: MultiTypeAdapter
    /**
     * The shared list behind multiAdapter, holding either users appended page by page or a single
     * EmptyBean when there are none.
     */
    private lateinit var items: ArrayList<Any>

    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: CustomRefreshLayout

    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[UserViewModel::class.java]
    }

    /**
     * Lazy, so it reads isFollowers at first use, which happens in refreshListView after onPreInit
     * has set the flag from the intent, and that flag picks the followers or followings image.
     */
    private val emptyBean : EmptyBean by lazy {
        EmptyBean().apply {
            if (isFollowers) {
                noContentImage = R.drawable.ic_placeholder_followers
            } else {
                noContentImage = R.drawable.ic_placeholder_followings
            }
        }
    }

    companion object Launcher {

        /**
         * The extra keys must match the ones onPreInit reads back; userBean only decides the title
         * and may be null.
         */
        fun startActivity(activity: Activity, isFollowers: Boolean, uid: Long, userBean: UserBean?) {
            val intent = Intent(activity, UserFollowersActivity::class.java)
            intent.putExtra("is_followers", isFollowers)
            intent.putExtra("uid", uid)
            intent.putExtra("data", userBean)
            activity.startActivity(intent)
        }

    }

    private fun setupAdapter() {
        items = ArrayList()
        multiAdapter = MultiTypeAdapter()
        multiAdapter.register(
            UserBean::class.java,
            UserListItemBinder(this)
        )
        multiAdapter.register(
            EmptyBean::class.java,
            EmptyViewBinder(this)
        )
        // The MultiType adapter is wrapped in RecyclerAdapterWithHF, and the footer is enabled so
        // that the layout can call onLoadMore.
        recyclerView.setAdapter(RecyclerAdapterWithHF(multiAdapter))
        refreshLayout.setFooterEnabled(true)
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onLoadMore() {
                requestUsers(false)
            }

            override fun onRefresh() {
                requestUsers(true)
            }

            override fun onHeaderPositionChanged(progress: Int) {
            }
        })
    }

    /**
     *  获取数据
     */
    private fun requestUsers(isRefresh: Boolean) {
        // isRefresh is passed to the view model and also decides in handleUserResponse whether
        // items is cleared.
        if (isFollowers) {
            userViewModel.loadUserFeed(uid, isRefresh, object : ApiCallback<Response<UserBean>> {
                override fun onFailure(e: ApiException) {
                    // On failure, items stays as it is and reset = true is passed, so an empty
                    // list shows the placeholder in its failed state and a non-empty list restarts
                    // the footer.
                    dismissProgress()
                    refreshLayout.refreshIfIdle()
                    //加载失败，直接刷新列表UI
                    refreshListView(true)
                }

                override fun onSuccess(any: Response<UserBean>) {
                    dismissProgress()
                    refreshLayout.refreshIfIdle()
                    handleUserResponse(isRefresh, any)
                }
            })
        } else {
            userViewModel.loadUserList(uid, isRefresh, object : ApiCallback<Response<UserBean>> {
                override fun onFailure(e: ApiException) {
                    dismissProgress()
                    refreshLayout.refreshIfIdle()
                    //加载失败，直接刷新列表UI
                    refreshListView(true)
                }

                override fun onSuccess(any: Response<UserBean>) {
                    dismissProgress()
                    refreshLayout.refreshIfIdle()
                    handleUserResponse(isRefresh, any)
                }
            })
        }
    }

    private fun handleUserResponse(isRefresh: Boolean, response: Response<UserBean>) {
        // A refresh replaces the list, while load-more appends to it.
        if (isRefresh) items.clear()
        val list = response.data
        // Null or empty data adds nothing. After a refresh this leaves items empty, so
        // refreshListView shows the placeholder; on load-more the existing users stay and hasMore
        // decides the footer.
        if (list!=null && list.isNotEmpty()) {
            if (items.isNotEmpty() && items.last() is EmptyBean) {
                //移除原来的emptyBean
                items.removeAt(0)
            }
            items.addAll(list)
        }
        refreshListView(false)
    }

    /**
     *  刷新列表
     *  @param reset 因为失败导致数据没有真正的更新，重置刷新状态
     */
    private fun refreshListView(reset: Boolean) {
        // The cases run in order: with no items, the placeholder is added and loading finishes; a
        // list holding only the placeholder also finishes; a failure with users present restarts
        // load-more; otherwise hasMore chooses stop or pause. For example, a first page of 20
        // users with hasMore true ends in pauseLoadMore.
        if (items.size == 0) {
            items.add(emptyBean)
            emptyBean.checkEmpty(reset)
            refreshLayout.finishLoadMore()
        } else {
            if (items.size == 1 && items.last() is EmptyBean) {
                //内容为空
                refreshLayout.finishLoadMore()
            } else if (reset) {
                //如果刷新失败还原refreshLayout刷新状态
                refreshLayout.startLoadMore()
            } else if (!userViewModel.hasMore) {
                refreshLayout.stopLoadMore()
            } else {
                refreshLayout.pauseLoadMore()
            }
        }
        // The whole list is set again and fully redrawn after every response.
        multiAdapter.setItems(items)
        multiAdapter.notifyDataSetChanged()
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_user_followers)
        recyclerView = findViewById(R.id.rv_user_followers)
        recyclerView.layoutManager = LinearLayoutManager(this)
        refreshLayout = findViewById(R.id.refresh_layout)
        //标题返回点击事件
        val backView = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val titleView = findViewById<TextView>(R.id.tv_action_bar_title)
        backView.onClick {
            finish()
        }

        // A missing intent or missing extras fall back to the followings list and uid 0.
        isFollowers = intent?.getBooleanExtra("is_followers", false) ?: false
        uid = intent?.getLongExtra("uid", 0L) ?: 0L
        val userBean = intent?.getParcelableExtra<UserBean>("data")
        // isSelf takes precedence over gender, and a null bean or a gender other than male or
        // female gets the neutral title.
        if (userBean?.isSelf == true) {
            if (isFollowers) {
                titleView.setText(R.string.user_my_followers)
            } else {
                titleView.setText(R.string.user_my_followings)
            }
        } else if (userBean?.gender == "male") {
            if (isFollowers) {
                titleView.setText(R.string.user_his_followers)
            } else {
                titleView.setText(R.string.user_his_followings)
            }
        } else if (userBean?.gender == "female") {
            if (isFollowers) {
                titleView.setText(R.string.user_her_followers)
            } else {
                titleView.setText(R.string.user_her_followings)
            }
        } else {
            if (isFollowers) {
                titleView.setText(R.string.user_its_followers)
            } else {
                titleView.setText(R.string.user_its_followings)
            }
        }
        // Adapter setup has to come before the first request, because the request callbacks write
        // into items and multiAdapter.
        setupAdapter()
        showProgress(R.string.loading)
        requestUsers(true)
    }

    /**
     * The Reloadable entry point, which repeats the first load by showing progress and requesting
     * from the start.
     */
    override fun reload() {
        showProgress(R.string.loading)
        requestUsers(true)
    }

    override fun onUserClicked(userBean: UserBean?) {
        // Clicks on rows that have no user or no uid are ignored.
        if (userBean?.uid == null) return
        JumpRouter.openUserDetail(this, userBean.uid.toString())
    }

    override fun onVipClick() {
        // The member page opens only when no phone is bound; otherwise the click does nothing.
        if (!UserSessionUtil.isBindPhone()) {
            JumpRouter.openMember(this, "badge_button")
        }
    }

}
