/*
 * Serializable take parameters: frame size, frame rate, codec name and keyframe interval in
 * seconds.
 */
package se.lanladex.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TakeSettings(
    val width: Int,
    val height: Int,
    val fps: Int,
    val codec: String,
    val keyframeIntervalS: Double,
)
