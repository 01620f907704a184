/*
 * build returns a loader that accepts any GlideUrl and gives each load its own StreamFetcher. The
 * fetcher copies the URL and headers into an OkHttp request, enqueues it, and passes the body
 * stream or the failure to Glide's callback from OkHttp's callback thread. Glide then calls
 * cleanup to close the body, or cancel to stop the call.
 */
package progress

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Lets Glide fetch GlideUrl streams with the given OkHttp client, so its interceptors (the
 * ImageLoadStatus progress reporting) see every image download.
 */
class OkHttpUrlLoaderFactory(private val client: OkHttpClient) : ModelLoaderFactory<GlideUrl, InputStream> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> {
        return object : ModelLoader<GlideUrl, InputStream> {
            /**
             * The GlideUrl also serves as the source key that Glide caches this load under.
             */
            override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options) =
                ModelLoader.LoadData(model, StreamFetcher(client, model))

            override fun handles(model: GlideUrl) = true
        }
    }

    override fun teardown() {}

    private class StreamFetcher(private val client: OkHttpClient, private val url: GlideUrl) :
        DataFetcher<InputStream>, Callback {
        private var call: Call? = null
        private var body: ResponseBody? = null
        private var callback: DataFetcher.DataCallback<in InputStream>? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            // Headers attached to the GlideUrl are copied so that the request carries them.
            val builder = Request.Builder().url(url.toStringUrl())
            for ((name, value) in url.headers) {
                builder.addHeader(name, value)
            }
            // Stored before enqueue, since OkHttp may answer on another thread right away.
            this.callback = callback
            call = client.newCall(builder.build()).also { it.enqueue(this) }
        }

        override fun onFailure(call: Call, e: IOException) {
            callback?.onLoadFailed(e)
        }

        override fun onResponse(call: Call, response: Response) {
            val responseBody = response.body
            // Kept before the check so that cleanup closes it even when the load fails.
            body = responseBody
            if (response.isSuccessful && responseBody != null) {
                callback?.onDataReady(responseBody.byteStream())
            } else {
                // A non-2xx status or a missing body fails the load with the response's message
                // and code.
                callback?.onLoadFailed(HttpException(response.message, response.code))
            }
        }

        override fun cleanup() {
            body?.close()
        }

        /**
         * Before loadData runs, call is null and cancel does nothing.
         */
        override fun cancel() {
            call?.cancel()
        }

        override fun getDataClass(): Class<InputStream> = InputStream::class.java

        /**
         * Tells Glide that the bytes came from the network.
         */
        override fun getDataSource(): DataSource = DataSource.REMOTE
    }
}
