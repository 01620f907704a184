/*
 * Sends a create-favourite request to the search API, with null ids replaced by empty strings, and
 * passes the cached-transformed response to the caller through ApiObserver.
 */
package tech.quamerel.judourili.viewmodel

import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil
import javax.inject.Inject

class FavouriteViewModel @Inject constructor() : BaseViewModel() {

    /**
     * 创建favourite 若已存在，更新
     */
    fun toggleFavourite(sessionId: String?, itemId: String?, cb: ApiCallback<FavouriteBean>) {
        // No observeOn is applied, so cb runs on the upstream's emitting thread.
        RequestUtil.lazyInstance.searchApi.createFavourite(
            sessionId ?: "",
            itemId ?: ""
        )
            .compose(JsonCacheHelper.Cache.cacheTransformer<FavouriteBean>())
            .subscribe(ApiObserver(cb))
    }
}
