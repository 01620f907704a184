/*
 * Runs paged and single-item network requests for user-related lists, and subscribes each one with
 * an ApiObserver that forwards to the caller's ApiCallback. A paged loader first sets a page
 * counter, then requests that page. It records whether more pages exist from each response and
 * rolls the counter back by one on error. A prepare helper then calls handleData on every returned
 * item on an io thread, and results are observed on the Android main thread. Most paged loaders
 * share one page counter and one hasMore flag; only loadSentencesById and loadStatusById keep
 * their own. A load-more call advances whatever page the last paged call left, so the first call
 * for any list should pass isRefresh true.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.DiaryBean
import tech.quamerel.judourili.model.MessageBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

/**
 * Has no constructor dependencies of its own; apart from the api lookup, an instance holds only
 * the three page counters and three more-pages flags declared below.
 */
class UserViewModel @Inject
constructor() : BaseViewModel() {

    // Page number last requested by every paged loader except loadSentencesById and
    // loadStatusById; it starts at 1, and because every error path clamps it, it never drops below
    // 1.
    private var page = 1
    // Set from data.hasMore() of the latest successful response that used the shared page counter,
    // written on an io thread before the callback runs; it can be read publicly but is written
    // only inside this class, directly or through updateHasMore.
    var hasMore = true
        private set
    // Page counter used only by loadStatusById, so paging one user's statuses does not move the
    // shared page counter.
    private var statusPage = 1
    // Written only by loadStatusById responses and by updateHasMoreStatus.
    var hasMoreStatus = true
        private set
    // Page counter used only by loadSentencesById.
    private var sentencePage = 1
    // Written only by loadSentencesById responses and by updateHasMoreSentence.
    var hasMoreSentence = true
        private set

    // Calls handleData on every AuthorBean and returns the same Response object it was given; a
    // null or empty data list is returned with no calls made. The other list prepare helpers below
    // follow this same pattern for their bean types.
    private fun prepareAuthors(data: Response<AuthorBean>): Response<AuthorBean> {
        if (data.data.isNullOrEmpty()) return data
        for (i in data.data!!.indices) {
            data.data!![i].handleData()
        }

        return data
    }

    private fun prepareBuzzwords(data: Response<BuzzwordBean>): Response<BuzzwordBean> {
        if (data.data.isNullOrEmpty()) return data
        for (i in data.data!!.indices) {
            data.data!![i].handleData()
        }

        return data
    }

    // Runs handleData on each collection item first, then flags the item at index 0 only when
    // setFirstItem is true; loadCollections passes isRefresh here, so a refreshed page 1 gets the
    // marker and a load-more page sets none.
    private fun prepareCollections(data: Response<CollectionBean>, setFirstItem: Boolean): Response<CollectionBean> {
        if (data.data.isNullOrEmpty()) return data
        for (i in data.data!!.indices) {
            data.data!![i].handleData()
        }
        if (setFirstItem) {
            // Index 0 exists here because a null or empty list already returned at the top, and
            // handleData has already run on this item before the flag is set.
            data.data!![0].firstItem = true
        }

        return data
    }

    // Same shape as prepareCollections for comments; loadComments, loadCommentFeed and
    // searchComments all pass isRefresh as setFirstItem.
    private fun prepareComments(data: Response<CommentBean>, setFirstItem: Boolean): Response<CommentBean> {
        if (data.data.isNullOrEmpty()) return data
        for (i in data.data!!.indices) {
            data.data!![i].handleData()
        }
        if (setFirstItem) {
            data.data!![0].firstItem = true
        }

        return data
    }

    private fun prepareDiaries(data: Response<DiaryBean>): Response<DiaryBean> {
        if (data.data.isNullOrEmpty()) return data
        for (i in data.data!!.indices) {
            data.data!![i].handleData()
        }

        return data
    }

    // The integer type is written into every message bean, and index 0 is flagged only when
    // setFirstItem is true, which loadMessages ties to isRefresh.
    private fun prepareMessages(type: Int, data: Response<MessageBean>, setFirstItem: Boolean): Response<MessageBean> {
        if (data.data.isNullOrEmpty()) return data
        for (i in data.data!!.indices) {
            // cateType is assigned before handleData runs on the same item, so handleData already
            // sees the category passed by the caller.
            data.data!![i].cateType = type
            data.data!![i].handleData()
        }
        if (setFirstItem) {
            data.data!![0].firstItem = true
        }

        return data
    }

    private fun preparePoems(data: Response<PoemBean>): Response<PoemBean> {
        if (data.data.isNullOrEmpty()) return data
        for (i in data.data!!.indices) {
            data.data!![i].handleData()
        }

        return data
    }

    private fun preparePosts(data: Response<PostBean>): Response<PostBean> {
        if (data.data.isNullOrEmpty()) return data
        for (i in data.data!!.indices) {
            data.data!![i].handleData()
        }

        return data
    }

    private fun prepareReferences(data: Response<ReferenceBean>): Response<ReferenceBean> {
        if (data.data.isNullOrEmpty()) return data
        for (i in data.data!!.indices) {
            data.data!![i].handleData()
        }

        return data
    }

    private fun prepareSentences(data: Response<SentenceBean>): Response<SentenceBean> {
        if (data.data.isNullOrEmpty()) return data
        for (i in data.data!!.indices) {
            data.data!![i].handleData()
        }

        return data
    }

    private fun prepareStatuses(data: Response<StatusBean>): Response<StatusBean> {
        if (data.data.isNullOrEmpty()) return data
        for (i in data.data!!.indices) {
            data.data!![i].handleData()
        }

        return data
    }

    private fun prepareSubjects(data: Response<SubjectBean>): Response<SubjectBean> {
        if (data.data.isNullOrEmpty()) return data
        for (i in data.data!!.indices) {
            data.data!![i].handleData()
        }

        return data
    }

    // Unlike the list helpers, this has no null or empty check; the single UserBean always gets
    // handleData and is returned as is. Only loadUserByName uses it.
    private fun prepareUser(data: UserBean): UserBean {
        data.handleData()

        return data
    }

    // Shared by loadUsers, loadUserFeed and loadUserList.
    private fun prepareUsers(data: Response<UserBean>): Response<UserBean> {
        if (data.data.isNullOrEmpty()) return data
        for (i in data.data!!.indices) {
            data.data!![i].handleData()
        }

        return data
    }

    // Looked up through RequestUtil.lazyInstance on every access; this class keeps no reference of its
    // own.
    private val api
        get() = RequestUtil.lazyInstance.paymentApi

    // Sets the pattern for every paged loader below: pick the page, request it, record hasMore,
    // roll the page back on error, prepare the items, then deliver on the main thread. The others
    // differ only in endpoint, prepare helper, extra arguments and, for the two ById loaders,
    // which counter and flag they use.
    fun loadBuzzwords(isRefresh: Boolean, callback: ApiCallback<Response<BuzzwordBean>>) {
        if (isRefresh) {
            // A refresh restarts at page 1, whichever list last used the shared counter.
            page = 1
        } else {
            // Load-more advances whatever page the last paged call left; for example, 2 becomes 3.
            // That is the next page of this list only if the previous paged call was for the same
            // list.
            page++
        }
        // The cache transformer is composed before the first observeOn, so everything from
        // doOnNext onward runs on an io thread, including the hasMore write and the prepare step.
        // Only the ApiObserver callbacks run on the Android main thread.
        api.listHistoryBuzzwords(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                // Undoes the page change so the same page can be asked for again: a failed
                // load-more from 2 to 3 leaves page at 2, and a failed refresh drops 1 to 0, which
                // the next line clamps back to 1. Only errors raised upstream of the map step
                // reach this block; an exception thrown inside the prepare helper goes to the
                // observer without a rollback.
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareBuzzwords(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // Shares page with loadBuzzwords, so moving from buzzword history to poem history should start
    // with isRefresh true.
    fun loadPoems(isRefresh: Boolean, callback: ApiCallback<Response<PoemBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listHistoryPoems(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> preparePoems(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // Same pipeline against listHistoryPosts, with items prepared by preparePosts.
    fun loadPosts(isRefresh: Boolean, callback: ApiCallback<Response<PostBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listHistoryPosts(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> preparePosts(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // Writes the shared hasMore, not hasMoreSentence; only loadSentencesById uses the
    // sentence-specific counter and flag.
    fun loadSentences(isRefresh: Boolean, callback: ApiCallback<Response<SentenceBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listHistorySentences(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareSentences(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadSubjects(isRefresh: Boolean, callback: ApiCallback<Response<SubjectBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listHistorySubjects(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareSubjects(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // isRefresh also serves as setFirstItem, so only a refresh response has its first comment
    // flagged.
    fun loadComments(isRefresh: Boolean, callback: ApiCallback<Response<CommentBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listMyComments(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareComments(data, isRefresh) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadBuzzwordList(isRefresh: Boolean, callback: ApiCallback<Response<BuzzwordBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listFavouriteBuzzwords(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareBuzzwords(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // A null query is sent as an empty string. The query is not stored with the page state, so new
    // search text should be sent with isRefresh true, or it will ask for the next page number of
    // the earlier search.
    fun searchBuzzwords(query: String?, isRefresh: Boolean, callback: ApiCallback<Response<BuzzwordBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.searchFavouriteBuzzwords(query ?: "", page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareBuzzwords(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadCommentFeed(isRefresh: Boolean, callback: ApiCallback<Response<CommentBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listMyFavouriteComments(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareComments(data, isRefresh) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // Same as searchBuzzwords for comments; it also flags the first item on a refresh.
    fun searchComments(query: String?, isRefresh: Boolean, callback: ApiCallback<Response<CommentBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.searchFavouriteComments(query ?: "", page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareComments(data, isRefresh) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadPoemList(isRefresh: Boolean, callback: ApiCallback<Response<PoemBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listFavouritePoems(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> preparePoems(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun searchPoems(query: String?, isRefresh: Boolean, callback: ApiCallback<Response<PoemBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.searchFavouritePoems(query ?: "", page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> preparePoems(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadPostList(isRefresh: Boolean, callback: ApiCallback<Response<PostBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listFavouritePosts(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> preparePosts(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun searchPosts(query: String?, isRefresh: Boolean, callback: ApiCallback<Response<PostBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.searchFavouritePosts(query ?: "", page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> preparePosts(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadSentenceList(isRefresh: Boolean, callback: ApiCallback<Response<SentenceBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listMyFavouriteSentences(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareSentences(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun searchSentences(query: String?, isRefresh: Boolean, callback: ApiCallback<Response<SentenceBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.searchFavouriteSentences(query ?: "", page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareSentences(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // Uses the shared page and hasMore, not statusPage or hasMoreStatus, which belong to
    // loadStatusById.
    fun loadStatuses(isRefresh: Boolean, callback: ApiCallback<Response<StatusBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listFavouriteStatuses(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareStatuses(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun searchStatuses(query: String?, isRefresh: Boolean, callback: ApiCallback<Response<StatusBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.searchFavouriteStatuses(query ?: "", page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareStatuses(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadSubjectList(isRefresh: Boolean, callback: ApiCallback<Response<SubjectBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listFavouriteSubjects(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareSubjects(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun searchSubjects(query: String?, isRefresh: Boolean, callback: ApiCallback<Response<SubjectBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.searchFavouriteSubjects(query ?: "", page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareSubjects(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadAuthors(isRefresh: Boolean, callback: ApiCallback<Response<AuthorBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listFollowedAuthors(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareAuthors(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadReferences(isRefresh: Boolean, callback: ApiCallback<Response<ReferenceBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listFollowedReferences(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareReferences(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadUsers(isRefresh: Boolean, callback: ApiCallback<Response<UserBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listFollowedUsers(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareUsers(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // typeString is the value passed to listNotifications, while the integer type is never sent
    // and is only written onto each returned MessageBean by prepareMessages; the two are not
    // checked against each other.
    fun loadMessages(type: Int, typeString: String, isRefresh: Boolean, callback: ApiCallback<Response<MessageBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listNotifications(typeString, page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareMessages(type, data, isRefresh) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadDiaries(isRefresh: Boolean, callback: ApiCallback<Response<DiaryBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listMyWorksDiaries(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareDiaries(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadSentenceFeed(isRefresh: Boolean, callback: ApiCallback<Response<SentenceBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listMyWorksSentences(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareSentences(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    fun loadStatusFeed(isRefresh: Boolean, callback: ApiCallback<Response<StatusBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listMyWorksStatuses(page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareStatuses(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // Pages with sentencePage and hasMoreSentence, so it can interleave with the shared-counter
    // loaders without moving them. userId is not stored, so the first call for a different user
    // should pass isRefresh true.
    fun loadSentencesById(userId: Long, isRefresh: Boolean, callback: ApiCallback<Response<SentenceBean>>) {
        if (isRefresh) {
            sentencePage = 1
        } else {
            sentencePage++
        }
        // The same userId fills both user id arguments of listUserSentences.
        api.listUserSentences(userId, userId, sentencePage)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMoreSentence = data.hasMore() }
            .doOnError {
                // Same rollback and clamp as the shared counter, applied to sentencePage; a failed
                // refresh leaves it at 1 and hasMoreSentence unchanged.
                sentencePage--
                if (sentencePage < 1) sentencePage = 1
            }
            .map { data -> prepareSentences(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // Lets callers override a flag whose setter is private; the next successful response on the
    // shared counter overwrites it again.
    fun updateHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    // Overrides the flag that loadSentencesById responses normally set.
    fun updateHasMoreSentence(hasMoreSentence: Boolean) {
        this.hasMoreSentence = hasMoreSentence
    }

    // category and filterType, which may be null, are forwarded unchanged and not remembered.
    // isRefresh both resets page and decides whether prepareCollections flags the first item.
    fun loadCollections(isRefresh: Boolean, category: String, filterType: String?, callback: ApiCallback<Response<CollectionBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listCollections(category, filterType, page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareCollections(data, isRefresh) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // Counterpart of updateHasMoreSentence for the flag written by loadStatusById.
    fun updateHasMoreStatus(hasMoreStatus: Boolean) {
        this.hasMoreStatus = hasMoreStatus
    }

    // A single request with no page, no flag update and no prepare step. It adds no observeOn, so
    // the callback runs on whatever thread the api call and cache transformer emit on.
    fun requestBlank(callback: ApiCallback<BlankBean>) {
        api.getCorrectCounter()
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .subscribe(ApiObserver(callback))
    }

    // Pages with statusPage and hasMoreStatus; userId fills both user id arguments of
    // listUserStatuses.
    fun loadStatusById(userId: Long, isRefresh: Boolean, callback: ApiCallback<Response<StatusBean>>) {
        if (isRefresh) {
            statusPage = 1
        } else {
            statusPage++
        }
        api.listUserStatuses(userId, userId, statusPage)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMoreStatus = data.hasMore() }
            .doOnError {
                // A failure rolls statusPage back, clamped at 1, and leaves page and hasMore
                // untouched.
                statusPage--
                if (statusPage < 1) statusPage = 1
            }
            .map { data -> prepareStatuses(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // Delivers the UserBean without prepareUser or any scheduler switch, so handleData is not
    // called on it here.
    fun loadUserInfo(userId: Long, callback: ApiCallback<UserBean>) {
        api.getUser(userId, userId)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .subscribe(ApiObserver(callback))
    }

    // Sends the query, or an empty string if it is null, to verifyInviteCode and runs prepareUser
    // on an io thread before the main-thread callback; no page counter or flag changes.
    fun loadUserByName(query: String?, callback: ApiCallback<UserBean>) {
        api.verifyInviteCode(query ?: "")
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .map { data -> prepareUser(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // Lists followers of userId on the shared page and hasMore. A load-more continues from
    // whatever page the last paged call left, so the first call for a user should pass isRefresh
    // true.
    fun loadUserFeed(userId: Long, isRefresh: Boolean, callback: ApiCallback<Response<UserBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        // The same userId fills both user id arguments of listFollowers.
        api.listFollowers(userId, userId, page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareUsers(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }

    // Same as loadUserFeed but against listFollowings, sharing the same counter, so switching
    // between followers and followings should also start with a refresh.
    fun loadUserList(userId: Long, isRefresh: Boolean, callback: ApiCallback<Response<UserBean>>) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        api.listFollowings(userId, userId, page)
            .compose(JsonCacheHelper.Cache.cacheTransformer())
            .observeOn(Schedulers.io())
            .doOnNext { data -> hasMore = data.hasMore() }
            .doOnError {
                page--
                if (page < 1) page = 1
            }
            .map { data -> prepareUsers(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(callback))
    }
}
