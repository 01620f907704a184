/*
 * Pages through the contribution list from the like API, keeping one page counter and a hasMore
 * flag across calls. A refresh restarts at page 1, and any other call asks for the next page. On
 * success each item is processed and hasMore is recorded on an io thread, then the response is
 * delivered on the main thread. On failure the counter is stepped back so the same page is
 * requested again.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tech.quamerel.judourili.model.ContributorBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil
import javax.inject.Inject

class ContributorViewModel @Inject constructor() : BaseViewModel() {

    /**
     * Mutates every item in place through handleData; the return value is ignored by the caller,
     * and null or empty data is left as is.
     */
    private fun processData(response: Response<ContributorBean>): Response<ContributorBean> {
        if (response.data.isNullOrEmpty()) {
            return response
        }
        for (i in 0 until response.data!!.size) {
            val data = response.data!![i]
            data.handleData()
        }
        return response
    }

    private var hasMore = true
    fun isHasMore(): Boolean = hasMore

    /**
     * Always at least 1 after any call, because the error handler clamps it.
     */
    private var page = 1

    /**
     * 投稿贡献列表
     */
    fun contributors(
        openid: String?,
        sessionId: String?,
        refresh: Boolean,
        cb: ApiCallback<Response<ContributorBean>>
    ) {
        if (refresh) {
            page = 1
        } else {
            ++page
        }
        RequestUtil.lazyInstance.likeApi.contributors(
            openid ?: "",
            sessionId ?: "",
            page
        )
            .compose(JsonCacheHelper.Cache.cacheTransformer<Response<ContributorBean>>())
            .observeOn(Schedulers.io())
            .doOnNext {
                processData(it)
                hasMore = it.hasMore()
            }
            .doOnError {
                // Example: a failed refresh sets page to 1, it drops to 0 and is reset to 1; a
                // failed request for page 3 leaves page at 2.
                --page
                if (page <= 0) {
                    page = 1
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(cb))
    }
}
