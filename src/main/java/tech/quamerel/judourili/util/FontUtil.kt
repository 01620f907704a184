/*
 * Downloads zipped font archives through Retrofit, saves them in the app's private files
 * directory, extracts them there, and loads typefaces from the extracted files by name.
 * startDownload keeps one DownloadTask per URL. DownloadTask.start enqueues an asynchronous
 * request and registers the task with ImageLoadStatus under its URL, so it can forward download
 * progress to its listener. On a response, the archive is written as the file name plus ".zip",
 * every entry is checked to resolve inside the files directory, then it is unzipped. The callback
 * gets onSuccess, or onFailure2 for a network or processing error. All tasks share one
 * Retrofit.Builder.
 */
package tech.quamerel.judourili.util

import android.content.Context
import android.graphics.Typeface
import api.FontApi
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ZipUtils
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import progress.ImageLoadStatus
import progress.ImageProgressListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tech.quamerel.judourili.R
import tech.quamerel.judourili.app.BaseApplication
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

class FontUtil {
    companion object {
        /**
         * The base URL comes from a JVM system property and falls back to a fixed default.
         */
        private var retrofitBuilder: Retrofit.Builder = Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(System.getProperty("judou.api.base", "https://app.example/api/"))

        /**
         * 实例
         */
        @get:JvmName("lazyInstance")
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FontUtil() }

        fun getInstance(): FontUtil {
            return instance
        }

        /**
         * Any exception while resolving the file is reported as false.
         */
        fun fileExists(fileName: String): Boolean {
            return try {
                val file = File(BaseApplication.context.filesDir, fileName)
                file.exists()
            }
            catch (exception: Exception) {
                false
            }
        }

        /**
         * Falls back to Typeface.DEFAULT when the file is missing or cannot be loaded.
         */
        fun loadTypeface(fileName: String): Typeface {
            return try {
                val file = File(BaseApplication.context.filesDir, fileName)
                if (file.exists()) Typeface.createFromFile(file) else Typeface.DEFAULT
            }
            catch (exception: Exception) {
                Typeface.DEFAULT
            }
        }
    }

    private var taskMap: HashMap<String, DownloadTask>? = null
    /**
     * Creates the URL-keyed task map on first access.
     */
    private val realTaskMap: HashMap<String, DownloadTask>
        get() {
            if (taskMap == null) {
                taskMap = HashMap()
            }
            return taskMap!!
        }

    fun startDownload(url: String, fileName: String): DownloadTask {
        var task = getTask(url)
        // A running task for the URL is reused, and its start() returns at once. Otherwise a fresh
        // task replaces the map entry. It has no callback or progress listener until the caller
        // sets them on the returned task.
        if (task == null || !task.isStarted()) {
            DownloadTask(url, fileName).let {
                realTaskMap[url] = it
                task = it
            }
        }
        task?.start()
        // Never null here, because the task was either found or just assigned.
        return task!!
    }

    fun getTask(url: String): DownloadTask? {
        return if (realTaskMap.containsKey(url)) realTaskMap[url] else null
    }

    class DownloadTask (private val mUrl: String, mFileName: String) : ImageProgressListener {
        private var started = false
        private var progressListener: ImageProgressListener? = null
        private var callback: DownloadCallback? = null

        private val responseCallback = object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // started is cleared on both outcomes, so a later startDownload for this URL
                // builds a new task.
                started = false
                callback?.onFailure2(mUrl, call, t)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                started = false
                try {
                    val filePath = "$mFileName.zip"
                    // MODE_PRIVATE overwrites any earlier archive with the same name.
                    val fos = BaseApplication.context.openFileOutput(filePath, Context.MODE_PRIVATE)
                    // The whole body is read into memory. A null body throws, and the catch below
                    // shows a toast and reports onFailure2.
                    fos.write(response.body()!!.bytes())
                    fos.flush()
                    fos.close()
                    val file = File(BaseApplication.context.filesDir, filePath)
                    if (file.exists()) {
                        val destDir = BaseApplication.context.filesDir
                        // Runs before extraction, so one bad entry aborts the unzip with an
                        // IOException, which the catch below handles.
                        checkZipEntries(file, destDir)
                        ZipUtils.unzipFile(file, destDir)
                    }
                    callback?.onSuccess(mUrl, call, response)
                }
                catch (exception: Exception) {
                    ToastUtils.showShort(R.string.share_unzip_fail)
                    callback?.onFailure2(mUrl, call, exception)
                }
            }
        }

        override fun onProgress(progress: Int) {
            progressListener?.onProgress(progress)
        }

        private fun checkZipEntries(zipFile: File, destDir: File) {
            // Canonical paths resolve ".." segments and symbolic links before the comparison.
            val base = destDir.canonicalFile
            ZipFile(zipFile).use { zip ->
                for (entry in zip.entries()) {
                    val target = File(base, entry.name).canonicalFile
                    // The added separator stops sibling directories that share a prefix from
                    // passing. For example, with base /data/files, the target /data/files2/x
                    // fails, while /data/files/x passes.
                    if (target != base && !target.path.startsWith(base.path + File.separator)) {
                        throw IOException("Invalid zip entry: ${entry.name}")
                    }
                }
            }
        }

        fun start() {
            // Keeps a task from enqueuing a second request while one is in flight.
            if (started) {
                return
            }
            started = true
            // Each start builds a new client carrying the ImageLoadStatus interceptor, which
            // reports progress for URLs registered on the line after the enqueue.
            val client: OkHttpClient = OkHttpClient.Builder().addInterceptor(ImageLoadStatus()).build()
            // client() sets the client on the shared companion builder, so each start replaces it
            // before building.
            retrofitBuilder
                .client(client)
                .build()
                .create(FontApi::class.java)
                .downloadFont(mUrl)
                .enqueue(responseCallback)
            ImageLoadStatus.addProgressListener(mUrl, this)
        }

        fun isStarted(): Boolean {
            return started
        }

        fun setCallback(callback: DownloadCallback) {
            this.callback = callback
        }

        fun setProgressListener(progressListener: ImageProgressListener) {
            this.progressListener = progressListener
        }
    }

    /**
     * Both methods receive the task's URL, so one callback can serve several downloads.
     */
    interface DownloadCallback {
        fun onSuccess(url: String, call: Call<ResponseBody>, response: Response<ResponseBody>)
        fun onFailure2(url: String, call: Call<ResponseBody>, throwable: Throwable)
    }
}
