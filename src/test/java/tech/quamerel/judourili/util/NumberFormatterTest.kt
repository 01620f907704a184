/*
 * Checks, under Robolectric with the shared backend rule in force, how NumberFormatter.formatCount
 * shortens counts for display.
 */
package tech.quamerel.judourili.util

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.quamerel.judourili.TestBackend

/** The counts that lists and detail screens show under each item. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NumberFormatterTest {

    @get:Rule
    val settled = TestBackend.settled

    @Test
    fun countsShortenToThousandsAndTenThousands() {
        assertEquals("", NumberFormatter.formatCount(null))
        assertEquals("", NumberFormatter.formatCount(0))
        assertEquals("999", NumberFormatter.formatCount(999))
        // 1999 / 1000 = 1.999, and the expected text is 1.9k, so the decimal is cut off rather
        // than rounded up to 2k.
        assertEquals("1.9k", NumberFormatter.formatCount(1999))
        assertEquals("3k", NumberFormatter.formatCount(3000))
        // 123456 / 10000 = 12.3456 gives 12.3w; the 50000 case below drops a zero decimal, as 3000
        // does.
        assertEquals("12.3w", NumberFormatter.formatCount(123456))
        assertEquals("5w", NumberFormatter.formatCount(50000))
    }
}
