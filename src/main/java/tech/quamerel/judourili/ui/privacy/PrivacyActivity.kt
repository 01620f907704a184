/*
 * Shows a web page inside the app, taking its address from the "url" intent extra, under an action
 * bar with a title and a progress bar. The companion's startActivity supplies that extra.
 * onPreInit binds the views, then runs setupWebView before loading the URL, so the settings and
 * both clients are in place for the first load. The back key and the action-bar back button both
 * go through goBackOrFinish, which walks back through the WebView's history before closing the
 * screen. The chrome client animates the progress bar and copies each page title into the action
 * bar.
 */
package tech.quamerel.judourili.ui.privacy

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import v2.ProgressAnimation
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity

class PrivacyActivity : BaseActivity() {
  private lateinit var titleTextView: TextView
  private lateinit var progressBar: ProgressBar
  private var webView: WebView? = null
  
  private fun finishActivity() {
    finishAfterTransition()
  }
  
  /**
   * Always returns true, so onKeyDown reports the back key as consumed. It steps back one page
   * while there is history, and only closes the screen with its exit transition once none is left.
   */
  private fun goBackOrFinish(): Boolean {
    if (webView!!.canGoBack()) {
      webView!!.goBack()
    } else {
      finishActivity()
    }
    
    return true
  }
  
  @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
  private fun setupWebView() {
    // The bar is shown before the first load starts, and the chrome client hides it again when
    // progress reaches 100.
    progressBar.visibility = View.VISIBLE
    
    with (webView!!.settings) {
      // 设置支持 JS 调用
      javaScriptEnabled = true
      // 支持 viewport 标签
      useWideViewPort = true
      // 设置自适应宽
      loadWithOverviewMode = true
      // 设置支持缩放
      setSupportZoom(true)
      // 设置显示缩放 api
      builtInZoomControls = true
      // 隐藏缩放控件
      displayZoomControls = false
      // 优先使用缓存
      cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
      // 配置是否允许使用 file 协议
      allowFileAccess = true
      // 设置是否支持 js 开启窗口
      javaScriptCanOpenWindowsAutomatically = true
      // 加载图片
      loadsImagesAutomatically = true
      // 设置编码为 utf-8
      defaultTextEncodingName = "utf-8"
    }
    
    webView!!.webViewClient = PageWebViewClient()
    
    webView!!.webChromeClient = object : WebChromeClient() {
      override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        progressBar.visibility = View.VISIBLE
        // Animates from the bar's current value to the new one over 250 ms, for example from 40 to
        // 70, instead of jumping straight there.
        val animation = ProgressAnimation(progressBar, progressBar.progress, newProgress)
        animation.duration = 250L
        progressBar.startAnimation(animation)
        
        if (newProgress == 100) {
          progressBar.visibility = View.GONE
          val layoutParams = titleTextView.layoutParams as ConstraintLayout.LayoutParams
          // When there is history to go back to, both title margins become 90dp; otherwise they
          // are 46dp. This is recalculated only when a load reaches 100.
          val margin = SizeUtils.dp2px(if (webView!!.canGoBack()) 90F else 46F)
          layoutParams.marginStart = margin
          layoutParams.marginEnd = margin
          titleTextView.layoutParams = layoutParams
        }
      }
      
      override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // A null title is shown as empty text.
        titleTextView.text = title ?: ""
      }
    }
  }
  
  private fun goBack() {
    goBackOrFinish()
  }
  
  override fun onPreInit(savedInstanceState: Bundle?) {
    super.onPreInit(savedInstanceState)
    
    // This is null when the activity is started without the extra, and loadUrl then receives an
    // empty string.
    val url = intent.getStringExtra("url")
    setContentView(R.layout.activity_privacy)
    titleTextView = findViewById(R.id.tv_action_bar_title)
    progressBar = findViewById(R.id.pb_progress)
    webView = findViewById(R.id.webview)
    
    findViewById<ActionBarItem>(R.id.view_action_bar_back).setOnClickListener {
      goBack()
    }
    
    // Must run before loadUrl so that the settings and clients apply to the first page.
    setupWebView()
    webView!!.loadUrl(url ?: "")
  }
  
  /**
   * The back key never reaches super, while every other key is passed through unchanged.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return goBackOrFinish()
    }
    
    return super.onKeyDown(keyCode, event)
  }
  
  class PageWebViewClient : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
      super.onPageFinished(view, url)
    }
    
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
      super.onPageStarted(view, url, favicon)
    }
    
    /**
     * Each navigation request is loaded into the same WebView and marked as handled. Followed
     * links therefore stay on this screen and build up the history that goBackOrFinish walks back
     * through.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
      view?.loadUrl(request?.url.toString())
      return true
    }
  }
  
  companion object {
    /**
     * This is the only shown caller that sets the "url" extra read in onPreInit.
     */
    fun startActivity(activity: Activity, url: String) {
      val intent = Intent(activity, PrivacyActivity::class.java)
      intent.putExtra("url", url)
      activity.startActivity(intent)
    }
  }
}
