/*
 * Fetches the recommendations for a date string from one Retrofit endpoint as a bare list rather
 * than a paged Response.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

import tech.quamerel.judourili.model.FindBean

interface FindApi {

    /**
     * 获取指定日期的推荐信息
     */
    @GET("v2/issues/v1")
    fun listFinds(@Query("date") date: String): Observable<List<FindBean>>
}
