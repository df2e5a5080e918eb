/*
 * Serializable message tagged "syncRequest" that carries only a sequence number.
 */
package se.lanladex.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("syncRequest")
@Serializable
data class SyncRequest(val seq: Int) : Message
