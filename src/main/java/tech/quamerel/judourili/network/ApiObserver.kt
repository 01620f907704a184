/*
 * Adapts an RxJava Observer to an ApiCallback: each emitted value goes straight to onSuccess,
 * while an error is turned into an ApiException, acted on by its code (session clearing, EventBus
 * messages or a toast) and then handed to onFailure. onSubscribe and onComplete do nothing, so the
 * subscription's Disposable is not kept here.
 */
package tech.quamerel.judourili.network

import android.util.Log
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import retrofit2.HttpException
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.util.UserSessionUtil

class ApiObserver<T>(private val callback: ApiCallback<T>) : Observer<T> {

    override fun onComplete() {
    }

    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) {
        callback.onSuccess(t)
    }
    override fun onError(e: Throwable) {

        Log.e("medtap_http_error", "error_msg:" + e.message + "\nerror_cause:" + e.cause)
        // An HttpException keeps its HTTP status and reason phrase; any other throwable that is
        // not an ApiException becomes code 0 with empty text, so it lands in the else branch with
        // an empty hint.
        val exception = when (e) {
            is HttpException -> ApiException(code = e.code(), msg = e.message(), errorCause = e)
            is ApiException -> e
            else -> ApiException(0, "", e)
        }

        var errBody = exception.msg ?: ""
        var hint = ""

        when (exception.code) {
            10001 -> {
                // Because only a valid session is cleared, repeated 10001 errors post a single
                // LOGOUT_MSG until a new session exists.
                if (UserSessionUtil.isSessionValid()) {
                    UserSessionUtil.clearUserData()
                    EventBus.getDefault().post(MessageEvent(MessageType.LOGOUT_MSG))
                }
                hint = errBody
            }
            30003 -> {
                // Both 30003 and 30002 pass the server text to listeners under "reason" and leave
                // hint empty, so a toast appears only through the offline fallback below.
                val messageData = HashMap<String, String>()
                messageData.put("reason", errBody)
                EventBus.getDefault().post(MessageEvent(MessageType.FORBIDDEN_TEMPORARY_MSG, messageData))
            }
            30002 -> {
                val messageData = HashMap<String, String>()
                messageData.put("reason", errBody)
                EventBus.getDefault().post(MessageEvent(MessageType.FORBIDDEN_PERMANENT_MSG, messageData))
            }
            40002 -> {
                EventBus.getDefault().post(MessageEvent(MessageType.INVALID_CONTENT_MSG))
            }
            60001,
            60002,
            60003,
            60004 -> {
                // these codes show no toast
            }
            else -> {
                hint = errBody
            }
        }

        // Codes that set no hint fall back to the bad-network text when NetworkUtils.isConnected() is false.
        if (hint.isEmpty() && !NetworkUtils.isConnected()) {
            hint = StringUtils.getString(R.string.bad_network_tips)
        }
        if (hint.isNotEmpty()) {
            ToastUtils.showShort(hint)
        }

        // onFailure runs on every error path, after any toast.
        callback.onFailure(exception)
    }
}
