/*
 * Keeps two pools of loaded native ad beans and hands beans out of them through fetchBean. The
 * secondary pool serves position 3 and the primary pool serves every other position. When a pool
 * has no valid bean, selectBean asks that pool's loader for more. The loader's listener then
 * appends the new beans to the pool and posts a success or failure event on the default EventBus.
 * A separate per-position map holds the lists that getBeansForPosition hands out and that
 * resumeAds and releaseAds later walk.
 */
package tech.quamerel.judourili.util.ad.gdt

import com.blankj.utilcode.util.NetworkUtils
import com.qq.e.ads.cfg.VideoOption
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.GDTBean

class GDTManager {
    private var primaryBeans: ArrayList<GDTBean>? = null
    private var secondaryBeans: ArrayList<GDTBean>? = null
    private var primaryLoader: NativeAdLoader? = null
    private var secondaryLoader: NativeAdLoader? = null
    /**
     * Per-position lists, keyed by the position given to getBeansForPosition and created on first
     * use by the beans getter.
     */
    private var beanCache: HashMap<Int, ArrayList<GDTBean>>? = null
    /**
     * Counter behind nextSequence; it starts at 0, so the first value handed out is 1.
     */
    private var sequence = 0
    private val beans: HashMap<Int, ArrayList<GDTBean>>
        get() {
            if (beanCache == null) {
                beanCache = HashMap()
            }
            return beanCache!!
        }

    private val primaryAdBeans: ArrayList<GDTBean>
        get() {
            if (primaryBeans == null) {
                primaryBeans = ArrayList()
            }
            return primaryBeans!!
        }

    private val primaryAdLoader: NativeAdLoader
        get() {
            if (primaryLoader == null) {
                // Built once, on first access, with a request size of 8 per load; the listener is
                // attached here so every later loadAds result reaches the primary pool.
                val nativeAdLoader = NativeAdLoader("YOUR_GDT_POS_ID_PRIMARY", 8)
                primaryLoader = nativeAdLoader
                nativeAdLoader.listener = object : NativeAdLoader.LoadListener {
                    override fun onBeansLoaded(beans: List<GDTBean>) {
                        try {
                            // New beans go behind any still unused; if adding throws, no success
                            // event is posted.
                            primaryAdBeans.addAll(beans)
                            postRequestSuccess(0)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onLoadFailed() {
                        postRequestFailed(0)
                    }
                }
            }
            return primaryLoader!!
        }

    private val secondaryAdBeans: ArrayList<GDTBean>
        get() {
            if (secondaryBeans == null) {
                secondaryBeans = ArrayList()
            }
            return secondaryBeans!!
        }

    private val secondaryAdLoader: NativeAdLoader
        get() {
            if (secondaryLoader == null) {
                val nativeAdLoader = NativeAdLoader("YOUR_GDT_POS_ID_SECONDARY", 8)
                secondaryLoader = nativeAdLoader
                nativeAdLoader.listener = object : NativeAdLoader.LoadListener {
                    override fun onBeansLoaded(beans: List<GDTBean>) {
                        try {
                            secondaryAdBeans.addAll(beans)
                            // Reported as position_type 3, the same position that fetchBean routes
                            // to this pool.
                            postRequestSuccess(3)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onLoadFailed() {
                        postRequestFailed(3)
                    }
                }
            }
            return secondaryLoader!!
        }

    fun nextSequence(): Int {
        return ++sequence
    }

    /**
     * Each call for a position returns the same stored list, which is created empty the first
     * time.
     */
    fun getBeansForPosition(position: Int): ArrayList<GDTBean> {
        return if (beans.containsKey(position)) {
            beans[position]!!
        } else {
            val newList = ArrayList<GDTBean>()
            beans[position] = newList
            newList
        }
    }

    /**
     * Keeps the old bean while it is still usable, otherwise takes the next valid one from the pool
     * and triggers a new load when the pool has none left.
     */
    private fun selectBean(
        oldBean: GDTBean?,
        adLoader: NativeAdLoader,
        adBeans: ArrayList<GDTBean>
    ): GDTBean? {
        val currentTime: Long = System.currentTimeMillis()
        var bean: GDTBean? = oldBean
        try {
            // The old bean is kept only when it exists, shouldChange is false and it is still
            // valid at currentTime.
            if (oldBean == null || (oldBean.shouldChange || !oldBean.valid(currentTime))) {
                var found = false
                val size = adBeans.size
                if (size > 0) {
                    // Loops over a snapshot array so beans can be removed from the live pool;
                    // every bean it looks at is removed. E.g. a pool of [expired, valid A, valid
                    // B] returns A and leaves only B.
                    val iterator = adBeans.toTypedArray().iterator()
                    while (iterator.hasNext()) {
                        bean = iterator.next()
                        adBeans.remove(bean)
                        if (bean.valid(currentTime)) {
                            found = true
                            break
                        }
                    }
                }
                // Returns null and requests a load when the pool is empty or has no valid bean;
                // while a load is running the loader ignores further requests.
                if (!found) {
                    bean = null
                    adLoader.loadAds()
                }
            } else {
                bean = oldBean
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The old bean is destroyed only when a different bean replaces it; if null is returned,
        // the old bean is left untouched.
        if (oldBean != null && bean != null && bean != oldBean) {
            oldBean.destroy()
        }
        return bean
    }

    fun fetchBean(position: Int, oldBean: GDTBean?): GDTBean? {
        // When NetworkUtils.isConnected() returns false, the old bean comes back unchanged and no load
        // starts.
        if (!NetworkUtils.isConnected()) {
            return oldBean
        }
        // Position 3 uses the secondary pool; every other position, 0 included, uses the primary
        // pool.
        return if (position == 3) {
            selectBean(oldBean, secondaryAdLoader, secondaryAdBeans)
        } else {
            selectBean(oldBean, primaryAdLoader, primaryAdBeans)
        }
    }

    fun releaseAds(position: Int) {
        if (position == 0) {
            return
        }
        if (beans.containsKey(position)) {
            val list = beans[position]
            if (list != null) {
                // Each bean is destroyed and the key is removed, so the next getBeansForPosition
                // call for this position starts with a new empty list.
                for (bean in list) bean.destroy()
            }
            list?.clear()
            beans.remove(position)
        }
    }

    fun resumeAds(position: Int) {
        // Skips position 0, as releaseAds does; beans with a null nativeData are skipped.
        if (position == 0) return
        if (beans.containsKey(position)) {
            beans[position]?.let {
                for (b in it)
                    b.nativeData?.resume()
            }

        }
    }

    companion object {
        /**
         * The lazy delegate creates one GDTManager under a lock. JvmName renames the generated
         * getter so it does not clash with getInstance below.
         */
        @get:JvmName("lazyInstance")
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { GDTManager() }

        private var videoOption: VideoOption? = null;

        fun getInstance(): GDTManager {
            return instance
        }

        fun getVideoOption(): VideoOption {
            if (videoOption == null) {
                val option = VideoOption.Builder()
                    .setAutoPlayPolicy(0)
                    .setAutoPlayMuted(true)
                    .setDetailPageMuted(false)
                    .setNeedCoverImage(true)
                    .setNeedProgressBar(true)
                    .setEnableDetailPage(true)
                    .setEnableUserControl(false)
                    .build();
                videoOption = option
            }
            return videoOption!!
        }

        /**
         * Both events carry position_type (0 or 3) and a fixed dsp_type of "0"; only the message
         * type tells success from failure.
         */
        private fun postRequestFailed(type: Int) {
            val map = HashMap<String, String>()
            map["position_type"] = type.toString()
            map["dsp_type"] = 0.toString()
            EventBus.getDefault().post(MessageEvent(MessageType.DSP_REQUEST_FAILED_MSG, map))
        }

        private fun postRequestSuccess(type: Int) {
            val map = HashMap<String, String>()
            map["position_type"] = type.toString()
            map["dsp_type"] = 0.toString()
            EventBus.getDefault().post(MessageEvent(MessageType.DSP_REQUEST_SUCCESS_MSG, map))
        }
    }
}
