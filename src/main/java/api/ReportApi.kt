/*
 * Retrofit endpoints that fetch the report types for a content type as strings and file a report
 * against an item by its id.
 */
package api

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.Response

interface ReportApi {

    @GET("v2/reports/types")
    fun listReportTypes(@Query("type") type: String): Observable<Response<String>>

    /**
     * A null issueType is omitted from the form body.
     */
    @POST("v2/reports")
    @FormUrlEncoded
    fun createReport(
        @Field("type") type: String,
        @Field("issue_type") issueType: String?,
        @Field("id") id: String
    ): Observable<BlankBean>
}
