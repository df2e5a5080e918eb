/*
 * Finds takes by their .mp4 files in name order and attaches a same-named .json timestamps file
 * when one exists. An unreadable directory yields no takes.
 */
package se.lanladex.app.upload

import java.io.File

object PendingTakes {

    fun scan(dir: File): List<PendingTake> {
        val files = dir.listFiles() ?: return emptyList()
        return files
            .filter { it.isFile && it.name.endsWith(".mp4") }
            .sortedBy { it.name }
            .map { video ->
                val takeId = video.name.removeSuffix(".mp4")
                val timestamps = File(dir, "$takeId.json").takeIf { it.isFile }
                PendingTake(takeId, video, timestamps)
            }
    }
}
