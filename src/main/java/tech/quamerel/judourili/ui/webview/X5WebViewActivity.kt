/*
 * Shows a web page in an X5 WebView, loaded by URL or by POSTing form data, and implements
 * WebViewContract so that the chrome and web client handlers can drive progress, visibility,
 * fullscreen video and script injection. The companion launchers put the url, can_share and
 * optional data extras into the intent. onPreInit reads those extras, inflates the layout,
 * configures the WebView and then loads the page. Back presses leave fullscreen video first, then
 * walk the WebView history, then close the page. onDestroy sets webView to null, so the methods
 * that use !! on it must only run while the activity is alive.
 */
package tech.quamerel.judourili.ui.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ShareBean
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.UrlShareDialog
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.ShareUtil
import tech.quamerel.judourili.util.UserSessionUtil
import v2.JsInterface
import v2.ProgressAnimation
import v2.WebChromeHandler
import v2.WebClientHandler
import v2.WebViewContract

class X5WebViewActivity : BaseActivity(),
    WebViewContract {

    private lateinit var titleTextView: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Nullable so that onDestroy can drop it; onPause and onResume use safe calls and skip once it
     * is null.
     */
    private var webView: WebView? = null
    private lateinit var videoFullView: FrameLayout
    /**
     * Read from the can_share extra and defaults to false; it controls both the share button and
     * whether share metadata scripts are injected.
     */
    private var canShare = false
    /**
     * Created in setupWebView; the file chooser callbacks, back handling and fullscreen exit all
     * route through it.
     */
    private var chromeClient: WebChromeHandler? = null

    companion object Launcher {
        /**
         * Opens a plain GET page; the missing data extra makes onPreInit choose loadUrl over
         * postUrl.
         */
        fun startActivity(activity: Activity, url: String, canShare: Boolean) {
            val intent = Intent(activity, X5WebViewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("can_share", canShare)
            activity.startActivity(intent)
        }

        /** Opens the feedback page, posting device and (if logged in) user info as form data. */
        fun openSupportPage(activity: Activity) {
            // Builds a URL-encoded style form body by joining key=value pairs with "&"; values are
            // concatenated raw without escaping.
            var data: String? = null
            val os = "os=Android"
            val osVersion = "&osVersion=" + DeviceUtils.getSDKVersionName()
            val netType = "&netType=" + NetworkUtils.getNetworkType().toString()
            val clientVersion = "&clientVersion=" + AppUtils.getVersionName()
            val clientInfo = "&clientInfo=" + Build.MODEL
            val imei = "&imei=" + AppUtils.getDeviceId()
            // A logged-in user gets four extra fields in front of the device fields, joined by an
            // explicit "&" before os; a logged-out user starts the body at os=Android.
            if (UserSessionUtil.isSessionValid()) {
                val nickname = "nickname=" + UserSessionUtil.getNickname()
                val avatar = "&avatar=" + UserSessionUtil.getAvatar()
                val openid = "&openid=" + UserSessionUtil.getUuid()
                // openid and oid both carry the same uuid value.
                val oid = "&oid=" + UserSessionUtil.getUuid()
                data = "$nickname$avatar$openid$oid&$os$osVersion$netType$clientVersion$clientInfo$imei"
            } else {
                data = "$os$osVersion$netType$clientVersion$clientInfo$imei"
            }
            val intent = Intent(activity, X5WebViewActivity::class.java)
            intent.putExtra("url", "https://support.qq.com/product/YOUR_PRODUCT_ID")
            // A non-empty data extra makes onPreInit POST this body as bytes to the url instead of
            // doing a GET.
            intent.putExtra("data", data)
            intent.putExtra("can_share", false)
            activity.startActivity(intent)
        }
    }

    /**
     * Registered as a property initializer so registration happens during construction, before the
     * activity starts, as the Activity Result API requires; the result goes back to the chrome
     * handler.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            chromeClient?.onFileChooserResult(result.data, result.resultCode)
        }

    /**
     * A second launcher with the same contract, whose results go to the handler's alternate
     * callback.
     */
    private val fileChooserLauncherAlt =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            chromeClient?.onFileChooserResultAlt(result.data, result.resultCode)
        }

    private fun loadIntentData(intent: Intent) {
        val data = intent.data
        if (data != null) {
            try {
                val scheme = data.scheme
                val host = data.host
                val path = data.path
                Log.e("data", "Scheme: $scheme\nhost: $host\npath: $path")
                val uri = "$scheme://$host$path"
                webView!!.loadUrl(uri)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun finishPage() {
        finishAfterTransition()
    }

    /**
     * Always returns true, so the back key is never passed on to the system; finishing is done
     * here instead.
     */
    private fun handleBackPress(): Boolean {
        return if (chromeClient!!.isShowingCustomView()) {
            exitFullscreenVideo()
            true
        } else if (webView!!.canGoBack()) {
            webView!!.goBack()
            true
        } else {
            finishPage()
            true
        }
    }

    /**
     * Long-press handler. It returns false for anything other than an image hit with a non-empty
     * URL, which lets the WebView's default long-click handling run.
     */
    private fun showImageSaveDialog(): Boolean {
        val result = webView!!.hitTestResult
        val imageUrl = result.extra
        val isImage = imageUrl != null && imageUrl.isNotEmpty() &&
                (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
        if (!isImage) return false
        // The dialog is skipped while the activity is finishing, but the event is still reported
        // as consumed.
        if (!isFinishing) {
            val dialog = AlertViewDialog(
                this,
                this.getString(R.string.tips),
                this.getString(R.string.save_image_tips),
                this.getString(R.string.cancel),
                this.getString(R.string.confirm)
            )
            dialog.setListener(object : AlertViewDialog.AlertViewListener {
                override fun onConfirm() {
                    // Uses the hit-test result captured at long-press time, so the image saved is
                    // the one that was pressed even if the page changes before the user confirms.
                    ImageSaveUtils.saveImage(this@X5WebViewActivity, result.extra)
                }
            })
            dialog.show()
        }
        return true
    }

    /**
     * Leaves fullscreen through the chrome handler, then forces portrait, undoing any rotation
     * used for video.
     */
    private fun exitFullscreenVideo() {
        chromeClient!!.onHideCustomView()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebView() {
        progressBar.visibility = View.VISIBLE
        val settings = webView!!.settings
        // Wide viewport, an initial scale of 100 and a text zoom of 100 together render the page
        // at its own width with unscaled text, while pinch zoom stays available without on-screen
        // zoom buttons.
        settings.loadWithOverviewMode = false
        settings.saveFormData = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.setAppCacheEnabled(true)
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.useWideViewPort = true
        webView!!.setInitialScale(100)
        settings.javaScriptEnabled = true
        settings.blockNetworkImage = false
        settings.domStorageEnabled = true
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS)
        settings.setSupportMultipleWindows(false)
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.textZoom = 100
        // The handler receives both launchers so that it can start a file picker and get the
        // result back through them.
        chromeClient = WebChromeHandler(this, fileChooserLauncher, fileChooserLauncherAlt)
        webView!!.webChromeClient = chromeClient
        // Pages reach the JsInterface methods as window.injectedObject, which is the name the
        // scripts in injectScripts call.
        webView!!.addJavascriptInterface(JsInterface(this), "injectedObject")
        webView!!.webViewClient = WebClientHandler(this)
        webView!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                return showImageSaveDialog()
            }
        })
    }

    private fun closePage() {
        finishPage()
    }

    /**
     * Builds the share payload only when a platform is picked, so the title and URL reflect the
     * page at that moment.
     */
    private fun showShareDialog() {
        if (!isFinishing) {
            val dialog = UrlShareDialog(this)
            dialog.setListener(object : UrlShareDialog.UrlShareListener {
                override fun onShare(platform: Int) {
                    val shareBean = ShareBean().also {
                        // A null title becomes an empty string so the share payload always has a
                        // title.
                        it.title = titleTextView.text?.toString() ?: ""
                        it.desc = StringUtils.getString(R.string.click_to_see_more)
                        it.shareUrl = webView!!.url
                    }
                    ShareUtil.getInstance().shareWebpage(this@X5WebViewActivity, platform, shareBean)
                }
            })
            dialog.show()
        }
    }

    override fun hideFullscreenVideo() {
        videoFullView.visibility = View.GONE
    }

    override fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    // Hooks page images and list items to the injected JS bridge, and reads share metadata when sharing is enabled.
    override fun injectScripts() {
        // Sets a click handler on every img element present at injection time that reports its src
        // to imageClick; elements added later get no handler.
        webView!!.loadUrl("javascript:(function(){var objs = document.getElementsByTagName(\"img\");for(var i=0;i<objs.length;i++){objs[i].onclick=function(){window.injectedObject.imageClick(this.getAttribute(\"src\"));}}})()")
        // Does the same for li elements, passing their type and item_pk attributes to textClick.
        webView!!.loadUrl("javascript:(function(){var objs =document.getElementsByTagName(\"li\");for(var i=0;i<objs.length;i++){objs[i].onclick=function(){window.injectedObject.textClick(this.getAttribute(\"type\"),this.getAttribute(\"item_pk\"));}}})()")
        if (canShare) {
            // Defines getShareMetas, which prefers wechat:* meta tags and falls back to
            // document.title, the description meta and the first image. The next script parses its
            // JSON result and passes it to setShareContent.
            webView!!.loadUrl("javascript:(function getShareMetas(){var title=\"\",description=\"\",image=\"\";var title_element=document.querySelector('meta[property=\"wechat:title\"]');if(title_element){title=title_element.getAttribute(\"content\")}else{title=document.title}var description_element=document.querySelector('meta[property=\"wechat:description\"]');if(description_element){description=description_element.getAttribute(\"content\")}else{description=document.getElementsByName(\"description\")[0].content}var image_element=document.querySelector('meta[property=\"wechat:image\"]');if(image_element){image=image_element.getAttribute(\"content\")}else{image=document.getElementsByTagName(\"img\")[0].src}return'{\"title\":\"'+title+'\",\"description\":\"'+description+'\",\"image\":\"'+image+'\"}'};)")
            webView!!.loadUrl("javascript:(function(){var data=JSON.parse(getShareMetas());window.injectedObject.setShareContent(data.title, data.description, data.image);})()")
        }
        // Calls page-defined functions; pages that don't define them get a script error in the
        // page and nothing more.
        webView!!.loadUrl("javascript:javacalljs()")
        webView!!.loadUrl("javascript:javacalljswithargs('android传入到网页里的数据，有参')")
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        val intent = this.intent
        canShare = intent.getBooleanExtra("can_share", false)
        val url = getIntent().getStringExtra("url")
        val data = getIntent().getStringExtra("data")

        // The layout must be set before the findViewById calls below, and the lateinit views must
        // be assigned before any contract callback uses them.
        this.setContentView(R.layout.activity_webview)
        titleTextView = findViewById(R.id.tv_action_bar_title)
        progressBar = findViewById(R.id.pb_progress)
        webView = findViewById(R.id.webview)
        videoFullView = findViewById(R.id.fl_video_fullView)
        val actionBack = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val actionShare = findViewById<ActionBarItem>(R.id.view_action_bar_share)

        if (canShare) {
            actionShare.visibility = View.VISIBLE
        } else {
            actionShare.visibility = View.GONE
        }
        actionBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                closePage()
            }
        })
        actionShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showShareDialog()
            }
        })
        // Settings and clients are attached before the first load, so the handlers receive
        // progress and page events from the start.
        setupWebView()
        // A non-empty data extra selects a POST of its bytes. A missing url loads or posts to an
        // empty string.
        if (data != null && data.isNotEmpty()) {
            webView!!.postUrl(url ?: "", data.toByteArray())
        } else {
            webView!!.loadUrl(url ?: "")
        }
        // Runs after the initial load, so a deep-link URI replaces the extra-based page.
        loadIntentData(getIntent())
    }

    override fun showWebView() {
        webView!!.visibility = View.VISIBLE
    }

    override fun showFullscreenVideo() {
        videoFullView.visibility = View.VISIBLE
    }

    fun getVideoFullView(): FrameLayout {
        return videoFullView
    }

    /**
     * Replaces the videoFullView field with a new FullscreenHolder attached to the window decor.
     * From then on showFullscreenVideo, hideFullscreenVideo, getVideoFullView and onDestroy act on
     * this holder, not on the layout's frame.
     */
    override fun fullViewAddView(view: View?) {
        val decor = this.window.decorView as FrameLayout
        videoFullView = FullscreenHolder(this)
        videoFullView.addView(view)
        decor.addView(videoFullView)
    }

    fun setTitleText(title: String?) {
        titleTextView.text = title ?: ""
    }

    /**
     * Animates from the bar's current progress to the new value over 250 ms. At 100 it hides the
     * bar and sets the title's side margins to 90dp when the WebView can go back, or 46dp
     * otherwise.
     */
    override fun updateProgress(newProgress: Int) {
        progressBar.visibility = View.VISIBLE
        val fromProgress = progressBar.progress
        val animation = ProgressAnimation(progressBar, fromProgress, newProgress)
        animation.duration = 250
        progressBar.startAnimation(animation)
        if (newProgress == 100) {
            progressBar.visibility = View.GONE
            val layoutParams =
                titleTextView.layoutParams as ConstraintLayout.LayoutParams
            val margin: Int
            if (webView!!.canGoBack()) {
                margin = SizeUtils.dp2px(90.0f)
            } else {
                margin = SizeUtils.dp2px(46.0f)
            }
            layoutParams.marginStart = margin
            layoutParams.marginEnd = margin
            titleTextView.layoutParams = layoutParams
        }
    }

    override fun hideWebView() {
        webView!!.visibility = View.INVISIBLE
    }

    /**
     * Share SDK results are passed to ShareUtil before the default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ShareUtil.getInstance().onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Clears the page with an empty document, stops loading, detaches both clients and
        // destroys the view. Setting the field to null afterwards makes the later safe calls
        // no-ops; any exception is logged so that super.onDestroy still runs.
        try {
            videoFullView.removeAllViews()
            val webView = this.webView
            if (webView != null) {
                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
                webView.stopLoading()
                webView.webChromeClient = null
                webView.webViewClient = null
                webView.destroy()
                this.webView = null
            }
        } catch (e: Exception) {
            Log.e("X5WebViewActivity", e.message ?: "")
        }
        super.onDestroy()
    }

    /**
     * Only the back key is intercepted; every other key goes to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return handleBackPress()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
        // resumeTimers is called here but never paused in this class.
        webView?.resumeTimers()
        // Portrait is forced on every resume unless landscape was requested, which keeps a
        // landscape fullscreen video in landscape across pause and resume.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
