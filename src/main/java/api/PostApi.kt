/*
 * Retrofit endpoints for posts: today's post, a random one, one looked up by identifier, and a
 * paged history.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.util.ConfigUtil

interface PostApi {

    @GET("v2/posts/today")
    fun todayPost(): Observable<PostBean>

    @GET("v2/posts/random")
    fun randomPost(@Query("newbie") newbie: Boolean): Observable<PostBean>

    /**
     * postId fills the path, and id is sent again as a query parameter; the caller supplies both
     * separately.
     */
    @GET("v2/posts/{post_id}")
    fun getPost(@Path("post_id") postId: String, @Query("id") id: String) :Observable<PostBean>

    /**
     * The default per_page is computed on each call and is 20 when no configured value exists.
     */
    @GET("v2/posts/history")
    fun postHistory(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<PostBean>>

}
