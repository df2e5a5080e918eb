/*
 * Serializable message tagged "syncResponse" that carries a seq and two Long values, each encoded
 * with the NsAsString serializer.
 */
package se.lanladex.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("syncResponse")
@Serializable
data class SyncResponse(
    val seq: Int,
    @Serializable(with = NsAsString::class) val t1Ns: Long,
    @Serializable(with = NsAsString::class) val t2Ns: Long,
) : Message
