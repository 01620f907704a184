package tech.quamerel.judourili.ui.main

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.ui.privacy.PrivacyActivity
import tech.quamerel.judourili.ui.sentence.SentenceDetailActivity
import tech.quamerel.judourili.ui.startNext
import tech.quamerel.judourili.ui.toastText
import tech.quamerel.judourili.ui.shownTexts
import tech.quamerel.judourili.ui.webview.X5WebViewActivity
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.WidgetUtil
import android.widget.RemoteViews
import android.widget.FrameLayout
import tech.quamerel.judourili.ui.linkedme.MiddleActivity
import com.microquation.linkedme.android.util.LinkProperties
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.ui.dialogRoot
import tech.quamerel.judourili.util.HomeDateUtil
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.ui.splash.SplashActivity
import tech.quamerel.judourili.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import androidx.viewpager.widget.ViewPager
import java.util.Calendar
import android.app.NotificationManager
import java.util.concurrent.CompletableFuture
import android.provider.Settings
import android.text.format.DateUtils
import android.os.SystemClock
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.robolectric.shadows.ShadowDialog
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.model.CacheBean
import tech.quamerel.judourili.ui.dialog.BasePopDialog
import tech.quamerel.judourili.ui.dialog.DailyTipsDialog
import tech.quamerel.judourili.ui.member.MemberActivity
import tech.quamerel.judourili.ui.tap
import tech.quamerel.judourili.ui.tapText
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.global.GlobalData

/** The app shell: routing of judou:// and http actions, double back, the in-app web pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    private fun startMain(action: String? = null): MainActivity {
        TestBackend.server
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        action?.let { intent.putExtra("action", it) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** A judou:// action opens its screen, an http action the in-app browser with its share flag. */
    @Test
    fun actionUrlsRouteToTheirScreens() {
        val main = startMain("judou://sentence/detail?uuid=s-1")
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(SentenceDetailActivity::class.java.name, detail.component?.className)
        assertEquals("s-1", detail.getStringExtra("uuid"))

        val web = shadowOf(startMain("https://app.example/rules.html?can_share=true")).nextStartedActivity
        assertEquals(X5WebViewActivity::class.java.name, web.component?.className)
        assertEquals("https://app.example/rules.html?can_share=true", web.getStringExtra("url"))
        assertTrue(web.getBooleanExtra("can_share", false))
    }

    /** The first back toasts and stays, a second within a second goes to the launcher home. */
    @Test
    fun doubleBackLeavesToTheHomeScreen() {
        val main = startMain()
        shadowOf(main).clearNextStartedActivities()
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        shadowOf(main.mainLooper).idle()
        assertEquals(main.getString(R.string.exit_app_title), toastText())
        assertNull(shadowOf(main).nextStartedActivity)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val home = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }

    /** The "show_add_pop" action (a task's publish step) opens Main on the update tab. */
    @Test
    fun showAddPopActionOpensTheUpdateTab() {
        startMain("show_add_pop")
        assertEquals(2, MainActivity.getCurrentTab())
    }

    /** O1: the in-app browser loads the routed URL and shows sharing only when asked. */
    @Test
    fun webPageOpensInTheAppBrowser() {
        val main = startMain()
        JumpRouter.openWebViewUrl(main, "https://app.example/help.html", true)
        val web = startNext(main) as X5WebViewActivity
        assertEquals(android.view.View.VISIBLE, web.findViewById<android.view.View>(R.id.view_action_bar_share).visibility)
        assertEquals("https://app.example/help.html",
            web.findViewById<com.tencent.smtt.sdk.WebView>(R.id.webview).url)
    }

    /** O2: the agreement page loads its URL in a plain WebView. */
    @Test
    fun privacyPageLoadsTheAgreement() {
        val main = startMain()
        JumpRouter.openPrivacy(main, "https://app.example/privacy.html")
        val page = startNext(main) as PrivacyActivity
        assertEquals("https://app.example/privacy.html",
            shadowOf(page.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
    }

    /** A return after more than three minutes away reloads Home (a shorter absence does not); so does a date change while the app is shown, which moves the home date on to today. */
    @Test
    fun dateChangeOrALongAbsenceReloadsHome() {
        TestBackend.server
        val sp = SPUtil.getInstance()
        sp.todaySentenceUUID = null
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val settle = { repeat(20) { shadowOf(main.mainLooper).idle(); Thread.sleep(50) } } // lets loads already sent land
        TestBackend.waitFor { sp.todaySentenceUUID != null }
        settle()
        GlobalData.instance.isTabRefreshPending = false // no reload left pending by earlier tests
        GlobalData.instance.needRefreshHome = false
        val app = RuntimeEnvironment.getApplication() as BaseApplication

        controller.pause().stop()
        sp.todaySentenceUUID = "before"
        app.setBackgroundTimestamp(System.currentTimeMillis() / 1000 - 60)
        controller.restart().resume()
        settle()
        assertEquals("before", sp.todaySentenceUUID)

        controller.pause().stop()
        app.setBackgroundTimestamp(System.currentTimeMillis() / 1000 - 200)
        controller.restart().resume()
        TestBackend.waitFor { sp.todaySentenceUUID != "before" }
        settle()

        // The stored day as it was before midnight.
        HomeDateUtil::class.java.getDeclaredField("day").apply { isAccessible = true }.setInt(HomeDateUtil.getInstance(), -1)
        sp.todaySentenceUUID = "yesterday"
        main.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))
        shadowOf(main.mainLooper).idle()
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), HomeDateUtil.getInstance().day)
        TestBackend.waitFor { sp.todaySentenceUUID != "yesterday" }
    }

    /** A WeChat message opens the launcher with its extra, which Splash hands to Main, which routes it. */
    @Test
    fun wechatMessageOpensItsPageThroughSplashAndMain() {
        TestBackend.server
        SPUtil.getInstance().isPrivacyAlertShowed = true
        val wx = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        wx.onReq(ShowMessageFromWX.Req().apply { message = WXMediaMessage().apply { messageExt = "judou://sentence/detail?uuid=s-2" } })
        val launch = shadowOf(wx).nextStartedActivity
        assertEquals("judou://sentence/detail?uuid=s-2", launch.getStringExtra("action"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().windowFocusChanged(true).get()
        TestBackend.waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        assertEquals("s-2", shadowOf(main).nextStartedActivity.getStringExtra("uuid"))
    }

    /** The picture viewer pages through the pictures, showing the number and each one's copyright. */
    @Test
    fun picturesShowFullScreenWithTheirNumberAndCopyright() {
        val main = startMain()
        val pics = listOf(PictureBean().apply { url = "https://app.example/a.jpg" },
            PictureBean().apply { url = "https://app.example/b.jpg"; copyright = "Photo B" })
        JumpRouter.showImageViewer(main, pics, listOf("", ""), main.findViewById(R.id.main_custom_tab_bar), 0)
        val viewer = startNext(main)
        assertTrue("1/2" in shownTexts(viewer.window.decorView))
        findPager(viewer.window.decorView)!!.currentItem = 1
        shadowOf(main.mainLooper).idle()
        assertTrue(shownTexts(viewer.window.decorView).containsAll(listOf("2/2", "Photo B")))
    }

    private fun findPager(v: android.view.View): ViewPager? = v as? ViewPager
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findPager(g.getChildAt(it)) } }

    /** A resolved LinkedME link hands its action to the router and the middle screen closes. */
    @Test
    fun deferredDeepLinkRoutesItsAction() {
        TestBackend.server
        val link = LinkProperties().apply { controlParams["action"] = "judou://sentence/detail?uuid=s-3" }
        val intent = Intent(RuntimeEnvironment.getApplication(), MiddleActivity::class.java).putExtra("lmLinkProperties", link)
        val middle = Robolectric.buildActivity(MiddleActivity::class.java, intent).setup().get()
        assertEquals("s-3", shadowOf(middle).nextStartedActivity.getStringExtra("uuid"))
        assertTrue(middle.isFinishing)
    }

    /** Server codes for a sanctioned account and invalid content bring up their notices on Main. */
    @Test
    fun sanctionAndInvalidContentCodesShowNotices() {
        val main = startMain()
        val observer = ApiObserver(object : ApiCallback<Any> {
            override fun onSuccess(t: Any) {}
            override fun onFailure(e: ApiException) {}
        })
        observer.onError(ApiException(30003, "spam until tomorrow", null))
        shadowOf(main.mainLooper).idle()
        assertTrue(shownTexts(dialogRoot()).any { "spam until tomorrow" in it })
        observer.onError(ApiException(40002, "", null))
        shadowOf(main.mainLooper).idle()
        assertTrue(main.getString(R.string.invalid_content_desc_tips_1) in shownTexts(dialogRoot()))
    }

    /** A widget tap opens the launcher with its scheme; Splash skips the ad for it and Main routes it. */
    @Test
    fun widgetTapOpensItsPageThroughSplashAndMain() {
        TestBackend.server
        SPUtil.getInstance().isPrivacyAlertShowed = true
        val app = RuntimeEnvironment.getApplication()
        val views = RemoteViews(app.packageName, R.layout.layout_widget_empty_2_2)
        WidgetUtil.bindClickAction(app, views, 7, "sm", "judou://sentence/detail?uuid=s-4&from=widget", R.id.rl_empty, null)
        views.apply(app, FrameLayout(app)).findViewById<android.view.View>(R.id.rl_empty).performClick()
        val launch = shadowOf(app).nextStartedActivity
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().windowFocusChanged(true).get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("s-4", shadowOf(main).nextStartedActivity.getStringExtra("uuid"))
    }

    /** The first launch after install counts as a newbie's first open of this version. */
    @Test
    fun firstLaunchAfterInstallStartsTheVersionCounters() {
        SPUtil.getInstance().currentVersionCode = 0
        startMain()
        assertTrue(SPUtil.getInstance().isNewbie)
        assertEquals(1, SPUtil.getInstance().currentVersionCode)
        assertEquals(1, SPUtil.getInstance().totalOpenTimes)
        assertEquals(1, SPUtil.getInstance().newVersionOpenTimes)
    }

    /** On a later open one prompt shows at a time: the notification prompt first, then the day's tips, which lead a non-member to the member page. */
    @Test
    fun startupPromptsShowOneAtATimeAndTheDailyTipsFollow() {
        TestBackend.server
        val app = RuntimeEnvironment.getApplication()
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) // the framework's clock (DateUtils.isToday) reads the day the app's stamps do
        val sp = SPUtil.getInstance()
        sp.setPrivacyPermissionAsked(true)
        sp.totalOpenTimes = 3
        sp.lastDailyTipsShowTime = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS
        ReviewPromptState.setReviewState(false)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        val pop = ShadowDialog.getLatestDialog()
        assertTrue(pop is BasePopDialog)
        controller.windowFocusChanged(false)
        tapText(pop.window!!.decorView, app.getString(R.string.push_open_pop_confirm))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)

        controller.windowFocusChanged(true)
        val tips = ShadowDialog.getLatestDialog()
        assertTrue(tips is DailyTipsDialog)
        tap(tips.findViewById(R.id.iv_daily_tips_button))
        assertEquals(MemberActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        controller.windowFocusChanged(false).windowFocusChanged(true)
        assertSame(tips, ShadowDialog.getLatestDialog())
    }

    /** The first launch of a newer version restarts the version's counter, asks for a rating again and clears the cached lists. */
    @Test
    fun firstLaunchOfANewVersionResetsItsCountersAndClearsTheCache() {
        TestBackend.server
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionCode = 2; longVersionCode = 2 }
        val sp = SPUtil.getInstance()
        sp.isPrivacyAlertShowed = true
        sp.currentVersionCode = 1
        sp.totalOpenTimes = 7
        sp.newVersionOpenTimes = 4
        sp.isCurrentVersionMarked = true
        Thread { app.appDBHelper.saveCache(CacheBean().apply { key = "home"; data = "[]" }) }.apply { start(); join() }
        startMain()
        assertEquals(2, sp.currentVersionCode)
        assertEquals(8, sp.totalOpenTimes)
        assertEquals(1, sp.newVersionOpenTimes)
        assertFalse(sp.isCurrentVersionMarked)
        TestBackend.waitFor { CompletableFuture.supplyAsync { app.appDBHelper.getCacheBean("home") }.get() == null }
    }
}
