/*
 * Retrofit endpoints that list products matching a filter string, paged in Response. Member
 * comments come back as a plain list without that wrapper.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

import tech.quamerel.judourili.model.MemberCommentBean
import tech.quamerel.judourili.model.ProductBean
import tech.quamerel.judourili.model.Response

interface ProductApi {

    @GET("v2/products")
    fun listProducts(
        @Query("filter") filter: String
    ): Observable<Response<ProductBean>>

    @GET("v2/products/comments")
    fun listMemberComments(): Observable<List<MemberCommentBean>>
}
