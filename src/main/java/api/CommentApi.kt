/*
 * Declares Retrofit calls to page the comments on an item, delete one comment and post a new one,
 * each returning an RxJava Observable.
 */
package api

import io.reactivex.Observable

import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.util.ConfigUtil

/**
 * In commentsInDetail every filter (id, type, sort, thread_id) is nullable, and Retrofit drops
 * null query values, so the request carries only the filters given plus page and per_page.
 * deleteComment puts the comment id both in the path and in an id query parameter.
 */
interface CommentApi {

    /**
     * 获取评论列表
     */
    @GET("v2/comments")
    fun commentsInDetail(@Query("id") id: String?,
                         @Query("type") type: String?,
                         @Query("sort") sort: String?,
                         @Query("thread_id") threadId: String?,
                         @Query("page") page: Int,
                         @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<CommentBean>>

    /**
     * 删除一个评论
     */
    @DELETE("v2/comments/{id}")
    fun deleteComment(@Path("id") commentId: Long,
                      @Query("id") id: Long
    ): Observable<BlankBean>

    /**
     * 创建一个评论
     */
    @FormUrlEncoded
    @POST("v2/comments")
    fun createComment(@Field("id") id: String,
                      @Field("type") type: String,
                      @Field("content") content: String
    ): Observable<CommentBean>
}
