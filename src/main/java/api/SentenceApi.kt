/*
 * Retrofit endpoints for sentences: today's and random picks, lookup, featured issues by date,
 * create, update, delete and paged listing. Create and update post form fields, and a null author,
 * reference or picture list is omitted. Lookup, update and delete each take a uuid for the path
 * and a separate id. That id goes out as a query parameter, except in update, where it is sent as
 * a form field.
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
import tech.quamerel.judourili.model.RecommendDateBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.util.ConfigUtil

interface SentenceApi {

    @GET("v2/sentences/today")
    fun todaySentence(): Observable<SentenceBean>

    @GET("v2/sentences/random")
    fun randomSentence(@Query("newbie") newbie: Boolean): Observable<SentenceBean>

    @GET("v2/sentences/{uuid}")
    fun getSentence(@Path("uuid") uuid: String, @Query("id") id: String): Observable<SentenceBean>

    @GET("v2/sentences/featured_issues")
    fun listFeaturedIssues(@Query("page") page: Int,
                           @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20): Observable<Response<RecommendDateBean>>

    /**
     * The date argument fills the path and date1 is sent as the date query; the caller supplies
     * both separately.
     */
    @GET("v2/sentences/featured_issues/{date}")
    fun listFeaturedIssueSentences(
            @Path("date") date: String,
            @Query("date") date1: String
    ): Observable<Response<SentenceBean>>

    @POST("v2/sentences")
    @FormUrlEncoded
    fun createSentence(
        @Field("content") content: String,
        @Field("author_id") authorId: Long?,
        @Field("reference_id") referenceId: Long?,
        @Field("picture_urls") pictureUrls: String?
    ):Observable<SentenceBean>

    @PUT("v2/sentences/{uuid}")
    @FormUrlEncoded
    fun updateSentence(
        @Path("uuid") uuid: String,
        @Field("id") id: String,
        @Field("content") content: String,
        @Field("author_id") authorId: Long?,
        @Field("reference_id") referenceId: Long?,
        @Field("picture_urls") pictureUrls: String?
    ):Observable<SentenceBean>

    @DELETE("v2/sentences/{uuid}")
    fun delete(
            @Path("uuid") uuid: String,
            @Query("id") id: String
    ): Observable<BlankBean>

    /**
     * listSentences pages by a filter string with the configured page size, defaulting to 20.
     */
    @GET("v2/sentences")
    fun listSentences(@Query("filter") filter: String,
                      @Query("page") page: Int,
                      @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20): Observable<Response<SentenceBean>>

    /**
     * Unlike listSentences, no filter is sent and the default page size is a fixed 45, so
     * listAllSentences(1) requests v2/sentences?page=1&per_page=45.
     */
    @GET("v2/sentences")
    fun listAllSentences(@Query("page") page: Int,
                      @Query("per_page") perPage: Int = 45): Observable<Response<SentenceBean>>
}
