/*
 * Declares a Retrofit service interface for the signed-in user's own content and for other users'
 * public lists, each call returning an RxJava Observable that emits the decoded body. Many methods
 * share one path and differ only in a fixed "type" query value, which tells the server which kind
 * of item to return; the declared generic type then decides which bean the body is parsed into.
 * Paged calls take a page number, and their page size defaults to the configured global value, or
 * 20 when no config is loaded.
 */
package api

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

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
import tech.quamerel.judourili.util.ConfigUtil

/**
 * Kotlin, not Retrofit, fills in the default arguments, and it evaluates them again on each call.
 * A call such as listFavouritePoems(page = 2) with no config loaded therefore reaches Retrofit as
 * GET v2/mine/favourites?page=2&per_page=20&type=poem, with the query keys in parameter order.
 */
interface UserContentApi {

    // v2/mine
    @GET("v2/mine/following")
    fun listFollowedAuthors(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "author"): Observable<Response<AuthorBean>>

    /**
     * The "type" default and the declared CommentBean response have to agree. A caller who
     * overrides type with another kind would get those items parsed as comments.
     */
    @GET("v2/mine/favourites")
    fun listMyFavouriteComments(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "comment"): Observable<Response<CommentBean>>

    /**
     * Retrofit leaves a query parameter out when its value is null, so passing null for
     * collectableId drops collectable_id from the URL instead of sending an empty value.
     */
    @GET("v2/mine/collections")
    fun listCollections(@Query("category") category: String,
                        @Query("collectable_id") collectableId: String?,
                        @Query("page") page: Int,
                        @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20): Observable<Response<CollectionBean>>

    /**
     * This shares v2/mine/history with the poem, post, sentence and subject history calls; only
     * the type value and the parsed bean differ.
     */
    @GET("v2/mine/history")
    fun listHistoryBuzzwords(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "buzzword"): Observable<Response<BuzzwordBean>>

    /**
     * This is the same request as listMyFavouriteComments with type "buzzword", parsed as
     * BuzzwordBean.
     */
    @GET("v2/mine/favourites")
    fun listFavouriteBuzzwords(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "buzzword"): Observable<Response<BuzzwordBean>>

    /**
     * Searching favourites uses a separate path with no "mine" segment. The search text goes in
     * "q", and type narrows the match to one kind of item.
     */
    @GET("v2/favourites/search")
    fun searchFavouriteBuzzwords(
            @Query("q") content: String,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "buzzword"): Observable<Response<BuzzwordBean>>

    /**
     * The search text is passed as given and Retrofit URL-encodes it. With page 1 and no config
     * this yields q=…&page=1&per_page=20&type=comment.
     */
    @GET("v2/favourites/search")
    fun searchFavouriteComments(
            @Query("q") content: String,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "comment"): Observable<Response<CommentBean>>

    /**
     * This is the poem variant of the shared favourites listing.
     */
    @GET("v2/mine/favourites")
    fun listFavouritePoems(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "poem"): Observable<Response<PoemBean>>

    /**
     * This is the poem variant of the favourites search. Its parameter order matches the other
     * search methods, so positional callers can switch kinds safely.
     */
    @GET("v2/favourites/search")
    fun searchFavouritePoems(
            @Query("q") content: String,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "poem"): Observable<Response<PoemBean>>

    /**
     * This is the post variant of the favourites listing, parsed as PostBean.
     */
    @GET("v2/mine/favourites")
    fun listFavouritePosts(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "post"): Observable<Response<PostBean>>

    /**
     * This is the post variant of the favourites search.
     */
    @GET("v2/favourites/search")
    fun searchFavouritePosts(
            @Query("q") content: String,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "post"): Observable<Response<PostBean>>

    /**
     * This is the sentence variant of the favourites listing.
     */
    @GET("v2/mine/favourites")
    fun listMyFavouriteSentences(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "sentence"): Observable<Response<SentenceBean>>

    /**
     * This is the sentence variant of the favourites search.
     */
    @GET("v2/favourites/search")
    fun searchFavouriteSentences(
            @Query("q") content: String,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "sentence"): Observable<Response<SentenceBean>>

    /**
     * This is the status variant of the favourites listing.
     */
    @GET("v2/mine/favourites")
    fun listFavouriteStatuses(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "status"): Observable<Response<StatusBean>>

    /**
     * This is the status variant of the favourites search.
     */
    @GET("v2/favourites/search")
    fun searchFavouriteStatuses(
            @Query("q") content: String,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "status"): Observable<Response<StatusBean>>

    /**
     * This is the subject variant of the favourites listing.
     */
    @GET("v2/mine/favourites")
    fun listFavouriteSubjects(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "subject"): Observable<Response<SubjectBean>>

    /**
     * This is the subject variant of the favourites search.
     */
    @GET("v2/favourites/search")
    fun searchFavouriteSubjects(
            @Query("q") content: String,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "subject"): Observable<Response<SubjectBean>>

    /**
     * v2/mine/following serves authors, references and users, picked by type. The same parsing
     * rule holds here, so the type default must stay paired with ReferenceBean.
     */
    @GET("v2/mine/following")
    fun listFollowedReferences(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "reference"): Observable<Response<ReferenceBean>>

    /**
     * This is the user variant of the following listing, parsed as UserBean.
     */
    @GET("v2/mine/following")
    fun listFollowedUsers(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "user"): Observable<Response<UserBean>>

    /**
     * Unlike the listings above, type has no default and must be supplied on every call. The
     * page-size parameter is named perPage here, so callers using named arguments must use that
     * spelling.
     */
    @GET("v2/mine/notifications")
    fun listNotifications(@Query("type") type: String,
                          @Query("page") page: Int,
                          @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20): Observable<Response<MessageBean>>

    /**
     * This is the poem variant of the history listing.
     */
    @GET("v2/mine/history")
    fun listHistoryPoems(@Query("page") page: Int,
                              @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
                              @Query("type") type: String = "poem"): Observable<Response<PoemBean>>

    /**
     * This is the post variant of the history listing.
     */
    @GET("v2/mine/history")
    fun listHistoryPosts(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "post"): Observable<Response<PostBean>>

    /**
     * This is the sentence variant of the history listing.
     */
    @GET("v2/mine/history")
    fun listHistorySentences(@Query("page") page: Int,
                            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
                            @Query("type") type: String = "sentence"): Observable<Response<SentenceBean>>

    /**
     * This is the subject variant of the history listing.
     */
    @GET("v2/mine/history")
    fun listHistorySubjects(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "subject"): Observable<Response<SubjectBean>>

    /**
     * This listing has no type parameter, so the server returns comments only.
     */
    @GET("v2/mine/comments")
    fun listMyComments(@Query("page") page: Int,
                        @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20): Observable<Response<CommentBean>>

    /**
     * v2/mine/creation lists the user's own works, with type picking diaries, sentences or
     * statuses.
     */
    @GET("v2/mine/creation")
    fun listMyWorksDiaries(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "diary"): Observable<Response<DiaryBean>>

    /**
     * This is the sentence variant of the works listing.
     */
    @GET("v2/mine/creation")
    fun listMyWorksSentences(@Query("page") page: Int,
                            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
                            @Query("type") type: String = "sentence"): Observable<Response<SentenceBean>>

    /**
     * This is the status variant of the works listing.
     */
    @GET("v2/mine/creation")
    fun listMyWorksStatuses(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20,
            @Query("type") type: String = "status"): Observable<Response<StatusBean>>

    // Sentences
    @GET("v2/users/{uid}/sentences")
    fun listUserSentences(@Path("uid") uid: Long,
                          @Query("user_id") userId: Long,
                          @Query("page") page: Int,
                          @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20): Observable<Response<SentenceBean>>

    // Statuses
    @GET("v2/users/{uid}/statuses")
    fun listUserStatuses(@Path("uid") uid: Long,
                          @Query("user_id") userId: Long,
                          @Query("page") page: Int,
                         @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20): Observable<Response<StatusBean>>

    // v2/users
    @GET("v2/users/{id}")
    fun getUser(@Path("id") id: Long, @Query("id") user_id: Long): Observable<UserBean>

    /**
     * The user id appears twice, once as the path segment and once as the user_id query. Callers
     * pass both separately, so nothing here keeps them equal.
     */
    @GET("v2/users/{id}/followers")
    fun listFollowers(@Path("id") id: Long, @Query("user_id") user_id: Long, @Query("page") page: Int, @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20): Observable<Response<UserBean>>

    /**
     * This has the same shape as listFollowers but reads the followings path for that user.
     */
    @GET("v2/users/{id}/followings")
    fun listFollowings(@Path("id") id: Long, @Query("user_id") user_id: Long, @Query("page") page: Int, @Query("per_page") per_page: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20): Observable<Response<UserBean>>

    // v2/common
    @GET("v2/common/correct_counter")
    fun getCorrectCounter(): Observable<BlankBean>

    @FormUrlEncoded
    @POST("v2/common/verify_invite_code")
    fun verifyInviteCode(@Field("code") code: String): Observable<UserBean>

}
