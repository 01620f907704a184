/*
 * Maps the collection-folder endpoints to Retrofit calls: listing a user's folders by category;
 * creating, editing and deleting a folder; checking and changing whether an item is collected; and
 * paging the entries inside one folder. Every method returns an RxJava Observable, so nothing is
 * sent until a caller subscribes. Paged methods take page plus an optional per_page. Its default
 * is read from ConfigUtil on each call that omits it and falls back to 20 when no config or
 * globalPerPage is available. Items are addressed by a string id plus a category string, while
 * folders use a numeric id.
 */
package api

import io.reactivex.Observable

import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.CollectResultBean
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.util.ConfigUtil

interface CollectionApi {

    /**
     * 获取收藏列表
     */
    @GET("v2/collections")
    fun collections(@Query("uid") uid: String,
                    @Query("category") category: String,
                    @Query("page") page: Int,
                    @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<CollectionBean>>

    /**
     * 修改收藏夹信息
     */
    @FormUrlEncoded
    @PUT("v2/collections/{id}")
    fun updateCollection(
        @Path("id") collectionId: Long,
        @Field("id") id: Long,
        @Field("name") name: String?,
        @Field("description") description: String?,
        @Field("is_default") isDefault: Boolean?,
        @Field("is_private") isPrivate: Boolean?,
        @Field("cover_url") coverUrl: String?
    ): Observable<CollectionBean>

    /**
     * 创建一个收藏夹
     */
    @FormUrlEncoded
    @POST("v2/collections")
    fun createCollection(
        @Field("name") name: String,
        @Field("description") description: String?,
        @Field("is_private") isPrivate: Boolean,
        @Field("is_default") isDefault: Boolean,
        @Field("category") category: String,
        @Field("cover_url") coverUrl: String?
    ): Observable<CollectionBean>

    /**
     * 删除一个收藏夹
     */
    @DELETE("v2/collections/{id}")
    fun delete(
        @Path("id") collectionId: Long,
        @Query("id") id: Long
    ): Observable<BlankBean>

    /**
     * 查询收藏状态
     */
    @GET("v2/collections/status")
    fun getCollectionStatus(
        @Query("id") id: String,
        @Query("category") category: String
    ): Observable<CollectResultBean>

    /**
     * 获取收藏夹内的诗文们
     */
    @GET("v2/collections/{id}/entries")
    fun myPosts(
        @Path("id") collectionId: Long,
        @Query("id") id: Long,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<PostBean>>

    /**
     * 获取收藏夹内的句子们
     */
    @GET("v2/collections/{id}/entries")
    fun mySentences(
        @Path("id") collectionId: Long,
        @Query("id") id: Long,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<SentenceBean>>

    /**
     * 收藏
     */
    @FormUrlEncoded
    @POST("v2/collections/collect")
    fun collect(
        @Field("id") id: String,
        @Field("category") category: String,
        @Field("add_collections") addCollections: String?,
        @Field("remove_collections") removeCollections: String?
    ): Observable<CollectResultBean>

    /**
     * 取消收藏
     */
    @DELETE("v2/collections/uncollect")
    fun uncollect(
        @Query("id") id: String,
        @Query("category") category: String
    ): Observable<CollectResultBean>

    /**
     * 获取收藏夹里的评论
     */
    @GET("v2/collections/{id}/entries")
    fun myComments(
        @Path("id") collectionId: Long,
        @Query("id") id: Long,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<CommentBean>>

    /**
     * 获取收藏夹里的诗词们
     */
    @GET("v2/collections/{id}/entries")
    fun myPoems(
        @Path("id") collectionId: Long,
        @Query("id") id: Long,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<PoemBean>>

    /**
     * 获取收藏夹里的流行语们
     */
    @GET("v2/collections/{id}/entries")
    fun myBuzzwords(
        @Path("id") collectionId: Long,
        @Query("id") id: Long,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<BuzzwordBean>>

}
