/*
 * Drives the archive list screens and the detail pages they open, against the shared test backend.
 * Each list test goes through pick, which opens a list via a JumpRouter call, taps the chosen
 * title and returns the activity that starts next. Then shows waits until that page's rv_detail
 * list holds the expected texts. The status test opens its detail page directly and follows the
 * author link.
 */
package tech.quamerel.judourili.ui.detail

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.ui.openScreen
import tech.quamerel.judourili.ui.sentence.await
import tech.quamerel.judourili.ui.sentence.lists
import tech.quamerel.judourili.ui.sentence.row
import tech.quamerel.judourili.ui.sentence.rows
import tech.quamerel.judourili.ui.startNext
import tech.quamerel.judourili.ui.tapText
import tech.quamerel.judourili.util.JumpRouter

/** Reading jobs: the archive lists and the detail pages built on DetailBaseActivity. */
@RunWith(RobolectricTestRunner::class)
class DetailPagesJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /** Opens the list, waits for [title] in it and taps it; returns the detail page it opens. */
    private fun pick(route: (Activity) -> Unit, title: String, vararg alsoListed: String): Activity {
        val list = openScreen(route)
        // single() fails the test unless the list screen holds exactly one RecyclerView.
        val rv = lists(list.window.decorView).single()
        // Rows load asynchronously, so the tapped title is awaited; the other titles are then
        // checked once, without waiting.
        await { rows(rv).contains(title) }
        assertTrue(rows(rv).containsAll(alsoListed.toList()))
        tapText(row(rv, title), title)
        return startNext(list)
    }

    /**
     * Polls rather than asserting once, since detail rows arrive after the page starts; the texts
     * may appear in any order.
     */
    private fun shows(detail: Activity, vararg texts: String) {
        val rv = detail.findViewById<RecyclerView>(R.id.rv_detail)
        await { rows(rv).containsAll(texts.toList()) }
    }

    @Test
    fun poemListOpensAPoem() {
        val poem = pick({ JumpRouter.openPoemList(it) }, "静夜思", "登鹳雀楼", "春晓")
        shows(poem, "静夜思", "唐・李白", "床前明月光，\n疑是地上霜。\n举头望明月，\n低头思故乡。")
    }

    @Test
    fun postListOpensAPost() {
        val post = pick({ JumpRouter.openPostList(it) }, "摘抄的意义", "慢读一首诗", "雨天书单")
        shows(post, "摘抄的意义", "文章 / 晚风", "摘抄是一种对话。当时觉得好的句子，过几年再看，常常读出别的意思。")
    }

    @Test
    fun subjectListOpensASubjectWithItsComments() {
        val subject = pick({ JumpRouter.openSubjectList(it) }, "你最喜欢的一句诗", "写给十年后的自己")
        shows(subject, "说说那句一直记得的诗，和它背后的故事。", "晚风", "“欲穷千里目”是小时候背的第一句。")
    }

    @Test
    fun buzzwordListOpensABuzzword() {
        val word = pick({ JumpRouter.openBuzzwordList(it) }, "内卷", "躺平", "破防")
        shows(word, "nèi", "内", "juǎn", "卷", "原指一种社会或文化模式发展到一定阶段后停滞不前，现多指非理性的内部竞争。")
    }

    @Test
    fun statusDetailShowsStatusCommentsAndItsAuthor() {
        val status = openScreen { JumpRouter.openStatusDetail(it, "2") }
        shows(status, "山月", "楼下的桂花开了，整条街都是香的。", "桂花真好闻。")
        val rv = status.findViewById<RecyclerView>(R.id.rv_detail)
        // Tapping the author name inside the status row must start a screen whose uid extra is
        // 1003, the author the test expects for status 2.
        tapText(row(rv, "楼下的桂花开了，整条街都是香的。"), "山月")
        assertEquals("1003", shadowOf(status).nextStartedActivity.getStringExtra("uid"))
    }
}
