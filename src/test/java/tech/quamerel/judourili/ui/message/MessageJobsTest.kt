/*
 * Opens a new user's main screen, goes to the Mine tab and its message icon, then into the
 * announcement category, and checks that the welcome announcement is listed and that the server's
 * unread announcement count drops to zero. The count is first asserted above zero, so the final
 * wait shows that opening the category is what marked it read.
 */
package tech.quamerel.judourili.ui.message

import org.junit.Assert.assertTrue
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
import tech.quamerel.judourili.util.JumpRouter

/** Job: reading my messages, from the Mine tab's message icon. */
@RunWith(RobolectricTestRunner::class)
class MessageJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    @Test
    fun announcementsAreListedAndMarkedRead() {
        Drive.newUser()
        val unread = RequestUtil.getInstance().bannerApi
        // The `!!` makes the test fail with a NullPointerException if the server omits the
        // `inform` count.
        assertTrue(unread.getUnreadCount().blockingFirst().inform!! > 0)
        val main = Drive.open<MainActivity> { JumpRouter.openMain(it, null) }
        Drive.tap(main.findViewById<TabBarItem>(R.id.main_tab_bar_item_mine).iconImageView)
        Drive.tap(main.findViewById(R.id.iv_mine_message))
        // `nextStartedActivity` removes the intent it returns from the queue, so each started
        // screen can be taken only once.
        val messages = Drive.start<MessageActivity>(shadowOf(main).nextStartedActivity)
        Drive.tap(messages.findViewById(R.id.tv_message_announcement))

        val category = Drive.start<MessageCateActivity>(shadowOf(messages).nextStartedActivity)
        Drive.until { Drive.shows(category, "欢迎来到这里，每天读一句好句子。") }
        // This polls the server repeatedly because marking the announcements read can complete
        // after the list is already shown.
        Drive.until { unread.getUnreadCount().blockingFirst().inform == 0 }
    }
}
