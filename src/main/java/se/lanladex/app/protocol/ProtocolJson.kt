package se.lanladex.app.protocol

import kotlinx.serialization.json.Json

/** The wire form of [Message]: one JSON object each, tagged "type" with its @SerialName. */
object ProtocolJson {
    fun encode(message: Message): String = Json.encodeToString(Message.serializer(), message)

    fun decode(text: String): Message = Json.decodeFromString(Message.serializer(), text)
}
