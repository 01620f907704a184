/*
 * Configures the app's Glide instance. GlideUrl loads are fetched through an OkHttp client that
 * carries an ImageLoadStatus interceptor, and the disk cache lives in a size-limited folder inside
 * the app's internal cache.
 */
package tech.quamerel.judourili

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import okhttp3.OkHttpClient
import progress.ImageLoadStatus
import progress.OkHttpUrlLoaderFactory
import java.io.InputStream

@GlideModule
class GlobalGlideConfig : AppGlideModule() {
    /**
     * Glide skips parsing modules declared in the manifest.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {

        val client = OkHttpClient.Builder()
            .addInterceptor(ImageLoadStatus())
            .build()
        // Replacing the default loader sends each GlideUrl fetch through the client, and so
        // through the interceptor.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoaderFactory(client))
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        builder.setDiskCache(
            InternalCacheDiskCacheFactory(
                context, IMG_CACHE_FOLDER,
                APPROXIMATE_IMG_CACHE_SIZE
            )
        )
    }

    companion object {
        /**
         * Decimal units, 150,000,000 bytes, which is slightly under 150 MiB.
         */
        private const val APPROXIMATE_IMG_CACHE_SIZE =
            150L * 1000 * 1000

        private const val IMG_CACHE_FOLDER: String = "image_cache"
    }
}
