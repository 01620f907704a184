/*
 * Retrofit calls for buzzwords: a page of them, one by id, a random one and today's.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.util.ConfigUtil

/**
 * Buzzword (流行语) endpoints.
 */
interface BuzzwordService {

    /**
     * When per_page is not passed, it is the loaded config's globalPerPage, or 20 when no config
     * is loaded; the default is evaluated on each call, so a config loaded later applies to the
     * next page.
     */
    @GET("v2/buzzwords")
    fun fetchBuzzwords(@Query("page") page: Int,
                       @Query("per_page") perPage: Int = ConfigUtil.getInstance().config?.globalPerPage ?: 20): Observable<Response<BuzzwordBean>>

    /**
     * Fetches one buzzword: its id goes in the path and again as a parameter.
     */
    @GET("v2/buzzwords/{buzzword_id}")
    fun searchBuzzwords(@Path("buzzword_id") buzzwordId: String, @Query("id") id: String): Observable<BuzzwordBean>

    @GET("v2/buzzwords/random")
    fun getRandomBuzzword(@Query("newbie") newbie: Boolean): Observable<BuzzwordBean>

    @GET("v2/buzzwords/today")
    fun getTopBuzzwords(): Observable<BuzzwordBean>
}
