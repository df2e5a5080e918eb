/*
 * Message reporting a take's id, clock, frame and dropped-frame counts, and files; "takeResult"
 * identifies it in polymorphic encoding.
 */
package se.lanladex.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("takeResult")
data class TakeResult(
    val takeId: String,
    val clockAfter: Clock,
    val frameCount: Int,
    val droppedFrames: Int,
    val files: List<TakeFile>,
) : Message
