/*
 * Serves paged font store lists, along with a list of recently used fonts that is saved in
 * LocalRepository under "share_font_recent". The three list loaders share one page counter and one
 * hasMore flag. Each failure rolls the counter back, with 1 as the floor. When using the cache on
 * its first page, the recommended loader emits the cached list before the network result. The
 * recent list and its id map are created on first use. addRecentFont first fills the list from
 * storage if it is empty, then moves the chosen font to the front and writes the whole list back
 * as JSON.
 */
package tech.quamerel.judourili.viewmodel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import app.repository.LocalRepository
import tech.quamerel.judourili.model.CacheBean
import tech.quamerel.judourili.model.FontBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

class FontViewModel @Inject constructor(private val mAppDBHelper: LocalRepository) :
    BaseViewModel() {

    /**
     * Used as a set of font ids, and every value is "". A font with a null id is stored under 0.
     */
    private var recentIds: HashMap<Long, String>? = null
    fun getRecentIds(): HashMap<Long, String> {
        if (recentIds == null) recentIds = hashMapOf()
        return recentIds!!
    }

    private var recentFonts: ArrayList<FontBean>? = null
    fun getRecentFonts(): ArrayList<FontBean> {
        if (recentFonts == null) recentFonts = arrayListOf()
        return recentFonts!!
    }

    private var hasMore: Boolean = true
    fun getHasMore(): Boolean {
        return hasMore
    }

    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    /**
     * This one counter is shared by loadFonts, loadRecommendedFonts and loadFontsByType. Switching
     * between them continues from whatever page the last call left it on.
     */
    private var page: Int = 1

    private var gson: Gson? = null
    fun getGson(): Gson {
        if (gson == null) gson = Gson()
        return gson!!
    }

    fun loadFonts(init: Boolean, callback: ApiCallback<Response<FontBean>>) {
        if (init) {
            page = 1
        } else {
            page++
        }
        RequestUtil.lazyInstance.rankApi.paidFontStoreList(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { setHasMore(it.hasMore()) }
            .doOnError {
                --page
                if (page < 1) page = 1
            }
            .map {
                filterFonts(it, false)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadRecommendedFonts(
        useCache: Boolean,
        init: Boolean,
        callback: ApiCallback<Response<FontBean>>
    ) {
        if (init) {
            page = 1
        } else {
            page++
        }
        // The key given here is the same one that cacheObservable reads below.
        val requester = RequestUtil.lazyInstance.rankApi
            .fontStoreList("featured", page)
            .compose(
                JsonCacheHelper.Cache.cacheTransformer(
                    init,
                    "share_font_recommend",
                    mAppDBHelper
                )
            )
            .observeOn(Schedulers.io())
            .doOnNext { setHasMore(it.hasMore()) }
            .doOnError {
                --page
                if (page < 1) page = 1
            }
            .map {
                filterFonts(it, false)
            }
            .observeOn(AndroidSchedulers.mainThread())

        // On the first page, emit the cached list before the network result
        if (useCache && init) {
            val ds = object : TypeToken<Response<FontBean>>() {}
            // concat subscribes to requester only after the cache observable completes. The
            // callback can therefore receive the cached response, marked isCache true, and then
            // the network response, marked false.
            Observable.concat(
                JsonCacheHelper.Cache.cacheObservable("share_font_recommend", mAppDBHelper, ds)
                    .observeOn(Schedulers.io())
                    .map {
                        filterFonts(it, true)
                    }
                    .observeOn(AndroidSchedulers.mainThread()),
                requester
            ).subscribe(ApiObserver(callback))
        } else {
            requester.subscribe(ApiObserver(callback))
        }
    }

    fun loadFontsByType(type: String, init: Boolean, callback: ApiCallback<Response<FontBean>>) {
        if (init) {
            page = 1
        } else {
            page++
        }
        RequestUtil.lazyInstance.rankApi.fontStoreList(type, page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { setHasMore(it.hasMore()) }
            .doOnError {
                --page
                if (page < 1) page = 1
            }
            .map { filterFonts(it, false) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    /**
     * isCache is set even when data is null or empty. Otherwise handleData runs on each item, and
     * data is replaced with a new list of the same items.
     */
    private fun filterFonts(fonts: Response<FontBean>, cache: Boolean): Response<FontBean> {
        fonts.isCache = cache
        val data = fonts.data
        if (data == null || data.isEmpty()) return fonts
        val beans: MutableList<FontBean> = mutableListOf()
        var bean: FontBean
        repeat(fonts.data!!.size) {
            bean = fonts.data!![it]
            bean.handleData()
            beans.add(bean)
        }
        fonts.data = beans
        return fonts
    }

    fun addRecentFont(bean: FontBean, callback: ApiCallback<List<FontBean>>) {
        // When the in-memory list is empty, the stored list is read first, so earlier recent fonts
        // are kept when the list is saved. The font is saved whether that read succeeds or fails.
        if (getRecentFonts().isEmpty()) {
            loadRecentFonts(object : ApiCallback<List<FontBean>> {
                override fun onSuccess(t: List<FontBean>) {
                    saveRecentFont(bean, callback)
                }

                override fun onFailure(e: ApiException) {
                    saveRecentFont(bean, callback)
                }
            })
        } else {
            saveRecentFont(bean, callback)
        }
    }

    private fun saveRecentFont(bean: FontBean, callback: ApiCallback<List<FontBean>>) {
        getRecentIds()[bean.id ?: 0] = ""
        // Any existing entry with the same id is removed before the font is put at the front. For
        // example, adding B to A, B, C gives B, A, C.
        val removeItems = getRecentFonts().filter { it.id == bean.id }
        if (removeItems.isNotEmpty()) {
            getRecentFonts().removeAll(removeItems)
        }
        getRecentFonts().add(0, bean)
        // The in-memory list has already changed at this point. If serialization or saveCache
        // throws, no list is emitted, but onComplete is still called.
        Observable.create<List<FontBean>> { emitter ->
            try {
                val data = getGson().toJson(getRecentFonts()) ?: ""
                val cacheBean = CacheBean()
                cacheBean.key = "share_font_recent"
                cacheBean.data = data
                mAppDBHelper.saveCache(cacheBean)
                emitter.onNext(getRecentFonts())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadRecentFonts(callback: ApiCallback<List<FontBean>>) {
        val ds = object : TypeToken<List<FontBean>>() {}
        // The map comes after observeOn, so the in-memory list and the id map are rebuilt on the
        // main thread.
        readRecentCache(ds).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { fonts ->
                getRecentIds().clear()
                getRecentFonts().clear()
                getRecentFonts().addAll(fonts)
                var itemFont: FontBean
                repeat(fonts.size + 0) { index ->
                    itemFont = fonts[index]
                    // The same objects are also held in recentFonts, so changes to download state
                    // and selection show up there as well.
                    itemFont.checkDownloadState()
                    itemFont.selected = false
                    getRecentIds()[itemFont.id ?: 0] = ""
                }
                fonts
            }
            .subscribe(ApiObserver(callback))
    }

    private fun <T> readRecentCache(b: TypeToken<List<T>>): Observable<List<T>> {
        return Observable.create<List<T>> { emitter ->
            try {
                val cacheBean =
                    mAppDBHelper.getCacheBean("share_font_recent")
                // A missing cache entry, empty data, a null parse result and any exception all
                // lead to an empty list, so this observable emits a list instead of an error.
                val cache = cacheBean?.data ?: ""
                if (cache.isNotEmpty()) {
                    val cacheData: List<T>? = getGson().fromJson(cacheBean!!.data, b.type)
                    if (cacheData != null) emitter.onNext(cacheData)
                    else emitter.onNext(emptyList())
                } else {
                    emitter.onNext(emptyList())
                }
            } catch (e: Exception) {
                emitter.onNext(emptyList())
            }
            emitter.onComplete()
        }
    }
}
