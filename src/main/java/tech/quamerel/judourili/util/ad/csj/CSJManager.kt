/*
 * Keeps one shared instance that caches ads from two loaders, one for express draw ads used by
 * position 3 and one for plain feed ads used by every other position, and hands ads out one at a
 * time through fetchAd. When a cache is empty, fetchAd returns null and starts a load. When that
 * load answers, the loader's listener appends the ads to the cache and posts a success or failure
 * MessageEvent on EventBus, so callers can fetch again. Loaders, caches, the TTAdNative and the
 * per-position map are all created on first use. The map holds lists per position that only
 * getAdList and clearAds touch.
 */
package tech.quamerel.judourili.util.ad.csj

import com.blankj.utilcode.util.NetworkUtils
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.CSJBean

class CSJManager {
    companion object{
        /**
         * SYNCHRONIZED mode builds a single instance even if threads race on first access. The
         * JvmName keeps the generated getter from clashing with getInstance on the JVM.
         */
        @get:JvmName("lazyInstance")
        private val instance: CSJManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            CSJManager()
        }

        fun getInstance(): CSJManager = instance
    }

    private var feedAdLoader: CSJAdLoader? = null
    /**
     * Filled by the feed loader's listener and drained one item per fetch by pickAd, and it lives
     * as long as the singleton.
     */
    private var feedBeans: ArrayList<CSJBean>? = null
    private var expressAdLoader: CSJAdLoader? = null
    private var expressBeans: ArrayList<CSJBean>? = null

    private var adNative: TTAdNative? = null
    private var adMap: java.util.HashMap<Int, ArrayList<CSJBean>>? = null

    private fun getAdMap(): java.util.HashMap<Int, ArrayList<CSJBean>> {
        if (adMap == null) {
            adMap = java.util.HashMap<Int, ArrayList<CSJBean>>()
        }
        return adMap!!
    }

    private fun getAdNative(): TTAdNative {
        if (adNative == null) {
            // Built once from the application context and reused for every later load.
            adNative = getAdManager().createAdNative(BaseApplication.context)
        }
        return adNative!!
    }

    private fun getFeedBeans(): java.util.ArrayList<CSJBean> {
        if (feedBeans == null) {
            feedBeans = java.util.ArrayList()
        }
        return feedBeans!!
    }

    private fun getFeedAdLoader(): CSJAdLoader {
        if (feedAdLoader == null) {
            // Plain feed slot that asks for 3 ads per request.
            feedAdLoader = CSJAdLoader("909745816", 3)
            feedAdLoader!!.setListener(object : CSJAdLoader.CSJAdLoadListener {
                override fun onAdsLoaded(list: List<CSJBean>) {
                    try {
                        getFeedBeans().addAll(list)
                        // Reported as position type 0, whichever non-3 position triggered the
                        // load.
                        postRequestSuccess(0)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onAdsFailed() {
                    postRequestFailed(0)
                }
            })
        }
        return feedAdLoader!!
    }

    private fun getExpressBeans(): java.util.ArrayList<CSJBean> {
        if (expressBeans == null) {
            expressBeans = java.util.ArrayList()
        }
        return expressBeans!!
    }

    private fun getExpressFeedAdLoader(): CSJAdLoader {
        if (expressAdLoader == null) {
            // Express draw slot that asks for 3 ads per request, sized to the screen by the
            // loader.
            expressAdLoader = CSJAdLoader("945425389", 3, true)
            expressAdLoader!!.setListener(object : CSJAdLoader.CSJAdLoadListener {
                override fun onAdsLoaded(list: List<CSJBean>) {
                    try {
                        getExpressBeans().addAll(list)
                        postRequestSuccess(3)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onAdsFailed() {
                    postRequestFailed(3)
                }
            })
        }
        return expressAdLoader!!
    }

    /**
     * Returns the stored list for the position, or creates, stores and returns a new empty one, so
     * repeated calls with the same position share one list.
     */
    fun getAdList(position: Int): java.util.ArrayList<CSJBean> {
        if (getAdMap().containsKey(position)) {
            return getAdMap().get(position)!!
        } else {
            val list:java.util.ArrayList<CSJBean> = java.util.ArrayList()
            getAdMap().put(position, list)
            return list
        }
    }

    /**
     * When NetworkUtils.isConnected() is false, csjBean comes back untouched. Position 3 uses the express
     * cache; every other position, including 0, shares the feed cache.
     */
    fun fetchAd(position: Int, csjBean: CSJBean?): CSJBean? {
        if (!NetworkUtils.isConnected()){
            return csjBean
        }
        return when (position) {
            3 -> {
                pickAd(csjBean, getExpressFeedAdLoader(), getExpressBeans())
            }
            else -> {
                pickAd(csjBean, getFeedAdLoader(), getFeedBeans())
            }
        }
    }

    /**
     * Keeps [oldBean] unless it should change; otherwise takes the first cached ad,
     * or returns null and requests a new batch when the cache is empty.
     */
    private fun pickAd(oldBean: CSJBean?, loader: CSJAdLoader, list: java.util.ArrayList<CSJBean>): CSJBean?{
        var useOld = false
        try {
            // If reading shouldChange throws, the old bean is kept, the same as when no change is
            // needed.
            if (oldBean != null && !oldBean.shouldChange){
                useOld = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            useOld = true
        }
        val newBean = if (useOld) {
            oldBean
        }else {
            var bean: CSJBean? = oldBean
            try {
                var found = false
                // Example: with cache [A, B] and an old bean that should change, A is returned and
                // removed, leaving [B].
                if (list.size > 0) {
                    val beans = java.util.ArrayList<CSJBean>()
                    beans.addAll(list)
                    if (beans.size > 0) {
                        val tempBean: CSJBean = beans[0]
                        bean = tempBean
                        list.remove(tempBean)
                        found = true
                    }
                }
                // When the cache is empty, null is returned and a load starts. If a load is
                // already running, the loader ignores this call, so repeated fetches don't stack
                // requests.
                if (!found) {
                    bean = null
                    loader.load(getAdNative())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            bean
        }
        // The old bean is destroyed only when a different, non-null bean replaces it. When null is
        // returned, the old bean is left undestroyed.
        if (oldBean != null && newBean != null && oldBean != newBean) {
            oldBean.destroy()
        }
        return newBean
    }

    private fun postRequestFailed(position:Int){
        // dsp_type is fixed at 1 for every event posted here. position_type is 0 or 3, matching
        // the loader that answered.
        val map: HashMap<String?, String?> = hashMapOf()
        map["position_type"] = position.toString()
        map["dsp_type"] = 1.toString()
        EventBus.getDefault().post(MessageEvent(MessageType.DSP_REQUEST_FAILED_MSG, map))
    }

    private fun postRequestSuccess(position:Int){
        val map: HashMap<String?, String?> = hashMapOf()
        map["position_type"] = position.toString()
        map["dsp_type"] = 1.toString()
        EventBus.getDefault().post(MessageEvent(MessageType.DSP_REQUEST_SUCCESS_MSG, map))
    }

    /**
     * Reads the SDK manager on every call, although getAdNative uses it only once.
     */
    fun getAdManager(): TTAdManager {
        return TTAdSdk.getAdManager()
    }

    fun clearAds(position: Int){
        // Position 0 is never cleared here. For other positions, every bean in the list is
        // destroyed, the list is emptied, and then the entry is removed, so a later getAdList call
        // returns a new list.
        if (position == 0) {
            return
        }
        if (getAdMap().containsKey(position)){
            val list: ArrayList<CSJBean>? = getAdMap().get(position)
            list?.forEach { bean -> bean.destroy() }
            list?.clear()
            getAdMap().remove(position)
        }
    }
}
