/*
 * Declares Retrofit calls for diary entries: fetching one entry, setting its privacy, paging the
 * diary list, and creating, updating or deleting an entry. Single-entry calls carry the diary id
 * both in the {diary_id} path and as an id parameter, passed as two separate arguments.
 */
package api

import io.reactivex.Observable

import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.DiaryBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.util.ConfigUtil

/**
 * In createDiary and updateDiary, Retrofit omits a null picture_urls from the form body, while
 * content and is_private are always sent.
 */
interface DiaryApi {

    @GET("v2/diaries/{diary_id}")
    fun getDiary(@Path("diary_id") diaryId: String, @Query("id") id: String) : Observable<DiaryBean>

    /**
     * Privacy is changed through a GET whose is_private query is sent as true or false text, and
     * the reply is parsed as a DiaryBean.
     */
    @GET("v2/diaries/{diary_id}/privacy")
    fun getDiaryPrivacy(@Path("diary_id") diaryId: String, @Query("id") id: String, @Query("is_private") isPrivate: Boolean) : Observable<DiaryBean>

    /**
     * 获取诗日记列表
     */
    @GET("v2/diaries")
    fun square(@Query("page") page: Int,
               @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20): Observable<Response<DiaryBean>>

    /**
     * 新增一篇诗日记
     */
    @FormUrlEncoded
    @POST("v2/diaries")
    fun createDiary(
        @Field("content") content: String,
        @Field("is_private") isPrivate: Boolean,
        @Field("picture_urls") pictureUrls: String?
    ): Observable<DiaryBean>

    /**
     * 删除一篇诗日记
     */
    @DELETE("v2/diaries/{diary_id}")
    fun delete(
        @Path("diary_id") diaryId: String,
        @Query("id") id: String)
            : Observable<BlankBean>

    /**
     * 修改诗日记
     */
    @FormUrlEncoded
    @PUT("v2/diaries/{diary_id}")
    fun updateDiary(
        @Path("diary_id") diaryId: String,
        @Field("id") id: String,
        @Field("content") content: String,
        @Field("is_private") isPrivate: Boolean,
        @Field("picture_urls") pictureUrls: String?)
            : Observable<DiaryBean>

}
