/*
 * Declares the "started" message, which carries a take's id and its start time in nanoseconds.
 */
package se.lanladex.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("started")
data class Started(
    val takeId: String,
    @Serializable(with = NsAsString::class) val startedAtNs: Long,
) : Message
