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
        // Nothing is loaded while offline, so the ImageView keeps its previous image and gets no
        // placeholder.
        if (isNetworkConnected) {
            // Both activity and imageView are non-null asserted, so a null only throws when the
            // network is available.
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
