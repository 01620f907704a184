/*
 * Checks a comment thread with its replies, commenting on a sentence page, and the list of the
 * user's own comments. Tests log in the seeded user, act through the screens, and read the server
 * back through shareApi and paymentApi to confirm what was stored.
 */
package tech.quamerel.judourili.ui.comment

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.dialogRoot
import tech.quamerel.judourili.ui.loginSeedUser
import tech.quamerel.judourili.ui.openScreen
import tech.quamerel.judourili.ui.rowOf
import tech.quamerel.judourili.ui.sentence.allRows
import tech.quamerel.judourili.ui.shownTexts
import tech.quamerel.judourili.ui.tap
import tech.quamerel.judourili.ui.tapText
import tech.quamerel.judourili.ui.waitUntil
import tech.quamerel.judourili.util.JumpRouter

/** A comment thread with a reply written in it, and the list of my comments. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityCommentJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    private val api get() = RequestUtil.getInstance()

    /**
     * Returns the contents of the first page of comments under comment id, in the order the server
     * gives them. The reply test reads the last one.
     */
    private fun thread(id: String) = api.shareApi.commentsInDetail(id, "comment", null, null, 1).blockingFirst().data!!.map { it.content }

    @Test
    fun threadShowsTheCommentWithRepliesAndTakesAReply() {
        loginSeedUser()
        val screen = openScreen { JumpRouter.openCommentDetail(it, "1") }
        waitUntil { shownTexts(screen).contains("回复晚风：我也是，尤其是中秋。") }
        val shown = shownTexts(screen)
        // The comment's index must be at least 0 and below the reply's index. So the comment is
        // shown, and shown above its reply.
        assertTrue(shown.indexOf("每次读都会想家。") in 0 until shown.indexOf("回复晚风：我也是，尤其是中秋。"))

        tapText(screen, "每次读都会想家。")
        // Choosing 评论 in the comment's dialog makes the next send a reply, shown with the 回复晚风：
        // prefix.
        tapText(dialogRoot(), "评论")
        screen.findViewById<EditText>(R.id.et_comment_input).setText("月亮总让人想起远方。")
        tap(screen.findViewById(R.id.cl_comment_send))
        waitUntil { shownTexts(screen).contains("回复晚风：月亮总让人想起远方。") }
        assertEquals("月亮总让人想起远方。", thread("1").last())
    }

    /** A comment sent on a detail page shows there, under the 最新 tab. */
    @Test
    fun commentSentOnADetailPageShowsThere() {
        loginSeedUser()
        val screen = openScreen { JumpRouter.openSentenceDetail(it, "st-0006") }
        // An uncommented sentence shows both tabs and the empty-state line before the first
        // comment is sent.
        waitUntil { allRows(screen).containsAll(listOf("最热", "最新", "还没有评论，来说两句吧")) }
        screen.findViewById<EditText>(R.id.et_comment_input).setText("读到这句，想起了故乡。")
        tap(screen.findViewById(R.id.cl_comment_send))
        waitUntil { allRows(screen).contains("读到这句，想起了故乡。") }
    }

    @Test
    fun myCommentsListsMineOpensOneAndDeletesOne() {
        loginSeedUser()
        // Created through the API before the screen opens, so the list must include it alongside
        // the seeded comments.
        api.shareApi.createComment("st-0005", "sentence", "云起的时候最好看。").blockingFirst()
        val screen = openScreen { JumpRouter.openMyComments(it) }
        waitUntil { shownTexts(screen).containsAll(listOf("云起的时候最好看。", "桂花真好闻。", "东坡的豁达，一直很喜欢。")) }

        tapText(screen, "东坡的豁达，一直很喜欢。")
        // Tapping a row starts the comment detail with comment_id 3. The test reads the intent
        // without starting that screen.
        assertEquals("3", shadowOf(screen).nextStartedActivity.getStringExtra("comment_id"))

        tapText(rowOf(screen.window.decorView, "云起的时候最好看。"), "删除")
        tapText(dialogRoot(), "确定")
        waitUntil { !shownTexts(screen).contains("云起的时候最好看。") }
        // The deleted comment must also be gone from the server's list of the user's comments.
        assertTrue(api.paymentApi.listMyComments(1).blockingFirst().data!!.none { it.content == "云起的时候最好看。" })
    }
}
