/*
 * Binds a HeaderBean whose data holds ADBean items to an auto-playing Banner carousel inside a
 * card sized from the screen width. onBindViewHolder builds a cover list that lines up index for
 * index with the ads, hands both lists to the holder's GlideImageLoader, and then starts the
 * banner. This order matters because displayImage maps each image path back to its ad through
 * those lists. Page selection writes the shared index field that onGetBannerData reads when an
 * ADImageView asks for its ad, and clicks and page changes go to the optional CarouselListener
 * with the ad at that position.
 */
package tech.quamerel.judourili.ui.main.find

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import banner.OnBannerListener
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.youth.banner.Banner
import com.youth.banner.loader.ImageLoader
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.HeaderBean
import tech.quamerel.judourili.ui.base.ADImageView
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.ListUtil
import tech.quamerel.judourili.util.NetworkUtils2

class FindCarouselsBinder(private val listener: CarouselListener?): ItemViewBinder<HeaderBean, FindCarouselsBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: HeaderBean) {
        // item.data must not be null and the cast result must not be null, since either !! throws
        // otherwise.
        val ads = ListUtil.castToList(item.data!!, ADBean::class.java)!!
        holder.banner.setOnBannerListener(object : OnBannerListener {
            override fun onBannerClick(position: Int) {
                val bean = ads[position]
                listener?.onCarouselClicked(bean)
            }
        })
        holder.banner.setOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                val bean = ads[position]
                // Keeps the loader's index in step with the visible page so onGetBannerData
                // returns the ad now on screen.
                holder.imageLoader.index = position
                listener?.onCarouselSelected(bean)
            }
        })
        val covers = mutableListOf<String>()
        ads.forEach {
            // A null cover becomes an empty string rather than being dropped, so covers[i] still
            // pairs with ads[i], and displayImage then shows only the placeholder for it.
            covers.add(it.cover ?: "")
        }
        // These are set before setImages and start so displayImage can find the ad for each path
        // it is given.
        holder.imageLoader.images = covers
        holder.imageLoader.ads = ads
        holder.banner.setImages(covers)
        holder.banner.start()
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_find_carousels, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val cardView = itemView.findViewById<CardView>(R.id.cv_find_carousels_container)
        val banner = itemView.findViewById<Banner>(R.id.view_find_carousels)
        val imageLoader = GlideImageLoader()

        init {
            banner.setImageLoader(imageLoader)
            // The card height follows the available width at a fixed aspect ratio
            val width = ScreenUtils.getAppScreenWidth() - SizeUtils.dp2px(40f)
            // For example, a 1080 px wide screen at density 3 loses 120 px, leaving 960, so the
            // card is 960 / 4.17 ≈ 230.2, truncated to 230 px.
            val height = width.toFloat() / 4.17
            val layoutParams = cardView.layoutParams
            layoutParams.height = height.toInt()
            cardView.layoutParams = layoutParams
        }
    }

    /**
     * Supplies the Banner's image views, loads their covers with Glide, and answers each
     * ADImageView's request for its ad.
     */
    class GlideImageLoader: ImageLoader(), ADImageView.BannerDataListener {

        var ads: List<ADBean>? = null
        var images: List<String>? = null
        /**
         * Position of the selected page, written by the page listener; it starts at 0 for the
         * first page.
         */
        var index = 0

        override fun createImageView(context: Context?): ImageView {
            val padding = SizeUtils.dp2px(5f)
            val view = ADImageView(context, null)
            view.setPadding(padding, 0, padding, 0)
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            // Each view asks this loader for its ad through onGetBannerData.
            view.dataListener = this
            return view
        }

        override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
            if (imageView == null) {
                return
            }
            val options = RequestOptions().transform(CenterCrop())
            // Attach the ad that belongs to this image
            if (!ads.isNullOrEmpty() && !images.isNullOrEmpty()) {
                val position = images!!.indexOf(path)
                val bean = ads!![position]
                (imageView as ADImageView).adBean = bean
            }
            // With no network nothing is loaded, and the view keeps whatever it already shows.
            if (NetworkUtils2.isAvailable(context)) {
                if (path is String && path.isNotEmpty()) {
                    val intUrl = ImageSaveUtils.getThumbnailUrl(path, 0)
                    // The placeholder drawable also serves as the thumbnail shown while the full
                    // URL loads.
                    val thumbnail = Glide.with(context!!)
                        .load(R.drawable.img_placeholder)
                        .apply(options)
                    Glide.with(context)
                        .load(intUrl)
                        .placeholder(R.drawable.img_placeholder)
                        .error(R.drawable.img_placeholder)
                        .apply(options)
                        .thumbnail(thumbnail)
                        .into(imageView)
                } else {
                    // An empty or non-string path gets only the placeholder.
                    Glide.with(context!!)
                        .load(R.drawable.img_placeholder)
                        .apply(options)
                        .into(imageView)
                }
            }
        }

        override fun onGetBannerData(imageView: ADImageView): ADBean? {
            if (ads == null) {
                return null
            }
            // Returns the ad at the last selected page, not the one attached in displayImage.
            return ads!![index]
        }
    }

    /**
     * Both callbacks receive the ad at the banner position, and the binder invokes them only when
     * a listener was given.
     */
    interface CarouselListener {
        fun onCarouselSelected(bean: ADBean?)
        fun onCarouselClicked(bean: ADBean?)
    }
}
