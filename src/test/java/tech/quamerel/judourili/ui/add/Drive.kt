/*
 * Shared helpers for the create and mine tests. They make users through the account API (fixed
 * login, fresh registration, or an invite-unlocked publisher), start screens from a plain host
 * activity the way JumpRouter calls do, and drive them with guarded taps, dialog lookups, results
 * handed back and keyboard changes. Each user helper saves the session through UserSessionUtil, so
 * later requests run as that user. Waits poll TestBackend.waitFor while moving the main clock
 * forward.
 */
package tech.quamerel.judourili.ui.add

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.util.UserSessionUtil
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.Random
import javax.imageio.ImageIO

/** Test helpers for the create and mine screens: log in, open screens the way the app does, tap, answer dialogs. */
object Drive {
    /** Logs in through the app's account API and stores the session as the login screen does. */
    fun login(): UserBean {
        TestBackend.server
        // Blocks for the login reply before the session is saved.
        val user = RequestUtil.getInstance().accountApi.loginWithPassword("13800000001", "abc12345").blockingFirst()
        UserSessionUtil.saveUser(user)
        return user
    }

    /** Registers a new account with a code sent to a fresh phone number and keeps its session. */
    fun newUser(): UserBean {
        // "139" plus the last eight digits of nanoTime, zero-padded: 1234567890123 gives
        // 13967890123, and 42 gives 13900000042.
        val phone = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
        // Touches the server first, so judou.api.base is set before RequestUtil builds its
        // clients.
        TestBackend.server
        val api = RequestUtil.getInstance().accountApi
        api.sendVerificationCode("86", phone, "register").blockingFirst()
        // The server keeps the code it sent, so lastVerificationCode reads it back without an SMS.
        return api.registerUser(phone, TestBackend.server.lastVerificationCode(phone), "abc12345").blockingFirst()
            .also { UserSessionUtil.saveUser(it) }
    }

    /** A new user whose invite code was accepted, so the add screens let them publish. */
    fun publisher(): UserBean {
        newUser()
        // A new code on every call, so codes never collide across tests.
        val code = "INVITE-" + System.nanoTime()
        TestBackend.server.addInviteCode(code)
        // The reply is the updated user, saved so the session shows publishing as unlocked.
        return RequestUtil.getInstance().paymentApi.verifyInviteCode(code).blockingFirst().also { UserSessionUtil.saveUser(it) }
    }

    /** Runs [open] (a JumpRouter call) from a plain host screen and starts the activity it asked for. */
    inline fun <reified T : Activity> open(host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get(),
                                            open: (Activity) -> Unit): T {
        open(host)
        return start(shadowOf(host).nextStartedActivity)
    }

    inline fun <reified T : Activity> start(intent: Intent): T {
        // Throws IllegalStateException, naming what was started, when the intent targets another
        // class or has no component.
        check(intent.component?.className == T::class.java.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Waits for the app's requests, letting the main looper's clock run on (for its delayed steps). */
    fun until(done: () -> Boolean) = TestBackend.waitFor {
        // Each poll advances the clock 50 ms before checking, on top of waitFor's own idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    /** Shows the soft keyboard: the visible frame shrinks and the window lays out again, as when the IME opens. */
    fun keyboard(activity: Activity) {
        val decor = activity.window.decorView
        // The first global-layout pass reports the full frame; the second comes after the display
        // has lost 600 px of height, as when the keyboard opens.
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        val display = ShadowDisplay.getDefaultDisplay()
        shadowOf(display).setHeight(display.height - 600)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /** The shown TextView of [activity] that reads [text], if any. */
    fun text(activity: Activity, text: String): TextView? {
        // isShown also needs every ancestor visible, so text in a hidden container never matches.
        fun walk(v: View): TextView? = if (!v.isShown) null else if (v is TextView && v.text.toString() == text) v
            else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) } else null
        return walk(activity.window.decorView)
    }

    fun shows(activity: Activity, text: String) = text(activity, text) != null

    /** The view with [id] that holds the TextView reading [text], e.g. the row of a list. */
    fun row(activity: Activity, text: String, id: Int): View {
        var v: View = text(activity, text) ?: error("not shown: $text")
        // Climbs from the text to the ancestor with the id; if there is none, the cast fails at
        // the window root.
        while (v.id != id) v = v.parent as View
        return v
    }

    /** Scrolls [list] item by item until a row reading [text] is shown, as the user scrolls down to it. */
    fun scrollTo(list: RecyclerView, text: String) {
        val activity = list.context as Activity
        // Checks before each scroll step and idles after it, so the new rows lay out; the final
        // check throws if the text never shows.
        for (i in 0 until list.adapter!!.itemCount) {
            if (shows(activity, text)) return
            list.scrollToPosition(i)
            shadowOf(Looper.getMainLooper()).idle()
        }
        check(shows(activity, text)) { "no row reads $text" }
    }

    /** The text of the last toast (the app's toasts carry their own view). */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Idles past the app's 500 ms double-tap guard, then taps. */
    fun tap(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // performClick returns true only when a click listener ran, so a tap on a view without one
        // throws here.
        check(view.performClick()) { "not clickable: $view" }
        shadowOf(Looper.getMainLooper()).idle()
    }

    inline fun <reified D : Dialog> shown() = ShadowDialog.getShownDialogs().any { it is D && it.isShowing }

    inline fun <reified D : Dialog> dialog(): D =
        ShadowDialog.getShownDialogs().filterIsInstance<D>().last { it.isShowing }

    /** Hands the result [child] set back to [parent], as the system does when the child finishes. */
    fun returnResult(parent: Activity, child: Activity) {
        val sc = shadowOf(child)
        check(child.isFinishing) { "still open: $child" }
        // The child's own intent stands for the original request; the code and data are the ones
        // the child set before it finished.
        shadowOf(parent).receiveResult(child.intent, sc.resultCode, sc.resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Writes a noisy 1600 x 1200 JPEG (well over Luban's 100 KB pass-through size), as a camera would. */
    fun photo(file: File): File {
        val img = BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB)
        // Seed 7 gives the same pixels on every run, and random noise keeps the JPEG large after
        // compression.
        val random = Random(7)
        for (y in 0 until 1200) for (x in 0 until 1600) img.setRGB(x, y, random.nextInt(0xffffff))
        ImageIO.write(img, "jpg", file)
        return file
    }
}
