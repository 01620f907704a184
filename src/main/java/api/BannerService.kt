/*
 * Retrofit calls that read, page, post, change the privacy of and delete statuses.
 */
package api

import io.reactivex.Observable

import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.StatusBean

/**
 * Status (动态) endpoints. The square list pages by mark, a cursor taken from the previous page,
 * and replies with a bare array.
 */
interface BannerService {

    /**
     * The status id goes in the path and again as the id query parameter; delete and updateLike do
     * the same.
     */
    @GET("v2/statuses/{status_id}")
    fun getStatus(@Path("status_id") statusId: String, @Query("id") id: String): Observable<StatusBean>

    /**
     * Retrofit leaves a null type or mark out of the query string, so a null mark sends no cursor
     * at all.
     */
    @GET("v2/statuses")
    fun getStatuses(@Query("type") type: String?, @Query("mark") mark: Long?): Observable<List<StatusBean>>

    /**
     * is_private goes out as the text true or false; picture_urls is a single field, so several
     * URLs must be joined into one string first.
     */
    @FormUrlEncoded
    @POST("v2/statuses")
    fun postStatus(
        @Field("content") content: String,
        @Field("is_private") isPrivate: Boolean,
        @Field("picture_urls") pictureUrls: String
    ): Observable<StatusBean>

    /**
     * Sets the status's privacy; a state-changing GET like the diary one.
     */
    @GET("v2/statuses/{status_id}/privacy")
    fun updateLike(
        @Path("status_id") statusId: String,
        @Query("id") id: String,
        @Query("is_private") isPrivate: Boolean
    ): Observable<StatusBean>

    @DELETE("v2/statuses/{status_id}")
    fun delete(@Path("status_id") statusId: String, @Query("id") id: String): Observable<BlankBean>
}
