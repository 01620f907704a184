/*
 * Passes the page-finished event to WebViewContract, hiding the progress bar before injecting
 * scripts, each time onPageFinished fires.
 */
package v2

import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * Once a page has loaded, hides the progress bar and runs the host's page scripts.
 */
class WebClientHandler(private val contract: WebViewContract) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        contract.hideProgressBar()
        contract.injectScripts()
    }
}
