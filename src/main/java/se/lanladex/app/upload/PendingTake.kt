/*
 * Pairs a take's video with its timestamps file; complete once both exist.
 */
package se.lanladex.app.upload

import java.io.File

data class PendingTake(
    val takeId: String,
    val video: File,
    val timestamps: File?,
) {
    val complete: Boolean get() = timestamps != null
}
