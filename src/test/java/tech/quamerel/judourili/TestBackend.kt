package tech.quamerel.judourili

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import tech.quamerel.judourili.stubserver.StubServer
import tech.quamerel.judourili.util.FontUtil

/**
 * The stand-in backend, started once for the test JVM on a free port of this machine, with the app
 * pointed at it through the judou.api.base setting before RequestUtil first builds its clients.
 */
object TestBackend {
    val server: StubServer by lazy {
        StubServer.start(0).also {
            System.setProperty("judou.api.base", it.baseUrl())
            // Retrofit answers enqueue on the main thread on Android, but on OkHttp's thread on a
            // JVM. The font download's answer changes list rows, so it gets Android's executor.
            (FontUtil::class.java.getDeclaredField("retrofitBuilder").apply { isAccessible = true }.get(null) as Retrofit.Builder)
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        }
    }

    /** Runs the main looper until [done] holds: the app's requests answer on RxJava's io threads. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out waiting", done())
    }

    /**
     * After each case, runs the main looper until the stand-in has been quiet for 100 ms (5 s at
     * most). An answer that reached the main looper after Robolectric's reset would run in the next
     * case's setup, which has no application yet.
     */
    val settled = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally {
                val until = System.currentTimeMillis() + 5000
                var quietSince = System.currentTimeMillis()
                while (System.currentTimeMillis() - quietSince < 100 && System.currentTimeMillis() < until) {
                    if (server.busy() || !shadowOf(Looper.getMainLooper()).isIdle) quietSince = System.currentTimeMillis()
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(10)
                }
            }
        }
    }
}
