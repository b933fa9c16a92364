/*
 * Checks TimeMeter against a fake clock that each test sets directly in milliseconds.
 */
package ru.elvavo.mobile.logic

import org.junit.Assert.*
import org.junit.Test

class TimeMeterTest {
    private var now = 0L
    private val meter = TimeMeter { now }

    /**
     * The second start is ignored, so stop measures 12 seconds from the first start.
     */
    @Test fun `repeated start keeps first`() {
        meter.start()
        now = 5_000
        meter.start()
        now = 12_000
        assertEquals(12, meter.stop())
    }

    @Test fun `stop without start`() {
        assertNull(meter.stop())
        meter.start()
        now = 3_000
        assertEquals(3, meter.stop())
        // stop ends the measurement, so a second stop returns null.
        assertNull(meter.stop())
    }

    @Test fun `under one second`() {
        meter.start()
        now = 999
        // 999 ms gives null but still ends the measurement, so the next start begins afresh.
        assertNull(meter.stop())
        meter.start()
        now += 1_000
        assertEquals(1, meter.stop())
    }

    @Test fun `over the limit`() {
        meter.start()
        now = 28_800_999
        // 28,800,999 ms is truncated to 28,800 seconds, which is still accepted.
        assertEquals(28_800, meter.stop())
        meter.start()
        now += 28_801_000
        // 28,801 seconds is over the limit, so stop returns null.
        assertNull(meter.stop())
    }
}
