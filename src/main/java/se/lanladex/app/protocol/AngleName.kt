package se.lanladex.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Message naming the camera angle. */
@Serializable @SerialName("angle")
data class AngleName(val name: String) : Message
