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
    private var isAgreedPrivacy = false
    private var isNightMode: Boolean = false
    private var isLoggedIn: Boolean = false
    private var isSynced = false
    private var isWeixinInstalled = false
    private var isPushEnabled = false
    private var isWidgetAdded = false
    private var isVip: Boolean = false
    val channelName: String

    var textSize: Int = 10
    var lineSpacing: Int = 10

    var sentenceCount: Int = 0
    var lastPageIndex: Int = 0
    var pageCount: Int = 0
    var widgetCount: Int = 0
    var readDays: Int = 0

    private var isFirstOpen = false

    private var isSyncing = false
    private var isLaunched = false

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
    }

    fun setAgreedPrivacy(isAgreedPrivacy: Boolean) {
        this.isAgreedPrivacy = isAgreedPrivacy
    }

    fun isAgreedPrivacy(): Boolean {
        return isAgreedPrivacy
    }

    fun setIsNightMode(isNightMode: Boolean) {
        this.isNightMode = isNightMode
    }

    fun isNightMode(): Boolean {
        return isNightMode
    }

    fun setIsLoggedIn(isLoggedIn: Boolean) {
        this.isLoggedIn = isLoggedIn
    }

    fun isLoggedIn(): Boolean {
        return isLoggedIn
    }

    fun setIsSynced(isSynced: Boolean) {
        this.isSynced = isSynced
    }

    fun isSynced(): Boolean {
        return isSynced
    }

    fun setIsWeixinInstalled(isWeixinInstalled: Boolean) {
        this.isWeixinInstalled = isWeixinInstalled
    }

    fun isWeixinInstalled(): Boolean {
        return isWeixinInstalled
    }

    fun setIsPushEnabled(isPushEnabled: Boolean) {
        this.isPushEnabled = isPushEnabled
    }

    fun isPushEnabled(): Boolean {
        return isPushEnabled
    }

    fun setIsWidgetAdded(isWidgetAdded: Boolean) {
        this.isWidgetAdded = isWidgetAdded
    }

    fun isWidgetAdded(): Boolean {
        return isWidgetAdded
    }

    fun setIsVip(isVip: Boolean) {
        this.isVip = isVip
    }

    fun isVip(): Boolean {
        return isVip
    }

    fun setIsFirstOpen(isFirstOpen: Boolean) {
        this.isFirstOpen = isFirstOpen
    }

    fun isFirstOpen(): Boolean {
        return isFirstOpen
    }

    fun setIsSyncing(isSyncing: Boolean) {
        this.isSyncing = isSyncing
    }

    fun isSyncing(): Boolean {
        return isSyncing
    }

    fun setIsLaunched(isLaunched: Boolean) {
        this.isLaunched = isLaunched
    }

    fun isLaunched(): Boolean {
        return isLaunched
    }
}
