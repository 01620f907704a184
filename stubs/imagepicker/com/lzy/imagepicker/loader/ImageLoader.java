// Stand-in for the Uri-based lzy ImagePicker (com.lzy.imagepicker, not served by any registry): the app's image
// loading hook. The stand-in picks through the platform's picker, so it keeps the loader for the app but draws nothing itself.
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {
    void displayImage(Activity activity, Uri uri, ImageView imageView, int width, int height);

    void clearMemoryCache();
}
