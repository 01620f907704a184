/*
 * Exercises collecting sentences and comments, browsing collections, and creating and editing
 * collections. Screens are opened through JumpRouter and driven with shared helpers from the ui
 * package. Each test logs in the seeded user, waits for seeded text to show, acts, and then checks
 * server state through RequestUtil's APIs. The tests therefore rely on seeded data such as
 * sentence st-0016, comment 1 and collection 1 named 默认收藏夹. Every test runs on a 400dp by 1600dp
 * screen with native graphics.
 */
package tech.quamerel.judourili.ui.collection

import android.view.View
import android.view.ViewGroup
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
import tech.quamerel.judourili.ui.frames
import tech.quamerel.judourili.ui.loginSeedUser
import tech.quamerel.judourili.ui.openScreen
import tech.quamerel.judourili.ui.press
import tech.quamerel.judourili.ui.rowOf
import tech.quamerel.judourili.ui.shownTexts
import tech.quamerel.judourili.ui.startNext
import tech.quamerel.judourili.ui.tap
import tech.quamerel.judourili.ui.tapText
import tech.quamerel.judourili.ui.waitUntil
import tech.quamerel.judourili.util.JumpRouter

/** Collecting items, browsing my collections, creating a collection. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityCollectionJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /**
     * A getter, so each use fetches RequestUtil.getInstance() anew.
     */
    private val api get() = RequestUtil.getInstance()

    /**
     * Comparing with true treats a null isCollected as not collected.
     */
    private fun collected(id: String, category: String) = api.pushApi.getCollectionStatus(id, category).blockingFirst().isCollected == true

    @Test
    fun collectingASentenceFromAUsersListPutsItInMyDefaultCollection() {
        loginSeedUser()
        val page = openScreen { JumpRouter.openUserDetail(it, "1002") }
        waitUntil { shownTexts(page).contains("下雨了，适合抄一首诗。") }
        val tabs = page.findViewById<View>(R.id.view_user_detail_tab)
        // Pressing the middle of the tab bar switches the user's list to the tab holding the
        // sentence waited for below.
        press(tabs, tabs.width / 2f)
        frames(page)
        waitUntil { shownTexts(page).contains("今天的风很温柔，适合慢慢走回家。") }

        // Index 2 is the third child of the row's handle bar, the control that collects the
        // sentence.
        tap(rowOf(page.window.decorView, "今天的风很温柔，适合慢慢走回家。").findViewById<ViewGroup>(R.id.view_sentence_handle).getChildAt(2))
        waitUntil { shownTexts(dialogRoot()).contains("已收藏到：默认收藏夹") }
        assertTrue(collected("st-0016", "sentence"))
    }

    @Test
    fun collectingAFirstCommentCreatesACollectionForIt() {
        loginSeedUser()
        val thread = openScreen { JumpRouter.openCommentDetail(it, "1") }
        waitUntil { shownTexts(thread).contains("每次读都会想家。") }
        tapText(thread, "每次读都会想家。")
        // Collecting comment 1, which is not yet in any collection, brings up a create form in the
        // dialog. The wait holds until its input exists.
        tapText(dialogRoot(), "收藏")
        waitUntil { dialogRoot().findViewById<View>(R.id.et_add_content) != null }

        dialogRoot().findViewById<EditText>(R.id.et_add_content).setText("好评论")
        tap(dialogRoot().findViewById(R.id.tv_collection_create_confirm))
        waitUntil { collected("1", "comment") }
        // The new collection must be listed for comment 1 as already holding it.
        assertTrue(api.paymentApi.listCollections("comment", "1", 1).blockingFirst().data!!.any { it.name == "好评论" && it.isCollected == true })
    }

    @Test
    fun myCollectionsListOpensACollectionWithItsSentences() {
        loginSeedUser()
        val list = openScreen { JumpRouter.openCollectionList(it) }
        waitUntil { shownTexts(list).contains("默认收藏夹") }
        tap(rowOf(list.window.decorView, "默认收藏夹").findViewById(R.id.iv_collection_cover))
        val detail = startNext(list)
        waitUntil { shownTexts(detail).containsAll(listOf("人生如逆旅，我亦是行人。", "行到水穷处，坐看云起时。")) }
    }

    @Test
    fun creatingACollectionStoresItAndPutsItAtTheTopOfTheList() {
        loginSeedUser()
        val list = openScreen { JumpRouter.openCollectionList(it) }
        waitUntil { shownTexts(list).contains("默认收藏夹") }
        tap(list.findViewById(R.id.view_action_bar_add))
        val add = startNext(list)
        add.findViewById<EditText>(R.id.et_add_name).setText("旅途")
        add.findViewById<EditText>(R.id.et_add_desc).setText("路上读到的句子")
        tap(add.findViewById(R.id.view_action_bar_done))
        waitUntil { add.isFinishing }
        assertTrue(api.paymentApi.listCollections("sentence", null, 1).blockingFirst().data!!.any { it.name == "旅途" && it.description == "路上读到的句子" })

        // The add screen was started by the test, so its result is handed to the list by hand.
        shadowOf(list).receiveResult(add.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        frames(list)
        // The first of the two names shown must be 旅途, which puts the new collection above the
        // default one.
        assertEquals("旅途", shownTexts(list).first { it == "旅途" || it == "默认收藏夹" })
        // A new collection's row reports zero sentences.
        assertTrue(shownTexts(rowOf(list.window.decorView, "旅途")).contains("句子 · 0"))
    }

    @Test
    fun editingACollectionFromItsPageUpdatesIt() {
        loginSeedUser()
        val list = openScreen { JumpRouter.openCollectionList(it) }
        waitUntil { shownTexts(list).contains("默认收藏夹") }
        tap(rowOf(list.window.decorView, "默认收藏夹").findViewById(R.id.iv_collection_cover))
        val detail = startNext(list)
        tap(detail.findViewById(R.id.view_action_bar_more))
        tapText(dialogRoot(), "编辑")
        val edit = startNext(detail)
        assertEquals("默认收藏夹", edit.findViewById<EditText>(R.id.et_add_name).text.toString())
        edit.findViewById<EditText>(R.id.et_add_desc).setText("常读的句子")
        tap(edit.findViewById(R.id.view_action_bar_done))
        waitUntil { edit.isFinishing }
        // Collection id 1 is the seeded default collection whose description was just edited.
        assertEquals("常读的句子", api.paymentApi.listCollections("sentence", null, 1).blockingFirst().data!!.first { it.id == 1L }.description)

        shadowOf(detail).receiveResult(edit.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        // The detail screen sets result code 100 after receiving the edit's result.
        assertEquals(100, shadowOf(detail).resultCode)
        frames(detail)
        // Matches a count line such as "2 句子".
        assertTrue(shownTexts(detail).any { it.matches(Regex("\\d+ 句子")) })
    }
}
