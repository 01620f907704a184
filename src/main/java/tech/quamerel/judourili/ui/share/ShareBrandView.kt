/*
 * Shows one ad cover image that the user can tap. setADBean stores the bean on this view and on
 * the ADImageView and starts the cover load. A tap hands the stored bean to the clickListener.
 */
package tech.quamerel.judourili.ui.share

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.ui.base.ADImageView
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class ShareBrandView(context: Context, attrs: AttributeSet): ConstraintLayout(context, attrs, 0) {
    var clickListener: BrandClickListener? = null
    private val brandCover: ADImageView
    private var adBean: ADBean? = null

    init {
        val view = inflate(context, R.layout.layout_share_brand_view, this)
        brandCover = view.findViewById(R.id.iv_share_brand_cover)
        // The lambda reads adBean when tapped, so it passes the last bean given to setADBean, or
        // null before the first call.
        brandCover.onClick {
            clickListener?.onBrandClick(adBean)
        }
    }

    fun setADBean(bean: ADBean?) {
        adBean = bean
        brandCover.adBean = bean
        // With no network the load is skipped and the old image stays; when a load runs, the
        // placeholder shows while loading and on error.
        if (NetworkUtils2.isNetworkAvailable(context)) {
            val cover = ImageSaveUtils.getThumbnailUrl(adBean?.cover, 0)
            Glide.with(context)
                .load(cover)
                .placeholder(R.drawable.img_placeholder)
                .error(R.drawable.img_placeholder)
                .into(brandCover)
        }
    }

    interface BrandClickListener {
        fun onBrandClick(adBean: ADBean?)
    }
}
