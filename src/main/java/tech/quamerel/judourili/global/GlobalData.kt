package tech.quamerel.judourili.global

import channel.ChannelUtil
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ScreenUtils
import kotlin.LazyThreadSafetyMode
import tech.quamerel.judourili.app.BaseApplication

class GlobalData {
    val screenWidth: Int
    val screenHeight: Int
    val contentHeight: Int
    /**
     * Every flag starts false and changes only through its setter; nothing in this class stores
     * them.
     */
    var isAgreedPrivacy = false
    var isNightMode: Boolean = false
    var isLoggedIn: Boolean = false
    var isSynced = false
    var isWeixinInstalled = false
    var isPushEnabled = false
    var isWidgetAdded = false
    var isVip: Boolean = false
    val channelName: String

    var textSize: Int = 10
    var lineSpacing: Int = 10

    var sentenceCount: Int = 0
    var lastPageIndex: Int = 0
    var pageCount: Int = 0
    var widgetCount: Int = 0
    var readDays: Int = 0

    var isFirstOpen = false

    var isSyncing = false
    var isLaunched = false

    /**
     * Sizes and channel are fixed once here and never recomputed.
     */
    init {
        val statusBarHeight = ScreenUtils.getAppScreenHeight()
        val screenHeight = ScreenUtils.getScreenHeight()
        val isNavigationBarExist = BarUtils.getStatusBarHeight()
        val navigationBarHeight = BarUtils.getNavBarHeight()
        val contentHeight = screenHeight - isNavigationBarExist
        // navigationBarHeight is subtracted only when the height left after BarUtils.getStatusBarHeight() exceeds
        // statusBarHeight. Example: screenHeight 2000, BarUtils.getStatusBarHeight() 0, statusBarHeight 60,
        // navigationBarHeight 120 gives 2000 - 60 > 0, so contentHeight is 2000 - 120 = 1880.
        val bottomHeight = if (contentHeight - statusBarHeight > 0) navigationBarHeight else 0
        this.screenWidth = ScreenUtils.getScreenWidth()
        this.screenHeight = screenHeight
        this.contentHeight = contentHeight - bottomHeight
        // A null channel becomes an empty name, so channelName is never null.
        this.channelName = ChannelUtil.getChannel(BaseApplication.context) ?: ""
    }

    companion object {
        /**
         * The SYNCHRONIZED lazy builds a single instance on first access from any thread. Init
         * runs then and reads BaseApplication.context, so the first access must come after that is
         * set.
         */
        val instance: GlobalData by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GlobalData()
        }

        fun getInstanceLazy(): GlobalData = instance
    }
}
