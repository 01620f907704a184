/*
 * Sends real requests through RequestUtil's Retrofit services to the test server. It covers a
 * plain list call and a login whose saved session lets later calls through. It also checks an
 * error reply that ApiObserver turns into an ApiException and a toast.
 */
package tech.quamerel.judourili.network

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * The app's own network code (RequestUtil's Retrofit services, SignInterceptor, ApiObserver)
 * against the stand-in backend (TestBackend), which RequestUtil reaches through judou.api.base.
 */
@RunWith(RobolectricTestRunner::class)
class BackendRoundTripTest {

    @get:Rule
    val settled = TestBackend.settled

    /** Touching TestBackend.server first sets judou.api.base before RequestUtil builds its client. */
    private val api = TestBackend.server.let { RequestUtil.getInstance() }

    @Test
    fun listReturnsStoredSentences() {
        // blockingFirst holds the test thread until page 1, of up to 20 items, has arrived.
        val page = api.tagApi.listSentences("featured", 1, 20).blockingFirst()
        assertTrue(page.data!!.any { it.content == "床前明月光，疑是地上霜。" })
    }

    @Test
    fun loginAuthorisesCallsAndACreatedDiaryIsListed() {
        val user = api.accountApi.loginWithPassword("13800000001", "abc12345").blockingFirst()
        // Saving the user stores its session, and the two calls that follow depend on it being
        // there.
        UserSessionUtil.saveUser(user)
        assertEquals(user.uid, api.accountApi.getCurrentUser().blockingFirst().uid)

        val diary = api.feedApi.createDiary("今天读到一句好诗。", false, null).blockingFirst()
        assertTrue(api.feedApi.square(1, 20).blockingFirst().data!!.any { it.id == diary.id && it.content == "今天读到一句好诗。" })
    }

    @Test
    fun errorReplyBecomesApiObserverMessage() {
        var failure: ApiException? = null
        // This call goes through ApiObserver asynchronously, so it is not blocked on; failure is
        // filled in by the callback.
        api.accountApi.loginWithPassword("13800000001", "wrong-password")
            .compose(JsonCacheHelper.cacheTransformer<UserBean>())
            .subscribe(ApiObserver(object : ApiCallback<UserBean> {
                override fun onSuccess(t: UserBean) {}
                override fun onFailure(e: ApiException) { failure = e }
            }))
        TestBackend.waitFor { failure != null }

        // The server's error code and message reach onFailure unchanged, as ApiException's code
        // and msg.
        assertEquals(40013, failure?.code)
        assertEquals("账号或密码错误", failure?.msg)
        // ApiObserver shows the message in ToastUtils' own toast view.
        val toastText = ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text
        // The toast's text is read from android.R.id.message in the toast's own view, since
        // ToastUtils supplies that view.
        assertEquals("账号或密码错误", toastText.toString())
    }
}
