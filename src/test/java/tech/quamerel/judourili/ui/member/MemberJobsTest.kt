package tech.quamerel.judourili.ui.member

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelpay.PayResp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.dialog.PayDialog
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.wxapi.WXPayEntryActivity

/** J1 buy membership and J2 the WeChat-pay result, against the stand-in server (WeChat is not installed). */
@RunWith(RobolectricTestRunner::class)
class MemberJobsTest {

    /** A tap as a user makes it, a while after the screen appeared (the app ignores taps within a second). */
    private fun tap(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.performClick()
    }

    /** The text of the latest toast (the app's toasts carry their own view). */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun signIn(phone: String) {
        val api = RequestUtil.getInstance().accountApi
        api.sendVerificationCode("86", phone, "login").blockingFirst()
        UserSessionUtil.saveUser(api.loginWithSms(phone, TestBackend.server.lastVerificationCode(phone)).blockingFirst())
    }

    /** What WeChat sends back to the app's pay entry after a payment, through the SDK's own channel. */
    private fun deliverPayResult(errCode: Int) {
        val app = RuntimeEnvironment.getApplication()
        val extras = Bundle()
        PayResp().apply { this.errCode = errCode }.toBundle(extras)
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

    @Test
    fun membershipIsShownOnlyOnceTheOrderIsPaid() {
        TestBackend.server
        signIn("13900000101")
        val member = Robolectric.buildActivity(MemberActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MemberActivity::class.java).putExtra("member_from", "test")).setup().get()
        val price = member.findViewById<TextView>(R.id.tv_member_price_number)
        TestBackend.waitFor { price.text.toString() == "9.00" }

        member.findViewById<View>(R.id.tv_member_buy).let(::tap)
        ShadowDialog.getShownDialogs().last { it is PayDialog }.findViewById<View>(R.id.tv_pay_confirm).let(::tap)
        // The order and its WeChat pay request are made; the WeChat SDK refuses it here (no WeChat app id, no WeChat).
        TestBackend.waitFor { ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq") } }

        // A "paid" answer from WeChat alone does not make a member: the server's check says unpaid.
        deliverPayResult(0)
        TestBackend.waitFor { toast() == "订单尚未支付" }
        assertFalse(UserSessionUtil.isBindPhone())
        assertEquals(View.GONE, member.findViewById<View>(R.id.iv_member_crown).visibility)

        // A new order, marked paid by the provider: the check after WeChat's answer shows the membership.
        member.findViewById<View>(R.id.tv_member_buy).let(::tap)
        ShadowDialog.getShownDialogs().last { it is PayDialog }.findViewById<View>(R.id.tv_pay_confirm).let(::tap)
        TestBackend.waitFor { ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").count { it.msg.startsWith("sendReq") } == 2 }
        TestBackend.server.markOrderPaid(TestBackend.server.lastOrderNo())
        deliverPayResult(0)
        TestBackend.waitFor { UserSessionUtil.isBindPhone() }
        assertEquals(member.getString(R.string.pay_success), toast())
        assertTrue(UserSessionUtil.getMemberExpireTime() > System.currentTimeMillis() / 1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, member.findViewById<View>(R.id.iv_member_crown).visibility)
    }

    @Test
    fun alipayThatDoesNotPayLeavesTheOrderUnpaid() {
        TestBackend.server
        signIn("13900000102")
        val member = Robolectric.buildActivity(MemberActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MemberActivity::class.java).putExtra("member_from", "test")).setup().get()
        val price = member.findViewById<TextView>(R.id.tv_member_price_number)
        TestBackend.waitFor { price.text.toString() == "9.00" }
        member.findViewById<View>(R.id.tv_member_buy).let(::tap)
        val pay = ShadowDialog.getShownDialogs().last { it is PayDialog }
        pay.findViewById<View>(R.id.cl_pay_alipay).let(::tap)
        pay.findViewById<View>(R.id.tv_pay_confirm).let(::tap)
        TestBackend.waitFor(30) { toast() == member.getString(R.string.pay_fail) }
        assertFalse(UserSessionUtil.isBindPhone())
    }
}
