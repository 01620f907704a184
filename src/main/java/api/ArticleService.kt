/*
 * Fetches an UploadTokenBean with a single GET that sends all four values as query parameters;
 * add_watermark is typed String, so the caller supplies its exact text.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

import tech.quamerel.judourili.model.UploadTokenBean

/**
 * Served by the WeChat sns client (RequestUtil.mediaApi), unsigned.
 */
interface ArticleService {

    @GET("token")
    fun fetchToken(
        @Query("action") action: String,
        @Query("kind") kind: String,
        @Query("file") file: String,
        @Query("add_watermark") addWatermark: String
    ): Observable<UploadTokenBean>
}
