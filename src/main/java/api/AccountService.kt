/*
 * Declares the account part of the HTTP API as a Retrofit interface. Each method maps to one
 * relative path under the client's base URL, and Retrofit builds the request from the annotations.
 * Form methods send their arguments as url-encoded body fields named by @Field. The reply body is
 * converted to the declared bean and delivered through an RxJava Observable: sign-in and
 * registration give a UserBean, binding calls a BindInfoBean, and calls with no useful reply a
 * BlankBean.
 */
package api

import io.reactivex.Observable


import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

import tech.quamerel.judourili.model.BindInfoBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.PushConfigBean
import tech.quamerel.judourili.model.RegionBean
import tech.quamerel.judourili.model.UserBean

/**
 * Login, registration, account binding and password endpoints. Logins and registrations reply
 * with the UserBean whose token and uid start the session.
 */
interface AccountService {

    /**
     * Both parameters are non-null Strings, so both fields are always sent; an empty string goes
     * out as an empty value, not left out.
     */
    @FormUrlEncoded
    @POST("v2/auth/login")
    fun loginWithPassword(@Field("account") account: String, @Field("password") password: String): Observable<UserBean>

    /**
     * Sends the SMS code and a password together, using the same verified_code field name that
     * loginWithSms and register use.
     */
    @FormUrlEncoded
    @POST("v2/auth/login_code")
    fun loginWithCode(
        @Field("phone") phone: String,
        @Field("verified_code") verifiedCode: String,
        @Field("password") password: String
    ): Observable<UserBean>

    /**
     * Code-only sign-in sends the number as phone, while sendVerificationCode sends the same
     * number as mobile.
     */
    @FormUrlEncoded
    @POST("v2/auth/login_sms")
    fun loginWithSms(@Field("phone") phone: String, @Field("verified_code") verifiedCode: String): Observable<UserBean>

    /**
     * type and access_token are sent as given; nothing on this side checks the type value.
     */
    @FormUrlEncoded
    @POST("v2/auth/oauth")
    fun loginWithThirdParty(@Field("type") type: String, @Field("access_token") accessToken: String): Observable<UserBean>

    /**
     * Null fields are left out; the birthday goes out as yyyy-MM-dd'T'HH:mm:ss, as in updateProfile.
     */
    @FormUrlEncoded
    @POST("v2/auth/register")
    fun register(
        @Field("account") account: String?,
        @Field("verified_code") verifiedCode: String?,
        @Field("password") password: String?,
        @Field("nickname") nickname: String?,
        @Field("gender") gender: String?,
        @Field("birthday") birthday: String?
    ): Observable<UserBean>

    /**
     * Posts to the same path as register, but the number goes in a phone field rather than
     * account, and all three fields are required.
     */
    @FormUrlEncoded
    @POST("v2/auth/register")
    fun registerUser(
        @Field("phone") phone: String,
        @Field("verified_code") verifiedCode: String,
        @Field("password") password: String
    ): Observable<UserBean>

    @POST("v2/auth/logout")
    fun logout(): Observable<BlankBean>

    /**
     * A GET with no parameters that replies with the same UserBean type that sign-in returns.
     */
    @GET("v2/mine/profile")
    fun getCurrentUser(): Observable<UserBean>

    /**
     * Null fields are left out and keep their stored values; the birthday goes out as
     * yyyy-MM-dd'T'HH:mm:ss, the form DateUtil.parseDate reads back.
     */
    @FormUrlEncoded
    @PUT("v2/mine/profile")
    fun updateProfile(
        @Field("avatar") avatar: String?,
        @Field("profile_banner") profileBanner: String?,
        @Field("nickname") nickname: String?,
        @Field("description") description: String?,
        @Field("gender") gender: String?,
        @Field("birthday") birthday: String?
    ): Observable<UserBean>

    @GET("v2/mine/bind_info")
    fun getBindInfo(): Observable<BindInfoBean>

    /**
     * All five values are non-null, so every field is sent on each call, even when it is empty.
     */
    @FormUrlEncoded
    @POST("v2/mine/bind")
    fun bindAccount(
        @Field("provider") provider: String,
        @Field("open_id") openId: String,
        @Field("union_id") unionId: String,
        @Field("access_token") accessToken: String,
        @Field("nickname") nickname: String
    ): Observable<BindInfoBean>

    @FormUrlEncoded
    @POST("v2/mine/bind_third_party")
    fun bindThirdParty(@Field("type") type: String, @Field("response") response: String): Observable<BindInfoBean>

    /**
     * This call names the number mobile and the code sms_code, unlike the auth endpoints, which
     * use phone and verified_code.
     */
    @FormUrlEncoded
    @POST("v2/mine/bind_phone")
    fun bindPhone(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("sms_code") smsCode: String
    ): Observable<BindInfoBean>

    @FormUrlEncoded
    @POST("v2/mine/bind_oauth")
    fun bindOauth(
        @Field("type") type: String,
        @Field("id") id: String,
        @Field("access_token") accessToken: String
    ): Observable<BindInfoBean>

    @FormUrlEncoded
    @POST("v2/mine/bind_wechat")
    fun bindWechat(@Field("access_token") accessToken: String, @Field("open_id") openId: String): Observable<BindInfoBean>

    @FormUrlEncoded
    @POST("v2/mine/bind_email")
    fun bindEmail(@Field("email") email: String, @Field("verified_code") verifiedCode: String): Observable<BindInfoBean>

    @FormUrlEncoded
    @POST("v2/mine/unbind")
    fun unbindAccount(@Field("account") account: String): Observable<BlankBean>

    /**
     * Every field is non-null, so each call sends old_password, verified_code, phone and email
     * together, with empty values for any that are unused.
     */
    @FormUrlEncoded
    @PUT("v2/mine/password")
    fun changePassword(
        @Field("old_password") oldPassword: String,
        @Field("password") password: String,
        @Field("verified_code") verifiedCode: String,
        @Field("phone") phone: String,
        @Field("email") email: String
    ): Observable<BlankBean>

    /**
     * Unlike the login calls, the number is sent with a separate area_code field.
     */
    @FormUrlEncoded
    @POST("v2/auth/reset_password")
    fun resetPassword(
        @Field("area_code") areaCode: String,
        @Field("phone") phone: String,
        @Field("verified_code") verifiedCode: String,
        @Field("password") password: String
    ): Observable<BlankBean>

    /**
     * reason is passed through as given; nothing on this side checks it.
     */
    @FormUrlEncoded
    @POST("v2/auth/sms_code")
    fun sendVerificationCode(
        @Field("area_code") areaCode: String,
        @Field("mobile") mobile: String,
        @Field("reason") reason: String
    ): Observable<BlankBean>

    /**
     * Checks a code without signing in; the field here is code, not verified_code.
     */
    @FormUrlEncoded
    @POST("v2/auth/verify_code")
    fun verifyCode(
        @Field("area_code") areaCode: String,
        @Field("mobile") mobile: String,
        @Field("code") code: String
    ): Observable<BlankBean>

    @FormUrlEncoded
    @POST("v2/mine/verify_password")
    fun verifyPassword(@Field("password") password: String): Observable<BlankBean>

    @GET("v2/mine/push_config")
    fun getPushConfig(): Observable<PushConfigBean>

    /**
     * The reply is a bare JSON array, converted straight to a list with no wrapping bean.
     */
    @GET("v2/common/regions")
    fun getRegionList(): Observable<List<RegionBean>>
}
