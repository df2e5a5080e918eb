package se.lanladex.app.sync

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import se.lanladex.app.protocol.Message
import se.lanladex.app.protocol.SyncRequest
import se.lanladex.app.protocol.SyncResponse

/**
 * Drives one sync burst: sends up to [roundTrips] seq-tagged [SyncRequest]s, matches the
 * [SyncResponse]s arriving via [onResponse], and finally feeds the collected [Sample]s
 * through [ClockSync.estimate].
 *
 * The caller injects [send], [clock], and [pause].
 *
 * Timing is clamped at [maxBurstMs] for the whole burst and [timeoutMs] per round-trip;
 * the burst also stops after [maxConsecutiveMisses] unanswered requests in a row.
 *
 * Thread model: [onResponse] may be invoked from any thread; [measure] runs on the caller's
 * thread. Arrivals are funneled through a queue so the receive path itself stays light.
 */
class SyncRunner(
    private val send: (Message) -> Unit,
    private val clock: () -> Long,
    private val pause: (Long) -> Unit = Thread::sleep,
    private val roundTrips: Int = 30,
    private val timeoutMs: Long = 300L,
    private val maxConsecutiveMisses: Int = 3,
    private val maxBurstMs: Long = 2000L,
) {
    private var seq = 0
    private val arrivals = LinkedBlockingQueue<Arrival>()

    /** Feed an incoming [SyncResponse] (via the receive path). Safe off the worker thread. */
    fun onResponse(response: SyncResponse, receivedAtNs: Long) {
        arrivals.offer(Arrival(response, receivedAtNs))
    }

    /** Runs the burst; returns null if not enough valid samples made it back. */
    fun measure(): ClockEstimate? {
        arrivals.clear() // discard strays from any prior burst
        val samples = ArrayList<Sample>()
        // Both deadlines use System.nanoTime rather than the injected clock, so they bound real
        // elapsed time.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(maxBurstMs)
        var consecutiveMisses = 0

        for (i in 0 until roundTrips) {
            if (System.nanoTime() >= deadline) break
            // seq keeps counting across bursts, so a late reply from an earlier burst can never
            // match a current request.
            val mySeq = ++seq
            // t0 must come from the same clock as receivedAtNs, since both are local timestamps in
            // one Sample.
            val t0 = clock()
            send(SyncRequest(mySeq))
            val arrival = awaitAnswerTo(mySeq)
            if (arrival != null) {
                samples.add(Sample(t0, arrival.response.t1Ns, arrival.response.t2Ns, arrival.receivedAtNs))
                consecutiveMisses = 0
            } else {
                // Any answered request resets this count, so only an unbroken run of misses ends
                // the burst.
                consecutiveMisses++
                if (consecutiveMisses >= maxConsecutiveMisses) break
            }
            // No pause after the final request, since nothing follows it.
            if (i < roundTrips - 1) pause(15L)
        }
        return ClockSync.estimate(samples)
    }

    /** Drains arrivals until one matches [id] or [timeoutMs] elapses. */
    private fun awaitAnswerTo(id: Int): Arrival? {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (true) {
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0) return null
            // Each dropped stale reply shrinks remaining, so the whole wait stays within
            // timeoutMs.
            val arrival = arrivals.poll(remaining, TimeUnit.NANOSECONDS) ?: return null
            if (arrival.response.seq == id) return arrival
            // otherwise: a stale reply for an earlier seq (timed-out request); drop it
        }
    }

    private data class Arrival(val response: SyncResponse, val receivedAtNs: Long)
}
