package se.lanladex.app.sync

/**
 * Result of a sync burst: the median offset between the two clocks, its ± bound
 * (`uncertaintyNs`), the lowest round-trip time seen and the number of samples used.
 */
data class ClockEstimate(
    val offsetNs: Long,
    val uncertaintyNs: Long,
    val rttNs: Long,
    val samples: Int,
)
