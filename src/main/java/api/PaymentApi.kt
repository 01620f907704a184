/*
 * Declares Retrofit endpoints for the purchase path. createOrder posts a form and yields an
 * OrderBean. createPayment posts an order number with a pay channel for a PayInfoBean.
 * checkPayment sends that same pair as query parameters and yields a UserBean.
 */
package api

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import tech.quamerel.judourili.model.OrderBean
import tech.quamerel.judourili.model.PayInfoBean
import tech.quamerel.judourili.model.UserBean

interface PaymentApi {

    /**
     * A null utmMedium is left out of the form body.
     */
    @POST("v2/orders")
    @FormUrlEncoded
    fun createOrder(@Field("type") type: String, @Field("id") id: Long, @Field("utm_medium") utmMedium: String?): Observable<OrderBean>

    @POST("v2/payments")
    @FormUrlEncoded
    fun createPayment(
        @Field("order_no") orderNo: String,
        @Field("pay_channel") payChannel: String
    ): Observable<PayInfoBean>

    @GET("v2/payments/check")
    fun checkPayment(
        @Query("order_no") orderNo: String,
        @Query("pay_channel") payChannel: String
    ): Observable<UserBean>
}
