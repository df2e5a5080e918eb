/*
 * Tests Sample's offset and round-trip arithmetic, ClockSync.estimate's choice among samples, and
 * SyncRunner. SyncRunner sends SyncRequests through its send function, matches the answers fed to
 * onResponse by sequence number, and returns null when too few answers come.
 */
package se.lanladex.app.sync

import java.util.concurrent.atomic.AtomicLong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import se.lanladex.app.protocol.Message
import se.lanladex.app.protocol.SyncRequest
import se.lanladex.app.protocol.SyncResponse

class ClockSyncTest {
    @Test
    fun sampleGivesTheNtpOffsetAndRoundTrip() {
        // Remote clock 1000 ahead; 40 out, 60 back, 10 spent on the remote side.
        val sample = Sample(t0 = 0, t1 = 1040, t2 = 1050, t3 = 110)
        // Offset = ((t1 - t0) + (t2 - t3)) / 2 = (1040 + 940) / 2 = 990. RTT = (t3 - t0) - (t2 -
        // t1) = 110 - 10 = 100.
        assertEquals(990, sample.offsetNs)
        assertEquals(100, sample.rttNs)
    }

    @Test
    fun estimateTakesTheMedianOfTheLowestRoundTripQuarter() {
        // Two samples give no estimate at all.
        assertNull(ClockSync.estimate(listOf(Sample(0, 5, 5, 10), Sample(0, 5, 5, 10))))
        // rtt = i * 10 + 10, offset = i * 100: the 12 samples keep the 3 quickest (i = 0, 1, 2).
        val samples = (11 downTo 0).map { i -> Sample(0, i * 100L + i * 5 + 5, i * 100L + i * 5 + 5, i * 10L + 10) }
        val estimate = ClockSync.estimate(samples)!!
        // The kept offsets 0, 100 and 200 give a median of 100. The expected uncertainty, 5, is
        // half the lowest round trip of 10.
        assertEquals(ClockEstimate(offsetNs = 100, uncertaintyNs = 5, rttNs = 10, samples = 3), estimate)
        // Thirty samples keep seven.
        assertEquals(7, ClockSync.estimate(List(30) { Sample(0, 5, 5, 10) })!!.samples)
    }

    @Test
    fun runnerMatchesAnswersBySequenceAndGivesUpAfterMisses() {
        val now = AtomicLong()
        lateinit var runner: SyncRunner
        val answer = { message: Message ->
            val seq = (message as SyncRequest).seq
            // A stale answer to an earlier request comes first and is dropped.
            runner.onResponse(SyncResponse(seq - 1, 0, 0), now.get())
            runner.onResponse(SyncResponse(seq, now.get() + 500, now.get() + 500), now.addAndGet(100))
        }
        runner = SyncRunner(answer, now::get, pause = {}, roundTrips = 8)
        // Each answer stamps t1 = t2 = t0 + 500 and arrives 100 later, so the offset is (500 +
        // 400) / 2 = 450 and the RTT is 100.
        assertEquals(ClockEstimate(offsetNs = 450, uncertaintyNs = 50, rttNs = 100, samples = 3), runner.measure())

        var sent = 0
        val silent = SyncRunner({ sent++ }, now::get, pause = {}, timeoutMs = 1)
        assertNull(silent.measure())
        // With no answer ever coming, measure gives up after three requests.
        assertEquals(3, sent)
    }
}
