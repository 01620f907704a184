/*
 * Retrofit calls for subjects: today's, a random one, one by id and a paged list.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.util.ConfigUtil

/**
 * Subject (话题) endpoints.
 */
interface PhotoService {

    @GET("v2/subjects/today")
    fun getLatestSubject(): Observable<SubjectBean>

    /**
     * newbie goes out as the text true or false.
     */
    @GET("v2/subjects/random")
    fun getTodaySubject(@Query("newbie") newbie: Boolean): Observable<SubjectBean>

    /**
     * The id goes in the path and again as the id query parameter.
     */
    @GET("v2/subjects/{subject_id}")
    fun getSubject(@Path("subject_id") subjectId: String, @Query("id") id: String): Observable<SubjectBean>

    /**
     * per_page defaults to globalPerPage, or 20 when no config is loaded.
     */
    @GET("v2/subjects")
    fun getSubjects(@Query("page") page: Int,
                    @Query("per_page") perPage: Int = ConfigUtil.getInstance().config?.globalPerPage ?: 20): Observable<Response<SubjectBean>>
}
