/*
 * Reports download progress through OkHttp: a caller registers a listener under a URL, intercept
 * wraps each response body, and reads of that body look up the listener by the request's URL
 * string. The map is shared across the process, so a listener stays until removeProgressListener
 * is called for its URL.
 */
package progress

import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * Interceptor that reports download progress of each response body to the listener registered
 * for the request's url. Progress is reported on the thread reading the body, once per percent.
 */
class ImageLoadStatus : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        val body = response.body ?: return response
        // The key is the full URL string, so it must equal the string the listener was registered
        // under.
        return response.newBuilder().body(ProgressBody(request.url.toString(), body)).build()
    }

    private class ProgressBody(private val url: String, private val body: ResponseBody) : ResponseBody() {
        /**
         * Lazy, so the underlying source is wrapped once, on the first read, and every reader
         * shares one byte count.
         */
        private val bufferedSource: BufferedSource by lazy {
            object : ForwardingSource(body.source()) {
                private var bytesRead = 0L
                private var lastPercent = -1

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    val total = body.contentLength()
                    // At the end of the stream the count is set to the total, so a complete
                    // download reports 100; an unknown length (-1) or a length of zero reports
                    // nothing.
                    bytesRead = if (read == -1L) total else bytesRead + read
                    val listener = listeners[url]
                    if (listener != null && total > 0) {
                        // For example, 51,200 of 204,800 bytes read gives 25; the same percent is
                        // never reported twice in a row.
                        val percent = (bytesRead * 100 / total).toInt()
                        if (percent != lastPercent) {
                            lastPercent = percent
                            listener.onProgress(percent)
                        }
                    }
                    return read
                }
            }.buffer()
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = bufferedSource
    }

    companion object {
        private val listeners = ConcurrentHashMap<String, ImageProgressListener>()

        fun addProgressListener(url: String, listener: ImageProgressListener) {
            listeners[url] = listener
        }

        fun removeProgressListener(url: String) {
            listeners.remove(url)
        }
    }
}
