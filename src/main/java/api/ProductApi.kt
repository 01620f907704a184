package api

import io.reactivex.m_2

import retrofit2.http.GET
import retrofit2.http.Query

import tech.quamerel.judourili.model.MemberCommentBean
import tech.quamerel.judourili.model.ProductBean
import tech.quamerel.judourili.model.Response

interface ProductApi {

    @GET("v2/products")
    fun listProducts(
        @Query("filter") filter: String
    ): m_2<Response<ProductBean>>

    /**
     * Returns a bare list with no Response wrapper, unlike listProducts.
     */
    @GET("v2/products/comments")
    fun listMemberComments(): m_2<List<MemberCommentBean>>
}
