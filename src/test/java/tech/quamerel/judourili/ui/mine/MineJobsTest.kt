/*
 * Runs the Mine screens against the test backend. Each test first creates a new user and sets up
 * that user's data through the app's own APIs. Only then does it open the screen with JumpRouter,
 * so the first load already holds the created works, favourites or follows. Each test then waits
 * until the expected text is shown.
 */
package tech.quamerel.judourili.ui.mine

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.add.Drive
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.util.JumpRouter

/** Jobs: my works, my favourites, searching them, whom I follow. */
@RunWith(RobolectricTestRunner::class)
class MineJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /**
     * This is a getter rather than a stored value, so each use asks `RequestUtil` for its current
     * instance.
     */
    private val api get() = RequestUtil.getInstance()

    @Test
    fun myWorksListASentenceIWroteAndDeleteIt() {
        Drive.newUser()
        // The sentence is created on the server before the screen opens, so the list must show it
        // from its first load.
        api.tagApi.createSentence("春眠不觉晓，处处闻啼鸟。", null, null, null).blockingFirst()
        val works = Drive.open<MyWorksActivity> { JumpRouter.openMyWorks(it) }
        Drive.until { Drive.shows(works, "春眠不觉晓，处处闻啼鸟。") }

        var row: View = Drive.text(works, "春眠不觉晓，处处闻啼鸟。")!!
        // Climbs from the text view to the nearest ancestor that holds the row's more button. If
        // no such ancestor exists, the cast fails once the parent is no longer a View.
        while (row.findViewById<View>(R.id.iv_sentence_more) == null) row = row.parent as View
        Drive.tap(row.findViewById(R.id.iv_sentence_more))
        // Picks the action sheet entry whose tag is the Int 4; a String tag "4" would not match.
        // The test then expects a confirm dialog.
        Drive.tap(Drive.dialog<ActionSheetDialog>().findViewById<LinearLayout>(R.id.ll_action_sheet).findViewWithTag(4))
        Drive.until { Drive.shown<AlertViewDialog>() }
        Drive.tap(Drive.dialog<AlertViewDialog>().findViewById(R.id.tv_alert_view_confirm))
        // The row disappearing only proves the screen changed. The next line checks that the
        // server's first page of works is empty too.
        Drive.until { !Drive.shows(works, "春眠不觉晓，处处闻啼鸟。") }
        assertTrue(api.paymentApi.listMyWorksSentences(1).blockingFirst().data!!.isEmpty())
    }

    @Test
    fun myFavouritesListASentenceILiked() {
        Drive.newUser()
        api.searchApi.createFavourite("st-0004", "sentence").blockingFirst()
        val favourites = Drive.open<MyFavouritesActivity> { JumpRouter.openMyFavourites(it) }
        Drive.until { Drive.shows(favourites, "采菊东篱下，悠然见南山。") }
    }

    @Test
    fun searchingMyFavouritesFindsOnlyMatches() {
        Drive.newUser()
        // Two favourites are created so that the search has both a match and a non-match to tell
        // apart.
        api.searchApi.createFavourite("st-0004", "sentence").blockingFirst()
        api.searchApi.createFavourite("st-0005", "sentence").blockingFirst()
        val favourites = Drive.open<MyFavouritesActivity> { JumpRouter.openMyFavourites(it) }
        Drive.tap(favourites.findViewById(R.id.view_action_bar_search))
        val search = Drive.start<MyFavouritesSearchActivity>(org.robolectric.Shadows.shadowOf(favourites).nextStartedActivity)
        search.findViewById<EditText>(R.id.et_search_view).setText("云起")
        Drive.until { Drive.shows(search, "行到水穷处，坐看云起时。") }
        // This check runs right after the wait, so the non-matching sentence must already be
        // absent once the match appears.
        org.junit.Assert.assertFalse(Drive.shows(search, "采菊东篱下，悠然见南山。"))
    }

    @Test
    fun myFollowsListAUserIFollow() {
        Drive.newUser()
        // Follows user 1003 through the API. The list is then expected to show that user's name.
        api.userApi.createFollow("follow", 1003, "user").blockingFirst()
        val follows = Drive.open<MyFollowsActivity> { JumpRouter.openMyFollows(it) }
        Drive.until { Drive.shows(follows, "山月") }
    }
}
