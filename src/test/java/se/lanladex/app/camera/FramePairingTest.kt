/*
 * Tests pairFrames, which pairs each frame's PTS in microseconds with a capture of its own whose
 * sensor timestamp in nanoseconds lies close enough, and chooseMode, which picks a high-speed mode
 * and fps range.
 */
package se.lanladex.app.camera

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FramePairingTest {
    /**
     * One frame period at 240 fps in nanoseconds: 1e9 / 240, truncated.
     */
    private val period = 4_166_666L

    @Test
    fun framesPairWithTheNearestCaptureWithinHalfAFrame() {
        val captures = (0 until 6).map { Capture(1_000_000_000L + it * period, 1000L + it) }
        // Frame PTS are microseconds; a capture without a frame (the third) is skipped.
        val pts = listOf(0, 1, 3, 4, 5).map { (1_000_000_000L + it * period) / 1000 }
        assertEquals(Pairing.Paired(listOf(0, 1, 3, 4, 5).map { captures[it] }), pairFrames(pts, captures, period))
    }

    @Test
    fun aFrameWithoutACaptureIsReported() {
        val captures = listOf(Capture(1_000_000_000L, 1), Capture(1_000_000_000L + period, 1))
        // Frame 1 lies 2 000 000 ns from capture 0, which frame 0 already holds, and 2 166 666 ns
        // from capture 1. That is past half a period (2 083 333), so frame 1 stays unmatched.
        assertEquals(Pairing.Unmatched(1, 1_002_000L), pairFrames(listOf(1_000_000L, 1_002_000L), captures, period))
        // Two frames cannot share one capture.
        assertEquals(Pairing.Unmatched(1, 1_000_000L), pairFrames(listOf(1_000_000L, 1_000_000L), captures.take(1), period))
        assertEquals(Pairing.Unmatched(0, 5L), pairFrames(listOf(5L), emptyList(), period))
    }

    @Test
    fun chooseModePicksTheHighestFixedRateNotAboveTheRequest() {
        val modes = listOf(
            HighSpeedMode(1280, 720, listOf(120 to 120, 30 to 120)),
            HighSpeedMode(1920, 1080, listOf(120 to 120, 240 to 240, 30 to 240)),
        )
        assertEquals(ChosenMode(1920, 1080, 240, 30 to 240), chooseMode(modes, 1920, 1080, 240))
        // 200 fps falls back to the fixed 120, 60 finds no fixed rate, and 4K has no mode. Each
        // expected range is the listed one that ends at the chosen rate and has the lowest start.
        assertEquals(ChosenMode(1920, 1080, 120, 120 to 120), chooseMode(modes, 1920, 1080, 200))
        assertEquals(ChosenMode(1280, 720, 120, 30 to 120), chooseMode(modes, 1280, 720, 960))
        assertNull(chooseMode(modes, 1920, 1080, 60))
        assertNull(chooseMode(modes, 3840, 2160, 240))
    }
}
