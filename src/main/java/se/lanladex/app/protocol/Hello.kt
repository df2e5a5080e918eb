/*
 * Message tagged "hello" with protocol version, device details and camera modes; no field has a
 * default, so each must be present when decoding.
 */
package se.lanladex.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("hello")
@Serializable
data class Hello(
    val protocolVersion: Int,
    val deviceId: String,
    val name: String,
    val model: String,
    val platform: String,
    val appVersion: String,
    val cameraModes: List<CameraMode>,
) : Message
