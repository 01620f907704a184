/*
 * Declares what the host screen must do for the web view: show or hide it and its progress bar,
 * inject scripts, and enter or leave fullscreen video.
 */
package v2

import android.view.View

/**
 * What the X5 web view's handlers ask of the screen that hosts it.
 */
interface WebViewContract {
    fun showWebView()
    fun hideWebView()
    fun hideProgressBar()
    fun updateProgress(newProgress: Int)
    fun injectScripts()
    fun fullViewAddView(view: View?)
    fun showFullscreenVideo()
    fun hideFullscreenVideo()
}
