/*
 * Retrofit calls for reading tags and the sentences filed under them.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.util.ConfigUtil

/**
 * Tag endpoints. Calls on one tag send its id in the path and again as a parameter.
 */
interface ConfigService {

    @GET("v2/tags/{tag_id}")
    fun getTag(@Path("tag_id") tagId: Long, @Query("id") id: Long): Observable<TagBean>

    /**
     * Here the repeated id goes out as tag_id, not as id like in getTag; sort is sent as given,
     * and per_page falls back to globalPerPage and then 20, evaluated on each call.
     */
    @GET("v2/tags/{tag_id}/sentences")
    fun getSentences(
        @Path("tag_id") tagId: Long,
        @Query("tag_id") id: Long,
        @Query("sort") sort: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.getInstance().config?.globalPerPage ?: 20
    ): Observable<Response<SentenceBean>>

    /**
     * exclude is a comma-joined list of the uuids already shown.
     */
    @GET("v2/tags/{tag_id}/random_sentences")
    fun getFilteredSentences(
        @Path("tag_id") tagId: Long,
        @Query("tag_id") id: Long,
        @Query("exclude") exclude: String
    ): Observable<List<SentenceBean>>

    /**
     * Both filters are sent as given, and the reply is a bare array rather than the paged Response
     * that getSentences returns.
     */
    @GET("v2/tags")
    fun getTags(@Query("type") type: String, @Query("filter") filter: String): Observable<List<TagBean>>
}
