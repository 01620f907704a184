package tech.quamerel.judourili.ui.imagepicker

import android.app.Activity
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.lzy.imagepicker.loader.ImageLoader
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.NetworkUtils2

class GlideImageLoader : ImageLoader {

    override fun displayImage(
        activity: Activity?,
        uri: Uri?,
        imageView: ImageView?,
        width: Int,
        height: Int
    ) {
        val isNetworkConnected =
            NetworkUtils2.isNetworkAvailable(activity)
        // Offline, only web images are skipped; the picker's local pictures need no network.
        if (isNetworkConnected || uri?.scheme?.startsWith("http") != true) {
            // Both activity and imageView are non-null asserted, so a null throws whenever a load
            // starts.
            Glide.with(activity!!)
                .load(uri)
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView!!)
        }
    }

    override fun clearMemoryCache() {

    }
}
