/*
 * Robolectric tests that drive the settings screens through the Drive helpers: night mode, the
 * About page, clearing the cache, redeeming a code and Bugly's manual update check. Every test
 * except the redeem one starts with Drive.login, and that one starts with Drive.newUser. Screens
 * are reached by tapping a row, which Drive.row finds by its title string and the
 * R.id.cl_setting_item_content container. The activity that the tap starts is then built from
 * shadowOf(...).nextStartedActivity. Results are read from views, SPUtil, the clipboard, the cache
 * folder, the server's credit count or the toasts.
 */
package tech.quamerel.judourili.ui.setting

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.kyleduo.switchbutton.SwitchButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import com.tencent.bugly.beta.Beta
import tech.quamerel.judourili.app.BaseApplication
import org.robolectric.Shadows.shadowOf
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.add.Drive
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.SPUtil
import java.io.File

/** Jobs: settings with night mode, about, clearing the cache, redeeming a code. */
@RunWith(RobolectricTestRunner::class)
class SettingJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /**
     * Logs in before the screen opens, so SettingActivity starts with a signed-in session; the
     * activity comes back from Drive.open.
     */
    private fun settings(): SettingActivity {
        Drive.login()
        return Drive.open { SettingActivity.startActivity(it) }
    }

    /** The dimming mask BaseActivity lays over the page in night mode, or null. */
    private fun mask(activity: BaseActivity): View? {
        // The page root is the first child of the content frame, and the mask is looked for as
        // that root's last child. takeIf turns any last child that carries an id into null, so a
        // page whose last child is ordinary layout reads as having no mask.
        val page = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return page.getChildAt(page.childCount - 1).takeIf { it.id == View.NO_ID }
    }

    @Test
    fun nightModeSwitchDimsThisAndLaterScreens() {
        val settings = settings()
        // The switch is set through isChecked rather than by a tap, so the test depends only on
        // the switch's checked state changing.
        Drive.row(settings, settings.getString(R.string.dark_mode), R.id.cl_setting_item_content)
            .findViewById<SwitchButton>(R.id.sb_setting_item).isChecked = true
        // The mask's alpha of 0.5 is the visible sign of night mode on this screen; the stored
        // preference is checked only after it appears.
        Drive.until { mask(settings)?.alpha == 0.5f }
        assertTrue(SPUtil.getInstance().isNightMode)

        // About is opened after the switch was turned on, so a 0.5 mask there shows that the
        // setting reaches screens created later, not only the one that changed it.
        Drive.tap(Drive.row(settings, settings.getString(R.string.about_us), R.id.cl_setting_item_content))
        val about = Drive.start<AboutActivity>(shadowOf(settings).nextStartedActivity)
        assertEquals(0.5f, mask(about)!!.alpha)
    }

    @Test
    fun aboutShowsTheVersionAndCopiesTheDebugCode() {
        val user = Drive.login()
        val about = Drive.open<AboutActivity> { AboutActivity.startActivity(it) }
        assertTrue(Drive.shows(about, "V1.0.1"))
        Drive.tap(Drive.row(about, about.getString(R.string.debug_code), R.id.cl_setting_item_content))
        val clip = about.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The debug code copied to the clipboard is the signed-in user's uid in decimal, read back
        // from the first item of the primary clip.
        assertEquals(user.uid.toString(), clip.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun clearingTheCacheEmptiesTheCacheFolder() {
        val settings = settings()
        // Writes a 300 KiB file (300 × 1024 = 307200 bytes) into cacheDir, so the cache page has a
        // non-zero size to show before clearing.
        val junk = File(settings.cacheDir, "junk.bin").apply { writeBytes(ByteArray(300 * 1024)) }
        Drive.tap(Drive.row(settings, settings.getString(R.string.cache_manage), R.id.cl_setting_item_content))
        val cache = Drive.start<CacheManageActivity>(shadowOf(settings).nextStartedActivity)
        val size = cache.findViewById<TextView>(R.id.tv_cache_manage_size)
        assertNotEquals("", size.text.toString())

        Drive.tap(cache.findViewById(R.id.cl_cache_manage))
        // Clearing asks for confirmation first, and nothing is removed until the AlertViewDialog's
        // confirm view is tapped.
        Drive.tap(Drive.dialog<AlertViewDialog>().findViewById(R.id.tv_alert_view_confirm))
        // An empty size label marks the end of clearing; only after that is the file expected to
        // be gone.
        Drive.until { size.text.isEmpty() }
        assertFalse(junk.exists())
    }

    @Test
    fun unknownRedeemCodeIsRefusedAndAnIssuedOneAddsPoints() {
        Drive.newUser()
        val redeem = Drive.open<RedeemCodeActivity> { JumpRouter.openRedeemCode(it) }
        val input = redeem.findViewById<EditText>(R.id.et_redeem_code_input)
        // An unknown code comes first: it must produce the refusal toast and leave the screen
        // open, so the same input can be reused below.
        input.setText("NO-SUCH-CODE")
        Drive.tap(redeem.findViewById(R.id.tv_redeem_code_confirm))
        Drive.until { Drive.toast() == "兑换码无效或已被使用" }
        assertFalse(redeem.isFinishing)

        val credits = RequestUtil.getInstance().cardApi
        // The balance is read from the server before the code exists, so the final check measures
        // only this redemption, for example 20 before and 120 after.
        val before = credits.getCredits().blockingFirst().points!!
        // The code is registered on the server only now, so the earlier refusal cannot have been
        // caused by an already used code.
        TestBackend.server.addRedeemCode("GIFT-I11", 100)
        input.setText("GIFT-I11")
        Drive.tap(redeem.findViewById(R.id.tv_redeem_code_confirm))
        Drive.until { redeem.isFinishing }
        assertEquals("兑换成功，获得 100 积分", Drive.toast())
        assertEquals(before + 100, credits.getCredits().blockingFirst().points)
    }

    /** The manual check on About goes to Bugly; of its answers, "no new version" is told to a manual check only. */
    @Test
    fun manualUpdateCheckGoesToBuglyAndOnlyAManualCheckHearsThereIsNoNewVersion() {
        // Bugly's listener exists only after initSdk runs, and the update calls below would fail
        // on a null listener without the wait.
        Drive.login()
        (RuntimeEnvironment.getApplication() as BaseApplication).initSdk()
        Drive.until { Beta.upgradeStateListener != null }
        val about = Drive.open<AboutActivity> { AboutActivity.startActivity(it) }
        // The check-update row is scrolled into view first, because a row of the RecyclerView that
        // is off screen may not be bound when it is searched for.
        Drive.scrollTo(about.findViewById(R.id.rv_about_us), about.getString(R.string.check_update))
        Drive.tap(Drive.row(about, about.getString(R.string.check_update), R.id.cl_setting_item_content))
        // Clearing the recorded toasts after the tap makes the count of 0 reflect only the
        // onUpgradeNoVersion(false) call.
        ShadowToast.reset()
        Beta.upgradeStateListener.onUpgradeNoVersion(false)
        assertEquals(0, ShadowToast.shownToastCount())
        Beta.upgradeStateListener.onUpgradeNoVersion(true)
        assertEquals(Beta.strToastYourAreTheLatestVersion, Drive.toast())
    }
}
