/*
 * Declares Retrofit endpoints for following an item and for paging the activity feed, each
 * returning an RxJava Observable that runs the request when subscribed.
 */
package api

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import tech.quamerel.judourili.model.ActivityBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.util.ConfigUtil

interface ActivityApi {

    /**
     * Sends event, followable_id and followable_type as a form-encoded body, and the reply is
     * parsed into BlankBean.
     */
    @FormUrlEncoded
    @POST("v2/follows")
    fun createFollow(@Field("event") event: String,
                     @Field("followable_id") followableId: Long,
                     @Field("followable_type") followableType: String
    ): Observable<BlankBean>

    /**
     * 获取动态列表
     */
    @GET("v2/activities")
    fun square(@Query("page") page: Int,
               @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20): Observable<Response<ActivityBean>>
}
