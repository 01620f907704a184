/*
 * Fetches, posts, likes and deletes status items through profileApi, and pages status lists
 * separately for each feed type. Every request passes through the cache transformer and is
 * subscribed with an ApiObserver that wraps the caller's callback. For lists, getSquareData picks
 * a StatusFeed from a lazily created map. The request sends that feed's lastMark unless it is a
 * refresh. On an io thread the response then updates hasMore, items and lastMark before it is
 * delivered on the main thread. Fetched and posted single statuses have handleData run on them
 * before they reach the callback.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.util.ConfigUtil

class StatusViewModel @Inject constructor() : BaseViewModel() {

    /**
     * Feeds keyed by list type; this stays null until squareDataMap2 first runs, so read it only
     * through that method.
     */
    private var dataMap: HashMap<String, StatusFeed>? = null

    /**
     * A null id is sent as an empty string in both id arguments, and the result has handleData run
     * on it before the callback.
     */
    fun fetchStatus(statusId: String?, callback: ApiCallback<StatusBean>) {
        val observable = RequestUtil.lazyInstance
            .profileApi
            .getStatus(statusId ?: "", statusId ?: "")
            .compose(JsonCacheHelper.cacheTransformer())
            .map { prepareStatus(it) }
        observable.subscribe(ApiObserver(callback))
    }

    fun loadStatusList(type: String?, isRefresh: Boolean, callback: ApiCallback<List<StatusBean>?>) {
        val feed = getSquareData(type)
        // A refresh sends a null mark so the list starts over; later pages resume from the mark
        // that prepareStatusList stored for this feed.
        val mark = if (isRefresh) null else feed.lastMark
        val observable = RequestUtil.lazyInstance
            .profileApi
            .getStatuses(type, mark)
            .compose(JsonCacheHelper.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { list: List<StatusBean>? ->
                // A full page means more items may follow
                val size = list?.size ?: 0
                val config = ConfigUtil.instanceLazy.config
                // With globalPerPage 20, or no config so the fallback of 20 applies, a 20-item
                // page sets hasMore true and a 12-item page sets it false.
                feed.hasMore = (size >= (config?.globalPerPage ?: 20))
            }
            .map { prepareStatusList(isRefresh, feed, it) }
            .observeOn(AndroidSchedulers.mainThread())
        observable.subscribe(ApiObserver(callback))
    }

    fun postStatus(content: String?, isPublic: Boolean, pictures: String, callback: ApiCallback<StatusBean>) {
        val observable = RequestUtil.lazyInstance
            .profileApi
            .postStatus(content ?: "", isPublic, pictures)
            .compose(JsonCacheHelper.cacheTransformer())
            .map { prepareStatus(it) }
        observable.subscribe(ApiObserver(callback))
    }

    /**
     * Sends the like flag through updateLike; the returned bean is passed on without handleData.
     */
    fun updatePrivacy(statusId: String?, like: Boolean, callback: ApiCallback<StatusBean>) {
        val observable = RequestUtil.lazyInstance
            .profileApi
            .updateLike(statusId ?: "", statusId ?: "", like)
            .compose(JsonCacheHelper.cacheTransformer())
        observable.subscribe(ApiObserver(callback))
    }

    fun delete(statusId: String?, callback: ApiCallback<BlankBean>) {
        val observable = RequestUtil.lazyInstance
            .profileApi
            .delete(statusId ?: "", statusId ?: "")
            .compose(JsonCacheHelper.cacheTransformer())
        observable.subscribe(ApiObserver(callback))
    }

    fun getSquareData(type: String?): StatusFeed {
        // Null and empty types share the "default" key, but the stored feed keeps the type as
        // given, so prepareStatusList takes its else branch for them.
        val key: String = (if (type == null || type.isEmpty()) {
            "default"
        } else {
            type
        })
        // Repeated calls with the same key return the same StatusFeed, so paging state carries
        // across loads.
        return if (squareDataMap2().containsKey(key)) {
            squareDataMap2()[key]!!
        } else {
            val feed = StatusFeed()
            feed.type = type
            squareDataMap2()[key] = feed
            feed
        }
    }

    fun squareDataMap2(): HashMap<String, StatusFeed> {
        if (dataMap == null) {
            dataMap = HashMap<String, StatusFeed>()
        }
        return dataMap!!
    }

    private fun prepareStatus(bean: StatusBean): StatusBean {
        bean.handleData()
        return bean
    }

    private fun prepareStatusList(
        isRefresh: Boolean,
        feed: StatusFeed,
        list: List<StatusBean>?
    ): List<StatusBean>? {
        // Clearing happens before the empty check, so a refresh that returns nothing leaves the
        // feed empty while lastMark keeps its old value.
        if (isRefresh) {
            feed.items.clear()
        }
        if (list == null || list.isEmpty()) {
            return list
        }
        val size = list.size
        for (i in 0 until size) {
            list[i].handleData()
        }
        feed.items.addAll(list)
        // The mark comes from the first item of the page, and a null field falls back to 0; for
        // example, a default feed whose first item has id 57 sends 57 on the next non-refresh
        // load.
        val head = list.first()
        when (feed.type) {
            "last_comment" -> {
                // Use first lastCommentId for mark
                feed.lastMark = head.lastCommentId ?: 0
            }
            "nobody_cares" -> {
                feed.lastMark = head.lastActiveMark ?: 0
            }
            else -> {
                feed.lastMark = head.id ?: 0
            }
        }
        return list
    }

    /**
     * Paging state for one list type, shared by getSquareData, loadStatusList and
     * prepareStatusList.
     */
    class StatusFeed {
        val items = ArrayList<StatusBean>()
        var refreshing = false
        var hasMore = true
        var type: String? = null
        /**
         * Sent as the paging mark on non-refresh loads; it stays 0 until a non-empty page arrives.
         */
        var lastMark: Long = 0
        var hasPrev = true
        var hasNext = true
    }
}
