/*
 * Wraps one native ad from the com.qq.e ads SDK as a DSPBean, holding either unified ad data or a
 * ready-made express view. handleData copies the image, icon, title and description into the
 * inherited fields. handleData2 only stores the view, and destroy releases whichever of the two is
 * set.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.ads.nativ.NativeUnifiedADData

@Keep
class GDTBean : DSPBean() {
    var nativeData: NativeUnifiedADData? = null
    var nativeView: NativeExpressADView? = null

    fun destroy() {
        nativeData?.destroy()
        nativeView?.destroy()
    }

    fun handleData(nativeData: NativeUnifiedADData) {
        this.nativeData = nativeData
        // Pattern types 1 and 4 carry a single image, type 3 an image list
        when (this.nativeData!!.adPatternType) {
            1 -> {
                image = this.nativeData!!.imgUrl
            }
            3 -> {
                // This branch needs a non-empty image list, and only its first entry is used;
                // pattern types other than 1, 3 and 4 leave image unchanged.
                image = this.nativeData!!.imgList[0] as String
            }
            4 -> {
                image = this.nativeData!!.imgUrl
            }
        }
        icon = this.nativeData!!.iconUrl
        title = this.nativeData!!.title
        desc = this.nativeData!!.desc
    }

    fun handleData2(nativeView: NativeExpressADView) {
        this.nativeView = nativeView
    }

    // An ad stays valid for 40 minutes after its time stamp
    fun valid(nowTime: Long): Boolean {
        // A difference of exactly 2,400,000 ms still counts as valid, but 2,400,001 ms does not.
        return nowTime - timeStamps <= 2400000
    }
}
