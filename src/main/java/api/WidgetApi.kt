/*
 * Declares Retrofit calls for widgets: a paged list of recommended widget categories, the daily
 * sentences for a widget setup, and one lucky sentence.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.Sentence
import tech.quamerel.judourili.model.WidgetCateBean
import tech.quamerel.judourili.util.ConfigUtil

/**
 * listDailySentences and getLuckySentence return bare Sentence data rather than a paged Response.
 * Size, type, interval, source and tmpl_id are always sent, collection_id only when non-null, and
 * newbie goes as true or false text.
 */
interface WidgetApi {

    /**
     * 获取推荐小组件列表
     */
    @GET("v2/widgets")
    fun recommends(@Query("page") page: Int,
                   @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20): Observable<Response<WidgetCateBean>>

    /**
     * 获取每日句子
     */
    @GET("v2/widgets/daily")
    fun listDailySentences(@Query("size") size: String,
                           @Query("type") type: String,
                           @Query("interval") interval: String,
                           @Query("source") source: String,
                           @Query("tmpl_id") tmplId: String,
                           @Query("collection_id") collectionId: String?
    ): Observable<List<Sentence>>

    /**
     * 获取幸运句子
     */
    @GET("v2/widgets/lucky")
    fun getLuckySentence(@Query("newbie") newbie: Boolean,
                         @Query("size") size: String,
                         @Query("type") type: String,
                         @Query("tmpl_id") tmplId: String
    ): Observable<Sentence>
}
