/*
 * Drives the sentence, status and diary add screens through their dialogs to publishing. Each test
 * then reads the result back from the server through RequestUtil's services and checks the draft
 * stores in SPUtil. Dialog taps need the main looper to run first, so the steps wait with
 * Drive.until and do not assert straight away.
 */
package tech.quamerel.judourili.ui.add

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.kyleduo.switchbutton.SwitchButton
import com.lzy.imagepicker.ui.ImageGridActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.InputDialog
import tech.quamerel.judourili.ui.mine.MyWorksActivity
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.SPUtil
import java.io.File
import java.net.URL

/** Jobs: writing a sentence, a status and a diary through the add screens and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CreateJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /**
     * A getter, so each use asks RequestUtil for its current instance.
     */
    private val api get() = RequestUtil.getInstance()

    @Test
    fun sentenceIsPublishedAfterTheInviteCodeUnlocksPublishing() {
        Drive.newUser()
        // The server must know the code before it is typed in, or the invite step fails.
        TestBackend.server.addInviteCode("G1-INVITE")
        val add = Drive.open<SentenceAddActivity> { JumpRouter.openSentenceAddFromSource(it) }
        add.findViewById<EditText>(R.id.et_add_content).setText("海内存知己，天涯若比邻。")
        Drive.tap(add.findViewById(R.id.view_action_bar_send))

        // A new user cannot publish yet: sending opens an alert, and confirming it opens the
        // invite-code input.
        Drive.tap(Drive.dialog<AlertViewDialog>().findViewById(R.id.tv_alert_view_confirm))
        val input = Drive.dialog<InputDialog>()
        input.findViewById<EditText>(R.id.et_input_view_input).setText("G1-INVITE")
        Drive.tap(input.findViewById(R.id.tv_input_view_confirm))
        // The code is checked on the server, so this waits until an AlertViewDialog is shown and
        // its title is the one that comes after a successful check.
        Drive.until { Drive.shown<AlertViewDialog>() && Drive.dialog<AlertViewDialog>().findViewById<TextView>(R.id.tv_alert_view_title).text == "需要验证" }
        Drive.tap(Drive.dialog<AlertViewDialog>().findViewById(R.id.tv_alert_view_confirm))

        Drive.until { add.isFinishing }
        assertEquals(MyWorksActivity::class.java.name, shadowOf(add).nextStartedActivity.component?.className)
        assertEquals("", SPUtil.getInstance().sentenceDraftJsonString)
        // The sentence is read back from the server rather than from the screen, which proves it
        // was stored.
        val mine = api.paymentApi.listMyWorksSentences(1, 20).blockingFirst().data!!
        assertTrue(mine.any { it.content == "海内存知己，天涯若比邻。" })
    }

    @Test
    fun privateStatusIsPublished() {
        Drive.publisher()
        val add = Drive.open<StatusAddActivity> { JumpRouter.openStatusAdd(it) }
        add.findViewById<EditText>(R.id.et_add_content).setText("今天风很大。")
        // Setting the switch marks the status private; the isPrivate check below shows the flag
        // reached the server.
        add.findViewById<SwitchButton>(R.id.sb_add_private).isChecked = true
        Drive.tap(add.findViewById(R.id.view_action_bar_send))

        Drive.until { add.isFinishing }
        // first() expects the status just published to be at the head of page 1.
        val status = api.paymentApi.listMyWorksStatuses(1).blockingFirst().data!!.first()
        assertEquals("今天风很大。", status.content)
        assertEquals(true, status.isPrivate)
        assertEquals("", SPUtil.getInstance().statusDraftJsonString)
    }

    @Test
    fun diaryDraftIsKeptOnCloseAndPublishedLater() {
        Drive.publisher()
        val first = Drive.open<DiaryAddActivity> { JumpRouter.openDiaryAdd(it) }
        first.findViewById<EditText>(R.id.et_add_content).setText("雨后的桂花很香。")
        Drive.tap(first.findViewById(R.id.view_action_bar_close))
        // Confirming the close alert keeps the draft, and reopening the screen must restore the
        // text.
        Drive.tap(Drive.dialog<AlertViewDialog>().findViewById(R.id.tv_alert_view_confirm))
        assertTrue(first.isFinishing)

        val again = Drive.open<DiaryAddActivity> { JumpRouter.openDiaryAdd(it) }
        assertEquals("雨后的桂花很香。", again.findViewById<EditText>(R.id.et_add_content).text.toString())
        Drive.tap(again.findViewById(R.id.view_action_bar_send))
        Drive.until { again.isFinishing }
        assertEquals("雨后的桂花很香。", api.paymentApi.listMyWorksDiaries(1).blockingFirst().data!!.first().content)
        assertEquals("", SPUtil.getInstance().diaryDraftJsonString)
    }

    @Test
    fun editingADiaryUpdatesItAndLeavesTheNewDiaryDraftAlone() {
        Drive.publisher()
        val diary = api.feedApi.createDiary("初稿", false, null).blockingFirst()
        // Seeds the new-diary draft, which editing an existing diary must leave unchanged.
        SPUtil.getInstance().diaryDraftJsonString = "{\"content\":\"另一篇草稿\"}"
        val edit = Drive.open<DiaryAddActivity> { JumpRouter.openDiaryAddWithDiary(it, diary) }
        edit.findViewById<EditText>(R.id.et_add_content).setText("改过的日记")
        Drive.tap(edit.findViewById(R.id.view_action_bar_send))

        Drive.until { edit.isFinishing }
        assertEquals("改过的日记", api.feedApi.getDiary(diary.id.toString(), diary.id.toString()).blockingFirst().content)
        assertEquals("{\"content\":\"另一篇草稿\"}", SPUtil.getInstance().diaryDraftJsonString)
    }

    @Test
    fun pickedPictureIsCompressedUploadedAndPublishedWithTheStatus() {
        Drive.publisher()
        val add = Drive.open<StatusAddActivity> { JumpRouter.openStatusAdd(it) }
        // The screen copies the pick into Glide's disk-cache folder, there since the app first showed a picture.
        File(add.cacheDir, "image_cache").mkdirs()
        val photo = Drive.photo(File(add.filesDir, "photo.jpg"))
        Drive.tap(add.findViewById(R.id.iv_add_cover))
        // findViewWithTag compares with equals, so this finds the action-sheet row whose tag is
        // the Integer 2.
        Drive.tap(Drive.dialog<ActionSheetDialog>().findViewById<LinearLayout>(R.id.ll_action_sheet).findViewWithTag(2))
        Drive.until { shadowOf(add).peekNextStartedActivity() != null }

        val grid = Drive.start<ImageGridActivity>(shadowOf(add).nextStartedActivity)
        // Answers the activity that the grid started with RESULT_OK and the photo's file URI.
        shadowOf(grid).receiveResult(shadowOf(grid).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        Drive.until { grid.isFinishing }
        // Hands the grid's result back to the add screen, which then takes the picked photo.
        Drive.returnResult(add, grid)
        add.findViewById<EditText>(R.id.et_add_content).setText("晚霞")
        Drive.tap(add.findViewById(R.id.view_action_bar_send))

        Drive.until { add.isFinishing }
        val url = api.paymentApi.listMyWorksStatuses(1).blockingFirst().data!!.first().pictures!!.single().url!!
        // The expected prefix drops the trailing api/ from the base URL, so a base ending in /api/
        // becomes one ending in /uploads/status/.
        assertTrue(url, url.startsWith(TestBackend.server.baseUrl().removeSuffix("api/") + "uploads/status/"))
        val uploaded = URL(url).readBytes()
        // A size from 1 up to one byte less than the original shows the upload is not empty and
        // came out smaller after compression.
        assertTrue(uploaded.size in 1 until photo.length())
    }
}
