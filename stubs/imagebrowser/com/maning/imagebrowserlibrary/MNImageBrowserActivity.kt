// Stand-in for MNImageBrowser (com.maning.imagebrowserlibrary, not served by any registry): the full-screen browser,
// a ViewPager of PhotoViews filled by the image engine, each page with the custom progress view, the custom shade
// view on top; a tap on an image closes it.
package com.maning.imagebrowserlibrary

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.maning.imagebrowserlibrary.model.ImageBrowserConfig
import com.maning.imagebrowserlibrary.view.photoview.PhotoView

class MNImageBrowserActivity : Activity() {

    private var config: MNImageBrowser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cfg = MNImageBrowser.current ?: return finish()
        config = cfg
        if (cfg.fullScreen) window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (cfg.orientation == ImageBrowserConfig.ScreenOrientationType.ScreenOrientation_Portrait) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        val pager = ViewPager(this)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = cfg.images.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val page = FrameLayout(this@MNImageBrowserActivity)
                val photo = PhotoView(this@MNImageBrowserActivity)
                photo.setOnClickListener { finish() }
                page.addView(photo, FrameLayout.LayoutParams(-1, -1))
                val progress = if (cfg.progressLayout == 0) null else layoutInflater.inflate(cfg.progressLayout, page, false)
                progress?.let {
                    val lp = it.layoutParams as FrameLayout.LayoutParams
                    if (lp.gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) lp.gravity = Gravity.CENTER
                    page.addView(it, lp)
                }
                cfg.engine?.loadImage(this@MNImageBrowserActivity, cfg.images[position], photo, progress)
                container.addView(page)
                return page
            }
        }
        pager.currentItem = cfg.position
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                cfg.pageListener?.onPageSelected(position)
            }
        })
        // Only the pager and the optional shade view go on the root, so no page indicator is
        // drawn, unlike the library's browser, which shows the current position among the images.
        root.addView(pager, FrameLayout.LayoutParams(-1, -1))
        cfg.shadeView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            root.addView(it, FrameLayout.LayoutParams(-1, -1))
        }
        setContentView(root)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, config?.exitAnim ?: 0)
    }

    override fun onDestroy() {
        if (isFinishing && MNImageBrowser.current === config) MNImageBrowser.current = null
        super.onDestroy()
    }
}
