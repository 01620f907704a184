/*
 * Covers account deletion, profile editing, logging out from settings and dropping a stale
 * session. It reuses type, tap, start, next and signUp from AccountJobsTest's file in the same
 * package. Each test signs up a new phone, opens its screen with start and drives dialogs through
 * ShadowDialog.getLatestDialog. It then checks the outcome in the UI and also by reading the
 * server through RequestUtil. setUp clears the saved session, so every test begins logged out.
 */
package tech.quamerel.judourili.ui.auth

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.main.MainActivity
import tech.quamerel.judourili.ui.main.TabBarItem
import tech.quamerel.judourili.ui.setting.InputActivity
import tech.quamerel.judourili.ui.setting.SettingActivity
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil

/** Account jobs: account security and deletion, the profile editor, the session and logging out. */
@RunWith(RobolectricTestRunner::class)
class AccountSecurityProfileSessionTest {

    @get:Rule
    val settled = TestBackend.settled

    @Before
    fun setUp() {
        TestBackend.server
        UserSessionUtil.clearUserData()
    }

    /** The app's toasts carry their text in a custom view. */
    private fun toast() =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Lists only attached children, so rows outside the laid-out area are missed.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }

    /** The profile row titled [title]. */
    private fun row(a: ProfileActivity, title: Int) = rows(a.findViewById(R.id.rv_profile))
        .first { it.findViewById<TextView>(R.id.tv_profile_title)?.text == a.getString(title) }

    private fun subtitle(a: ProfileActivity, title: Int) =
        row(a, title).findViewById<TextView>(R.id.tv_profile_subtitle).text.toString()

    @Test
    fun deleteAccountNeedsTheRightPassword() {
        signUp("13900000601", "abc12345")
        val security = start(SecurityActivity::class.java)
        TestBackend.waitFor { security.findViewById<TextView>(R.id.tv_security_phone).text.toString() == "13900000601" }

        // The first pass uses a wrong password and must leave the session valid after the 密码错误
        // toast. The second pass deletes the account. The dialog opens again each pass, and
        // getLatestDialog picks the new one.
        for (password in listOf("wrong123", "abc12345")) {
            tap(security, R.id.tv_security_delete)
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("读者0601", dialog.findViewById<TextView>(R.id.tv_account_delete_nickname).text.toString())
            dialog.findViewById<EditText>(R.id.et_account_delete_pwd_input).setText(password)
            tap(dialog.findViewById<View>(R.id.tv_account_delete_confirm))
            if (password == "wrong123") {
                TestBackend.waitFor { toast() == "密码错误" }
                assertTrue(UserSessionUtil.isSessionValid())
            }
        }
        // A successful deletion finishes the security screen and clears the session.
        TestBackend.waitFor { security.isFinishing }
        assertFalse(UserSessionUtil.isSessionValid())
    }

    @Test
    fun editProfileAndSeeItOnReopening() {
        val user = signUp("13900000701", "abc12345")
        val profile = start(ProfileActivity::class.java)
        // A new user's description starts empty.
        assertEquals("", profile.findViewById<EditText>(R.id.et_profile_description_input).text.toString())

        tap(row(profile, R.string.gender).findViewById<View>(R.id.cl_profile_item_content))
        val sheet = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.ll_action_sheet)
        tap((0 until sheet.childCount).map { sheet.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_action_sheet_item_title)?.text == profile.getString(R.string.female) })
        tap(row(profile, R.string.birthday).findViewById<View>(R.id.cl_profile_item_content))
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at 0, so (1990, 2, 7) is 7 March 1990. It is sent as
        // 1990-03-07T00:00:00 and shown as 1990-03-07.
        picker.updateDate(1990, 2, 7)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        profile.findViewById<EditText>(R.id.et_profile_description_input).setText("慢慢读，慢慢写。")
        tap(row(profile, R.string.nickname).findViewById<View>(R.id.cl_profile_item_content))
        val inputIntent = next(profile)
        val input = start(InputActivity::class.java, inputIntent)
        input.findViewById<EditText>(R.id.et_input_edittext).setText("晚读者")
        tap(input, R.id.view_action_bar_save)
        // Saving the nickname needs a confirmation in a pop view. Its result is passed back to the
        // profile by hand on the next line.
        tap(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_pop_view_confirm))
        shadowOf(profile).receiveResult(inputIntent, shadowOf(input).resultCode, shadowOf(input).resultIntent)
        tap(profile, R.id.view_action_bar_save)
        // The locally stored description changing is the signal that the save request completed.
        TestBackend.waitFor { UserSessionUtil.getDescription() == "慢慢读，慢慢写。" }

        val sent = RequestUtil.getInstance().accountApi.getCurrentUser().blockingFirst()
        assertEquals("1990-03-07T00:00:00", sent.birthday)
        assertEquals("female", sent.gender)
        assertEquals("晚读者", sent.nickname)
        // The avatar must come back unchanged, since the test never edits it.
        assertEquals(user.avatar, sent.avatar)
        val again = start(ProfileActivity::class.java)
        assertEquals(again.getString(R.string.female), subtitle(again, R.string.gender))
        assertEquals("1990-03-07", subtitle(again, R.string.birthday))
        assertEquals("慢慢读，慢慢写。", again.findViewById<EditText>(R.id.et_profile_description_input).text.toString())
        assertEquals(user.avatar, UserSessionUtil.getAvatar())

        val main = start(MainActivity::class.java)
        // The mine tab is switched by tapping its icon view, after which the header shows the new
        // nickname.
        tap(main.findViewById<TabBarItem>(R.id.main_tab_bar_item_mine).iconImageView)
        TestBackend.waitFor { main.findViewById<TextView>(R.id.tv_mine_header_nickname)?.text.toString() == "晚读者" }
    }

    @Test
    fun logOutEndsTheSessionHereAndOnTheServer() {
        val user = signUp("13900000801", "abc12345")
        val setting = start(SettingActivity::class.java)
        val list = setting.findViewById<RecyclerView>(R.id.rv_setting)
        // The settings list has 8 items while logged in and 4 after logging out.
        assertEquals(8, list.adapter!!.itemCount)
        // single() requires exactly one attached row with the footer view.
        tap(rows(list).mapNotNull { it.findViewById<View>(R.id.cl_setting_footer_content) }.single())
        tap(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_alert_view_confirm))
        TestBackend.waitFor { !UserSessionUtil.isSessionValid() }
        assertEquals(4, list.adapter!!.itemCount)
        // Logging out also empties the stored nickname.
        assertEquals("", SPUtil.getInstance().nickname)

        // The old token no longer works: a screen that loads with it drops the stale session.
        UserSessionUtil.saveUser(user)
        start(SecurityActivity::class.java)
        TestBackend.waitFor { !UserSessionUtil.isSessionValid() }
    }
}
