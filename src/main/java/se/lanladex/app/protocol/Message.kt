package se.lanladex.app.protocol

import kotlinx.serialization.Serializable

/**
 * Top-level wire union. Each message is serialized polymorphically; its discriminator
 * value equals the @SerialName of its data class.
 */
@Serializable
sealed interface Message
