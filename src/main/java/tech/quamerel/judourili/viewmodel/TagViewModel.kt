/*
 * Loads tag details, tag lists and a tag's sentences through loginApi. Each request passes through
 * the cache transformer and is delivered via ApiObserver. loadSentences pages by sort, with a
 * separate page counter and has-more flag for "latest" and one shared pair for every other sort.
 * loadTagSentences filters a returned list and interleaves ad placeholders, counted from a
 * position the caller supplies. Sentence processing runs on the io scheduler, and results return
 * on the main thread.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

class TagViewModel @Inject constructor() : BaseViewModel() {

    /**
     * Page counters for the two sort groups; any sort other than "latest" uses hotPage, so paging
     * one group never resets the other.
     */
    private var latestPage: Int = 1
    private var hotPage: Int = 1
    var isLatestHasMore: Boolean = true
    var isHotHasMore: Boolean = true

    fun loadTagInfo(tagId: Long, callback: ApiCallback<TagBean>) {
        val observable = RequestUtil.lazyInstance
            .loginApi
            .getTag(tagId, tagId)
            .compose(JsonCacheHelper.cacheTransformer())
        observable.subscribe(ApiObserver(callback))
    }

    fun loadTagSentences(
        pos: Int,
        tagId: Long,
        passed: String,
        callback: ApiCallback<List<SentenceBean>>
    ) {
        // pos is the caller's current item count, from which filterSentences places ad
        // placeholders.
        val observable = RequestUtil.lazyInstance.loginApi.getFilteredSentences(
            tagId, tagId,
            passed
        )
            .compose(JsonCacheHelper.cacheTransformer())
            .observeOn(Schedulers.io())
            .map { filterSentences(tagId, pos, it)!! }
            .observeOn(AndroidSchedulers.mainThread())
        observable.subscribe(ApiObserver(callback))
    }

    fun loadSentences(
        tagId: Long,
        sort: String,
        isRefresh: Boolean,
        callback: ApiCallback<Response<SentenceBean>>
    ) {
        val page: Int
        // The counter moves before the request and is stepped back in doOnError, clamped at 1, so
        // a failed load-more asks for the same page next time.
        if (sort == "latest") {
            if (isRefresh) {
                latestPage = 1
            } else {
                ++latestPage
            }

            page = latestPage
        } else {
            if (isRefresh) {
                hotPage = 1
            } else {
                ++hotPage
            }

            page = hotPage
        }
        val observable = RequestUtil.lazyInstance.loginApi.getSentences(
            tagId, tagId,
            sort, page
        )
            .compose(JsonCacheHelper.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext {
                // Only the flag for the sort that was requested is updated.
                if (sort == "latest") {
                    isLatestHasMore = it.hasMore()
                } else {
                    isHotHasMore = it.hasMore()
                }
            }
            .doOnError {
                if (sort == "latest") {
                    --latestPage
                    if (latestPage < 1) {
                        latestPage = 1
                    }
                } else {
                    --hotPage
                    if (hotPage < 1) {
                        hotPage = 1
                    }
                }
            }
            .map { prepareResponse(it) }
            .observeOn(AndroidSchedulers.mainThread())
        observable.subscribe(ApiObserver(callback))
    }

    fun loadTags(type: String, filter: String, callback: ApiCallback<List<TagBean>?>) {
        val observable = RequestUtil.lazyInstance
            .loginApi
            .getTags(type, filter)
            .compose(JsonCacheHelper.cacheTransformer())
        observable.subscribe(ApiObserver(callback))
    }

    private fun filterSentences(tagId: Long, pos: Int, list: List<SentenceBean>?): List<SentenceBean>? {
        // pos counts every item in the growing list, kept sentences and inserted ads alike,
        // starting from the caller's count.
        var pos = pos
        if (list == null || list.isEmpty()) {
            return list
        }
        val tmp = ArrayList<SentenceBean>()
        for (i in list.indices) {
            val item = list[i]
            // Ads already in the response are dropped, so only the placeholders added here remain.
            if (item.isAD == true) {
                continue
            }

            // Tag 831 only keeps sentences that have pictures
            if (tagId == 831L) {
                if (item.pictures?.size ?: 0 <= 0) {
                    continue
                }
            }

            item.handleData()
            tmp.add(item)

            ++pos
            // Insert an ad placeholder after positions ending in 3 and 7
            if (pos % 10 == 3 || pos % 10 == 7) {
                // A placeholder bean with isAD and inScreenshot set; handleData runs on it just as
                // on real items.
                val ad = SentenceBean()
                ad.isAD = true
                ad.inScreenshot = true
                ad.handleData()
                tmp.add(ad)
                ++pos
            }
        }
        return tmp
    }

    /**
     * Changes the sentences in place and returns the same response; a null or empty data list
     * passes through untouched.
     */
    private fun prepareResponse(response: Response<SentenceBean>): Response<SentenceBean> {
        val list = response.data
        if (list == null || list.isEmpty()) {
            return response
        }
        val size = list.size
        for (i in 0 until size) {
            response.data!![i].handleData()
        }
        return response
    }
}
