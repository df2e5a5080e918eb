package se.lanladex.app.camera

import kotlinx.serialization.Serializable
import se.lanladex.app.protocol.Clock
import se.lanladex.app.protocol.NsAsString

/**
 * Per-take camera timestamp record.
 * Nanosecond values are encoded through [NsAsString] so they are stored as strings.
 */
@Serializable
data class TimestampFile(
    val formatVersion: Int = 1,
    val deviceId: String,
    val takeId: String,
    val model: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val codec: String,
    val rotationDegrees: Int,
    val timestampSource: String,
    val clockBefore: Clock,
    val clockAfter: Clock? = null,
    val droppedFrames: Int,
    @Serializable(with = NsAsString::class)
    val rollingShutterSkewNs: Long? = null,
    val sensorTimestampNs: List<@Serializable(with = NsAsString::class) Long>,
    val exposureNs: List<@Serializable(with = NsAsString::class) Long>,
)
