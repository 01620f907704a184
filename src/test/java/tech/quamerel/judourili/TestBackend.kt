/*
 * Shared by all tests in one JVM: a lazily started StubServer, and a polling wait that runs
 * main-thread callbacks while background requests finish.
 */
package tech.quamerel.judourili

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import tech.quamerel.judourili.stubserver.StubServer

/**
 * The stand-in backend, started once for the test JVM on a free port of this machine, with the app
 * pointed at it through the judou.api.base setting before RequestUtil first builds its clients.
 */
object TestBackend {
    val server: StubServer by lazy {
        // Port 0 lets the system choose a free port; the property is set inside also, so it is in
        // place the first time the server is read.
        StubServer.start(0).also { System.setProperty("judou.api.base", it.baseUrl()) }
    }

    /** Runs the main looper until [done] holds: the app's requests answer on RxJava's io threads. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        // Idles the main looper so that results posted from io threads run; the final idle and
        // assert cover a last result that arrived after the deadline.
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out waiting", done())
    }
}
