/*
 * Declares one Retrofit call that pages the contributors of an item chosen by type and id;
 * per_page defaults to ConfigUtil's globalPerPage, or 20 when that is unavailable.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

import tech.quamerel.judourili.model.ContributorBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.util.ConfigUtil

interface ContributorApi {

    /**
     * 获取贡献者列表
     */
    @GET("v2/contributors")
    fun contributors(@Query("type") type: String,
                     @Query("id") id: String,
                     @Query("page") page: Int,
                     @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<ContributorBean>>
}
