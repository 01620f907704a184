package tech.quamerel.judourili.ui.sentence

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.util.JumpRouter
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReadingJobsTest {

    @Test
    fun sentenceDetailShowsSentenceAndComments() {
        TestBackend.server.verbose = true
        val screen = open { JumpRouter.openSentenceDetail(it, "st-0001") }
        val rv = screen.findViewById<RecyclerView>(R.id.rv_detail)
        try { TestBackend.waitFor(5) { rows(rv).contains("每次读都会想家。") } } finally { println(texts(screen)); println(rows(rv)) }
    }
}

/** Starts, as the app does, the screen that [route] opens from a plain activity. */
fun open(route: (Activity) -> Unit): Activity {
    TestBackend.server
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    route(host)
    val intent = shadowOf(host).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}

/** The texts on screen, after the frame that lays out what changed. */
fun texts(a: Activity): List<String> {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    return texts(a.window.decorView)
}

fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The texts of every row of a list, each row bound as the list binds it when scrolled to. */
@Suppress("UNCHECKED_CAST")
fun rows(rv: RecyclerView): List<String> {
    val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return (0 until a.itemCount).flatMap { i -> a.createViewHolder(rv, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView.let(::texts) }
}
