/*
 * Serves the share screen's picture requests and keeps two pieces of state across them: a
 * PageState per category, created on first use, and recentPics. Category pages go through
 * versionApi and the random picture through followApi, both via JsonCacheHelper's cache
 * transformer into an ApiObserver. recentPics lives in the local repository under one key;
 * loadPicturesFromServer fills it from there and recordPicture writes the whole list back after
 * each change, so it must be loaded first or the saved list is replaced by the new pick alone.
 */
package tech.quamerel.judourili.viewmodel

import app.repository.LocalRepository
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import javax.inject.Inject
import tech.quamerel.judourili.model.PicCateBean
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

/**
 * Background pictures of the share screen: picture categories, each category's pages, a random
 * picture, and the pictures picked recently.
 */
class PictureViewModel @Inject constructor(private val repository: LocalRepository) : BaseViewModel() {

    /**
     * The pictures loaded so far for one category and the last page fetched.
     */
    class PageState {
        /**
         * Nothing in this class appends to it; filling it with the loaded pages is up to the
         * caller.
         */
        val pictures = ArrayList<PictureBean>()
        /**
         * Starts true, so a new category counts as having a first page to fetch.
         */
        var hasMore = true
        /**
         * 0 before any page has loaded, so the first non-refresh load asks for page 1.
         */
        var page = 0
    }

    /**
     * Keyed by category id and never cleared, so each state lasts as long as the view model.
     */
    private val pageStates = HashMap<Int, PageState>()

    /**
     * Pictures picked recently, newest first, at most RECENT_MAX. They are kept in the local
     * cache, since the server has no list of them.
     */
    val recentPics = ArrayList<PictureBean>()

    /**
     * Creates and stores an empty state the first time an id is asked for, so callers can read
     * hasMore before any load.
     */
    fun getPageState(categoryId: Int): PageState = pageStates.getOrPut(categoryId) { PageState() }

    fun loadCategories(callback: ApiCallback<Response<PicCateBean>>) {
        RequestUtil.getInstance().versionApi.listToolGroups()
            .compose(JsonCacheHelper.cacheTransformer<Response<PicCateBean>>())
            .subscribe(ApiObserver(callback))
    }

    /**
     * isRefresh starts again from page 1; resetHasMore marks the category as having more pages
     * until the reply says otherwise. The page counter moves only on success.
     */
    fun loadPicturesByCategory(isRefresh: Boolean, resetHasMore: Boolean, categoryId: Int,
                               callback: ApiCallback<Response<PictureBean>>) {
        val state = getPageState(categoryId)
        if (resetHasMore) {
            state.hasMore = true
        }
        // A refresh asks for page 1 but does not clear pictures; otherwise it asks for the next
        // page, e.g. page 3 after page 2 has loaded.
        val page = if (isRefresh) 1 else state.page + 1
        // The category id is passed twice, filling both of the api's first two arguments.
        RequestUtil.getInstance().versionApi.listToolGroupPictures(categoryId, categoryId, page)
            .compose(JsonCacheHelper.cacheTransformer<Response<PictureBean>>())
            .doOnNext {
                // After a failed page 3, page stays at 2, so the next load asks for page 3 again.
                state.page = page
                // The reply's value replaces any reset made above.
                state.hasMore = it.hasMore()
            }
            .subscribe(ApiObserver(callback))
    }

    fun loadRandomPicture(callback: ApiCallback<PictureBean>) {
        RequestUtil.getInstance().followApi.randomPicture()
            .compose(JsonCacheHelper.cacheTransformer<PictureBean>())
            .subscribe(ApiObserver(callback))
    }

    /**
     * Fills recentPics from the local cache; an empty cache gives an empty list.
     */
    fun loadPicturesFromServer(callback: ApiCallback<List<PictureBean>>) {
        // Reads RECENT_KEY from the repository as a list of PictureBean; no network request is
        // made, whatever the method's name.
        JsonCacheHelper.cacheObservable(RECENT_KEY, repository, object : TypeToken<List<PictureBean>>() {})
            .defaultIfEmpty(emptyList())
            .map {
                // Replaces rather than merges, so loading twice does not duplicate entries.
                recentPics.clear()
                recentPics.addAll(it)
                it
            }
            .subscribe(ApiObserver(callback))
    }

    /**
     * Moves the picture to the front of recentPics and saves the list.
     */
    fun recordPicture(picture: PictureBean) {
        // Duplicates are found by url, not by object identity, so a second pick of the same url
        // leaves a single entry.
        recentPics.removeAll { it.url == picture.url }
        recentPics.add(0, picture)
        // Trims from the end, dropping the oldest: with 20 stored, a new pick makes 21 and the
        // last one is removed.
        while (recentPics.size > RECENT_MAX) {
            recentPics.removeAt(recentPics.size - 1)
        }
        // A copy is saved, so later edits to recentPics do not change the list being written; the
        // empty subscribe ignores the outcome.
        Observable.just(ArrayList(recentPics))
            .compose(JsonCacheHelper.cacheTransformer<ArrayList<PictureBean>>(true, RECENT_KEY, repository))
            .subscribe()
    }

    companion object {
        private const val RECENT_KEY = "share_recent_pictures"
        private const val RECENT_MAX = 20
    }
}
