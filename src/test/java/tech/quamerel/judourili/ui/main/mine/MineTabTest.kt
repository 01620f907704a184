package tech.quamerel.judourili.ui.main.mine

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.add.Drive
import tech.quamerel.judourili.ui.main.MainActivity
import tech.quamerel.judourili.ui.main.TabBarItem
import tech.quamerel.judourili.ui.mine.MyWorksActivity
import tech.quamerel.judourili.util.JumpRouter

/** Job I1: the Mine tab of the main screen. */
@RunWith(RobolectricTestRunner::class)
class MineTabTest {

    @Test
    fun mineTabShowsTheUserAndOpensTheirWorks() {
        val user = Drive.login()
        val main = Drive.open<MainActivity> { JumpRouter.openMain(it, null) }
        Drive.tap(main.findViewById<TabBarItem>(R.id.main_tab_bar_item_mine).iconImageView)
        val list = main.findViewById<RecyclerView>(R.id.rv_mine)
        Drive.until { list.childCount > 0 }
        val header = list.getChildAt(0)
        assertEquals(user.nickname, header.findViewById<TextView>(R.id.tv_mine_header_nickname).text.toString())

        Drive.tap(header.findViewById(R.id.cl_mine_header_works_container))
        assertEquals(MyWorksActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
