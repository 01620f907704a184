/*
 * Fetches the ads for the given positions in one GET; the size the ads are wanted at is sent as
 * width and height.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

import tech.quamerel.judourili.model.ADBean

interface ProfileService {

    /**
     * positionCodes is a comma-joined list of ad positions; the reply is a bare array.
     */
    @GET("v2/ads")
    fun fetchAds(
        @Query("position_codes") positionCodes: String,
        @Query("width") width: Int,
        @Query("height") height: Int
    ): Observable<MutableList<ADBean>>
}
