/*
 * Error message tagged "error"; takeId defaults to null, so decoded input may omit it.
 */
package se.lanladex.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("error")
@Serializable
data class ErrorMessage(
    val takeId: String? = null,
    val message: String,
) : Message
