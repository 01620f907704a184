/*
 * Retrofit endpoints for references: creating one from a form, listing reference categories,
 * fetching one reference, and paging its sentences in a caller-chosen order.
 */
package api

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.ReferenceCateBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.util.ConfigUtil

interface ReferenceApi {

    /**
     * The author argument is sent under the form key type, and a null coverUrl is left out of the
     * body.
     */
    @POST("v2/references")
    @FormUrlEncoded
    fun createReference(
        @Field("name") referenceName:String,
        @Field("description") description: String,
        @Field("type") author: String,
        @Field("cover_url") coverUrl: String?
    ): Observable<ReferenceBean>

    @GET("v2/common/ref_types")
    fun listReferenceCategories(): Observable<List<ReferenceCateBean>>

    @GET("v2/references/{id}")
    fun getReference(@Path("id") referenceId: Long, @Query("id") id: Long): Observable<ReferenceBean>

    /**
     * referenceId fills the path and id goes out as reference_id, so both getReference and this
     * method take the identifier twice. per_page falls back to 20 when there is no configured
     * value.
     */
    @GET("v2/references/{reference_id}/sentences")
    fun listReferenceSentences(
        @Path("reference_id") referenceId: Long,
        @Query("reference_id") id: Long,
        @Query("order_by") orderBy: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<SentenceBean>>
}
