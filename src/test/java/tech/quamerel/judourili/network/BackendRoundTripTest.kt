package tech.quamerel.judourili.network

import android.os.Looper
import android.widget.TextView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.stubserver.StubServer
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * The app's own network code (RequestUtil's Retrofit services, SignInterceptor, ApiObserver)
 * against the stand-in backend, which RequestUtil reaches through the judou.api.base property.
 */
@RunWith(RobolectricTestRunner::class)
class BackendRoundTripTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StubServer.start(0)
            System.setProperty("judou.api.base", server.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    private val api get() = RequestUtil.getInstance()

    @Test
    fun listReturnsStoredSentences() {
        val page = api.tagApi.listSentences("featured", 1, 20).blockingFirst()
        assertTrue(page.data!!.any { it.content == "床前明月光，疑是地上霜。" })
    }

    @Test
    fun loginAuthorisesCallsAndACreatedDiaryIsListed() {
        val user = api.accountApi.loginWithPassword("13800000001", "abc12345").blockingFirst()
        UserSessionUtil.saveUser(user)
        assertEquals(user.uid, api.accountApi.getCurrentUser().blockingFirst().uid)

        val diary = api.feedApi.createDiary("今天读到一句好诗。", false, null).blockingFirst()
        assertTrue(api.feedApi.square(1, 20).blockingFirst().data!!.any { it.id == diary.id && it.content == "今天读到一句好诗。" })
    }

    @Test
    fun errorReplyBecomesApiObserverMessage() {
        var failure: ApiException? = null
        api.accountApi.loginWithPassword("13800000001", "wrong-password")
            .compose(JsonCacheHelper.cacheTransformer<UserBean>())
            .subscribe(ApiObserver(object : ApiCallback<UserBean> {
                override fun onSuccess(t: UserBean) {}
                override fun onFailure(e: ApiException) { failure = e }
            }))
        val until = System.currentTimeMillis() + 10_000
        while (failure == null && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

        assertEquals(40013, failure?.code)
        assertEquals("账号或密码错误", failure?.msg)
        // ApiObserver shows the message in ToastUtils' own toast view.
        val toastText = ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text
        assertEquals("账号或密码错误", toastText.toString())
    }
}
