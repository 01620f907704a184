/*
 * An image view that, on loadAd, gets its ad bean from an optional listener and reports it as
 * shown when the bean's unit ID is allowed for upload.
 */
package tech.quamerel.judourili.ui.base

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.util.ADUploadUtil

/**
 * Desc: AD机制的横幅广告布局
 */

class ADImageView(context: Context?, attrs: AttributeSet?) : ImageView(context, attrs, 0) {

    var adBean: ADBean? = null
    var dataListener: BannerDataListener? = null


    /**
     * 加载广告数据
     */
    fun loadAd() {
        // With a listener set, its result replaces adBean even when null; without one, the
        // previously assigned bean is reported.
        dataListener?.also {
            adBean = it.onGetBannerData(this)
        }

        val adBean = adBean ?: return
        if (ADUploadUtil.isUploadAllowed(adBean.unitId)) {
            ADUploadUtil.getInstance().onAdShown(adBean)
        }
    }


    interface BannerDataListener {
        fun onGetBannerData(imageView: ADImageView): ADBean?
    }
}
