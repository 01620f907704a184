/*
 * Receives calls from page script, which arrive off the main thread, and moves each onto the UI
 * thread before opening a screen through JumpRouter. Calls with a null or empty argument are
 * ignored.
 */
package v2

import android.app.Activity
import android.webkit.JavascriptInterface
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.util.JumpRouter

/**
 * Bridge exposed to page scripts as "injectedObject": a tapped image opens the picture viewer, a
 * tapped list item opens the detail page of its type and id.
 */
class JsInterface(private val activity: Activity) {
    @JavascriptInterface
    fun imageClick(src: String?) {
        if (src.isNullOrEmpty()) return
        activity.runOnUiThread {
            val picture = PictureBean()
            picture.url = src
            // The viewer gets a one-item list opened at index 0, anchored on the activity's
            // content view.
            JumpRouter.showImageViewer(activity, listOf(picture), listOf(src),
                activity.window.decorView.findViewById(android.R.id.content), 0)
        }
    }

    @JavascriptInterface
    fun textClick(type: String?, itemPk: String?) {
        if (type.isNullOrEmpty() || itemPk.isNullOrEmpty()) return
        activity.runOnUiThread {
            // The type and id go into the url exactly as the page sent them.
            JumpRouter.routeJudouUrl(activity, "judou://detail?type=$type&id=$itemPk")
        }
    }
}
