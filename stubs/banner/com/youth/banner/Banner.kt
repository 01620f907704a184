// Stand-in for youth Banner 1.4 (com.youth.banner, not served by any registry): a ViewPager carousel of images
// made by an ImageLoader, looping (an extra copy of the last page before the first and of the first after the
// last) and turning every 2 s while attached and not touched. Listeners get positions in setImages order.
package com.youth.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import banner.OnBannerListener
import com.youth.banner.loader.ImageLoader

class Banner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {

    private val pager = ViewPager(context)
    private val handler = Handler(Looper.getMainLooper())
    private var imageLoader: ImageLoader? = null
    private var images: List<*> = emptyList<Any>()
    private var bannerListener: OnBannerListener? = null
    private var pageListener: ViewPager.OnPageChangeListener? = null
    private var pages: List<View> = emptyList()
    private var lastReported = -1
    private val turn = object : Runnable {
        override fun run() {
            if (pages.size > 1) pager.currentItem = pager.currentItem + 1
            handler.postDelayed(this, DELAY)
        }
    }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
                pageListener?.onPageScrolled(real(position), offset, offsetPixels)
            }

            override fun onPageSelected(position: Int) {
                val real = real(position)
                if (real != lastReported) {
                    lastReported = real
                    pageListener?.onPageSelected(real)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                val n = images.size
                if (state == ViewPager.SCROLL_STATE_IDLE && n > 1) {
                    if (pager.currentItem == 0) pager.setCurrentItem(n, false)
                    else if (pager.currentItem == n + 1) pager.setCurrentItem(1, false)
                }
                pageListener?.onPageScrollStateChanged(state)
            }
        })
    }

    private fun real(position: Int): Int {
        val n = images.size
        return if (n <= 1) 0 else (position - 1 + n) % n
    }

    fun setImageLoader(loader: ImageLoader): Banner = apply { imageLoader = loader }

    fun setImages(list: List<*>?): Banner = apply { images = list ?: emptyList<Any>() }

    fun setOnBannerListener(listener: OnBannerListener?): Banner = apply { bannerListener = listener }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        pageListener = listener
    }

    /** Builds the pages from the images set so far and starts turning them. */
    fun start(): Banner {
        val loader = imageLoader ?: return this
        val n = images.size
        val order = if (n > 1) listOf(n - 1) + (0 until n) + listOf(0) else (0 until n).toList()
        pages = order.map { index ->
            loader.createImageView(context).also { view ->
                loader.displayImage(context, images[index], view)
                view.setOnClickListener { bannerListener?.onBannerClick(index) }
            }
        }
        lastReported = -1
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                pages[position].also { (it.parent as? ViewGroup)?.removeView(it); container.addView(it) }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        pager.setCurrentItem(if (n > 1) 1 else 0, false)
        restart()
        return this
    }

    private fun restart() {
        handler.removeCallbacks(turn)
        if (pages.size > 1 && isAttachedToWindow) handler.postDelayed(turn, DELAY)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> handler.removeCallbacks(turn)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> restart()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restart()
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(turn)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val DELAY = 2000L
    }
}
