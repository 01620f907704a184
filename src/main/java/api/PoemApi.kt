/*
 * Retrofit endpoints for poems: today's poem, a random one, one looked up by identifier, and a
 * paged history.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.util.ConfigUtil

interface PoemApi {

    @GET("v2/poems/today")
    fun todayPoem(): Observable<PoemBean>

    @GET("v2/poems/random")
    fun randomPoem(@Query("newbie") newbie: Boolean): Observable<PoemBean>

    /**
     * poemId fills the path, and id is sent again as a query parameter; the caller supplies both
     * separately.
     */
    @GET("v2/poems/{poem_id}")
    fun getPoem(@Path("poem_id") poemId: String, @Query("id") id: String) :Observable<PoemBean>

    /**
     * The default per_page is computed on each call and is 20 when no configured value exists.
     */
    @GET("v2/poems/history")
    fun poemHistory(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<PoemBean>>

}
