/*
 * Top-level helpers for UI tests: log in, open a screen through a plain host activity, and drive
 * it with taps, presses and frame-by-frame drawing. They look up views by their visible text.
 * Every wait advances the main looper's fake clock, so delayed posts, animations and the app's tap
 * guards run as time passes.
 */
package tech.quamerel.judourili.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.util.UserSessionUtil
import java.time.Duration

/** Logs the seed user in through the app's own login call and keeps the session as the login screen does. */
fun loginSeedUser() {
    // Makes sure judou.api.base is set before RequestUtil is first used.
    TestBackend.server
    UserSessionUtil.saveUser(RequestUtil.getInstance().accountApi.loginWithPassword("13800000001", "abc12345").blockingFirst())
}

/** Lets time pass (the main looper's clock too) until [done] holds: the app's requests answer on other threads. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    val until = System.currentTimeMillis() + seconds * 1000L
    while (!done() && System.currentTimeMillis() < until) {
        // idleFor moves the main clock 20 ms on each poll, so delayed main-thread work also runs;
        // plain idle() would run only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
    assertTrue("timed out waiting", done())
}

/** Starts, as the app does, the screen that [route] opens from a plain activity. */
fun openScreen(route: (Activity) -> Unit): Activity {
    TestBackend.server
    // A bare platform Activity is the caller, so route's JumpRouter call starts the target screen
    // from it.
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    route(host)
    return startNext(host)
}

/** Starts the activity that [from] asked for last. */
fun startNext(from: Activity): Activity {
    // Takes the last started intent off the queue; component!! throws if the intent carries no
    // component.
    val intent = shadowOf(from).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}

/** Lets [ms] of frames pass, drawing the window each frame as the display would (scrolls and pagers settle). */
fun frames(a: Activity, ms: Long = 1000) {
    val root = a.window.decorView
    // maxOf(1, …) keeps the bitmap at least 1 x 1, because createBitmap rejects a zero width or
    // height before layout.
    val canvas = Canvas(Bitmap.createBitmap(maxOf(1, root.width), maxOf(1, root.height), Bitmap.Config.ARGB_8888))
    // One draw every 16 ms: the default 1000 ms gives 62 frames and advances the clock 992 ms.
    repeat((ms / 16).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        root.draw(canvas)
    }
}

/** A tap as a user makes it: some time after the last one, on the view or its nearest clickable parent; then a moment passes. */
fun tap(v: View) {
    // The 600 ms gap before the tap puts it past a 500 ms double-tap guard.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    var target: View = v
    // Climbs to the nearest ancestor with a click listener; if none has one, the root view gets
    // the click.
    while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
    target.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}

/** A finger pressed and lifted at [x] across the middle of [v] (for views that read touches, not clicks). */
fun press(v: View, x: Float) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        // Both events use time 0 and y at half the view's height; only ACTION_DOWN and ACTION_UP
        // are sent, with no move in between.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.height / 2f, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}

/** Taps the visible text [text] under [root]. */
fun tapText(root: View, text: String) = tap(findText(root, text) ?: error("no \"$text\" in ${shownTexts(root)}"))

fun tapText(a: Activity, text: String) = tapText(a.window.decorView, text)

/**
 * Returns the first exact text match in depth-first order; subtrees that are not VISIBLE are
 * skipped.
 */
fun findText(v: View, text: String): View? = when {
    v.visibility != View.VISIBLE -> null
    v is TextView && v.text.toString() == text -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
    else -> null
}

/** The list row (the child of a RecyclerView) showing [text] under [root]. */
fun rowOf(root: View, text: String): View {
    var v: View = findText(root, text) ?: error("no \"$text\" in ${shownTexts(root)}")
    // Climbs until the parent is a RecyclerView; if there is none, the climb ends with a failed
    // cast at the window root.
    while (v.parent !is androidx.recyclerview.widget.RecyclerView) v = v.parent as View
    return v
}

/** The text of the last toast (the app's toasts carry their text in a view of their own). */
fun toastText(): String? = ShadowToast.getLatestToast()?.let { t -> t.view?.let { shownTexts(it).joinToString("") } ?: ShadowToast.getTextOfLatestToast() }

/** The window of the dialog shown last. */
fun dialogRoot(): View = ShadowDialog.getLatestDialog().window!!.decorView

/** The texts of the visible text views under [v], in layout order. */
fun shownTexts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
    else -> emptyList()
}

fun shownTexts(a: Activity): List<String> = shownTexts(a.window.decorView)
