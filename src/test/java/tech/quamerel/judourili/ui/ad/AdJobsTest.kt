/*
 * Tests the ad paths against SDKs that never fill an ad and placements booked on the test server.
 * bookSharePlacement puts one placement on the server, opens the main screen so it fetches them,
 * and waits until Room holds the row. sharePreview then opens a share page whose preview shows the
 * cached slot. Every Room read goes through a pool thread, and @After clears the booked placements
 * because the server outlives each test.
 */
package tech.quamerel.judourili.ui.ad

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.main.MainActivity
import tech.quamerel.judourili.ui.member.MemberActivity
import tech.quamerel.judourili.ui.share.FontFragment
import tech.quamerel.judourili.ui.share.FontStoreActivity
import tech.quamerel.judourili.ui.share.ShareActivity
import tech.quamerel.judourili.ui.splash.SplashActivity
import tech.quamerel.judourili.util.ADUploadUtil
import tech.quamerel.judourili.util.FontUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil

/** The ad SDKs (stand-ins that never fill an ad) and the server's own ad placements. */
@RunWith(RobolectricTestRunner::class)
class AdJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /**
     * A getter, not a stored value: Robolectric makes a new application for each test, so each use
     * returns the current one.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BaseApplication

    /**
     * The server object lives for the whole JVM, so an empty list is put back to keep one test's
     * placement out of the next.
     */
    @After
    fun withdrawAds() = TestBackend.server.putAds("[]")

    private fun tap(view: View) {
        // Moves the main looper's clock on by one second and runs what falls due, so delayed steps
        // settle before each click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.performClick()
    }

    /** Whether a toast with [text] was shown (the app's toasts carry their own view). */
    private fun toasted(text: String) = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        .any { it.view?.findViewById<TextView>(android.R.id.message)?.text?.toString() == text }

    /**
     * Depth-first search that collects every view with the id; a matching view is returned without
     * searching its children.
     */
    private fun views(root: View, id: Int): List<View> = when {
        root.id == id -> listOf(root)
        root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), id) }
        else -> emptyList()
    }

    /** Books one share-page placement (or one at [position]) on the server and lets the main screen fetch and cache the placements. */
    private fun bookSharePlacement(contentType: String, unitId: String, position: Int = 10006) {
        // A validity window from 0 to an hour from now, in seconds: if now is 1000 s, end_time is
        // 4600, so the placement is live for the whole test.
        val until = System.currentTimeMillis() / 1000 + 3600
        TestBackend.server.putAds("""[{"position_code":$position,"content_type":"$contentType","dsp_type":"gdt","unit_id":"$unitId","name":"广告",
            "cover_url":"~base~/files/img/336699.png","scheme_url":"judou://member?utm_medium=ad","start_time":0,"end_time":$until}]""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        TestBackend.waitFor {
            // Room refuses queries on the main thread, which runs this test, so getAds runs on a
            // pool thread and get() waits for it; a null result counts as not cached yet.
            CompletableFuture.supplyAsync { app.appDBHelper.getAds(System.currentTimeMillis() / 1000, position) }.get()?.any { it.unitId == unitId } == true
        }
        // Once the row is cached, the main screen is taken to destroyed so it does not stay alive
        // into the share steps.
        main.pause().stop().destroy()
    }

    /** The share page of today's sentence, with its preview open. */
    private fun sharePreview(): ShareActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Fetches today's sentence with a blocking call, and shareSentence starts the share screen
        // from host; that intent is then replayed into buildActivity.
        JumpRouter.shareSentence(host, RequestUtil.getInstance().tagApi.todaySentence().blockingFirst())
        val share = Robolectric.buildActivity(ShareActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap(share.findViewById(R.id.view_action_bar_done))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return share
    }

    @Test
    fun afterConsentTheAdSdkStartsAndARewardVideoThatFailsUnlocksNothing() {
        TestBackend.server
        UserSessionUtil.clearUserData() // a guest: a member would pick the font without the unlock dialog
        // Called directly here, in place of the consent flow that would run it on a real start.
        app.initSdk()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(GMMediationAdSdk.configLoadSuccess())

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        JumpRouter.openFontStore(host)
        val store = Robolectric.buildActivity(FontStoreActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // rows is a lambda, so each call searches the fragment's current view again after the font
        // list is rebuilt.
        val rows = { views(store.supportFragmentManager.fragments.filterIsInstance<FontFragment>().first { it.type == "" }.requireView(), R.id.cl_font_store_item_container) }
        TestBackend.waitFor { rows().size == 4 }
        // The fourth row, which the waitFor above has made sure exists.
        tap(rows()[3])
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.cl_share_font_unlock_container))
        TestBackend.waitFor { toasted(store.getString(R.string.load_reward_fail)) }
        // The failed reward video must not unlock the font, so its file is never written.
        assertFalse(FontUtil.fileExists("xiaoyuan.ttf"))
    }

    @Test
    fun aCachedBrandPlacementShowsOnTheSharePreviewIsCountedAndOpensItsLink() {
        TestBackend.server
        bookSharePlacement("normal", "brand-share-1")
        // The ADUploadUtil singleton outlives earlier tests' applications: it counts into this one's database.
        ADUploadUtil::class.java.getDeclaredField("appDBHelper").apply { isAccessible = true }.set(ADUploadUtil.getInstance(), app.appDBHelper)
        val share = sharePreview()
        assertEquals(View.VISIBLE, share.findViewById<View>(R.id.view_share_preview_ad_brand).visibility)
        // Its exposure was counted when the panel settled: another report within ten seconds is refused.
        assertFalse(ADUploadUtil.isUploadAllowed("brand-share-1"))
        tap(share.findViewById(R.id.iv_share_brand_cover))
        assertEquals(MemberActivity::class.java.name, shadowOf(share).nextStartedActivity.component?.className)
        // The show and the click are counted in the placement's Room row, read back through the app's DAO.
        val counts = { CompletableFuture.supplyAsync { app.appDBHelper.getAds(System.currentTimeMillis() / 1000, 10006) }.get()
            ?.first { it.unitId == "brand-share-1" }?.let { it.viewCount to it.clickCount } }
        TestBackend.waitFor { counts() == (1 to 1) }
    }

    @Test
    fun aCachedSplashPlacementOpenedOfflineGoesOnToMain() {
        TestBackend.server
        bookSharePlacement("official", "brand-splash-1", 10000)
        SPUtil.getInstance().isPrivacyAlertShowed = true
        // With no active network, the device looks offline to the splash screen.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().windowFocusChanged(true).get()
        // Each check also moves the clock on by 100 ms, so the splash screen's delayed steps fall
        // due; idle() alone only runs work that is already due.
        TestBackend.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun aNetworkPlacementThatNoAdNetworkFillsLeavesTheSlotEmpty() {
        TestBackend.server
        bookSharePlacement("dsp", "dsp-share-1")
        val share = sharePreview()
        // Neither slot is shown: no ad network fills the network slot, and this placement does not
        // use the brand slot.
        assertEquals(View.GONE, share.findViewById<View>(R.id.view_share_preview_ad_dsp).visibility)
        assertEquals(View.GONE, share.findViewById<View>(R.id.view_share_preview_ad_brand).visibility)
    }
}
