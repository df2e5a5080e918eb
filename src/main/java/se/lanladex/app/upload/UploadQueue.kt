/*
 * Drains a directory of takes one at a time, sending timestamps first and then the video, and
 * deletes both files once stored. Rejected takes are remembered so later passes skip them. A pass
 * stops at the first retryable failure or when busy reports true, and every pass ends by
 * recounting the files still waiting.
 */
package se.lanladex.app.upload

import java.io.File

class UploadQueue(
    private val dir: File,
    private val upload: Upload,
    private val busy: () -> Boolean,
) {
    @Volatile
    var pendingCount: Int = 0
        private set

    @Volatile
    private var refused: Set<String> = emptySet()

    val refusedTakeIds: Set<String> get() = refused

    fun runOnce() {
        try {
            for (take in PendingTakes.scan(dir)) {
                if (busy()) return
                if (!take.complete || take.takeId in refused) continue
                when (send(take)) {
                    Outcome.STORED -> {
                        take.timestamps?.delete()
                        take.video.delete()
                    }
                    Outcome.REJECTED -> {
                        // Refused ids live only in memory, and retryAll clears them.
                        refused = refused + take.takeId
                    }
                    Outcome.FAILED -> return
                }
            }
        } finally {
            fileCount()
        }
    }

    fun retryAll() {
        refused = emptySet()
        runOnce()
    }

    // Each complete take consists of two files (timestamps and video).
    fun fileCount(): Int {
        // For example, three complete takes with one refused gives 4.
        val count = PendingTakes.scan(dir).count { it.complete && it.takeId !in refused } * 2
        pendingCount = count
        return count
    }

    private fun send(take: PendingTake): Outcome {
        val json = take.timestamps ?: return Outcome.REJECTED
        when (val r = upload.send(take.takeId, "timestamps", json, Sha256.of(json))) {
            Outcome.STORED -> Unit
            else -> return r
        }
        // If busy stops the take here, its timestamps stay on disk and are resent on the next
        // pass.
        if (busy()) return Outcome.FAILED
        return upload.send(take.takeId, "video", take.video, Sha256.of(take.video))
    }
}
