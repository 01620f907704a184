/*
 * Shows an advertisement row in a multitype home list. The binder inflates the ad layout and gives
 * each holder the shared click listener. Binding stores the HomeBean, hands its adBean to the
 * ADImageView and, only when on Wifi, loads a cover thumbnail with Glide. A click reports the ad
 * of whichever bean is bound at the moment of the tap.
 */
package tech.quamerel.judourili.ui.main.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.HomeBean
import tech.quamerel.judourili.ui.base.ADImageView
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class HomeADBinder(private val listener: ADClickListener?) : ItemViewBinder<HomeBean, HomeADBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: HomeBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val adView = inflater.inflate(R.layout.layout_home_ad_item, parent, false)
        return ViewHolder(adView, listener)
    }

    class ViewHolder(itemView: View, private val listener: ADClickListener?)
        : HomeViewHolder(itemView) {
        private val adImage: ADImageView
        /**
         * The click listener reads this at tap time rather than at init, so a recycled holder
         * reports its current ad; it stays null until the first bind.
         */
        private var homeBean: HomeBean? = null

        init {
            adImage = itemView.findViewById(R.id.iv_home_slide)
            adImage.setOnClickListener {
                listener?.onAdClick(homeBean?.adBean)
            }
        }

        /**
         * Only the ad image moves sideways by x pixels; the rest of the row keeps its place.
         */
        override fun translateContent(x: Int) {
            adImage.translationX = x.toFloat()
        }

        fun bind(homeBean: HomeBean) {
            this.homeBean = homeBean
            adImage.adBean = homeBean.adBean

            // The cover is requested only on Wifi. Off Wifi no load is made and the image view is
            // cleared.
            if (NetworkUtils2.isWifi(itemView.context)) {
                val adCover = ImageSaveUtils.getThumbnailUrl(this.homeBean?.adBean?.cover, 0)
                Glide.with(itemView.context).load(adCover).into(adImage)
            } else {
                adImage.setImageDrawable(null)
            }
        }
    }

    interface ADClickListener {
        fun onAdClick(adBean: ADBean?)
    }
}
