/*
 * Checks the Mine tab after a login: its header shows the logged-in user's nickname, and the works
 * area opens MyWorksActivity. A second test logs out through SettingActivity, reached from the
 * tab's settings icon, and expects the header to show the logged-out title. Both tests open
 * MainActivity with Drive and tap the Mine tab icon. They wait for rv_mine to get children before
 * touching it.
 */
package tech.quamerel.judourili.ui.main.mine

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.ui.add.Drive
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.main.MainActivity
import tech.quamerel.judourili.ui.main.TabBarItem
import tech.quamerel.judourili.ui.mine.MyWorksActivity
import tech.quamerel.judourili.ui.setting.SettingActivity
import tech.quamerel.judourili.util.JumpRouter

/** Job: the Mine tab of the main screen; it follows a logout. */
@RunWith(RobolectricTestRunner::class)
class MineTabTest {

    @get:Rule
    val settled = TestBackend.settled

    @Test
    fun mineTabShowsTheUserAndOpensTheirWorks() {
        val user = Drive.login()
        val main = Drive.open<MainActivity> { JumpRouter.openMain(it, null) }
        Drive.tap(main.findViewById<TabBarItem>(R.id.main_tab_bar_item_mine).iconImageView)
        val list = main.findViewById<RecyclerView>(R.id.rv_mine)
        // The header is child 0 only once the list has laid out; waiting on childCount avoids
        // reading an empty list.
        Drive.until { list.childCount > 0 }
        val header = list.getChildAt(0)
        // Compared with the nickname of the user that Drive.login returned.
        assertEquals(user.nickname, header.findViewById<TextView>(R.id.tv_mine_header_nickname).text.toString())

        Drive.tap(header.findViewById(R.id.cl_mine_header_works_container))
        assertEquals(MyWorksActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    /** Logging out in Settings, opened from Mine, leaves Mine with the logged-out header. */
    @Test
    fun loggingOutFromMineSettingsShowsTheLoggedOutHeader() {
        Drive.login()
        val main = Drive.open<MainActivity> { JumpRouter.openMain(it, null) }
        Drive.tap(main.findViewById<TabBarItem>(R.id.main_tab_bar_item_mine).iconImageView)
        val list = main.findViewById<RecyclerView>(R.id.rv_mine)
        Drive.until { list.childCount > 0 }
        Drive.tap(main.findViewById(R.id.iv_mine_setting))
        // Settings is started from the intent Main recorded, so the test drives the screen the
        // icon tap asked for.
        val settings = Drive.start<SettingActivity>(shadowOf(main).nextStartedActivity)
        // The logout row may be off screen, so it is scrolled into view before Drive.row looks it
        // up.
        Drive.scrollTo(settings.findViewById(R.id.rv_setting), settings.getString(R.string.logout))
        Drive.tap(Drive.row(settings, settings.getString(R.string.logout), R.id.cl_setting_footer_content))
        // The logout is carried out through the confirm button of the AlertViewDialog that the row
        // opens.
        Drive.tap(Drive.dialog<AlertViewDialog>().findViewById(R.id.tv_alert_view_confirm))
        // Settings finishing is taken as the sign that the logout is done.
        Drive.until { settings.isFinishing }
        // The list read here is the one captured before Settings opened, so Mine must refresh its
        // header in place.
        val nickname = list.getChildAt(0).findViewById<TextView>(R.id.tv_mine_header_nickname)
        assertEquals(main.getString(R.string.mine_header_title), nickname.text.toString())
    }
}
