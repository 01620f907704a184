/*
 * Robolectric tests of the task centre, credit history and code exchange, each run as a different
 * account. Every test signs in by SMS against TestBackend.server, then builds TaskActivity,
 * CreditsActivity or ExchangeActivity directly or from the intent the previous screen started. The
 * helpers share the main looper's clock: tap lets one second of it pass before clicking, and the
 * explicit idleFor calls let delayed work run before isFinishing is read. text and toasted find
 * results by their shown text, so the assertions depend on the literal strings the server and the
 * app produce.
 */
package tech.quamerel.judourili.ui.task

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.model.ExchangeBean
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.setting.SettingActivity
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil

/** Task centre, completing a task, credit history, exchanging a code, against the stand-in server (on a tall screen: every task row laid out). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class TaskJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /**
     * Letting one second of main-looper time pass first runs any posted or delayed work due by
     * then, so the click lands on a settled screen.
     */
    private fun tap(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.performClick()
    }

    /** Whether a toast with [text] was shown (the app's toasts carry their own view). */
    private fun toasted(text: String) = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        .any { it.view?.findViewById<TextView>(android.R.id.message)?.text?.toString() == text }

    /**
     * The order is required: the code must be sent before lastVerificationCode(phone) can return
     * it, and the logged-in user is saved through UserSessionUtil for the screens built afterwards
     * to use. Each test passes a different phone number.
     */
    private fun signIn(phone: String) {
        val api = RequestUtil.getInstance().accountApi
        api.sendVerificationCode("86", phone, "login").blockingFirst()
        UserSessionUtil.saveUser(api.loginWithSms(phone, TestBackend.server.lastVerificationCode(phone)).blockingFirst())
    }

    /** The text view under [root] that reads [text], if one is there. */
    private fun text(root: View, text: String): TextView? = when {
        // The search is depth-first in child order, returns the first TextView whose whole text
        // equals [text] (the root itself included), and returns null if there is none.
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { text(root.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun aCompletedTaskEarnsCreditsThatShowInTheHistory() {
        TestBackend.server
        signIn("13900000204")
        // With consent given, the app's launch completes the daily-open task (5 credits) as the screen opens.
        SPUtil.getInstance().isPrivacyAlertShowed = true
        val task = Robolectric.buildActivity(TaskActivity::class.java).setup().get()
        val root = task.window.decorView
        val credits = task.findViewById<TextView>(R.id.tv_task_center_credits)
        // The wait needs both task rows and a balance of exactly 5, the daily-open reward, so
        // `before` below is taken after that reward rather than during it.
        TestBackend.waitFor { text(root, "分享一次") != null && text(root, "会员体验 1 天") != null && credits.text.toString().toInt() == 5 }
        val before = credits.text.toString().toInt()

        // The button is looked up under the parent of the title text, so the tap reaches the share
        // task's own row and not the first button in the list.
        tap((text(root, "分享一次")!!.parent as View).findViewById(R.id.tv_task_item_button))
        // Completing the share task adds 5, so a start of 5 must reach 10.
        TestBackend.waitFor { credits.text.toString().toInt() == before + 5 }
        assertTrue(toasted("任务完成，获得 5 积分"))
        TestBackend.waitFor { (text(root, "分享一次")!!.parent as View).findViewById<TextView>(R.id.tv_task_item_button).text == task.getString(R.string.done) }

        tap(task.findViewById(R.id.view_action_bar_credits_detail))
        // The credits-detail button starts CreditsActivity, which is built from that intent, and
        // the completed task must appear there by name.
        val history = Robolectric.buildActivity(CreditsActivity::class.java, shadowOf(task).nextStartedActivity).setup().get()
        TestBackend.waitFor { text(history.window.decorView, "分享一次") != null }

        // Logging out in the settings leaves the task centre with no credits.
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Logging out takes two taps, the footer row and then the alert's confirm; the existing
        // TaskActivity's credits label is then expected to read "0".
        tap(setting.findViewById(R.id.cl_setting_footer_content))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_alert_view_confirm))
        TestBackend.waitFor { credits.text.toString() == "0" }
    }

    @Test
    fun aRedeemCodeWorksOnce() {
        TestBackend.server
        signIn("13900000202")
        // The 50-credit code is added on the server under the signed-in account's session before
        // the exchange screen opens.
        TestBackend.server.addRedeemCode("JD-TEST-50", 50)
        val history = Robolectric.buildActivity(CreditsActivity::class.java).setup().get()
        tap(history.findViewById(R.id.view_action_bar_credits_exchange))
        val exchange = Robolectric.buildActivity(ExchangeActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        exchange.findViewById<EditText>(R.id.et_credits_exchange).setText("JD-TEST-50")
        tap(exchange.findViewById(R.id.tv_exchange_confirm))
        TestBackend.waitFor { toasted("兑换成功，获得 50 积分") }
        // 350 ms of main-looper time pass after the success toast before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        assertTrue(exchange.isFinishing)
        // The history, still open underneath, must list a "兑换码" entry once the exchange is done.
        TestBackend.waitFor { text(history.window.decorView, "兑换码") != null }

        // Used up: refused, and the screen stays open with the code.
        val again = Robolectric.buildActivity(ExchangeActivity::class.java).setup().get()
        again.findViewById<EditText>(R.id.et_credits_exchange).setText("JD-TEST-50")
        tap(again.findViewById(R.id.tv_exchange_confirm))
        TestBackend.waitFor { toasted("兑换码无效或已被使用") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        assertFalse(again.isFinishing)
    }

    @Test
    fun creditsBuyAnExchangeItemOnlyWhenThereAreEnough() {
        TestBackend.server
        signIn("13900000203")
        TestBackend.server.addRedeemCode("JD-TEST-120", 120)
        // The code is redeemed straight through cardApi, so the balance starts at 120 and reaches
        // at least 125 once the daily-open task pays 5.
        RequestUtil.getInstance().cardApi.submitCode("JD-TEST-120").blockingFirst()
        // With consent given, the app's launch completes the daily-open task (5 credits) as the screen opens.
        SPUtil.getInstance().isPrivacyAlertShowed = true
        val task = Robolectric.buildActivity(TaskActivity::class.java).setup().get()
        val root = task.window.decorView
        val credits = task.findViewById<TextView>(R.id.tv_task_center_credits)
        TestBackend.waitFor { text(root, "会员体验 1 天") != null && toasted("任务完成，获得 5 积分") && credits.text.toString().toInt() >= 125 }
        val before = credits.text.toString().toInt()
        // Walks up from the item's label through its parents to the first view with a click
        // listener, which is the view the user would tap.
        val item = generateSequence(text(root, "会员体验 1 天") as View) { it.parent as? View }.first { it.hasOnClickListeners() }

        tap(item)
        assertTrue(text(ShadowDialog.getLatestDialog().window!!.decorView, "确定使用100积分兑换吗？") != null)
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_pop_view_confirm))
        // Confirming spends 100, so 125 becomes 25.
        TestBackend.waitFor { credits.text.toString().toInt() == before - 100 }
        assertTrue(toasted("兑换成功"))

        tap(item)
        // With 25 left, which is below 100, a second tap shows the not-enough-credits dialog
        // instead of a confirmation.
        assertTrue(text(ShadowDialog.getLatestDialog().window!!.decorView, task.getString(R.string.task_no_enough_credits)) != null)

        // An item that names no amount counts as free, and its prompt says 0.
        task.supportFragmentManager.fragments.filterIsInstance<TaskCenterBaseView>().first().onExchangeClick(ExchangeBean().apply { id = 2 })
        assertTrue(text(ShadowDialog.getLatestDialog().window!!.decorView, "确定使用0积分兑换吗？") != null)
    }
}
