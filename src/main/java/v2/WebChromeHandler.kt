/*
 * Relays the X5 web view's chrome events to X5WebViewActivity. Load progress and page title go
 * straight to the activity; a full-screen view swaps the web view out for a landscape container
 * until it is hidden. A file request launches an image picker and parks the page's callback in a
 * field until the host returns the matching result; a second request before then replaces the
 * first callback.
 */
package v2

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import tech.quamerel.judourili.ui.webview.X5WebViewActivity

/**
 * Progress, title, full-screen video and file choosing for the X5 web view. Old-style choosers
 * (one Uri) go through [launcher], new-style ones (Uri array) through [launcherAlt]; the host
 * hands the results back to onFileChooserResult / onFileChooserResultAlt.
 */
class WebChromeHandler(
    private val activity: X5WebViewActivity,
    private val launcher: ActivityResultLauncher<Intent>,
    private val launcherAlt: ActivityResultLauncher<Intent>
) : WebChromeClient() {
    /**
     * Non-null exactly while a full-screen view is shown, which is also what isShowingCustomView
     * reports.
     */
    private var customView: View? = null
    /**
     * Kept so the page can be told when the full-screen view goes away.
     */
    private var customViewCallback: IX5WebChromeClient.CustomViewCallback? = null
    /**
     * Held only until the picker result arrives, then cleared so a result is never delivered
     * twice.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    private var uploadMessageAlt: ValueCallback<Array<Uri>>? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        activity.updateProgress(newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        activity.setTitleText(title)
    }

    override fun onShowCustomView(view: View?, callback: IX5WebChromeClient.CustomViewCallback?) {
        // A second request while one view is showing is turned down at once by telling its
        // callback the view is hidden.
        if (customView != null) {
            callback?.onCustomViewHidden()
            return
        }
        // Locks the activity to landscape while the view is shown.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        activity.hideWebView()
        activity.fullViewAddView(view)
        activity.showFullscreenVideo()
        customView = view
        customViewCallback = callback
    }

    override fun onHideCustomView() {
        // Does nothing when no view is shown, so a repeated hide changes nothing.
        if (customView == null) return
        activity.hideFullscreenVideo()
        // The view is removed from the activity's full-screen container before the field is
        // cleared, since removeView needs the reference.
        activity.getVideoFullView().removeView(customView)
        customView = null
        // The page is told only after removal, then the callback is dropped so it is not called
        // twice.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        activity.showWebView()
    }

    fun isShowingCustomView(): Boolean = customView != null

    override fun openFileChooser(callback: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
        uploadMessage = callback
        // Only images are offered, whatever acceptType and capture ask for.
        launcher.launch(pickImageIntent())
    }

    override fun onShowFileChooser(
        webView: WebView?,
        callback: ValueCallback<Array<Uri>>?,
        params: FileChooserParams?
    ): Boolean {
        uploadMessageAlt = callback
        launcherAlt.launch(pickImageIntent())
        // Returning true tells the web view this handler owns the request and will answer the
        // callback.
        return true
    }

    fun onFileChooserResult(data: Intent?, resultCode: Int) {
        // A cancel or other result code sends null, which still answers the page so it can choose
        // again.
        uploadMessage?.onReceiveValue(if (resultCode == Activity.RESULT_OK) data?.data else null)
        uploadMessage = null
    }

    fun onFileChooserResultAlt(data: Intent?, resultCode: Int) {
        val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
        // Only data.data is read, so the array holds at most one Uri; nothing picked, e.g. on
        // cancel, sends null.
        uploadMessageAlt?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
        uploadMessageAlt = null
    }

    private fun pickImageIntent(): Intent =
        Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
}
