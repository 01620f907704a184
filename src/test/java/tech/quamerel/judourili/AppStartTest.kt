package tech.quamerel.judourili

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.ui.dialog.PrivacyAlertDialog
import tech.quamerel.judourili.ui.main.MainActivity
import tech.quamerel.judourili.ui.main.TabBar
import tech.quamerel.judourili.ui.splash.SplashActivity
import tech.quamerel.judourili.util.SPUtil

/**
 * The start as Android runs it: BaseApplication from the manifest, the launcher activity, the privacy alert on the
 * first start, then the activity that Splash starts, with Home showing the stand-in server's sentences.
 * With -Djudou.screen=DIR it also leaves DIR/home.png and DIR/home.txt (the visible texts) of the Home screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {

    @get:Rule
    val settled = TestBackend.settled

    /** Starts the launcher activity as Android does, up to its first window focus. */
    private fun startSplash(): SplashActivity {
        TestBackend.server
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        return Robolectric.buildActivity(SplashActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().windowFocusChanged(true).get()
    }

    private fun tapAlert(button: Int) =
        (ShadowDialog.getLatestDialog() as PrivacyAlertDialog).findViewById<View>(button).performClick()

    /** Starts the app, confirms the privacy alert if [alert], and starts the activity that Splash starts. */
    private fun launch(alert: Boolean): MainActivity {
        val dialogs = ShadowDialog.getShownDialogs().size
        val splash = startSplash()
        assertEquals(if (alert) dialogs + 1 else dialogs, ShadowDialog.getShownDialogs().size)
        if (alert) tapAlert(R.id.tv_alert_view_confirm)
        val started = shadowOf(splash)
        TestBackend.waitFor { started.peekNextStartedActivity() != null }
        assertTrue(splash.isFinishing)
        val intent = started.nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().windowFocusChanged(true).get()
    }

    private fun visibleTexts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view.visibility == View.VISIBLE) {
            if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) visibleTexts(view.getChildAt(i), out)
        }
        return out
    }

    @Test
    fun firstStartAsksConsentThenMainShowsServerSentencesAndEveryTab() {
        SPUtil.getInstance().isPrivacyAlertShowed = false
        val opens = SPUtil.getInstance().totalOpenTimes
        val main = launch(alert = true)
        // Consent is stored and the SDK init that it runs has counted this open.
        assertTrue(SPUtil.getInstance().isPrivacyAlertShowed)
        assertEquals(opens + 1, SPUtil.getInstance().totalOpenTimes)

        // Home shows today's sentence of the server's daily list.
        TestBackend.waitFor { SPUtil.getInstance().todaySentenceUUID != null }
        val seed = JsonParser.parseReader(javaClass.getResourceAsStream("/seed.json")!!.reader()).asJsonObject
        val today = seed.getAsJsonArray("sentences").map { it.asJsonObject }
            .first { it["uuid"].asString == SPUtil.getInstance().todaySentenceUUID }
        TestBackend.waitFor { today["content"].asString in visibleTexts(main.window.decorView) }

        // Each tab opens its own fragment when tapped; Home, tapped while shown, stays and comes back last.
        val tabBar = main.findViewById<TabBar>(R.id.main_custom_tab_bar)
        val tags = listOf("main_home", "main_find", "main_update", "main_mine")
        for (tab in listOf(0, 1, 2, 3, 0)) {
            tabBar.getItem(tab).iconImageView.performClick()
            shadowOf(main.mainLooper).idle()
            tags.forEachIndexed { i, tag ->
                assertEquals(tag, i == tab, main.supportFragmentManager.findFragmentByTag(tag)?.isVisible == true)
            }
        }

        // A later start, with consent stored, goes straight on to the main screen.
        val again = launch(alert = false)
        TestBackend.waitFor { today["content"].asString in visibleTexts(again.window.decorView) }
        System.getProperty("judou.screen")?.let { dir -> saveScreen(again, File(dir)) }
    }

    @Test
    fun refusingThePrivacyAlertTwiceEndsTheStart() {
        SPUtil.getInstance().isPrivacyAlertShowed = false
        val dialogs = ShadowDialog.getShownDialogs().size
        val splash = startSplash()
        tapAlert(R.id.tv_alert_view_cancel)
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size)
        tapAlert(R.id.tv_alert_view_cancel)
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(SPUtil.getInstance().isPrivacyAlertShowed)
    }

    /** Draws the window of [activity] into DIR/home.png and writes its visible texts to DIR/home.txt and stdout. */
    private fun saveScreen(activity: MainActivity, dir: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        dir.mkdirs()
        File(dir, "home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = visibleTexts(decor).joinToString("\n")
        File(dir, "home.txt").writeText(texts + "\n")
        println("Home screen (${File(dir, "home.png")}):\n$texts")
    }
}
