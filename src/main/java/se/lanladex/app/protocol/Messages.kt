package se.lanladex.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tag "prepare": the laptop asks the phone to get a take ready with these settings. */
@Serializable
@SerialName("prepare")
data class Prepare(val takeId: String, val settings: TakeSettings) : Message

/** Tag "start": the laptop starts the prepared take. */
@Serializable
@SerialName("start")
data class Start(val takeId: String) : Message

/** Tag "ready": the phone is ready to record the take; clock is the bracket before it. */
@Serializable
@SerialName("ready")
data class Ready(val takeId: String, val clock: Clock) : Message
