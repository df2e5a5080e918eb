package se.lanladex.app.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a Long as a decimal string instead of a number, in both directions.
 */
object NsAsString : KSerializer<Long> {
    /**
     * Declared STRING so the schema matches the quoted form actually written.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Ns", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeString(value.toString())
    /**
     * Throws NumberFormatException on text like "1e3" or values beyond Long range.
     */
    override fun deserialize(decoder: Decoder): Long = decoder.decodeString().toLong()
}
