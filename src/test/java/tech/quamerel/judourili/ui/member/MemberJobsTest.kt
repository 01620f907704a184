package tech.quamerel.judourili.ui.member

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelpay.PayResp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.dialog.PayDialog
import tech.quamerel.judourili.ui.share.FontFragment
import tech.quamerel.judourili.ui.share.FontStoreActivity
import tech.quamerel.judourili.util.FontUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.wxapi.WXPayEntryActivity

/** Buying membership (and a font) and the WeChat-pay result, against the stand-in server (WeChat is not installed). */
@RunWith(RobolectricTestRunner::class)
class MemberJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /** A tap as a user makes it, a while after the screen appeared (the app ignores a tap within half a second of the last). */
    private fun tap(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.performClick()
    }

    /** Whether a toast with [text] was shown (the app's toasts carry their own view). */
    private fun toasted(text: String) = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        .any { it.view?.findViewById<TextView>(android.R.id.message)?.text?.toString() == text }

    /** The font rows under [root], in layout order. */
    private fun views(root: View): List<View> = if (root.id == R.id.cl_font_store_item_container) listOf(root)
        else if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun signIn(phone: String) {
        val api = RequestUtil.getInstance().accountApi
        api.sendVerificationCode("86", phone, "login").blockingFirst()
        UserSessionUtil.saveUser(api.loginWithSms(phone, TestBackend.server.lastVerificationCode(phone)).blockingFirst())
    }

    /** What WeChat sends back to the app's pay entry after a payment, through the SDK's own channel. */
    private fun deliverPaidResult() {
        val app = RuntimeEnvironment.getApplication()
        val extras = Bundle()
        PayResp().apply { errCode = 0 }.toBundle(extras)
        extras.putInt("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX)
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            bundle = extras
            content = "weixin://sendresp"
        })
        val intent = shadowOf(app).nextStartedActivity
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).setup().get()
        assertTrue(entry.isFinishing)
    }

    /** The member page for a new user, its first plan (9.00) chosen and the buy button tapped. */
    private fun buyFirstPlan(phone: String): MemberActivity {
        TestBackend.server
        signIn(phone)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        JumpRouter.openMember(host, "test")
        val member = Robolectric.buildActivity(MemberActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        TestBackend.waitFor { member.findViewById<TextView>(R.id.tv_member_price_number).text.toString() == "9.00" }
        tap(member.findViewById(R.id.tv_member_buy))
        return member
    }

    @Test
    fun membershipIsShownOnlyOnceTheOrderIsPaid() {
        val member = buyFirstPlan("13900000101")
        tap(ShadowDialog.getShownDialogs().last { it is PayDialog }.findViewById<View>(R.id.tv_pay_confirm))
        // The order and its WeChat pay request are made; the WeChat SDK refuses it here (no WeChat app id, no WeChat).
        TestBackend.waitFor { ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq") } }

        // A "paid" answer from WeChat alone does not make a member: the server's check says unpaid.
        deliverPaidResult()
        TestBackend.waitFor { toasted("订单尚未支付") }
        assertFalse(UserSessionUtil.isBindPhone())
        assertEquals(View.GONE, member.findViewById<View>(R.id.iv_member_crown).visibility)

        // A new order, marked paid by the provider: the check after WeChat's answer shows the membership.
        tap(member.findViewById<View>(R.id.tv_member_buy))
        tap(ShadowDialog.getShownDialogs().last { it is PayDialog }.findViewById<View>(R.id.tv_pay_confirm))
        TestBackend.waitFor { ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").count { it.msg.startsWith("sendReq") } == 2 }
        TestBackend.server.markOrderPaid(TestBackend.server.lastOrderNo())
        deliverPaidResult()
        TestBackend.waitFor { UserSessionUtil.isBindPhone() }
        assertTrue(toasted(member.getString(R.string.pay_success)))
        assertTrue(UserSessionUtil.getMemberExpireTime() > System.currentTimeMillis() / 1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, member.findViewById<View>(R.id.iv_member_crown).visibility)
    }

    @Test
    fun alipayThatDoesNotPayLeavesTheOrderUnpaid() {
        val member = buyFirstPlan("13900000102")
        val pay = ShadowDialog.getShownDialogs().last { it is PayDialog }
        tap(pay.findViewById<View>(R.id.cl_pay_alipay))
        tap(pay.findViewById<View>(R.id.tv_pay_confirm))
        TestBackend.waitFor(30) { toasted(member.getString(R.string.pay_fail)) }
        assertFalse(UserSessionUtil.isBindPhone())
    }

    @Test
    fun aPaidFontDownloadsOnceItsOrderIsPaid() {
        TestBackend.server
        signIn("13900000103")
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        JumpRouter.openFontStore(host)
        val store = Robolectric.buildActivity(FontStoreActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val rows = { views(store.supportFragmentManager.fragments.filterIsInstance<FontFragment>().first { it.type == "" }.requireView()) }
        TestBackend.waitFor { rows().size == 4 }
        tap(rows()[2])
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.cl_share_font_unlock_container))
        tap(ShadowDialog.getShownDialogs().last { it is PayDialog }.findViewById(R.id.tv_pay_confirm))
        TestBackend.waitFor { ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq") } }
        TestBackend.server.markOrderPaid(TestBackend.server.lastOrderNo())
        deliverPaidResult()
        TestBackend.waitFor { FontUtil.fileExists("moxiang.ttf") }
    }
}
