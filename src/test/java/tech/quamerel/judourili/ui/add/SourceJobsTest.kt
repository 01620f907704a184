/*
 * Drives the sentence form's author and reference pickers under Robolectric, with requests
 * answered by the server that TestBackend provides. Each test starts with search(): it logs in,
 * opens the sentence form, taps the author or reference row, starts the search screen that tap
 * fired and types a keyword. row() then polls the search list until a matching row is bound.
 * Screens are started by hand from the intent the previous one fired, and results are carried back
 * with Drive.returnResult. Each step therefore needs the earlier screen to have finished or to
 * have started its successor.
 */
package tech.quamerel.judourili.ui.add

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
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
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.util.JumpRouter
import me.gujun.android.taggroup.TagGroup

/** Jobs: picking an author or reference for a sentence, creating an author, creating a reference with a category. */
@RunWith(RobolectricTestRunner::class)
class SourceJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /**
     * Set by search() and read afterwards for the author field and as the target of
     * Drive.returnResult, so search() must run before any test touches it.
     */
    private lateinit var add: SentenceAddActivity

    /** Opens the sentence form and, from its author (0) or reference (1) row, the search screen with [keyword] typed. */
    private fun search(type: Int, keyword: String): SourceSearchActivity {
        Drive.login()
        add = Drive.open { JumpRouter.openSentenceAddFromSource(it) }
        // Type 0 taps the author row; any other value taps the reference row.
        Drive.tap(add.findViewById(if (type == 0) R.id.cl_add_author_content else R.id.cl_add_reference_content))
        // nextStartedActivity removes the intent from Robolectric's queue, so reading it a second
        // time would give the next intent or null.
        val search = Drive.start<SourceSearchActivity>(shadowOf(add).nextStartedActivity)
        Drive.keyboard(search)
        search.findViewById<EditText>(R.id.et_search_view).setText(keyword)
        return search
    }

    /** The list row whose [id] view shows [text], once the search answered. */
    private fun row(activity: Activity, id: Int, text: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.rv_source_search)
        var found: View? = null
        // Drive.until reruns the lambda until it returns true. The last match stays in found,
        // which is why the !! below holds once until returns.
        Drive.until {
            // Only rows attached to the RecyclerView are checked, so a row outside the laid-out
            // area is not found. The safe call covers rows, such as the footer, that lack the id
            // view.
            found = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(id)?.text == text }
            found != null
        }
        return found!!
    }

    @Test
    fun authorPickedInSearchFillsTheSentenceAndIsRememberedAsRecent() {
        val search = search(0, "李白")
        Drive.tap(row(search, R.id.tv_author_list_item_title, "李白").findViewById(R.id.cl_author_list_item_content))
        // Picking a row finishes the search screen. Waiting for that makes its result ready before
        // returnResult hands it to the form.
        Drive.until { search.isFinishing }
        Drive.returnResult(add, search)
        assertEquals("李白", add.findViewById<TextView>(R.id.tv_add_author).text.toString())

        // Reopening the search should list exactly one recent tag, the author just picked.
        Drive.tap(add.findViewById(R.id.cl_add_author_content))
        val again = Drive.start<SourceSearchActivity>(shadowOf(add).nextStartedActivity)
        Drive.until { again.findViewById<TagGroup>(R.id.view_search_recent_items).tags.toList() == listOf("李白") }
    }

    @Test
    fun authorCreatedFromAnEmptySearchIsPicked() {
        // nanoTime modulo 100000 gives a suffix from 0 to 99999, e.g. a clock ending in 12345
        // gives 诗人12345, so the keyword is unlikely to match an existing author.
        val name = "诗人" + System.nanoTime() % 100000
        val search = search(0, name)
        // With no match, the footer row carrying the not-found text is what opens author creation.
        Drive.tap(row(search, R.id.tv_source_search_footer, search.getString(R.string.author_not_found)))
        val create = Drive.start<AuthorAddActivity>(shadowOf(search).nextStartedActivity)
        // The create screen arrives pre-filled with the typed keyword.
        assertEquals(name, create.findViewById<EditText>(R.id.et_add_name).text.toString())
        create.findViewById<EditText>(R.id.et_add_desc).setText("新近写诗的人。")
        Drive.tap(create.findViewById(R.id.view_action_bar_done))
        Drive.until { create.isFinishing }
        // The created author goes back to the search screen. That screen then finishes with the
        // author as its own result under "data".
        Drive.returnResult(search, create)

        Drive.until { search.isFinishing }
        val picked = shadowOf(search).resultIntent.getParcelableExtra<AuthorBean>("data")!!
        assertEquals(name, picked.name)
        // Reads the author back from the server to prove the description was stored. The id is
        // passed as both arguments.
        assertEquals("新近写诗的人。", RequestUtil.getInstance().weixinSnsApi.getAuthorDetail(picked.id!!, picked.id!!).blockingFirst().description)
    }

    @Test
    fun referenceIsCreatedInTheChosenCategory() {
        val name = "影片" + System.nanoTime() % 100000
        val search = search(1, name)
        Drive.tap(row(search, R.id.tv_source_search_footer, search.getString(R.string.reference_not_found)))
        val create = Drive.start<ReferenceAddActivity>(shadowOf(search).nextStartedActivity)
        create.findViewById<EditText>(R.id.et_add_desc).setText("一部老电影。")
        Drive.tap(create.findViewById(R.id.cl_add_category_content))
        val cates = Drive.start<ReferenceCateActivity>(shadowOf(create).nextStartedActivity)
        val list = cates.findViewById<RecyclerView>(R.id.rv_reference_categories)
        // Waits until four category rows are bound. Child 1, the second row, is the one the form
        // then shows as 电影 and the server stores as type "movie".
        Drive.until { list.childCount == 4 }
        Drive.tap(list.getChildAt(1).findViewById(R.id.cl_reference_cate_container))
        Drive.returnResult(create, cates)
        assertEquals("电影", create.findViewById<TextView>(R.id.tv_add_category).text.toString())
        Drive.tap(create.findViewById(R.id.view_action_bar_done))
        Drive.until { create.isFinishing }

        val made = shadowOf(create).resultIntent.getParcelableExtra<ReferenceBean>("reference")!!
        // The test pins the result code the reference screen sets when it finishes after saving.
        assertEquals(102, shadowOf(create).resultCode)
        assertEquals("movie", RequestUtil.getInstance().uploadTokenApi.getReference(made.id!!, made.id!!).blockingFirst().type)
    }
}
