/*
 * Opens reading screens through JumpRouter against the test backend and checks what their lists
 * bind and which screen a tap starts. The helpers at the end drive every test. `rowViews` binds
 * each adapter item itself, so `rows` and `row` see items that are not on screen yet. `lists`
 * finds the RecyclerViews under a view, and `await` runs the main looper 50 ms per poll. Tests
 * that need a logged-in user, a member or a follow create that state through the API before
 * opening a screen.
 */
package tech.quamerel.judourili.ui.sentence

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.errata.ErrataAddActivity
import tech.quamerel.judourili.ui.frames
import tech.quamerel.judourili.ui.openScreen
import tech.quamerel.judourili.ui.recommend.RecommendDetailActivity
import tech.quamerel.judourili.ui.screenshot.ScreenshotSwipeView
import tech.quamerel.judourili.ui.shownTexts
import tech.quamerel.judourili.ui.startNext
import tech.quamerel.judourili.ui.tag.TagDetailActivity
import tech.quamerel.judourili.ui.tap
import tech.quamerel.judourili.ui.tapText
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import java.time.Duration
import java.time.LocalDate

/** Reading jobs: sentences, their sources, and the sentence feeds. */
@RunWith(RobolectricTestRunner::class)
class ReadingJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    @Test
    fun homeCalendarPagesThroughDaysWithTheirSentences() {
        val main = openScreen { JumpRouter.openMain(it, null) }
        val home = main.findViewById<RecyclerView>(R.id.recyclerView_index_calendar)
        // Page 1 of the daily list. Index 1 is expected on the card for the day before today.
        val daily = RequestUtil.getInstance().tagApi.listAllSentences(1).blockingFirst().data!!
        await { rows(home).contains(daily[1].content) }
        // Today's card is AppStartTest's; each earlier day carries the next sentence of the daily list.
        val dayBefore = row(home, "%02d".format(LocalDate.now().minusDays(1).dayOfMonth))
        assertTrue(shownTexts(dayBefore).contains(daily[1].content))

        tapText(dayBefore, daily[1].content!!)
        // Tapping the sentence starts a screen carrying the sentence's uuid as the `uuid` extra.
        assertEquals(daily[1].uuid, shadowOf(main).nextStartedActivity.getStringExtra("uuid"))
    }

    @Test
    fun sentenceDetailShowsSentenceSourceTagsAndComments() {
        val screen = openScreen { JumpRouter.openSentenceDetail(it, "st-0001") }
        val list = screen.findViewById<RecyclerView>(R.id.rv_detail)
        await { rows(list).contains("每次读都会想家。") }
        // The sentence, its author, its tag and a comment are all expected in the one detail list.
        assertTrue(rows(list).containsAll(listOf("床前明月光，疑是地上霜。", "李白", "思念", "山月：我也是，尤其是中秋。")))

        tapText(row(list, "思念"), "思念")
        val tag = shadowOf(screen).nextStartedActivity
        assertEquals(TagDetailActivity::class.java.name, tag.component!!.className)
        // The tag id is passed as the String "2", not as a number.
        assertEquals("2", tag.getStringExtra("id"))
    }

    @Test
    fun sentenceListShowsLatestThenFeatured() {
        val screen = openScreen { JumpRouter.openSentenceList(it) }
        // Destructuring takes the first two RecyclerViews under the pager, in child order. It
        // throws if fewer than two exist.
        val (latest, featured) = lists(screen.findViewById(R.id.vp_sentence_list))
        await { rows(latest).contains("慢一点也没关系，花总会开的。") }
        assertFalse(rows(latest).contains("写给自己：别急，认真生活。"))

        tapText(screen, "精选")
        // Frames are advanced on each poll so the pager finishes moving to the second list.
        await { frames(screen, 16); rows(featured).contains("床前明月光，疑是地上霜。") }
        assertFalse(rows(featured).contains("慢一点也没关系，花总会开的。"))
    }

    @Test
    fun tagListOpensATagWithItsSentences() {
        val tags = openScreen { JumpRouter.openTagList(it) }
        await { shownTexts(tags).contains("思念") }
        tapText(tags, "思念")
        val tag = startNext(tags)
        await { shownTexts(tag).contains("蒹葭苍苍，白露为霜。所谓伊人，在水一方。") }
        // `allRows` gathers rows from every list on the screen, because the sentences may sit in a
        // list other than the first.
        val all = allRows(tag)
        assertTrue(all.containsAll(listOf("海内存知己，天涯若比邻。", "床前明月光，疑是地上霜。")))
        assertFalse(all.contains("人生如逆旅，我亦是行人。"))
    }

    @Test
    fun authorPageShowsHisSentencesAndIsFollowed() {
        // Following needs a session, so the user is logged in before the page opens.
        signIn("13800000513")
        val screen = openScreen { JumpRouter.openAuthorDetail(it, "2") }
        await { allRows(screen).contains("好雨知时节，当春乃发生。") }
        assertTrue(shownTexts(screen).containsAll(listOf("杜甫", "唐代诗人，字子美。", "+ 关注")))
        assertTrue(allRows(screen).contains("会当凌绝顶，一览众山小。"))
        assertFalse(allRows(screen).contains("床前明月光，疑是地上霜。"))

        tapText(screen, "+ 关注")
        // The follow is confirmed on the server first. Reopening the page then shows that the
        // followed state is read back from it.
        await { RequestUtil.getInstance().weixinSnsApi.getAuthorDetail(2, 2).blockingFirst().isFollowed == true }
        val again = openScreen { JumpRouter.openAuthorDetail(it, "2") }
        await { shownTexts(again).contains("已关注") }
    }

    @Test
    fun referencePageShowsBookAndItsSentences() {
        val screen = openScreen { JumpRouter.openReferenceDetail(it, "1") }
        await { allRows(screen).contains("三人行，必有我师焉。") }
        assertTrue(shownTexts(screen).containsAll(listOf("论语", "书籍", "记录孔子及其弟子言行的典籍。")))
        assertTrue(allRows(screen).containsAll(listOf("学而不思则罔，思而不学则殆。", "知者不惑，仁者不忧，勇者不惧。")))

        // The first list with any bound rows is taken as the sentence list; lists with no rows are
        // skipped.
        val sentence = lists(screen.window.decorView).first { rows(it).isNotEmpty() }
        tapText(row(sentence, "三人行，必有我师焉。"), "三人行，必有我师焉。")
        assertEquals("st-0007", shadowOf(screen).nextStartedActivity.getStringExtra("uuid"))
    }

    @Test
    fun recommendationsByDateAreForMembersAndOpenAnIssue() {
        // Without membership, the recommendation screen finishes as soon as it is set up.
        assertTrue(openScreen { JumpRouter.openRecommend(it) }.isFinishing)

        val api = RequestUtil.getInstance()
        signIn("13800000514")
        val order = api.messageApi.createOrder("member_product", 1, null).blockingFirst()
        TestBackend.server.markOrderPaid(order.orderNumber)
        // The user returned by the payment check is saved, so the session carries the membership
        // before the screen opens again.
        UserSessionUtil.saveUser(api.messageApi.checkPayment(order.orderNumber!!, "alipay").blockingFirst())
        val dates = openScreen { JumpRouter.openRecommend(it) }
        val list = dates.findViewById<RecyclerView>(R.id.rv_recommend)
        await { rows(list).contains("山水之间") }
        assertTrue(rows(list).containsAll(listOf("2024-05-01", "月色与思念", "2024-03-01", "论语三则")))

        tapText(row(list, "山水之间"), "山水之间")
        val issue = startNext(dates)
        assertEquals(RecommendDetailActivity::class.java, issue.javaClass)
        await { allRows(issue).contains("竹杖芒鞋轻胜马，谁怕？一蓑烟雨任平生。") }
        assertTrue(allRows(issue).containsAll(listOf("行到水穷处，坐看云起时。", "人生如逆旅，我亦是行人。")))
    }

    @Test
    fun screenshotFeedSwipesThroughPictureSentences() {
        val pictured = setOf("床前明月光，疑是地上霜。", "采菊东篱下，悠然见南山。", "天地有大美而不言。", "晚霞落在窗台上，像一封没拆开的信。")
        val screen = openScreen { JumpRouter.openScreenshot(it) }
        val swipe = screen.findViewById<ScreenshotSwipeView>(R.id.view_screenshot_swipe)
        await { shownTexts(swipe.currentItem).any { it in pictured } }
        // Notes which pictured sentence the current page shows, so the next wait can require a
        // different one.
        val first = shownTexts(swipe.currentItem).first { it in pictured }

        tap(screen.findViewById(R.id.cl_screenshot_random))
        // After the random button, the current page must show a pictured sentence other than the
        // first one.
        await { shownTexts(swipe.currentItem).let { t -> t.any { it in pictured } && first !in t } }
    }

    @Test
    fun aScreenshotSentenceEditedTwiceKeepsOnePage() {
        // Clearing EventBus's default instance makes the next `getDefault` build a new bus.
        // Screens from earlier tests then no longer receive these posts.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null) // no screen of an earlier test
        val screen = openScreen { JumpRouter.openScreenshot(it) }
        val swipe = screen.findViewById<ScreenshotSwipeView>(R.id.view_screenshot_swipe)
        val feed = RequestUtil.getInstance().loginApi.getFilteredSentences(831, 831, "").blockingFirst()
        await { feed.any { it.content in shownTexts(swipe.currentItem) } }
        // `shown.apply` below changes this object's content in place. The two posts therefore
        // carry the same uuid with successive texts.
        val shown = feed.first { it.content in shownTexts(swipe.currentItem) }
        // What the add screen posts after each saved edit of the sentence.
        for (edit in listOf("改过一次。", "改过两次。")) EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG,
            mapOf("uuid" to shown.uuid, "type" to "edit", "data" to Gson().toJson(shown.apply { content = edit }))))

        tap(screen.findViewById(R.id.cl_screenshot_random))
        // Waits until the current page no longer shows the edited text, that is, until the swipe
        // has moved on.
        await { "改过两次。" !in shownTexts(swipe.currentItem) }
        // One more second of looper time lets the swipe finish preparing the page behind the
        // current one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The page made ready behind it holds the sentence after, not this one again.
        val now = feed.first { it.content in shownTexts(swipe.currentItem) }.content
        assertEquals(1, shownTexts(swipe).count { it == now })
    }

    @Test
    fun contributorsOfASentenceAreListed() {
        val screen = openScreen { JumpRouter.openContributors(it, "sentence", "st-0016", null) }
        await { shownTexts(screen).contains("晚风") }
        assertTrue(shownTexts(screen).contains("今天的风很温柔，适合慢慢走回家。"))
    }

    @Test
    fun errataAreSubmittedAndListed() {
        signIn("13800000513")
        val records = openScreen { JumpRouter.openErrataRecords(it, "sentence", "st-0012") }
        tap(records.findViewById(R.id.view_action_bar_add))
        // The add screen is started for a result, so its intent is taken from the for-result
        // queue.
        val addIntent = shadowOf(records).nextStartedActivityForResult.intent
        val add = Robolectric.buildActivity(ErrataAddActivity::class.java, addIntent).setup().get()
        add.findViewById<EditText>(R.id.et_errata_add).setText("作者应为杜甫《望岳》。")
        tap(add.findViewById(R.id.view_action_bar_commit))
        await { add.isFinishing }
        // The add screen's result code and intent are handed back to the records screen by hand.
        // Its list is expected to update at once, without waiting.
        shadowOf(records).receiveResult(addIntent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        assertTrue(allRows(records).contains("作者应为杜甫《望岳》。"))

        val again = openScreen { JumpRouter.openErrataRecords(it, "sentence", "st-0012") }
        // A fresh records screen must load the submitted erratum from the server.
        await { allRows(again).contains("作者应为杜甫《望岳》。") }
    }
}

/** Logs in with the app's account API as the login screen does, registering the phone first if needed. */
fun signIn(phone: String) {
    val api = RequestUtil.getInstance().accountApi
    val user = try {
        // Every account uses the same password, so a phone registered by an earlier call can log
        // straight in.
        api.loginWithPassword(phone, "abc12345").blockingFirst()
    } catch (e: RuntimeException) {
        // Any RuntimeException from the login is taken to mean the phone is not registered yet.
        // The phone is then registered with the code the server last sent.
        api.sendVerificationCode("86", phone, "register").blockingFirst()
        api.registerUser(phone, TestBackend.server.lastVerificationCode(phone), "abc12345").blockingFirst()
    }
    UserSessionUtil.saveUser(user)
}

/** Waits as TestBackend.waitFor does, with the app's clock running on so that delayed steps and animations end. */
fun await(done: () -> Boolean) = TestBackend.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

/** Each row of a list, bound as the list binds it when scrolled to. */
@Suppress("UNCHECKED_CAST")
fun rowViews(rv: RecyclerView): List<View> {
    val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // A new view holder is created and bound for every item, and none is recycled. Each call
    // therefore rebuilds all rows, including ones never scrolled to.
    return (0 until a.itemCount).map { i -> a.createViewHolder(rv, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView }
}

/**
 * Flattens the shown texts of every row, in adapter order. An empty adapter gives an empty list.
 */
fun rows(rv: RecyclerView): List<String> = rowViews(rv).flatMap { shownTexts(it) }

/**
 * Returns the first row that shows `text`. It throws NoSuchElementException if no row does.
 */
fun row(rv: RecyclerView, text: String): View = rowViews(rv).first { shownTexts(it).contains(text) }

/**
 * Searches depth first in child order. It does not look inside a RecyclerView it finds, so lists
 * nested in its attached rows are not returned.
 */
fun lists(v: View): List<RecyclerView> = when (v) {
    is RecyclerView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { lists(v.getChildAt(it)) }
    else -> emptyList()
}

/** The rows of every list on a screen. */
fun allRows(a: Activity): List<String> = lists(a.window.decorView).flatMap { rows(it) }
