/*
 * Wraps one ad from the bytedance ad SDK, either a feed ad or an express ad, in the DSPBean shape.
 * handleData stores the feed ad and copies the first image URL (for image modes 2, 3 and 4), the
 * icon, the title and the description into inherited fields. handleExpressData only keeps the
 * express ad. destroy releases whichever ads are held.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTImage
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

@Keep
class CSJBean: DSPBean() {
    var ttFeedAd: TTFeedAd? = null
    var ttExpressAd: TTNativeExpressAd? = null

    fun handleData(ttFeedAd: TTFeedAd) {
        this.ttFeedAd = ttFeedAd
        // Any other image mode leaves image unchanged.
        when (this.ttFeedAd!!.imageMode) {
            2 -> {
                if (this.ttFeedAd!!.imageList != null && this.ttFeedAd!!.imageList.isNotEmpty()) {
                    val image = this.ttFeedAd!!.imageList[0] as TTImage
                    this.image = image.imageUrl
                }
            }
            3 -> {
                if (this.ttFeedAd!!.imageList != null && this.ttFeedAd!!.imageList.isNotEmpty()) {
                    val image = this.ttFeedAd!!.imageList[0] as TTImage
                    this.image = image.imageUrl
                }
            }
            4 -> {
                if (this.ttFeedAd!!.imageList != null && this.ttFeedAd!!.imageList.isNotEmpty()) {
                    val image = this.ttFeedAd!!.imageList[0] as TTImage
                    this.image = image.imageUrl
                }
            }
        }
        // Icon, title and desc are set for every image mode.
        icon = this.ttFeedAd!!.icon.imageUrl
        title = this.ttFeedAd!!.title
        desc = this.ttFeedAd!!.description
    }

    fun handleExpressData(ttExpressAd: TTNativeExpressAd) {
        this.ttExpressAd = ttExpressAd
    }

    /**
    在 ttFeedAd 对象不用时，及时调用 ttFeedAd.destroy() 方法销毁对象，避免内存泄漏。
     */
    fun destroy() {
        // Each held ad is destroyed; a null reference is skipped.
        ttFeedAd?.destroy()
        ttExpressAd?.destroy()
    }

}
