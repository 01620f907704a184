/*
 * Declares Retrofit calls to page the errata records of an item and to submit a new record, both
 * keyed by an item id and a type string.
 */
package api

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import tech.quamerel.judourili.model.ErrataBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.util.ConfigUtil

/**
 * createErrata sends id, type and content as a form-encoded body and parses the reply as an
 * ErrataBean, while errataRecords returns a paged Response wrapper.
 */
interface ErrataApi {

    /**
     * 获取勘误列表
     */
    @GET("v2/errata")
    fun errataRecords(@Query("id") id: String,
                      @Query("type") type: String,
                      @Query("page") page: Int,
                      @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<ErrataBean>>

    /**
     * 新增勘误记录
     */
    @FormUrlEncoded
    @POST("v2/errata")
    fun createErrata(@Field("id") id: String,
                     @Field("type") type: String,
                     @Field("content") content: String
    ): Observable<ErrataBean>
}
