/*
 * Retrofit calls to read an author, create one and page through that author's sentences.
 */
package api

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.util.ConfigUtil

/**
 * Author endpoints. Calls on one author send its id in the path and again as a parameter.
 */
interface UploadTokenService {

    @GET("v2/authors/{author_id}")
    fun getAuthorDetail(@Path("author_id") authorId: Long, @Query("id") id: Long): Observable<AuthorBean>

    /**
     * Retrofit leaves a null coverUrl out of the form; name and description are always sent.
     */
    @POST("v2/authors")
    @FormUrlEncoded
    fun createAuthor(
        @Field("name") name: String,
        @Field("description") description: String,
        @Field("cover_url") coverUrl: String?
    ): Observable<AuthorBean>

    /**
     * The repeated id goes out as author_id, not as id like in getAuthorDetail; order_by is sent
     * as given, and per_page defaults to globalPerPage, or 20, on each call.
     */
    @GET("v2/authors/{author_id}/sentences")
    fun getSentences(
        @Path("author_id") authorId: Long,
        @Query("author_id") id: Long,
        @Query("order_by") orderBy: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.getInstance().config?.globalPerPage ?: 20
    ): Observable<Response<SentenceBean>>
}
