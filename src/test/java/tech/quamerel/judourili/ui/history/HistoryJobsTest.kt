/*
 * Checks the reading-history row on the Mine tab for both kinds of user. A fresh non-member is
 * sent to MemberActivity with member_from set to history_button. A user made a member through the
 * order and payment APIs sees, in HistoryActivity, a sentence fetched beforehand. tapHistoryRow
 * holds the shared navigation and returns MainActivity, so each test can read the activity it
 * started.
 */
package tech.quamerel.judourili.ui.history

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.add.Drive
import tech.quamerel.judourili.ui.main.MainActivity
import tech.quamerel.judourili.ui.main.TabBarItem
import tech.quamerel.judourili.ui.member.MemberActivity
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil

/** Job: reading history, a member feature reached from the Mine tab. */
@RunWith(RobolectricTestRunner::class)
class HistoryJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /**
     * A getter, so each use calls RequestUtil.getInstance() again instead of keeping one instance
     * for the test.
     */
    private val api get() = RequestUtil.getInstance()

    /** Opens the main screen's Mine tab and taps its reading-history row. */
    private fun tapHistoryRow(): MainActivity {
        val main = Drive.open<MainActivity> { JumpRouter.openMain(it, null) }
        Drive.tap(main.findViewById<TabBarItem>(R.id.main_tab_bar_item_mine).iconImageView)
        val list = main.findViewById<RecyclerView>(R.id.rv_mine)
        // The Mine list fills asynchronously; scrolling to a row before it has children would find
        // nothing.
        Drive.until { list.childCount > 0 }
        // The history row may lie below the visible area, so it is scrolled into view before the
        // tap.
        Drive.scrollTo(list, main.getString(R.string.view_history))
        Drive.tap(Drive.row(main, main.getString(R.string.view_history), R.id.cl_mine_item_content))
        return main
    }

    @Test
    fun nonMemberIsSentToTheMemberPage() {
        Drive.newUser()
        val intent = shadowOf(tapHistoryRow()).nextStartedActivity
        assertEquals(MemberActivity::class.java.name, intent.component?.className)
        assertEquals("history_button", intent.getStringExtra("member_from"))
    }

    @Test
    fun memberSeesTheSentencesTheyRead() {
        Drive.newUser()
        // Membership bought as the member page does, the payment confirmed by the server's test-only hook.
        val order = api.messageApi.createOrder("member_product", 1, "history_button").blockingFirst().orderNumber!!
        TestBackend.server.markOrderPaid(order)
        // Saving the user returned by checkPayment makes the session a member before the Mine tab
        // is opened.
        UserSessionUtil.saveUser(api.messageApi.checkPayment(order, "wxpay").blockingFirst())
        // Fetching this sentence as the member is what the test relies on to put it into the
        // history page checked below.
        api.tagApi.getSentence("st-0002", "st-0002").blockingFirst()

        val history = Drive.start<HistoryActivity>(shadowOf(tapHistoryRow()).nextStartedActivity)
        Drive.until { Drive.shows(history, "海内存知己，天涯若比邻。") }
    }
}
