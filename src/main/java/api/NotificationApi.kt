/*
 * Declares Retrofit calls for notification counts, clearing and marking notifications read, the
 * global config, and an OSS upload policy for a given type and file suffix.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

import tech.quamerel.judourili.model.ConfigBean
import tech.quamerel.judourili.model.UnreadBean
import tech.quamerel.judourili.model.UploadTokenBean

/**
 * Clearing, marking read and the unread count all reply with UnreadBean. markNotificationsRead
 * omits any null type or notification_id from the query.
 */
interface NotificationApi {

    @GET("v2/notifications/clear")
    fun clearNotifications(): Observable<UnreadBean>

    /**
     * 获取OSS上传凭证
     */
    @GET("v2/pictures/oss_policy")
    fun getUploadToken(@Query("type") type: String,
                       @Query("suffix") suffix: String
    ): Observable<UploadTokenBean>

    @GET("v2/notifications/unread_count")
    fun getUnreadCount(): Observable<UnreadBean>

    /**
     * 获取配置信息
     */
    @GET("v2/common/global_config")
    fun config(): Observable<ConfigBean>

    /**
     * 阅读消息
     */
    @GET("v2/notifications/read")
    fun markNotificationsRead(@Query("type") type: String?,
                              @Query("notification_id") notificationId: String?
    ): Observable<UnreadBean>
}
