/*
 * Checks formatExpiry: midnight UTC is shown as 08:00 the same day, eight hours ahead, and zero or
 * negative millis show 未开通.
 */
package top.draravik.app.ui.membership

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatExpiryTest {
    @Test
    fun shanghaiTimeOrNotOpened() {
        assertEquals("到期：2025-01-01 08:00", formatExpiry(Instant.parse("2025-01-01T00:00:00Z").toEpochMilli()))
        assertEquals("未开通", formatExpiry(0))
        assertEquals("未开通", formatExpiry(-1))
    }
}
