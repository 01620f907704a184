/*
 * Exercises the Find tab, the Update tab's square, follow and diary pages, and the publish menu,
 * against the test backend. Each test starts MainActivity through startMain on a chosen tab. It
 * locates a page's root view by fragment type with page, and polls the shown texts with waitUntil
 * until server data appears. Some tests also query the server directly through RequestUtil, either
 * to read the expected content or to confirm that a tap changed server state.
 */
package tech.quamerel.judourili.ui.main

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.flyco.tablayout.SlidingTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.add.StatusAddActivity
import tech.quamerel.judourili.ui.auth.LoginActivity
import tech.quamerel.judourili.ui.diary.DiaryDetailActivity
import tech.quamerel.judourili.ui.dialogRoot
import tech.quamerel.judourili.ui.findText
import tech.quamerel.judourili.ui.frames
import tech.quamerel.judourili.ui.loginSeedUser
import tech.quamerel.judourili.ui.main.update.UpdateDiaryFragment
import tech.quamerel.judourili.ui.main.update.UpdateFollowFragment
import tech.quamerel.judourili.ui.main.update.UpdateSquareFragment
import tech.quamerel.judourili.ui.rowOf
import tech.quamerel.judourili.ui.sentence.SentenceDetailActivity
import tech.quamerel.judourili.ui.shownTexts
import tech.quamerel.judourili.ui.startNext
import tech.quamerel.judourili.ui.tap
import tech.quamerel.judourili.ui.tapText
import tech.quamerel.judourili.ui.toastText
import tech.quamerel.judourili.ui.waitUntil
import tech.quamerel.judourili.util.UserSessionUtil
import java.time.LocalDate

/** The Find tab and the Update tab's three pages (square, follow, diary) with their publish menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityFeedJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /**
     * Set by startMain; every test must call it before using page or showUpdatePage.
     */
    private lateinit var main: MainActivity

    private fun startMain(tab: Int) {
        // The property is read before MainActivity is built and its value is discarded, so
        // whatever its getter does happens first.
        TestBackend.server
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The tests here use tab index 1 for Find and 2 for Update.
        tap(main.findViewById<TabBar>(R.id.main_custom_tab_bar).getItem(tab).iconImageView)
        // Runs after the tap so the tab switch has been processed before tests look up the page's
        // fragment.
        frames(main)
    }

    /**
     * Takes the first attached fragment of type F; first() throws if none is attached, and
     * requireView throws if it has no view yet.
     */
    private inline fun <reified F : Fragment> page(): View = main.supportFragmentManager.fragments.filterIsInstance<F>().first().requireView()

    private fun showUpdatePage(index: Int) {
        // The SlidingTabLayout's first child holds the tab views, so child index is the tab for
        // page index (0 square, 1 follow, 2 diary).
        tap((main.findViewById<SlidingTabLayout>(R.id.tl_update).getChildAt(0) as ViewGroup).getChildAt(index))
        frames(main)
    }

    /**
     * Asks the server, not the UI, whether the status is favoured, passing the id as both
     * arguments of getStatus; callers compare with == true or == false.
     */
    private fun favouredOnServer(id: String) = RequestUtil.getInstance().profileApi.getStatus(id, id).blockingFirst().isFavourite

    @Test
    fun findTabShowsTheDaysCardsAndOpensOne() {
        startMain(1)
        // Expected texts come from the same listFinds call for today's date, so the day's cards
        // are not hard-coded; at least one sentence card and one poem card must exist or first
        // throws.
        val cards = RequestUtil.getInstance().topicApi.listFinds(LocalDate.now().toString()).blockingFirst()
        val sentence = cards.first { it.cardableType == "sentence" }.metadata!!.content!!
        val poem = cards.first { it.cardableType == "poem" }.metadata!!.summary!!
        // rv_find may not exist yet, so the null-safe lookup ending in == true keeps polling until
        // the list exists and shows the sentence.
        waitUntil { main.findViewById<View>(R.id.rv_find)?.let { shownTexts(it).contains(sentence) } == true }
        assertTrue(shownTexts(main.findViewById<View>(R.id.rv_find)).contains(poem))

        tapText(main.findViewById(R.id.rv_find), sentence)
        assertEquals(SentenceDetailActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun squareListsStatusesNewestFirstAndSortsByLatestComment() {
        loginSeedUser()
        startMain(2)
        waitUntil { shownTexts(page<UpdateSquareFragment>()).contains("今天读完了一本诗集，心里很安静。") }
        val shown = shownTexts(page<UpdateSquareFragment>())
        // Newest first: the rain status must sit above the poetry-collection status; the whole
        // shown list is the failure message.
        assertTrue(shown.toString(), shown.indexOf("下雨了，适合抄一首诗。") < shown.indexOf("今天读完了一本诗集，心里很安静。"))

        tapText(page<UpdateSquareFragment>(), "最新评论")
        // After switching to latest-comment order, the osmanthus status must appear while the rain
        // status drops out of the shown rows.
        waitUntil { shownTexts(page<UpdateSquareFragment>()).let { it.contains("楼下的桂花开了，整条街都是香的。") && !it.contains("下雨了，适合抄一首诗。") } }
    }

    @Test
    fun favouritingAStatusInTheSquareTogglesItOnTheServer() {
        loginSeedUser()
        startMain(2)
        waitUntil { shownTexts(page<UpdateSquareFragment>()).contains("有人一起早起读书吗？") }
        // The like control is the first child of the row's handle bar; this same view reference is
        // tapped twice below, so it must stay bound to this row.
        val like = rowOf(page<UpdateSquareFragment>(), "有人一起早起读书吗？").findViewById<ViewGroup>(R.id.view_status_handle).getChildAt(0)
        tap(like)
        // The test treats status id 3 as this row; polling ends once the server reports it
        // favoured.
        waitUntil { favouredOnServer("3") == true }
        // The row is expected to show a count of 2 after the like.
        assertTrue(shownTexts(rowOf(page<UpdateSquareFragment>(), "有人一起早起读书吗？")).contains("2"))

        // The second tap on the same control must undo the favourite on the server.
        tap(like)
        waitUntil { favouredOnServer("3") == false }
    }

    @Test
    fun reportingAStatusSendsTheChosenReason() {
        loginSeedUser()
        startMain(2)
        waitUntil { shownTexts(page<UpdateSquareFragment>()).contains("今天读完了一本诗集，心里很安静。") }
        // The report goes through two dialogs: the more menu offers the report item, then the list
        // of reasons loads; success is read from the toast text.
        tap(rowOf(page<UpdateSquareFragment>(), "今天读完了一本诗集，心里很安静。").findViewById(R.id.iv_status_more))
        tapText(dialogRoot(), "举报")
        waitUntil { findText(dialogRoot(), "垃圾广告") != null }
        tapText(dialogRoot(), "垃圾广告")
        waitUntil { toastText() == "举报已提交，我们会尽快处理" }
    }

    @Test
    fun followPageShowsWhatFollowedPeopleDid() {
        loginSeedUser()
        startMain(2)
        showUpdatePage(1)
        waitUntil { shownTexts(page<UpdateFollowFragment>()).contains("慢一点也没关系，花总会开的。") }
        assertTrue(shownTexts(page<UpdateFollowFragment>()).containsAll(listOf("晚风", "下雨了，适合抄一首诗。", "床前明月光，疑是地上霜。")))
    }

    @Test
    fun diaryPageListsPublicDiariesAndOpensOne() {
        loginSeedUser()
        startMain(2)
        showUpdatePage(2)
        waitUntil { shownTexts(page<UpdateDiaryFragment>()).contains("今天做了一件勇敢的小事。") }
        // The private-visibility label must be absent, so private diaries are not listed on this
        // page.
        assertFalse(shownTexts(page<UpdateDiaryFragment>()).contains("仅自己可见"))

        tapText(page<UpdateDiaryFragment>(), "今天做了一件勇敢的小事。")
        // startNext returns the activity that main started from the tap.
        val diary = startNext(main)
        assertTrue(diary is DiaryDetailActivity)
        waitUntil { shownTexts(diary).contains("晚风") }
        assertTrue(shownTexts(diary).contains("今天做了一件勇敢的小事。"))
    }

    @Test
    fun publishMenuOpensTheStatusEditorAndAsksGuestsToLogIn() {
        // Clearing the session first makes the add button meet a guest and route to LoginActivity;
        // after loginSeedUser, the same button opens the menu instead.
        UserSessionUtil.clearUserData()
        startMain(2)
        tap(main.findViewById(R.id.view_action_bar_add))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        loginSeedUser()
        tap(main.findViewById(R.id.view_action_bar_add))
        // Empty texts are filtered out because the dialog also holds views without text; the three
        // entries must appear in this order.
        assertEquals(listOf("句子", "动态", "日记"), shownTexts(dialogRoot()).filter { it.isNotEmpty() })
        tapText(dialogRoot(), "动态")
        assertEquals(StatusAddActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
