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
     * One-shot markers: isTabRefreshPending asks BaseApplication to set the page flags; each
     * needRefresh flag asks its page to reload when next shown, and that page clears it. Every
     * flag starts false and changes only through its setter; nothing in this class stores them.
     */
    var isTabRefreshPending = false
    var needRefreshHome: Boolean = false
    var needRefreshFind: Boolean = false
    var needRefreshUpdate = false
    var needRefreshMine = false
    var needRefreshSquare = false
    var needRefreshFollow = false
    var needRefreshDiary: Boolean = false
    val channelName: String

    var findTabBadge: Int = 10
    var updateTabBadge: Int = 10

    var unreadInformCount: Int = 0
    var unreadFollowCount: Int = 0
    var unreadFavouriteCount: Int = 0
    var unreadCommentCount: Int = 0
    var unreadCollectionCount: Int = 0

    var wechatFollowTaskTapped = false

    var weiboFollowTaskTapped = false
    var ratingTaskPending = false

    /**
     * Sizes and channel are fixed once here and never recomputed.
     */
    init {
        val appScreenHeight = ScreenUtils.getAppScreenHeight()
        val screenHeight = ScreenUtils.getScreenHeight()
        val statusBarHeight = BarUtils.getStatusBarHeight()
        val navigationBarHeight = BarUtils.getNavBarHeight()
        val contentHeight = screenHeight - statusBarHeight
        // navigationBarHeight is subtracted only when the height left after BarUtils.getStatusBarHeight() exceeds
        // appScreenHeight. Example: screenHeight 2000, BarUtils.getStatusBarHeight() 0, appScreenHeight 60,
        // navigationBarHeight 120 gives 2000 - 60 > 0, so contentHeight is 2000 - 120 = 1880.
        val bottomHeight = if (contentHeight - appScreenHeight > 0) navigationBarHeight else 0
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
