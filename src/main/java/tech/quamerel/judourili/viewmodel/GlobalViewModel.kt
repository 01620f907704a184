/*
 * Issues app-wide requests through bannerApi of the shared RequestUtil and hands each reply to the
 * caller's ApiCallback. Every call builds its request, passes it through JsonCacheHelper's cache
 * transformer and subscribes an ApiObserver around the callback, so replies reach the caller
 * there; the view model itself keeps no state.
 */
package tech.quamerel.judourili.viewmodel

import app.repository.LocalRepository
import javax.inject.Inject
import tech.quamerel.judourili.model.ConfigBean
import tech.quamerel.judourili.model.UnreadBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

/**
 * Unread notification counts and the global config. The repository is injected but not used.
 */
class GlobalViewModel @Inject constructor(repository: LocalRepository) : BaseViewModel() {

    /**
     * Sends a request on every call; calling twice sends two requests, and nothing merges them.
     */
    fun loadUnread(callback: ApiCallback<UnreadBean>) {
        RequestUtil.getInstance().bannerApi.getUnreadCount()
            .compose(JsonCacheHelper.cacheTransformer<UnreadBean>())
            .subscribe(ApiObserver(callback))
    }

    /**
     * Marks the notifications of one category, or one notification, as read and replies with the
     * counts left unread. A null type or id is left out of the request.
     */
    fun loadMessage(type: String?, notificationId: String?, callback: ApiCallback<UnreadBean>) {
        RequestUtil.getInstance().bannerApi.markNotificationsRead(type, notificationId)
            .compose(JsonCacheHelper.cacheTransformer<UnreadBean>())
            .subscribe(ApiObserver(callback))
    }

    /**
     * Nothing is stored here, so callers keep the ConfigBean they receive.
     */
    fun loadConfig(callback: ApiCallback<ConfigBean>) {
        RequestUtil.getInstance().bannerApi.config()
            .compose(JsonCacheHelper.cacheTransformer<ConfigBean>())
            .subscribe(ApiObserver(callback))
    }
}
