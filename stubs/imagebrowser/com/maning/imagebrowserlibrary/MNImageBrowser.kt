// Stand-in for MNImageBrowser (com.maning.imagebrowserlibrary, not served by any registry): collects the options of
// a full-screen image browser and opens MNImageBrowserActivity with them.
package com.maning.imagebrowserlibrary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.maning.imagebrowserlibrary.model.ImageBrowserConfig
import imagebrowser.PageSelectedListener
import viewer.ImageViewerLoader

class MNImageBrowser private constructor(private val context: Context) {

    companion object {
        /** Options of the browser being shown (views and listeners cannot travel in an Intent). */
        internal var current: MNImageBrowser? = null

        @JvmStatic
        fun with(context: Context): MNImageBrowser = MNImageBrowser(context)
    }

    internal var position = 0
    internal var engine: ImageViewerLoader? = null
    internal var images: List<String> = emptyList()
    internal var shadeView: View? = null
    internal var progressLayout = 0
    internal var orientation: ImageBrowserConfig.ScreenOrientationType? = null
    internal var pageListener: PageSelectedListener? = null
    internal var fullScreen = false
    internal var openAnim = 0
    internal var exitAnim = 0

    fun setCurrentPosition(position: Int): MNImageBrowser = apply { this.position = position }

    fun setImageEngine(engine: ImageViewerLoader): MNImageBrowser = apply { this.engine = engine }

    fun setImageList(list: ArrayList<String>): MNImageBrowser = apply { images = ArrayList(list) }

    /**
     * The type is ignored and pages always slide, unlike MNImageBrowser, which installs a page
     * transformer for the chosen type.
     */
    fun setTransformType(type: ImageBrowserConfig.TransformType): MNImageBrowser = this

    /** A view laid over the pages (indicator, buttons). */
    fun setCustomShadeView(view: View): MNImageBrowser = apply { shadeView = view }

    /** Layout inflated on every page as its progress view and handed to the engine. */
    fun setCustomProgressViewLayoutID(layoutId: Int): MNImageBrowser = apply { progressLayout = layoutId }

    fun setScreenOrientationType(type: ImageBrowserConfig.ScreenOrientationType): MNImageBrowser =
        apply { orientation = type }

    fun setOnPageChangeListener(listener: PageSelectedListener): MNImageBrowser = apply { pageListener = listener }

    fun setFullScreenMode(fullScreen: Boolean): MNImageBrowser = apply { this.fullScreen = fullScreen }

    /** The browser has no pull-down-to-close gesture; false is the only behaviour. */
    fun setOpenPullDownGestureEffect(open: Boolean): MNImageBrowser = this

    fun setActivityOpenAnime(anim: Int): MNImageBrowser = apply { openAnim = anim }

    fun setActivityExitAnime(anim: Int): MNImageBrowser = apply { exitAnim = anim }

    /** Opens the browser; view is the clicked thumbnail. */
    fun show(view: View) {
        current = this
        val intent = Intent(context, MNImageBrowserActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        (context as? Activity)?.overridePendingTransition(openAnim, 0)
    }
}
