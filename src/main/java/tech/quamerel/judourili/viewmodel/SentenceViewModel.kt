/*
 * Builds tag API requests for single sentences, sentence lists and featured issues, and sends
 * every response through JsonCacheHelper's cache transformer. Returned sentence beans are prepared
 * with handleData, and the result reaches the caller's ApiCallback through an ApiObserver. Paged
 * lists keep their page numbers in this view model: a counter is advanced before the request,
 * rolled back if the request fails, and the matching hasMore flag is updated from each response.
 * loadSentences with any filter other than "latest" shares the featuredPage counter and the
 * featuredHasMore flag with loadRecommendDates.
 */
package tech.quamerel.judourili.viewmodel

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import app.repository.LocalRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.RecommendDateBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.VipCountdownHelper

/**
 * In the code shown here, mAppDBHelper is used only as the cache store for featured issues.
 */
class SentenceViewModel @Inject constructor(private val mAppDBHelper: LocalRepository): BaseViewModel() {

    val gson: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
    /**
     * Last page requested for the "latest" filter; it starts at 1 and is floored at 1 after a
     * failure.
     */
    private var latestPage = 1
    /**
     * Shared by loadSentences for non-"latest" filters and by loadRecommendDates, so paging in one
     * moves the other.
     */
    private var featuredPage = 1
    /**
     * Readable by callers and updated from hasMore() on each "latest" page response.
     */
    var latestHasMore = true
    var featuredHasMore = true

    fun createSentence(userId: String?, issueId: Long?, tagId: Long?, cite: String?, callback: ApiCallback<SentenceBean>) {
        // A null userId is sent as an empty string, and the created bean gets handleData before it
        // reaches the callback.
        RequestUtil.lazyInstance.tagApi.createSentence(userId ?: "", issueId, tagId, cite)
                .compose(JsonCacheHelper.cacheTransformer())
                .map { t -> handleSentence(t) }
                .subscribe(ApiObserver(callback))
    }

    fun delete(userId: String?, callback: ApiCallback<BlankBean>) {
        // The same userId value fills both arguments of the delete call, and the BlankBean result
        // is passed on unchanged.
        RequestUtil.lazyInstance.tagApi.delete(userId ?: "", userId ?: "")
                .compose(JsonCacheHelper.cacheTransformer())
                .subscribe(ApiObserver(callback))
    }

    fun updateSentence(uuid: String, sentenceId: String?, issueId: Long?, tagId: Long?, url: String?, callback: ApiCallback<SentenceBean>) {
        // uuid fills the first two request arguments, and a null sentenceId becomes an empty
        // string.
        RequestUtil.lazyInstance.tagApi.updateSentence(uuid, uuid, sentenceId ?: "", issueId, tagId, url)
                .compose(JsonCacheHelper.cacheTransformer())
                .map { t -> handleSentence(t) }
                .subscribe(ApiObserver(callback))
    }

    fun loadSentence(id: String?, callback: ApiCallback<SentenceBean>) {
        RequestUtil.lazyInstance.tagApi.getSentence(id ?: "", id ?: "")
            .compose(JsonCacheHelper.cacheTransformer())
            .map { t -> handleSentence(t) }
            .subscribe(ApiObserver(callback))
    }

    // Caches the first sentence and drops ad entries from the list.
    private fun filterAdsAndCache(response: Response<SentenceBean>): Response<SentenceBean> {
        // Null or empty data is returned as is, so the stored first-sentence cache keeps its
        // previous value.
        if (response.data.isNullOrEmpty()) {
            return response
        }
        // The first item is stored before ads are removed, so the cached entry can itself be an
        // ad.
        val firstSentence = response.data!![0]
        SPUtil.getInstance().setDailyFirstSentenceCache(gson.toJson(firstSentence))
        val beans = ArrayList<SentenceBean>()
        response.data!!.forEach { bean ->
            bean.handleData()
            // Only an explicit true drops a bean, so null or false keeps it, and handleData has
            // already run on dropped beans too. Example: [ad, a, b] caches ad and leaves data [a,
            // b].
            if (bean.isAD != true) {
                beans.add(bean)
            }
        }
        // The data list is replaced with the filtered copy, while the same response object is
        // returned.
        response.data = beans
        return response
    }

    /**
     * Mutates the bean in place and returns the same instance so it can be used directly inside
     * map.
     */
    private fun handleSentence(bean: SentenceBean): SentenceBean {
        bean.handleData()
        return bean
    }

    private fun handleSentences(response: Response<SentenceBean>): Response<SentenceBean> {
        if (response.data.isNullOrEmpty()) {
            return response
        }
        response.data!!.forEach { bean ->
            bean.handleData()
        }
        return response
    }

    fun fetchDailySentences(callback: ApiCallback<Response<SentenceBean>>) {
        // Always requests page 1 and never touches the page counters or hasMore flags; filtering
        // and the preference write run on an io thread, and delivery happens on the main thread.
        RequestUtil.lazyInstance.tagApi.listAllSentences(1)
                .compose(JsonCacheHelper.cacheTransformer())
                .observeOn(Schedulers.io())
                .map { t -> filterAdsAndCache(t) }
                .observeOn(AndroidSchedulers.mainThread()).subscribe(ApiObserver(callback))
    }

    fun loadSentences(filter: String, isRefresh: Boolean, callback: ApiCallback<Response<SentenceBean>>) {
        val page: Int
        // Only the exact string "latest" uses latestPage, and every other filter pages through
        // featuredPage. Example: if latestPage is 2 and isRefresh is false, page 3 is requested.
        if (filter == "latest") {
            if (isRefresh) {
                latestPage = 1
            } else {
                latestPage++
            }
            page = latestPage
        } else {
            if (isRefresh) {
                featuredPage = 1
            } else {
                featuredPage++
            }
            page = featuredPage
        }
        // doOnNext sets the hasMore flag from the raw response before handleSentences runs.
        RequestUtil.lazyInstance.tagApi.listSentences(filter, page)
               .compose(JsonCacheHelper.cacheTransformer())
                .observeOn(Schedulers.io())
                .doOnNext { response ->
                    if (filter == "latest") latestHasMore = response.hasMore()
                    else featuredHasMore = response.hasMore()
                }
                .doOnError {
                    // Undoes the increment above so that the failed page is requested again next
                    // time. Example: a failed load of featured page 4 returns the counter to 3,
                    // and a failed refresh goes from 0 back up to 1.
                    if (filter == "latest") {
                        latestPage--
                        if (latestPage < 1) {
                            latestPage = 1
                        }
                    } else {
                        featuredPage--
                        if (featuredPage < 1) {
                            featuredPage = 1
                        }
                    }
                }
                .map { t -> handleSentences(t) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver(callback))
    }

    fun loadRandomSentence(callback: ApiCallback<SentenceBean>) {
        // consumeVipTrial() is called once every time this method runs, when the request is built,
        // and its result becomes the request argument.
        RequestUtil.lazyInstance.tagApi.randomSentence(VipCountdownHelper.consumeVipTrial())
                .compose(JsonCacheHelper.cacheTransformer())
                .map { t -> handleSentence(t) }
                .subscribe(ApiObserver(callback))
    }

    fun loadTodaySentence(callback: ApiCallback<SentenceBean>) {
        RequestUtil.lazyInstance.tagApi.todaySentence()
                .compose(JsonCacheHelper.cacheTransformer())
                .map { t -> handleSentence(t) }
                .subscribe(ApiObserver(callback))
    }

    /**
     * Moves featuredPage in the same way loadSentences does for a non-"latest" filter, because
     * both methods use that counter.
     */
    fun loadRecommendDates(isCacheFirst: Boolean, isRefresh: Boolean, callback: ApiCallback<Response<RecommendDateBean>>) {
        if (isRefresh) {
            featuredPage = 1
        } else {
            featuredPage++
        }
        // The cache transformer receives the refresh flag and the "featured_issues" key, which is
        // the same key cacheObservable reads below.
        val networkObservable = RequestUtil.lazyInstance.tagApi.listFeaturedIssues(featuredPage)
                .compose(JsonCacheHelper.cacheTransformer(isRefresh, "featured_issues", mAppDBHelper))
                .observeOn(Schedulers.io())
                .doOnNext { t -> featuredHasMore = t.hasMore() }
                .doOnError {
                    featuredPage--
                    if (featuredPage < 1) {
                        featuredPage = 1
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
        // Cache-first applies only on a refresh. concat subscribes to the network request only
        // after the cached observable completes, so the callback can be invoked twice.
        if (isCacheFirst && isRefresh) {
            // Emits the cached data first, then the network result.
            Observable.concat(
                    JsonCacheHelper.cacheObservable("featured_issues", mAppDBHelper, RecommendDateTypeToken())
                            .observeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                    , networkObservable).subscribe(ApiObserver(callback))
        } else {
            // Loading a later page, or a refresh without cache-first, goes straight to the
            // network.
            networkObservable.subscribe(ApiObserver(callback))
        }
    }

    fun loadRecommendations(date: String, callback: ApiCallback<Response<SentenceBean>>) {
        // The date fills both request arguments, and the sentences get handleData on an io thread
        // before delivery on the main thread.
        RequestUtil.lazyInstance.tagApi.listFeaturedIssueSentences(date, date)
                .compose(JsonCacheHelper.cacheTransformer())
                .observeOn(Schedulers.io())
                .map { t -> handleSentences(t) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver(callback))
    }

}
