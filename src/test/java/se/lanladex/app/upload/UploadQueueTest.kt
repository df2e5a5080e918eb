/*
 * Drives UploadQueue over a temp folder of takes, each an .mp4 with an optional .json sidecar. A
 * fake Upload logs each "takeId/kind" it is asked to send and answers from the answers map, with
 * STORED as the default. Each runOnce is one pass over the folder. The tests show which outcome
 * ends a pass, which one marks a take refused until retryAll, and how the busy function, read by
 * the queue, halts a pass.
 */
package se.lanladex.app.upload

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadQueueTest {
    private val dir: File = Files.createTempDirectory("takes").toFile()
    private val sent = ArrayList<String>()
    private val answers = HashMap<String, Outcome>()
    private var busy = false
    private val queue = UploadQueue(dir, object : Upload {
        override fun send(takeId: String, kind: String, file: File, sha256: String): Outcome {
            // The queue must hand over the file's actual SHA-256.
            assertEquals(Sha256.of(file), sha256)
            sent += "$takeId/$kind"
            return answers["$takeId/$kind"] ?: Outcome.STORED
        }
    }, { busy })

    private fun take(id: String, complete: Boolean = true) {
        File(dir, "$id.mp4").writeText("video $id")
        if (complete) File(dir, "$id.json").writeText("{}")
    }

    @Test
    fun storedTakesGoTimestampsFirstAndAreDeleted() {
        take("s1-1")
        take("s1-2", complete = false)
        assertEquals(2, queue.fileCount())
        queue.runOnce()
        // The sidecar goes before the video. s1-2 has no sidecar, so it is neither sent nor
        // deleted.
        assertEquals(listOf("s1-1/timestamps", "s1-1/video"), sent)
        assertFalse(File(dir, "s1-1.mp4").exists() || File(dir, "s1-1.json").exists())
        assertTrue(File(dir, "s1-2.mp4").exists())
        // The incomplete s1-2 does not count as pending.
        assertEquals(0, queue.pendingCount)
    }

    @Test
    fun aRefusedTakeWaitsForRetryAll() {
        take("s1-1")
        take("s1-2")
        answers["s1-1/video"] = Outcome.REJECTED
        queue.runOnce()
        assertEquals(setOf("s1-1"), queue.refusedTakeIds)
        // A rejected video marks s1-1 refused, but the pass still moves on to s1-2.
        assertEquals(listOf("s1-1/timestamps", "s1-1/video", "s1-2/timestamps", "s1-2/video"), sent)
        assertEquals(0, queue.pendingCount)
        sent.clear()
        queue.runOnce()
        // Refused takes are skipped by later passes.
        assertEquals(emptyList<String>(), sent)
        answers.clear()
        queue.retryAll()
        // retryAll sends the refused take itself, with no extra runOnce, and clears the refused
        // set.
        assertEquals(listOf("s1-1/timestamps", "s1-1/video"), sent)
        assertEquals(emptySet<String>(), queue.refusedTakeIds)
    }

    @Test
    fun aFailureEndsThePassAndKeepsTheFiles() {
        take("s1-1")
        take("s1-2")
        answers["s1-1/timestamps"] = Outcome.FAILED
        queue.runOnce()
        assertEquals(listOf("s1-1/timestamps"), sent)
        // A failed send ends the pass at once, so all four files of both takes remain pending.
        assertEquals(4, queue.pendingCount)
    }

    @Test
    fun aBusySessionStopsThePass() {
        take("s1-1")
        busy = true
        queue.runOnce()
        // Busy at the start of a pass means nothing is sent.
        assertEquals(emptyList<String>(), sent)
        // Busy between the two files: the video waits, the timestamps go again next pass.
        busy = false
        answers["s1-1/timestamps"] = Outcome.STORED
        val flipping = UploadQueue(dir, object : Upload {
            override fun send(takeId: String, kind: String, file: File, sha256: String): Outcome {
                sent += "$takeId/$kind"
                // busy turns true inside the first send, so the queue's check before the video
                // sees it and stops.
                busy = true
                return Outcome.STORED
            }
        }, { busy })
        flipping.runOnce()
        assertEquals(listOf("s1-1/timestamps"), sent)
        // The stored sidecar is kept too, since the take was not finished.
        assertTrue(File(dir, "s1-1.mp4").exists() && File(dir, "s1-1.json").exists())
    }
}
