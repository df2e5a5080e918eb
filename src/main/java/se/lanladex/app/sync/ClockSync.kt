package se.lanladex.app.sync

import kotlin.math.max

/**
 * Pure NTP-style estimator over [Sample]s. Uses the **lowest-RTT quarter** of the burst:
 * low RTT means the offset estimate is more reliable (tighter symmetric-path bound) and
 * less influenced by jitter, at the cost of fewer samples.
 */
object ClockSync {

    /** Samples below this count are not informative enough to trust an estimate. */
    const val MIN_SAMPLES = 3

    /**
     * Returns a [ClockEstimate] from the **lowest-RTT quarter** of the burst (but at least
     * [MIN_SAMPLES] samples), or null if too few samples arrived.
     */
    fun estimate(samples: List<Sample>): ClockEstimate? {
        if (samples.size < MIN_SAMPLES) return null
        // With 30 samples this keeps 7; with 8 samples it keeps 3, not 2.
        val keepCount = max(MIN_SAMPLES, samples.size / 4)
        val kept = samples.sortedBy { it.rttNs }.take(keepCount)
        // Index size / 2 picks the upper middle on an even count, so no averaging is needed.
        val medianOffset = kept.map { it.offsetNs }.sorted().let { it[it.size / 2] }
        // kept is sorted by RTT, so its first entry has the lowest.
        val minRtt = kept.first().rttNs
        return ClockEstimate(
            offsetNs = medianOffset,
            uncertaintyNs = minRtt / 2,
            rttNs = minRtt,
            samples = kept.size,
        )
    }
}
