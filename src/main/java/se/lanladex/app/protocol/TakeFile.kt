/*
 * Serializable file description holding kind, name, size and sha256; unlike the sync types, it
 * does not implement Message.
 */
package se.lanladex.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TakeFile(
    val kind: String,
    val name: String,
    val sizeBytes: Long,
    val sha256: String,
)
