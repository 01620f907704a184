package tech.quamerel.judourili.ui.push

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.kyleduo.switchbutton.SwitchButton
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import android.content.Context
import com.blankj.utilcode.util.RomUtils
import org.android.agoo.xiaomi.MiPushRegistar
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.main.MainActivity
import tech.quamerel.judourili.ui.member.MemberActivity
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil

/** Push jobs with the push service unreachable (its stand-in reports every request failed). */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /** Notes the context the app hands to Xiaomi's channel (the vendor's push service is not on this device). */
    @Implements(MiPushRegistar::class)
    class ShadowMiPushRegistar {
        companion object {
            var registered: Context? = null

            @JvmStatic
            @Implementation
            fun register(context: Context, appId: String, appKey: String) {
                registered = context
            }
        }
    }

    /** On a Xiaomi phone, push started after consent registers Xiaomi's channel. */
    @Test
    @Config(shadows = [ShadowMiPushRegistar::class])
    fun onAXiaomiPhoneConsentRegistersTheXiaomiChannel() {
        ShadowBuild.setBrand("Xiaomi")
        ShadowBuild.setManufacturer("Xiaomi")
        val detectedRom = RomUtils::class.java.getDeclaredField("bean").apply { isAccessible = true }
        detectedRom.set(null, null)
        try {
            val app = RuntimeEnvironment.getApplication() as BaseApplication
            app.initSdk()
            val until = System.currentTimeMillis() + 20_000 // push starts on the app's init thread, which needs no main-looper turn
            while (ShadowMiPushRegistar.registered !== app && System.currentTimeMillis() < until) Thread.sleep(20)
            assertSame(app, ShadowMiPushRegistar.registered)
        } finally {
            // The phone is made generic again before the cached ROM is dropped, so that no later read by the app's threads caches Xiaomi.
            ShadowBuild.reset()
            detectedRom.set(null, null)
        }
    }

    private fun tap(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.performClick()
    }

    /** Whether a toast with [text] was shown (the app's toasts carry their own view). */
    private fun toasted(text: String) = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        .any { it.view?.findViewById<TextView>(android.R.id.message)?.text?.toString() == text }

    @Test
    fun turningPushOffKeepsTheStateThePushServiceAccepted() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        JumpRouter.openPushManage(host)
        val manage = Robolectric.buildActivity(PushManageActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val switch = manage.findViewById<SwitchButton>(R.id.sb_push_manage_switch)
        assertTrue(switch.isChecked)
        switch.isChecked = false
        TestBackend.waitFor { toasted(manage.getString(R.string.push_close_failed)) }
        assertFalse(SPUtil.getInstance().isPushClosed)

        tap(manage.findViewById(R.id.cl_push_manage_authority))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(manage).nextStartedActivity.action)
    }

    @Test
    fun aliasIsNotKeptWhenThePushServiceRefusesItAndAPushOpensItsPage() {
        TestBackend.server
        val api = RequestUtil.getInstance().accountApi
        api.sendVerificationCode("86", "13900000301", "login").blockingFirst()
        UserSessionUtil.saveUser(api.loginWithSms("13900000301", TestBackend.server.lastVerificationCode("13900000301")).blockingFirst())
        SPUtil.getInstance().currentPushAlias = "u-earlier"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()

        // After consent the app registers for push; on login it drops the old alias and asks the server for the new one.
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        val earlier = PushAgent.getInstance(app).notificationClickHandler
        app.initSdk()
        TestBackend.waitFor { PushAgent.getInstance(app).notificationClickHandler.let { it != null && it !== earlier } }
        EventBus.getDefault().post(MessageEvent(MessageType.LOGIN_MSG))
        TestBackend.waitFor { SPUtil.getInstance().currentPushAlias == null }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(SPUtil.getInstance().currentPushAlias)

        // With the app in the background a push carrying a page link is tapped: the app's launcher is started
        // with the link, and the main screen it leads back to routes it.
        main.pause().stop()
        PushAgent.getInstance(app).notificationClickHandler.dealWithCustomAction(app,
            UMessage().apply { custom = """{"scheme_url":"judou://member?utm_medium=push","message_id":1}""" })
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, launch.component)
        main.newIntent(Intent(app, MainActivity::class.java).putExtra("action", launch.getStringExtra("action"))).start().resume()
        assertEquals(MemberActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        main.recreate() // a handled push does not open again
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component == launch.component })
        main.pause().stop().destroy()
    }
}
