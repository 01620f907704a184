/*
 * Signs every outgoing request and rebuilds it with the signed parameters. It first gathers the
 * request's own parameters: query parameters for GET and DELETE, form fields otherwise. It then
 * adds a session token when one is valid, plus platform, version, device and timestamp fields,
 * signs that map and adds the signature to it. A form-urlencoded body is rebuilt with all
 * parameters, while any other request gets the new parameters appended to its URL. Each response
 * then goes through addSignature, which copies the same signature into a successful body that
 * holds a marker field.
 */
package tech.quamerel.judourili.network

import com.blankj.utilcode.util.DeviceUtils
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.UserSessionUtil
import java.io.IOException
import java.nio.charset.Charset
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import okio.BufferedSource

class SignInterceptor : Interceptor {

    private val versionCode: Int? = tech.quamerel.judourili.util.AppUtils.getVersionCode()
    private val appVersionName: String? = tech.quamerel.judourili.util.AppUtils.getVersionName()
    private val systemVersion: String? = DeviceUtils.getSDKVersionName()
    private val deviceType: String? = DeviceUtils.getModel()
    private val deviceId: String? = AppUtils.getDeviceId()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val oldRequestUrl = request.url

        val queriesMap = HashMap<String, String>()
        // Records the names already in the URL, so the rebuild loop appends only the added fields
        // and does not repeat the original ones.
        val oldQueriesMap = HashMap<String, String>()
        if (request.method == "GET" || request.method == "DELETE") {
            for (name in oldRequestUrl.queryParameterNames) {
                if (oldRequestUrl.queryParameter(name) != null) {
                    queriesMap[name] = oldRequestUrl.queryParameter(name)!!
                    oldQueriesMap[name] = oldRequestUrl.queryParameter(name)!!
                }
            }
        } else {
            val body = request.body
            // A non-form body, such as JSON, adds nothing here, so only the common fields are
            // signed and they end up in the URL.
            if (body is FormBody) {
                val size = body.size
                for (i in 0 until size) {
                    queriesMap[body.name(i)] = body.value(i)
                }
            }
        }

        // 登录态字段
        if (UserSessionUtil.isSessionValid()) {
            queriesMap["token"] = UserSessionUtil.getLastToken()
        }

        // 公共参数field
        queriesMap["platform"] = "android"
        queriesMap["app_key"] = "YOUR_APP_KEY"
        queriesMap["channel"] = GlobalData.getInstanceLazy().channelName
        // A null version code becomes the text "null" here, not an empty string like the fields
        // below.
        queriesMap["version_code"] = versionCode.toString()
        queriesMap["version"] = appVersionName ?: ""
        queriesMap["system_version"] = systemVersion ?: ""
        queriesMap["device_type"] = deviceType ?: ""
        queriesMap["device_id"] = deviceId ?: ""
        val appUtils = AppUtils
        // Set before signing so the timestamp is covered by the signature.
        queriesMap["timestamp"] = appUtils.getUnixTimeNow()

        // generate sign
        val sign = appUtils.signParams("YOUR_SIGN_KEY", queriesMap)
        // Added only after signParams has run, so the signature is not part of the map it was
        // computed from.
        queriesMap["signature"] = sign

        // reconstruct request
        request.body?.contentType()?.subtype?.apply {
            if (this == "x-www-form-urlencoded") {
                val formBuilder = FormBody.Builder()
                for ((key, value) in queriesMap) {
                    formBuilder.add(key, value)
                }
                val bodyString = bodyToString(formBuilder.build())
                // The form is serialized and wrapped again with an explicit UTF-8 charset.
                // Content-Length is reset because the added fields changed the body length.
                val formBody = bodyString.toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaType())
                val newRequest = request.newBuilder()
                    .header("Content-Length", formBody.contentLength().toString())
                    .method(request.method, formBody)
                    .build()
                // Returning here skips the URL path below, so a form request carries its
                // parameters only in the body.
                return addSignature(chain.proceed(newRequest), sign)
            }
        }

        val newUrlBuilder = oldRequestUrl.newBuilder()
        for ((key, value) in queriesMap) {
            if (oldQueriesMap.containsKey(key)) {
                continue
            }
            newUrlBuilder.addQueryParameter(key, value)
        }
        val newUrl = newUrlBuilder.build()
        val newRequest: Request = request.newBuilder().url(newUrl).build()
        return addSignature(chain.proceed(newRequest), sign)
    }

    private fun addSignature(originalResponse: Response, sign: String): Response {
        var tempResponse = originalResponse
        if (tempResponse.isSuccessful) {
            // Any failure while reading or rewriting is swallowed, and the original response is
            // returned.
            try {
                val responseBody = tempResponse.body!!
                val source: BufferedSource = responseBody.source()
                // Buffers the whole body so it can be read as a string. Reading a clone leaves the
                // original buffer unread, so the body is still intact when the response is
                // returned unchanged.
                source.request(Long.MAX_VALUE)
                val buffer: Buffer = source.buffer

                var charset = Charset.defaultCharset()
                val mediaType = responseBody.contentType()
                if (mediaType != null) {
                    // Falls back to the platform default charset when the content type names none.
                    charset = mediaType.charset(charset)
                }
                val clone: Buffer = buffer.clone()
                val responseString: String = clone.readString(charset)

                // Only a body with the literal marker is rewritten, and every occurrence gets the
                // signature field right after it. For example, {"i_s_e":true} becomes
                // {"i_s_e":true,"signature":"<sign>"}.
                if (responseString.contains("\"i_s_e\":true")) {
                    val newContent = String.format("\"i_s_e\":true,\"signature\":\"%s\"", sign)
                    val rawString = responseString.replace("\"i_s_e\":true", newContent)
                    val body = rawString.toResponseBody(mediaType)
                    tempResponse = tempResponse.newBuilder()
                        .body(body)
                        .build()
                }
            } catch (ignore: Exception) {
            }
        }
        return tempResponse
    }

    /**
     * A null body gives an empty string.
     */
    private fun bodyToString(body: RequestBody?): String {
        try {
            val bs = Buffer()
            if (body != null) {
                body.writeTo(bs)
                return bs.readUtf8()
            }
            return ""
        } catch (e: IOException) {
            return "did not work"
        }
    }
}
