/*
 * Declares Retrofit calls to page the paid and the general font lists, and to download a font file
 * from a given URL.
 */
package api

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

import tech.quamerel.judourili.model.FontBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.util.ConfigUtil

interface FontApi {

    /**
     * 获取字体列表（付费内购使用）
     */
    @GET("v2/fonts/ordered")
    fun paidFontStoreList(@Query("page") page: Int,
                          @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<FontBean>>

    /**
     * 下载字体文件
     */
    @GET
    fun downloadFont(@Url url: String): Call<ResponseBody>

    /**
     * 获取字体列表
     */
    @GET("v2/fonts")
    fun fontStoreList(@Query("type") type: String,
                      @Query("page") page: Int,
                      @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<FontBean>>
}
