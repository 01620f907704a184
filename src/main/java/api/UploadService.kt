/*
 * Sends one file together with its upload policy as a multipart POST.
 */
package api

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

/**
 * OSS-style post-policy upload, posted to the host the upload token names. The reply body is not
 * used.
 */
interface UploadService {

    @Multipart
    @POST
    fun upload(
        @Url host: String,
        @Part("OSSAccessKeyId") accessId: RequestBody,
        @Part("policy") policy: RequestBody,
        @Part("Signature") signature: RequestBody,
        @Part("key") key: RequestBody,
        @Part file: MultipartBody.Part
    ): Observable<Any>
}
