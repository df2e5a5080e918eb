package se.lanladex.app.protocol

import kotlinx.serialization.Serializable

/** Clock sync result: offset, uncertainty and round-trip time in nanoseconds. */
@Serializable
data class Clock(
    @Serializable(with = NsAsString::class) val offsetNs: Long,
    @Serializable(with = NsAsString::class) val uncertaintyNs: Long,
    @Serializable(with = NsAsString::class) val rttNs: Long,
    @Serializable(with = NsAsString::class) val measuredAtNs: Long,
    val samples: Int,
)
