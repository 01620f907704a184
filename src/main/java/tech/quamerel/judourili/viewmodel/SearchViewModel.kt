/*
 * Runs the search screen's keyword searches and keeps its lists of recent author and reference
 * searches. Each search method moves one shared page counter and calls the matching photoApi
 * endpoint through the JSON cache transformer. It then records hasMore from the reply, lets every
 * returned bean run handleData, and hands the result to the caller's ApiCallback through an
 * ApiObserver. The recent lists are stored as Gson JSON in LocalRepository cache entries: the save
 * methods write them, and loadCachedList reads them back on an io thread, with results observed on
 * the main thread. Because page is shared, a follow-up page request continues from whichever
 * search ran last.
 */
package tech.quamerel.judourili.viewmodel

import app.repository.LocalRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.CacheBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

/**
 * LocalRepository is used here only for the recent-search cache entries, which are keyed by
 * string; network searches go through RequestUtil instead.
 */
class SearchViewModel @Inject constructor(private val mAppDBHelper: LocalRepository): BaseViewModel() {
    /**
     * Created on first use by obtainGson and then reused for both reading and writing the recent
     * lists.
     */
    private var gson: Gson? = null
    /**
     * One-based page number shared by all eight search methods. isCreate resets it to 1, a
     * follow-up call adds 1, and a failed request takes it back down, never below 1.
     */
    private var page = 1
    /**
     * Set from Response.hasMore() of the latest successful search of any type, so callers should
     * read it right after the callback for the list they are paging.
     */
    var hasMore = true

    /**
     * Builds the Gson instance lazily; later calls return the same object.
     */
    private fun obtainGson(): Gson {
        if (gson == null) {
            gson = Gson()
        }
        return gson!!
    }

    /**
     * Subclassing TypeToken keeps the generic element type at runtime, so Gson builds AuthorBean
     * objects rather than generic maps when it reads the cached list.
     */
    private class AuthorListTypeToken: TypeToken<List<AuthorBean>>()

    /**
     * Same role as AuthorListTypeToken, for the cached ReferenceBean list.
     */
    private class ReferenceListTypeToken: TypeToken<List<ReferenceBean>>()

    /**
     * Returns the same Response it was given. With null or empty data nothing happens; otherwise
     * handleData runs on each bean in place, in list order. The other handle*Data methods below
     * follow this identical pattern for their bean types.
     */
    private fun handleAuthorData(response: Response<AuthorBean>): Response<AuthorBean> {
        if (response.data.isNullOrEmpty()) {
            return response
        } else {
            // The !! cannot fail here because the isNullOrEmpty check above already ruled out
            // null.
            for (i in 0 until response.data!!.size) {
                response.data!![i].handleData()
            }
            return response
        }
    }

    private fun handleBuzzwordData(response: Response<BuzzwordBean>): Response<BuzzwordBean> {
        if (response.data.isNullOrEmpty()) {
            return response
        } else {
            for (i in 0 until response.data!!.size) {
                response.data!![i].handleData()
            }
            return response
        }
    }

    private fun handlePoemData(response: Response<PoemBean>): Response<PoemBean> {
        if (response.data.isNullOrEmpty()) {
            return response
        } else {
            for (i in 0 until response.data!!.size) {
                response.data!![i].handleData()
            }
            return response
        }
    }

    private fun handlePostData(response: Response<PostBean>): Response<PostBean> {
        if (response.data.isNullOrEmpty()) {
            return response
        } else {
            for (i in 0 until response.data!!.size) {
                response.data!![i].handleData()
            }
            return response
        }
    }

    private fun handleReferenceData(response: Response<ReferenceBean>): Response<ReferenceBean> {
        if (response.data.isNullOrEmpty()) {
            return response
        } else {
            for (i in 0 until response.data!!.size) {
                response.data!![i].handleData()
            }
            return response
        }
    }

    private fun handleSentenceData(response: Response<SentenceBean>): Response<SentenceBean> {
        if (response.data.isNullOrEmpty()) {
            return response
        } else {
            for (i in 0 until response.data!!.size) {
                response.data!![i].handleData()
            }
            return response
        }
    }

    private fun handleSubjectData(response: Response<SubjectBean>): Response<SubjectBean> {
        if (response.data.isNullOrEmpty()) {
            return response
        } else {
            for (i in 0 until response.data!!.size) {
                response.data!![i].handleData()
            }
            return response
        }
    }

    private fun handleUserData(response: Response<UserBean>): Response<UserBean> {
        if (response.data.isNullOrEmpty()) {
            return response
        } else {
            for (i in 0 until response.data!!.size) {
                response.data!![i].handleData()
            }
            return response
        }
    }

    /**
     * Reads what saveRecentAuthors stored under the same key. The callback always receives a list,
     * which is empty when nothing usable is cached.
     */
    fun getRecentAuthors(callback: ApiCallback<List<AuthorBean>>) {
        loadCachedList("recent_author_search", AuthorListTypeToken())
                .subscribe(ApiObserver(callback))
    }

    // Emits an empty list when the cache entry is missing, empty or unreadable
    private fun <T> loadCachedList(key: String, typeToken: TypeToken<List<T>>) = Observable.create(
            ObservableOnSubscribe<List<T>> { emitter ->
                try {
                    // getCacheBean may return null; the safe call on the next line treats a
                    // missing entry the same as one with empty data.
                    val data = mAppDBHelper.getCacheBean(key)
                    if (data?.data.isNullOrEmpty()) {
                        emitter.onNext(listOf())
                    } else {
                        // data is non-null here because the branch above ruled out both a null
                        // entry and an empty payload. Malformed JSON throws and is handled by the
                        // catch below.
                        val list = obtainGson().fromJson<List<T>>(data!!.data, typeToken.type)
                        // Gson can return null, for example for a JSON literal null, so this check
                        // keeps every emission non-null.
                        if (list != null) {
                            emitter.onNext(list)
                        } else {
                            emitter.onNext(listOf())
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions are turned into an empty list instead of being passed to onError,
                    // so subscribers never see an error from this source.
                    emitter.onNext(listOf())
                }
                // Reached on every path, so each subscription gets exactly one list followed by
                // completion.
                emitter.onComplete()
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Pairs with saveRecentReferences, which writes the same recent_reference_search key.
     */
    fun getRecentReferences(callback: ApiCallback<List<ReferenceBean>>) {
        loadCachedList("recent_reference_search", ReferenceListTypeToken())
                .subscribe(ApiObserver(callback))
    }

    /**
     * Overwrites the recent_author_search entry with the given list serialized as JSON. It accepts
     * List<Any>, but getRecentAuthors reads the JSON back as AuthorBean, so the stored objects
     * must have a matching shape.
     */
    fun saveRecentAuthors(authors: List<Any>, callback: ApiCallback<BlankBean>) {
        Observable.create(ObservableOnSubscribe<BlankBean> { emitter ->
            try {
                // Only the first 10 entries are stored
                val jsonStr = if (authors.size > 10) {
                    // For example, 15 entries keep only indices 0 through 9, and Gson serializes
                    // the elements of that sublist.
                    obtainGson().toJson(authors.subList(0, 10))
                } else {
                    obtainGson().toJson(authors)
                }
                // A new CacheBean is built on each save with the same key; how an existing row
                // with that key is handled depends on LocalRepository.saveCache.
                val cache = CacheBean()
                cache.key = "recent_author_search"
                cache.data = jsonStr ?: ""
                mAppDBHelper.saveCache(cache)
                // The empty BlankBean only signals success to the callback.
                emitter.onNext(BlankBean())
            } catch (e: Exception) {
                // On failure nothing is emitted, but onComplete still follows, so the observer
                // sees completion with no value and no error.
                e.printStackTrace()
            }
            emitter.onComplete()
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver(callback))
    }

    /**
     * Same rules as saveRecentAuthors, but under recent_reference_search. The key must stay in
     * step with getRecentReferences.
     */
    fun saveRecentReferences(references: List<Any>, callback: ApiCallback<BlankBean>) {
        // Runs the same truncate, serialize and save steps on an io thread and delivers the
        // outcome on the main thread.
        Observable.create(ObservableOnSubscribe<BlankBean> { emitter ->
            try {
                // Only the first 10 entries are stored
                val jsonStr = if (references.size > 10) {
                    obtainGson().toJson(references.subList(0, 10))
                } else {
                    obtainGson().toJson(references)
                }
                val cache = CacheBean()
                // This key must match the one read in getRecentReferences, or the saved list will
                // never be shown.
                cache.key = "recent_reference_search"
                cache.data = jsonStr ?: ""
                mAppDBHelper.saveCache(cache)
                emitter.onNext(BlankBean())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            emitter.onComplete()
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver(callback))
    }

    /**
     * When isCreate is true the search starts at page 1; when it is false the next page is
     * requested. For example, three calls with true, false and false ask for pages 1, 2 and 3; if
     * the third fails, doOnError sets page back to 2.
     */
    fun searchAuthors(keyWord: String?, isCreate: Boolean, callback: ApiCallback<Response<AuthorBean>>) {
        if (isCreate) {
            page = 1
        } else {
            page++
        }
        // A null keyword is sent as an empty string, and the second argument names the search
        // type. This chain has no observeOn, so doOnNext, map and the callback run on whatever
        // thread the API observable or the cache transformer emits on.
        RequestUtil.lazyInstance.photoApi.searchAuthors(keyWord ?: "", "author", page)
                .compose(JsonCacheHelper.Cache.cacheTransformer())
                .doOnNext(object : Consumer<Response<AuthorBean>> {
                    override fun accept(result: Response<AuthorBean>) {
                        // hasMore is written before map runs, so it already reflects this reply
                        // even if handleData later throws.
                        hasMore = result.hasMore()
                    }
                })
                .doOnError(object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        // Undoes the increment made at the start of the call, so a retry asks for
                        // the same page. For a failed first page, 1 becomes 0 and is then clamped
                        // back to 1. Errors thrown in map never pass here, because map sits
                        // downstream of doOnError.
                        page--
                        if (page < 1)
                            page = 1
                    }
                })
                .map(object : Function<Response<AuthorBean>, Response<AuthorBean>> {
                    override fun apply(result: Response<AuthorBean>): Response<AuthorBean> {
                        return handleAuthorData(result)
                    }
                })
                .subscribe(ApiObserver(callback))
    }

    fun searchBuzzwords(keyWord: String?, isCreate: Boolean, callback: ApiCallback<Response<BuzzwordBean>>) {
        if (isCreate) {
            page = 1
        } else {
            page++
        }
        // The observeOn(io) after the cache transformer moves the hasMore update, the page
        // rollback and handleData onto an io thread. The later observeOn then brings only the
        // callback back to the main thread.
        RequestUtil.lazyInstance.photoApi.searchBuzzwords(keyWord ?: "", "buzzword", page)
                .compose(JsonCacheHelper.Cache.cacheTransformer())
                .observeOn(Schedulers.io())
                .doOnNext(object : Consumer<Response<BuzzwordBean>> {
                    override fun accept(result: Response<BuzzwordBean>) {
                        hasMore = result.hasMore()
                    }
                })
                .doOnError(object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        page--
                        if (page < 1)
                            page = 1
                    }
                })
                .map(object : Function<Response<BuzzwordBean>, Response<BuzzwordBean>> {
                    override fun apply(result: Response<BuzzwordBean>): Response<BuzzwordBean> {
                        return handleBuzzwordData(result)
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver(callback))
    }

    /**
     * Same paging and thread flow as searchBuzzwords, using the poem endpoint and PoemBean
     * results.
     */
    fun searchPoems(keyWord: String?, isCreate: Boolean, callback: ApiCallback<Response<PoemBean>>) {
        if (isCreate) {
            page = 1
        } else {
            page++
        }
        RequestUtil.lazyInstance.photoApi.searchPoems(keyWord ?: "", "poem", page)
                .compose(JsonCacheHelper.Cache.cacheTransformer())
                .observeOn(Schedulers.io())
                .doOnNext(object : Consumer<Response<PoemBean>> {
                    override fun accept(result: Response<PoemBean>) {
                        hasMore = result.hasMore()
                    }
                })
                .doOnError(object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        page--
                        if (page < 1)
                            page = 1
                    }
                })
                .map(object : Function<Response<PoemBean>, Response<PoemBean>> {
                    override fun apply(result: Response<PoemBean>): Response<PoemBean> {
                        return handlePoemData(result)
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver(callback))
    }

    /**
     * Same paging and thread flow as searchBuzzwords, using the post endpoint and PostBean
     * results.
     */
    fun searchPosts(keyWord: String?, isCreate: Boolean, callback: ApiCallback<Response<PostBean>>) {
        if (isCreate) {
            page = 1
        } else {
            page++
        }
        RequestUtil.lazyInstance.photoApi.searchPosts(keyWord ?: "", "post", page)
                .compose(JsonCacheHelper.Cache.cacheTransformer())
                .observeOn(Schedulers.io())
                .doOnNext(object : Consumer<Response<PostBean>> {
                    override fun accept(result: Response<PostBean>) {
                        hasMore = result.hasMore()
                    }
                })
                .doOnError(object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        page--
                        if (page < 1)
                            page = 1
                    }
                })
                .map(object : Function<Response<PostBean>, Response<PostBean>> {
                    override fun apply(result: Response<PostBean>): Response<PostBean> {
                        return handlePostData(result)
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver(callback))
    }

    /**
     * Follows searchAuthors: this chain makes no scheduler changes, so handling and the callback
     * stay on the thread the source emits on.
     */
    fun searchReferences(keyWord: String?, isCreate: Boolean, callback: ApiCallback<Response<ReferenceBean>>) {
        if (isCreate) {
            page = 1
        } else {
            page++
        }
        // On a next-page call this uses the shared page value, which may have been advanced by a
        // different search type.
        RequestUtil.lazyInstance.photoApi.searchReferences(keyWord ?: "", "reference", page)
                .compose(JsonCacheHelper.Cache.cacheTransformer())
                .doOnNext(object : Consumer<Response<ReferenceBean>> {
                    override fun accept(result: Response<ReferenceBean>) {
                        hasMore = result.hasMore()
                    }
                })
                .doOnError(object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        page--
                        if (page < 1)
                            page = 1
                    }
                })
                .map(object : Function<Response<ReferenceBean>, Response<ReferenceBean>> {
                    override fun apply(result: Response<ReferenceBean>): Response<ReferenceBean> {
                        return handleReferenceData(result)
                    }
                })
                .subscribe(ApiObserver(callback))
    }

    /**
     * Same paging and thread flow as searchBuzzwords, using the sentence endpoint and SentenceBean
     * results.
     */
    fun searchSentences(keyWord: String?, isCreate: Boolean, callback: ApiCallback<Response<SentenceBean>>) {
        if (isCreate) {
            page = 1
        } else {
            page++
        }
        RequestUtil.lazyInstance.photoApi.searchSentences(keyWord ?: "", "sentence", page)
                .compose(JsonCacheHelper.Cache.cacheTransformer())
                .observeOn(Schedulers.io())
                .doOnNext(object : Consumer<Response<SentenceBean>> {
                    override fun accept(result: Response<SentenceBean>) {
                        hasMore = result.hasMore()
                    }
                })
                .doOnError(object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        page--
                        if (page < 1)
                            page = 1
                    }
                })
                .map(object : Function<Response<SentenceBean>, Response<SentenceBean>> {
                    override fun apply(result: Response<SentenceBean>): Response<SentenceBean> {
                        return handleSentenceData(result)
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver(callback))
    }

    /**
     * Same paging and thread flow as searchBuzzwords, using the subject endpoint and SubjectBean
     * results.
     */
    fun searchSubjects(keyWord: String?, isCreate: Boolean, callback: ApiCallback<Response<SubjectBean>>) {
        if (isCreate) {
            page = 1
        } else {
            page++
        }
        RequestUtil.lazyInstance.photoApi.searchSubjects(keyWord ?: "", "subject", page)
                .compose(JsonCacheHelper.Cache.cacheTransformer())
                .observeOn(Schedulers.io())
                .doOnNext(object : Consumer<Response<SubjectBean>> {
                    override fun accept(result: Response<SubjectBean>) {
                        hasMore = result.hasMore()
                    }
                })
                .doOnError(object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        page--
                        if (page < 1)
                            page = 1
                    }
                })
                .map(object : Function<Response<SubjectBean>, Response<SubjectBean>> {
                    override fun apply(result: Response<SubjectBean>): Response<SubjectBean> {
                        return handleSubjectData(result)
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver(callback))
    }

    /**
     * Same paging and thread flow as searchBuzzwords, using the user endpoint and UserBean
     * results. Like every search here, it shares page and hasMore with the others.
     */
    fun searchUsers(keyWord: String?, isCreate: Boolean, callback: ApiCallback<Response<UserBean>>) {
        if (isCreate) {
            page = 1
        } else {
            page++
        }
        RequestUtil.lazyInstance.photoApi.searchUsers(keyWord ?: "", "user", page)
                .compose(JsonCacheHelper.Cache.cacheTransformer())
                .observeOn(Schedulers.io())
                .doOnNext(object : Consumer<Response<UserBean>> {
                    override fun accept(result: Response<UserBean>) {
                        hasMore = result.hasMore()
                    }
                })
                .doOnError(object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        page--
                        if (page < 1)
                            page = 1
                    }
                })
                .map(object : Function<Response<UserBean>, Response<UserBean>> {
                    override fun apply(result: Response<UserBean>): Response<UserBean> {
                        return handleUserData(result)
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiObserver(callback))
    }
}
