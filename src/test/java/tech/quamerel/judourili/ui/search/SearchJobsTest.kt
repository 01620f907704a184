/*
 * Types a query into the search screen and checks that each results tab holds only matching
 * content. The sentence tab is read directly. The poem tab is reached by tapping its title and
 * waiting while frames advance.
 */
package tech.quamerel.judourili.ui.search

import android.widget.EditText
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.ui.frames
import tech.quamerel.judourili.ui.openScreen
import tech.quamerel.judourili.ui.sentence.await
import tech.quamerel.judourili.ui.sentence.lists
import tech.quamerel.judourili.ui.sentence.rows
import tech.quamerel.judourili.ui.tapText
import tech.quamerel.judourili.util.JumpRouter

/** Reading job: search every kind of content. */
@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    @Test
    fun searchFindsSentencesThenPoems() {
        val screen = openScreen { JumpRouter.openSearch(it, -1) }
        val pager = screen.findViewById<CustomViewPager>(R.id.vp_search)
        screen.findViewById<EditText>(R.id.et_search_view).setText("明月")
        // The first RecyclerView found under the pager is taken to be the sentence results.
        await { rows(lists(pager).first()).contains("床前明月光，疑是地上霜。") }
        assertFalse(rows(lists(pager).first()).contains("海内存知己，天涯若比邻。"))

        tapText(screen, "诗词")
        // `frames` is called inside each poll so the page switch keeps running. Every list is
        // searched because which list holds the poems is not fixed by position.
        await { frames(screen, 16); lists(pager).any { rows(it).contains("静夜思") } }
        assertFalse(lists(pager).any { rows(it).contains("登鹳雀楼") })
    }
}
