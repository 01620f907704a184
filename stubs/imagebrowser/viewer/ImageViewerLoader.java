// Stand-in for MNImageBrowser's image engine (com.maning.imagebrowserlibrary, not served by any registry), under the
// name the app imports: loads url into imageView; progressView is the page's custom progress view (or null).
package viewer;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public interface ImageViewerLoader {
    void loadImage(Context context, String url, ImageView imageView, View progressView);
}
