/*
 * Pages through the square activity feed with a single page counter. A call with init set resets
 * the counter to 1, and any other call moves it forward. hasMore is updated from each response
 * before filtering. A failed request moves the counter back, so the next call asks for the same
 * page again. followUser sends a follow or unfollow action for a uid.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.ActivityBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

class FollowViewModel @Inject constructor() : BaseViewModel() {
    private var page: Int = 1

    private var hasMore: Boolean = true
    fun getHasMore(): Boolean {
        return hasMore
    }

    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    fun loadFollowing(init: Boolean, callback: ApiCallback<Response<ActivityBean>>) {
        if (init) {
            page = 1
        } else {
            page++
        }
        RequestUtil.lazyInstance.userApi.square(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext {
                setHasMore(it.hasMore())
            }
            .doOnError {
                // For example, if page 3 fails, page drops to 2 and the next non-init call asks
                // for page 3 again. If an init load fails, page goes from 1 to 0 and is raised
                // back to 1.
                page--
                if (page < 1) {
                    page = 1
                }
            }
            .map {
                val data = it.data
                // A null or empty data list is passed through as it is.
                if (data != null && data.isNotEmpty()) {
                    val beans = mutableListOf<ActivityBean>()
                    var bean: ActivityBean
                    repeat(it.data!!.size) { index ->
                        bean = it.data!![index]
                        bean.handleData()
                        // Only ads and items with a non-zero activityType are kept;
                        // handleData runs on every item first.
                        if (bean.isAD == true || bean.activityType != 0) {
                            beans.add(bean)
                        }
                    }
                    // The response object itself is emitted, with its data replaced by the
                    // filtered list.
                    it.data = beans
                }
                it
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    /**
     * No observeOn is applied here, so the callback runs on whichever thread the upstream emits
     * on.
     */
    fun followUser(type: String, isFollow: Boolean, uid: Long, callback: ApiCallback<BlankBean>) {
        RequestUtil.lazyInstance.userApi.createFollow(
            if (isFollow) "follow" else "unfollow",
            uid,
            type
        )
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .subscribe(ApiObserver(callback))
    }
}
