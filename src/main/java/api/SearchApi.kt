/*
 * Retrofit endpoints for full-text search. Every method sends GET v2/search with the same four
 * parameters and differs only in the element type that Response is decoded into. The type query is
 * the only value that tells the server which kind of result to return, so the caller must pair it
 * with the method whose bean matches. per_page is evaluated on each call from the config and falls
 * back to 20.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.util.ConfigUtil

interface SearchApi {

    /**
     * With no config loaded, searchSentences("moon", t, 2) requests
     * v2/search?q=moon&type=t&page=2&per_page=20 and decodes each item as a SentenceBean.
     */
    @GET("v2/search")
    fun searchSentences(
        @Query("q") q: String,
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<SentenceBean>>

    @GET("v2/search")
    fun searchAuthors(
        @Query("q") q: String,
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<AuthorBean>>

    @GET("v2/search")
    fun searchSubjects(
        @Query("q") q: String,
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<SubjectBean>>

    /**
     * None of these methods gives page a default, so every caller must name the page it wants.
     */
    @GET("v2/search")
    fun searchPosts(
        @Query("q") q: String,
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<PostBean>>

    @GET("v2/search")
    fun searchBuzzwords(
        @Query("q") q: String,
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<BuzzwordBean>>

    @GET("v2/search")
    fun searchReferences(
        @Query("q") q: String,
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<ReferenceBean>>

    @GET("v2/search")
    fun searchPoems(
        @Query("q") q: String,
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<PoemBean>>

    /**
     * The UserBean decoding comes from this declared return type, not from anything in the
     * response.
     */
    @GET("v2/search")
    fun searchUsers(
        @Query("q") q: String,
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<UserBean>>
}
