/*
 * Retrofit endpoint that fetches one random picture as a PictureBean.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET

import tech.quamerel.judourili.model.PictureBean

interface PictureApi {

    @GET("v2/pictures/random")
    fun randomPicture(): Observable<PictureBean>
}
