/*
 * Shows one of three lists of what the signed-in user follows, picked by followType: 0 users, 1
 * authors, 2 references. setupList registers a row binder for each bean type, so one adapter can
 * draw whichever list is loaded, and row clicks open the matching detail screen. requestData calls
 * the ViewModel loader for the current type. Each callback ends the refresh, then handleLoadedData
 * merges the page into items, and updateLoadState sets the empty row and load-more state and
 * pushes items to the adapter.
 */
package tech.quamerel.judourili.ui.mine

import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.author.AuthorListItemBinder
import tech.quamerel.judourili.ui.base.BaseListFragment
import tech.quamerel.judourili.ui.reference.ReferenceListItemBinder
import tech.quamerel.judourili.ui.user.UserListItemBinder
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.UserViewModel

class MyFollowsFragment : BaseListFragment(), UserListItemBinder.ItemClickListener, AuthorListItemBinder.AuthorClickListener, ReferenceListItemBinder.ItemClickListener {

    private val mUserViewModel: UserViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(UserViewModel::class.java) }

    /**
     * Read on every request and for the empty text. Any value other than 0, 1 or 2 makes
     * requestData do nothing and noDataText fall back to the base text.
     */
    private var followType = 0

    override fun getPlaceholderImage(): Int {
        return R.drawable.ic_placeholder_sentence
    }

    override val noDataText: String get() {
        when (followType) {
            0 -> {
                return StringUtils.getString(R.string.follows_no_user)
            }
            1 -> {
                return StringUtils.getString(R.string.follows_no_author)
            }
            2 -> {
                return StringUtils.getString(R.string.follows_no_reference)
            }
        }
        return super.noDataText
    }

    /**
     * This only stores the type, so it must be called before the first load. Changing it later
     * takes effect on the next requestData and does not reload the list by itself.
     */
    fun setFollowType(type: Int) {
        this.followType = type
    }

    override fun onUserClicked(bean: UserBean?) {
        bean?.uid?.let {
            JumpRouter.openUserDetail(requireActivity(), it.toString())
        }
    }

    override fun onVipClick() {
        if (!UserSessionUtil.isBindPhone()) {
            JumpRouter.openMember(requireActivity(), "badge_button")
        }
    }

    override fun onReferenceClicked(bean: ReferenceBean?) {
        bean?.id?.let {
            JumpRouter.openReferenceDetail(requireActivity(), it.toString(), bean)
        }
    }

    override fun onAuthorClicked(bean: AuthorBean?) {
        bean?.id?.let {
            JumpRouter.openAuthorDetail(requireActivity(), it.toString(), bean)
        }
    }

    /**
     * All three binders are registered before the base setup runs, so a row binder exists for
     * whichever bean type followType later loads.
     */
    override fun setupList() {
        adapter!!.register(UserBean::class.java, UserListItemBinder(this))
        adapter!!.register(AuthorBean::class.java, AuthorListItemBinder(this))
        adapter!!.register(ReferenceBean::class.java, ReferenceListItemBinder(this))
        super.setupList()
    }

    override fun isFullScreenEmpty(): Boolean {
        return true
    }

    override fun requestData(firstLoad: Boolean, isRefresh: Boolean) {
        // When signed out no request is made. Items are emptied and updateLoadState(true) puts the
        // empty row in, so follows from an earlier session are not left on screen.
        if (!UserSessionUtil.isSessionValid()) {
            //未登录时清空列表
            items.clear()
            showContent()
            refreshLayout?.refreshIfIdle()
            updateLoadState(true)
            return
        }
        when (followType) {
            0 -> {
                mUserViewModel.loadUsers(isRefresh, object : ApiCallback<Response<UserBean>> {
                    // A failure keeps the items already shown and only updates the load state with
                    // forceStop set. The error itself is not shown here.
                    override fun onFailure(e: ApiException) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        updateLoadState(true)
                    }

                    override fun onSuccess(any: Response<UserBean>) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        handleLoadedData(isRefresh, any.data)
                    }
                })
            }
            1 -> {
                mUserViewModel.loadAuthors(isRefresh, object : ApiCallback<Response<AuthorBean>> {
                    override fun onFailure(e: ApiException) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        updateLoadState(true)
                    }

                    override fun onSuccess(any: Response<AuthorBean>) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        handleLoadedData(isRefresh, any.data)
                    }
                })
            }
            2 -> {
                mUserViewModel.loadReferences(isRefresh, object : ApiCallback<Response<ReferenceBean>> {
                    override fun onFailure(e: ApiException) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        updateLoadState(true)
                    }

                    override fun onSuccess(any: Response<ReferenceBean>) {
                        showContent()
                        refreshLayout?.refreshIfIdle()
                        handleLoadedData(isRefresh, any.data)
                    }
                })
            }
        }
    }

    private fun handleLoadedData(isRefresh: Boolean, list: List<Any>?) {
        // On a refresh, the list is rebuilt from this page alone.
        if (isRefresh) {
            items.clear()
        }
        // A null or empty page adds nothing. So a refresh that returns nothing leaves items empty,
        // and updateLoadState then inserts the empty row.
        list?.let {
            if (it.isNotEmpty()) {
                if (items.isNotEmpty()) {
                    if (items.last() is EmptyBean) {
                        //移除空View
                        items.removeAt(0)
                    }
                }
                items.addAll(list)
            }
        }
        updateLoadState(false)
    }

    /**
     * An empty list gets emptyBean added and checked with forceStop. A list holding only the empty
     * row just finishes load-more. A real list starts load-more when forceStop is set, stops it
     * when the ViewModel reports no more pages, and pauses it otherwise. In every case the adapter
     * then gets the whole items list and is redrawn.
     */
    private fun updateLoadState(forceStop: Boolean) {
        if (items.size == 0) {
            items.add(emptyBean)
            emptyBean.checkEmpty(forceStop)
            refreshLayout?.finishLoadMore()
        } else if (items.size == 1 && items.last() is EmptyBean) {
            //只剩空View
            refreshLayout?.finishLoadMore()
        } else {
            if (forceStop) {
                refreshLayout?.startLoadMore()
            } else if (!mUserViewModel.hasMore) {
                refreshLayout?.stopLoadMore()
            } else {
                refreshLayout?.pauseLoadMore()
            }
        }
        adapter?.setItems(items)
        adapter?.notifyDataSetChanged()
    }
}
