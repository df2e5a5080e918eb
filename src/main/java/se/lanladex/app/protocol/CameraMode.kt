package se.lanladex.app.protocol

import kotlinx.serialization.Serializable

/** A camera capture mode: resolution, frame rate and whether it is high-speed. */
@Serializable
data class CameraMode(val width: Int, val height: Int, val fps: Int, val highSpeed: Boolean)
