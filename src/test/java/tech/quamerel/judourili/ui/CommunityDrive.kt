package tech.quamerel.judourili.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.util.UserSessionUtil

/** Logs the seed user in through the app's own login call and keeps the session as the login screen does. */
fun loginSeedUser() {
    TestBackend.server
    UserSessionUtil.saveUser(RequestUtil.getInstance().accountApi.loginWithPassword("13800000001", "abc12345").blockingFirst())
}

/** Starts, as the app does, the screen that [route] opens from a plain activity. */
fun openScreen(route: (Activity) -> Unit): Activity {
    TestBackend.server
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    route(host)
    return startNext(host)
}

/** Starts the activity that [from] asked for last. */
fun startNext(from: Activity): Activity {
    val intent = shadowOf(from).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}

/** The texts of the visible text views under [v], in layout order. */
fun shownTexts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
    else -> emptyList()
}

fun shownTexts(a: Activity): List<String> = shownTexts(a.window.decorView)
