/*
 * Declares the "status" message, reporting battery, charging, thermal and camera state plus the
 * count of pending files.
 */
package se.lanladex.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("status")
data class Status(
    val batteryPercent: Int,
    val charging: Boolean,
    val thermalStatus: String,
    val cameraState: String,
    val pendingFiles: Int,
    val clock: Clock? = null,
) : Message
