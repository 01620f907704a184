/*
 * Runs account flows through the real auth screens under Robolectric, with requests answered by
 * TestBackend's server: password login, registration, lost-password reset, password change, phone
 * binding and WeChat sign-in. The top-level helpers are internal and shared with the other test in
 * this package. type fills an EditText nested in a wrapper view, tap idles the main looper before
 * clicking, start builds and sets up an activity, next waits for the intent a screen fired, and
 * signUp registers through the API directly. Screens are chained by hand: a test taps, takes the
 * intent with next and starts that activity itself. Where a caller relies on a screen's result,
 * the test delivers it back with receiveResult.
 */
package tech.quamerel.judourili.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.quamerel.judourili.R
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.model.BindInfoBean
import tech.quamerel.judourili.model.ConfigBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.add.Drive
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.DateUtil
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.AuthViewModel
import tech.quamerel.judourili.wxapi.WXEntryActivity

/**
 * The lookup has two steps because several wrappers share one inner id. For example,
 * et_auth_input_password sits under view_auth_pwd, view_auth_pwd_confirm, view_auth_pwd_old and
 * view_auth_pwd_new, so the wrapper id picks the field.
 */
internal fun type(a: Activity, input: Int, field: Int, text: String) =
    a.findViewById<View>(input).findViewById<EditText>(field).setText(text)

/** Taps [id] as a user would: the app's click helper drops taps within 500 ms of the clock's start or the last tap. */
internal fun tap(v: View) {
    // idleFor also runs main-looper tasks that fall due in those 600 ms, so work posted by the
    // previous step finishes before the click.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    v.performClick()
}

internal fun tap(a: Activity, id: Int) = tap(a.findViewById<View>(id))

/**
 * setup() takes the activity through create, start, resume and making it visible, so views exist
 * before the test reads them. A null intent becomes an empty Intent.
 */
internal fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(cls, intent ?: Intent()).setup().get()

/** Waits for [from] to start the next screen (plain or for a result) and returns its intent. */
internal fun next(from: Activity): Intent {
    var intent: Intent? = null
    // The elvis keeps the first intent found. nextStartedActivity removes it from the queue, so
    // without the elvis a later poll returning null would overwrite it.
    TestBackend.waitFor { intent = intent ?: shadowOf(from).nextStartedActivity; intent != null }
    return intent!!
}

/** Registers [phone] with [password] through the app's account API and keeps the session. */
internal fun signUp(phone: String, password: String): UserBean {
    val api = RequestUtil.getInstance().accountApi
    // The code must be sent first, or the server's lastVerificationCode has nothing for the phone.
    // Saving the returned user makes later API calls and screens act as that account.
    api.sendVerificationCode("CHN", phone, "register").blockingFirst()
    return api.registerUser(phone, TestBackend.server.lastVerificationCode(phone), password).blockingFirst()
        .also { UserSessionUtil.saveUser(it) }
}

/** Account jobs through the auth screens and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    @Before
    fun setUp() {
        TestBackend.server
        // Each test starts with no saved session, so screens open logged out.
        UserSessionUtil.clearUserData()
        // No screen of an earlier test answers this test's login with its own requests.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    private fun login(login: LoginActivity, phone: String, password: String) {
        type(login, R.id.view_auth_phone, R.id.et_auth_input_phone, phone)
        type(login, R.id.view_auth_pwd, R.id.et_auth_input_password, password)
        tap(login, R.id.tv_login_submit)
        // The login screen finishing is the signal that the request succeeded and the session was
        // stored.
        TestBackend.waitFor { login.isFinishing }
    }

    private fun setPassword(pwdSet: PwdSetActivity, phone: String, password: String) {
        // The server must already hold a code for the phone; callers tap a send button before
        // this.
        type(pwdSet, R.id.view_auth_code, R.id.et_auth_input_code, TestBackend.server.lastVerificationCode(phone))
        type(pwdSet, R.id.view_auth_pwd, R.id.et_auth_input_password, password)
        type(pwdSet, R.id.view_auth_pwd_confirm, R.id.et_auth_input_password, password)
        tap(pwdSet, R.id.tv_auth_confirm)
        TestBackend.waitFor { pwdSet.isFinishing }
    }

    @Test
    fun logInWithPhoneAndPassword() {
        login(start(LoginActivity::class.java), "13800000001", "abc12345")
        assertTrue(UserSessionUtil.isSessionValid())
        // The uid and nickname are what the server returns for this seeded phone and password.
        assertEquals(1001L, SPUtil.getInstance().uid)
        assertEquals("青柠", UserSessionUtil.getNickname())
    }

    /** The phone field groups digits as typed, and a space typed after them is dropped. */
    @Test
    fun phoneFieldDropsATypedSpace() {
        val login = start(LoginActivity::class.java)
        // Four digits come out grouped as "138 1". Appending a space must leave the text
        // unchanged.
        type(login, R.id.view_auth_phone, R.id.et_auth_input_phone, "1381")
        val field = login.findViewById<EditText>(R.id.et_auth_input_phone)
        assertEquals("138 1", field.text.toString())
        field.append(" ")
        assertEquals("138 1", field.text.toString())
    }

    @Test
    fun registerThenLogIn() {
        val phone = "13900000301"
        val login = start(LoginActivity::class.java)
        tap(login, R.id.tv_login_register)
        val register = start(RegisterActivity::class.java, next(login))
        type(register, R.id.view_auth_phone, R.id.et_auth_input_phone, phone)
        tap(register, R.id.tv_register_next)
        val pwdSet = start(PwdSetActivity::class.java, next(register))
        // Tapping the countdown sends the code; the wait below polls until the server has recorded
        // one.
        tap(pwdSet, R.id.tv_auth_input_code_countdown)
        TestBackend.waitFor { TestBackend.server.lastVerificationCode(phone) != null }
        setPassword(pwdSet, phone, "reg12345")

        // Finishing the password step also closes registration and fills the login screen's phone
        // field. Spaces are stripped because that field groups digits.
        assertTrue(register.isFinishing)
        assertEquals(phone, login.findViewById<EditText>(R.id.et_auth_input_phone).text.toString().replace(" ", ""))
        login(login, phone, "reg12345")
        // For phone ...0301 the expected nickname is 读者 followed by the last four digits, as
        // 读者0601 is in the deletion test.
        assertEquals("读者0301", UserSessionUtil.getNickname())
    }

    /** A birthday given at registration goes out in the form that the profile reads back. */
    @Test
    fun registerWithABirthday() {
        val phone = "13900000302"
        RequestUtil.getInstance().accountApi.sendVerificationCode("CHN", phone, "register").blockingFirst()
        val birthday = DateUtil.parseDate("1990-05-06T00:00:00")
        var user: UserBean? = null
        // Calls the view model directly rather than a screen. The check below parses the returned
        // birthday string and requires it to equal the Date that was sent.
        AuthViewModel((RuntimeEnvironment.getApplication() as BaseApplication).appDBHelper).register(phone,
            TestBackend.server.lastVerificationCode(phone), "reg12345", "读者", "1", birthday, object : ApiCallback<UserBean> {
                override fun onSuccess(t: UserBean) { user = t }
                override fun onFailure(e: ApiException) = throw e
            })
        TestBackend.waitFor { user != null }
        assertEquals(birthday, DateUtil.parseDate(user!!.birthday!!))
    }

    @Test
    fun findLostPasswordThenLogIn() {
        val phone = "13900000501"
        signUp(phone, "old12345")
        // The account stays on the server while the local session is dropped, so the login screen
        // opens logged out.
        UserSessionUtil.clearUserData()
        val login = start(LoginActivity::class.java)
        tap(login, R.id.tv_login_find_pwd)
        val phoneBind = start(PhoneBindActivity::class.java, next(login))
        type(phoneBind, R.id.view_auth_phone, R.id.et_auth_input_phone, phone)
        tap(phoneBind, R.id.tv_auth_send_message)
        // The find-password path reuses PwdSetActivity with the code that tv_auth_send_message
        // asked the server to send.
        setPassword(start(PwdSetActivity::class.java, next(phoneBind)), phone, "new12345")

        assertTrue(phoneBind.isFinishing)
        login(login, phone, "new12345")
        assertTrue(UserSessionUtil.isSessionValid())
    }

    @Test
    fun changePasswordFromAccountSecurity() {
        val phone = "13900000502"
        signUp(phone, "old12345")
        val security = start(SecurityActivity::class.java)
        tap(security, R.id.tv_security_pwd)
        val reset = start(PwdResetActivity::class.java, next(security))
        type(reset, R.id.view_auth_pwd_old, R.id.et_auth_input_password, "old12345")
        type(reset, R.id.view_auth_pwd_new, R.id.et_auth_input_password, "new12345")
        type(reset, R.id.view_auth_pwd_confirm, R.id.et_auth_input_password, "new12345")
        tap(reset, R.id.tv_auth_confirm)
        // Each poll also idles the looper 400 ms, so work the reset screen posts with a delay can
        // run before isFinishing is checked.
        TestBackend.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); reset.isFinishing }

        UserSessionUtil.clearUserData()
        login(start(LoginActivity::class.java), phone, "new12345")
        assertTrue(UserSessionUtil.isSessionValid())
    }

    @Test
    fun oneTapBindFallsBackToPhoneBindAndBinds() {
        signUp("13900000201", "abc12345")
        // Removing the phone binding sends the security screen's phone row down the bind path
        // rather than the rebind path.
        RequestUtil.getInstance().accountApi.unbindAccount("phone").blockingFirst()
        val security = start(SecurityActivity::class.java)
        TestBackend.waitFor { security.findViewById<TextView>(R.id.tv_security_phone).text.isNotEmpty() }
        val config = ConfigUtil.getInstance().config
        // enableDypns is switched on only around the tap. The old config is put back in finally,
        // even if the tap throws.
        ConfigUtil.getInstance().config = ConfigBean().apply { enableDypns = true }
        try {
            tap(security, R.id.cl_security_phone)
        } finally {
            ConfigUtil.getInstance().config = config
        }

        // peekNextStartedActivityForResult leaves the intent queued, so next() below still returns
        // it. Its request code is pinned at 200.
        assertEquals(200, shadowOf(security).peekNextStartedActivityForResult().requestCode)
        val intent = next(security)
        assertEquals(PhoneBindActivity::class.java.name, intent.component!!.className)
        // scene_type is 0 on this bind path and 1 on the rebind path below; the -1 default would
        // show a missing extra.
        assertEquals(0, intent.getIntExtra("scene_type", -1))

        val phoneBind = start(PhoneBindActivity::class.java, intent)
        type(phoneBind, R.id.view_auth_phone, R.id.et_auth_input_phone, "13900000202")
        tap(phoneBind, R.id.tv_auth_send_message)
        setPassword(start(PwdSetActivity::class.java, next(phoneBind)), "13900000202", "bind1234")
        assertTrue(SPUtil.getInstance().bindPhone)
        assertEquals("13900000202", RequestUtil.getInstance().accountApi.getBindInfo().blockingFirst().phone)
    }

    @Test
    fun rebindPhoneFromAccountSecurity() {
        signUp("13900000401", "abc12345")
        val newPhone = "13900000402"
        val security = start(SecurityActivity::class.java)
        val phoneView = security.findViewById<TextView>(R.id.tv_security_phone)
        TestBackend.waitFor { phoneView.text.toString() == "13900000401" }
        tap(security, R.id.cl_security_phone)
        val phoneBindIntent = next(security)
        assertEquals(1, phoneBindIntent.getIntExtra("scene_type", -1))
        val phoneBind = start(PhoneBindActivity::class.java, phoneBindIntent)
        type(phoneBind, R.id.view_auth_phone, R.id.et_auth_input_phone, newPhone)
        tap(phoneBind, R.id.tv_auth_send_message)
        val pwdSetIntent = next(phoneBind)
        val pwdSet = start(PwdSetActivity::class.java, pwdSetIntent)
        type(pwdSet, R.id.view_auth_code, R.id.et_auth_input_code, TestBackend.server.lastVerificationCode(newPhone))
        // Rebinding fills only the code field, with no password.
        tap(pwdSet, R.id.tv_auth_confirm)
        TestBackend.waitFor { pwdSet.isFinishing }

        val result = shadowOf(pwdSet).resultIntent
        assertEquals(newPhone, result.getParcelableExtra<BindInfoBean>("phone_bind_info")!!.phone)
        // The result is handed back by hand, and the phone-bind screen must finish on receiving
        // it.
        shadowOf(phoneBind).receiveResult(pwdSetIntent, shadowOf(pwdSet).resultCode, result)
        assertTrue(phoneBind.isFinishing)
        // A fresh security screen reloads bind info from the server, which proves the new phone
        // was stored.
        val again = start(SecurityActivity::class.java).findViewById<TextView>(R.id.tv_security_phone)
        TestBackend.waitFor { again.text.toString() == newPhone }
    }

    /** What WeChat sends back to the app's entry after a sign-in request, through the SDK's own channel. */
    private fun deliverWxAuth(state: String) {
        val app = RuntimeEnvironment.getApplication()
        val extras = Bundle()
        // The response's state is "login" after the login tap and "bind" after the security tap.
        // The code value is the same in both.
        SendAuth.Resp().apply { code = "wx-code"; this.state = state }.toBundle(extras)
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXEntryActivity::class.java.name
            bundle = extras
            content = "weixin://sendresp"
        })
        // MMessageActV2.send starts the target entry activity. The test builds that activity from
        // the started intent and expects it to finish at once.
        assertTrue(start(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).isFinishing)
    }

    @Test
    fun weChatSignInAndBindGoThroughTheSdkToTheServersRefusal() {
        val login = start(LoginActivity::class.java)
        tap(login, R.id.tv_login_wechat)
        // The tap shows the not-installed toast, yet the test then delivers a response through the
        // SDK channel anyway.
        assertEquals(login.getString(R.string.wechat_not_install), Drive.toast())
        deliverWxAuth("login")
        // The server refuses the sign-in, so the toast appears and no session is kept.
        TestBackend.waitFor { Drive.toast() == "无法连接第三方平台，请使用手机号登录" }
        assertFalse(UserSessionUtil.isSessionValid())

        signUp("13900000602", "abc12345")
        val security = start(SecurityActivity::class.java)
        tap(security, R.id.tv_security_wechat)
        assertEquals(login.getString(R.string.wechat_not_install), Drive.toast())
        deliverWxAuth("bind")
        TestBackend.waitFor { Drive.toast() == "无法连接第三方平台，请稍后再试" }
    }
}
