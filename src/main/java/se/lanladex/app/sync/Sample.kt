package se.lanladex.app.sync

/**
 * One observed round-trip: [t0] (request sent) and [t3] (response received) are on the
 * local clock, [t1] (request received) and [t2] (response sent) on the remote clock, all
 * in nanoseconds.
 */
data class Sample(val t0: Long, val t1: Long, val t2: Long, val t3: Long) {
    /** NTP offset estimate of the remote clock relative to the local one. */
    val offsetNs: Long get() = ((t1 - t0) + (t2 - t3)) / 2

    /** Round-trip time, excluding the remote side's processing time. */
    val rttNs: Long get() = (t3 - t0) - (t2 - t1)
}
