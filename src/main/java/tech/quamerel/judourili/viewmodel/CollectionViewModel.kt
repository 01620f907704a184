/*
 * Builds reactive network requests for a user's collections and the items saved in them, and
 * delivers each result to an ApiCallback through an ApiObserver. The one-shot actions (collect,
 * uncollect, create, update, delete, status check) pass a pushApi call through
 * JsonCacheHelper.cacheTransformer and subscribe straight away. The paged loaders share one page
 * counter and the public hasMore flag. Each loader resets or advances page, records hasMore from
 * the response, rolls page back on error, and runs a process helper that calls handleData on every
 * item before handing the result to the main thread. Because page is shared, a non-refresh call
 * continues from whatever page the previous loader left, so each list should start with isRefresh
 * = true.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.CollectResultBean
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

class CollectionViewModel @Inject constructor() : BaseViewModel() {
   /**
    * One-based number of the last requested page. Every load method reads and writes it, and the
    * error handlers never let it drop below 1.
    */
   private var page = 1
   /**
    * Holds the hasMore() value of the most recent page from any loader. It is written on the
    * Schedulers.io() thread before the callback runs on the main thread.
    */
   var hasMore = true

   /**
    * Calls handleData on each item in place and returns the same Response object. Null or empty
    * data is returned untouched.
    */
   private fun processBuzzwords(response: Response<BuzzwordBean>): Response<BuzzwordBean> {
      if (response.data.isNullOrEmpty()) {
         return response
      }
      for (id in response.data!!.indices) {
         response.data!![id].handleData()
      }
      return response
   }

   private fun processCollections(
      response: Response<CollectionBean>,
      isRefresh: Boolean,
   ): Response<CollectionBean> {
      // This early return guards the !! uses below and the [0] index in the refresh branch, so an
      // empty refreshed page marks nothing.
      if (response.data.isNullOrEmpty()) {
         return response
      }
      for (id in response.data!!.indices) {
         response.data!![id].handleData()
      }
      // A refreshed list starts with the first item of the first page
      if (isRefresh) {
         response.data!![0].firstItem = true
      }
      return response
   }


   /**
    * Works like processCollections: only index 0 of a refreshed page gets firstItem, and later
    * pages are left unflagged.
    */
   private fun processComments(
      response: Response<CommentBean>,
      isRefresh: Boolean,
   ): Response<CommentBean> {
      if (response.data.isNullOrEmpty()) {
         return response
      }
      for (id in response.data!!.indices) {
         response.data!![id].handleData()
      }
      if (isRefresh) {
         response.data!![0].firstItem = true
      }
      return response
   }

   /**
    * Same in-place handleData pass as processBuzzwords, with no firstItem marking.
    */
   private fun processPoems(response: Response<PoemBean>): Response<PoemBean> {
      if (response.data.isNullOrEmpty()) {
         return response
      }
      for (id in response.data!!.indices) {
         response.data!![id].handleData()
      }
      return response
   }

   private fun processPosts(response: Response<PostBean>): Response<PostBean> {
      if (response.data.isNullOrEmpty()) {
         return response
      }
      for (id in response.data!!.indices) {
         response.data!![id].handleData()
      }
      return response
   }

   private fun processSentences(response: Response<SentenceBean>): Response<SentenceBean> {
      if (response.data.isNullOrEmpty()) {
         return response
      }
      for (id in response.data!!.indices) {
         response.data!![id].handleData()
      }
      return response
   }

   /**
    * A null targetId is sent as an empty string, while collectionId and content go through
    * unchanged and may be null.
    */
   fun collect(
      targetId: String?,
      category: String,
      collectionId: String?,
      content: String?,
      callback: ApiCallback<CollectResultBean>,
   ) {
      RequestUtil.getInstance().pushApi.collect(
         targetId ?: "", category, collectionId, content
      ).compose(JsonCacheHelper.cacheTransformer<CollectResultBean>())
         .subscribe(ApiObserver(callback))
   }

   fun createCollection(
      name: String,
      color: String?,
      unique: Boolean,
      private: Boolean,
      category: String,
      cover: String?,
      callback: ApiCallback<CollectionBean>,
   ) {
      // The map replaces the emitted bean with whatever handleData() returns, so the callback
      // receives that value.
      RequestUtil.getInstance().pushApi.createCollection(name, color, unique, private, category, cover)
         .compose(JsonCacheHelper.cacheTransformer<CollectionBean>())
         .map { it.handleData() }
         .subscribe(ApiObserver(callback))
   }

   fun delete(collectionId: Long, callback: ApiCallback<BlankBean>) {
      // The same collectionId fills both arguments of the delete call.
      RequestUtil.getInstance().pushApi.delete(collectionId, collectionId)
         .compose(JsonCacheHelper.cacheTransformer<BlankBean>())
         .subscribe(ApiObserver(callback))
   }

   fun cancelCollect(
      collectionId: String?,
      category: String,
      callback: ApiCallback<CollectResultBean>,
   ) {
      // A null collectionId is sent as an empty string.
      RequestUtil.getInstance().pushApi.uncollect(collectionId ?: "", category)
         .compose(JsonCacheHelper.cacheTransformer<CollectResultBean>())
         .subscribe(ApiObserver(callback))
   }

   fun fetchCollectState(
      id: String,
      category: String,
      callback: ApiCallback<CollectResultBean>,
   ) {
      // The status response goes to the callback with no extra processing.
      RequestUtil.getInstance().pushApi.getCollectionStatus(id, category)
         .compose(JsonCacheHelper.cacheTransformer<CollectResultBean>())
         .subscribe(ApiObserver(callback))
   }

   fun updateCollection(
      collectionId: Long,
      coverId: String?,
      name: String?,
      unique: Boolean?,
      private: Boolean?,
      description: String?,
      callback: ApiCallback<CollectionBean>,
   ) {
      // collectionId fills the first two arguments, and each nullable field is passed through as
      // given.
      RequestUtil.getInstance().pushApi.updateCollection(
         collectionId, collectionId, coverId, name, unique, private, description
      )
         .compose(JsonCacheHelper.cacheTransformer<CollectionBean>())
         .map { it.handleData() }
         .subscribe(ApiObserver(callback))
   }

   fun loadCollections(
      isRefresh: Boolean,
      userId: Long,
      category: String,
      callback: ApiCallback<Response<CollectionBean>>,
   ) {
      // For example, a refresh sets page to 1, and three "load more" calls then request pages 2, 3
      // and 4.
      if (isRefresh) {
         page = 1
      } else {
         page++
      }
      // The request takes the user id as a string.
      val observable = RequestUtil.getInstance().pushApi.collections(
         userId.toString(), category, page
      ).compose(JsonCacheHelper.cacheTransformer<Response<CollectionBean>>())
      observable
         .observeOn(Schedulers.io())
         .doOnNext {
            // This runs before the map, so hasMore comes from the raw response.
            hasMore = it.hasMore()
         }
         .doOnError {
            // Roll back the page that failed to load
            if (--page < 1) {
               page = 1
            }
         }
         .map {
            // isRefresh is forwarded so that only the first page's first item is flagged.
            processCollections(it, isRefresh)
         }
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(ApiObserver(callback))
   }

   /**
    * Pages through the buzzwords of one collection, with collectionId filling both of the first
    * two request arguments.
    */
   fun loadBuzzwords(
      collectionId: Long,
      isRefresh: Boolean,
      callback: ApiCallback<Response<BuzzwordBean>>,
   ) {
      if (isRefresh) {
         page = 1
      } else {
         page++
      }
      val observable = RequestUtil.getInstance().pushApi.myBuzzwords(
         collectionId, collectionId, page
      ).compose(JsonCacheHelper.cacheTransformer<Response<BuzzwordBean>>())

      // hasMore and item processing run on the scheduler from Schedulers.io(); only the callback
      // runs on the main thread. doOnError comes before the observer, so the page is already
      // rolled back when the callback gets the error.
      observable
         .observeOn(Schedulers.io())
         .doOnNext {
            hasMore = it.hasMore()
         }
         .doOnError {
            if (--page < 1) {
               page = 1
            }
         }
         .map {
            processBuzzwords(it)
         }
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(ApiObserver(callback))
   }

   /**
    * Pages through poems in the same way as loadBuzzwords, sharing the same page and hasMore
    * fields.
    */
   fun loadPoems(collectionId: Long, isRefresh: Boolean, callback: ApiCallback<Response<PoemBean>>) {
      if (isRefresh) {
         page = 1
      } else {
         page++
      }
      val observable = RequestUtil.getInstance().pushApi.myPoems(
         collectionId, collectionId, page
      ).compose(JsonCacheHelper.cacheTransformer<Response<PoemBean>>())
      observable
         .observeOn(Schedulers.io())
         .doOnNext {
            hasMore = it.hasMore()
         }
         .doOnError {
            if (--page < 1) {
               page = 1
            }
         }
         .map {
            processPoems(it)
         }
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(ApiObserver(callback))
   }

   /**
    * Pages through sentences in the same way as loadBuzzwords, sharing the same page and hasMore
    * fields.
    */
   fun loadSentences(
      collectionId: Long,
      isRefresh: Boolean,
      callback: ApiCallback<Response<SentenceBean>>,
   ) {
      if (isRefresh) {
         page = 1
      } else {
         page++
      }
      val observable = RequestUtil.getInstance().pushApi.mySentences(
         collectionId, collectionId, page
      ).compose(JsonCacheHelper.cacheTransformer<Response<SentenceBean>>())
      observable
         .observeOn(Schedulers.io())
         .doOnNext {
            hasMore = it.hasMore()
         }
         .doOnError {
            if (--page < 1) {
               page = 1
            }
         }
         .map {
            processSentences(it)
         }
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(ApiObserver(callback))
   }

   /**
    * Pages through comments, and unlike the poem, sentence, post and buzzword loaders it marks the
    * first item on a refresh.
    */
   fun loadComments(
      collectionId: Long,
      isRefresh: Boolean,
      callback: ApiCallback<Response<CommentBean>>,
   ) {
      if (isRefresh) {
         page = 1
      } else {
         page++
      }
      val observable = RequestUtil.getInstance().pushApi.myComments(
         collectionId, collectionId, page
      ).compose(JsonCacheHelper.cacheTransformer<Response<CommentBean>>())
      observable
         .observeOn(Schedulers.io())
         .doOnNext {
            hasMore = it.hasMore()
         }
         .doOnError {
            if (--page < 1) {
               page = 1
            }
         }
         .map {
            // isRefresh decides whether item 0 receives firstItem.
            processComments(it, isRefresh)
         }
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(ApiObserver(callback))
   }

   /**
    * Pages through posts in the same way as loadBuzzwords, with no firstItem marking.
    */
   fun loadPosts(collectionId: Long, isRefresh: Boolean, callback: ApiCallback<Response<PostBean>>) {
      if (isRefresh) {
         page = 1
      } else {
         page++
      }
      val observable = RequestUtil.getInstance().pushApi.myPosts(
         collectionId, collectionId, page
      ).compose(JsonCacheHelper.cacheTransformer<Response<PostBean>>())
      observable
         .observeOn(Schedulers.io())
         .doOnNext {
            hasMore = it.hasMore()
         }
         .doOnError {
            if (--page < 1) {
               page = 1
            }
         }
         .map {
            processPosts(it)
         }
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(ApiObserver(callback))
   }
}
