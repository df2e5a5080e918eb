/*
 * Declares the "stop" message, which names the take to end by takeId.
 */
package se.lanladex.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("stop")
data class Stop(val takeId: String) : Message
