/*
 * Declares one Retrofit call that posts a like for an item, sending its id and type form-encoded
 * and returning a FavouriteBean.
 */
package api

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

import tech.quamerel.judourili.model.FavouriteBean

interface FavouriteApi {

    /**
     * 点赞
     */
    @FormUrlEncoded
    @POST("v2/favourites")
    fun createFavourite(@Field("id") id: String,
                        @Field("type") type: String
    ): Observable<FavouriteBean>
}
