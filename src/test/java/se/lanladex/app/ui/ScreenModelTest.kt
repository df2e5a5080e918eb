/*
 * Checks readyModel and pendingModel, which turn a PhoneUi (link state, the session's View,
 * pending takes, refused ids and upload progress) into the texts, alerts and rows the screens
 * draw. It also checks formatElapsed. The view helper varies only the clock estimate, the phone
 * status and the error; everything else is fixed, with the phase at IDLE.
 */
package se.lanladex.app.ui

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import se.lanladex.app.session.PhoneSession
import se.lanladex.app.session.PhoneStatus
import se.lanladex.app.sync.ClockEstimate
import se.lanladex.app.upload.PendingTake

/** The rules the ready and pending screens draw from. */
class ScreenModelTest {
    private fun view(clock: ClockEstimate?, status: PhoneStatus?, error: String? = null) =
        PhoneSession.View(clock, null, PhoneSession.Phase.IDLE, error, 0, status, null, null)

    @Test
    fun alertsComeInPriorityOrderAndOnlyWhenTheyApply() {
        // 19% and not charging, with thermal status "severe".
        val hotAndLow = PhoneStatus(batteryPercent = 19, charging = false, thermalStatus = "severe")
        val model = readyModel(PhoneUi(link = Link.CONNECTED, session = view(null, hotAndLow, "Encoder error")))
        // No clock gives NO_SYNC, the error text gives TAKE_FAILED, "severe" gives HOT and the
        // low, uncharged battery gives BATTERY, in that order.
        assertEquals(listOf(AlertKind.NO_SYNC, AlertKind.TAKE_FAILED, AlertKind.HOT, AlertKind.BATTERY), model.alerts.map { it.kind })
        assertEquals(listOf("⊘ none", "▼ 19%", "▲ Hot"), listOf(model.syncText, model.batteryText, model.tempText))

        val charging = PhoneStatus(batteryPercent = 5, charging = true, thermalStatus = "light")
        // With the link lost, LOST is the only alert even though the clock is still missing, and
        // its body names the host.
        val lost = readyModel(PhoneUi(link = Link.LOST, host = "10.0.0.2:8765", session = view(null, charging)))
        assertEquals(listOf(AlertKind.LOST), lost.alerts.map { it.kind })
        assertEquals("Reconnecting to 10.0.0.2:8765 … Check the hotspot is on. Recorded takes are kept on this phone.", lost.alerts[0].body)
        // While the link is lost, sync shows a dash. 5% while charging carries no ▼, and "light"
        // reads as Normal.
        assertEquals(listOf("—", "5%", "Normal"), listOf(lost.syncText, lost.batteryText, lost.tempText))
    }

    @Test
    fun syncOverAFrameIsMarkedWithANote() {
        val within = readyModel(PhoneUi(link = Link.CONNECTED, session = view(ClockEstimate(0, 4_100_000, 8_200_000, 7), null)))
        // An uncertainty of 4.1 ms shows plainly, while 4.2 ms gets the ▲ and the note, so the
        // boundary lies between the two.
        assertEquals("±4.1 ms", within.syncText)
        assertNull(within.note)
        val over = readyModel(PhoneUi(link = Link.CONNECTED, session = view(ClockEstimate(0, 4_200_000, 8_400_000, 7), null)))
        assertEquals("▲ ±4.2 ms", over.syncText)
        assertEquals("Sync is over one frame (4.2 ms). Usually fine.", over.note)
    }

    @Test
    fun pendingTakesShowTheirStateAndTheUploadItsProgress() {
        val dir: File = Files.createTempDirectory("takes").toFile()
        fun take(id: String, complete: Boolean) = PendingTake(
            id,
            File(dir, "$id.mp4").apply { writeBytes(ByteArray(2_500_000)) },
            if (complete) File(dir, "$id.json").apply { writeText("{}") } else null,
        )
        // Four videos of 2.5 MB each make the 10 MB in the summary. s1-4 has no sidecar.
        val takes = listOf(take("s1-1", true), take("s1-2", true), take("s1-3", true), take("s1-4", false))
        val ui = PhoneUi(
            link = Link.CONNECTED, pending = takes, refused = setOf("s1-2"),
            uploading = UploadProgress("s1-1", 1_000, 4_000),
        )
        val model = pendingModel(ui)
        // s1-1 is uploading, s1-2 is in refused, s1-3 waits, and s1-4, which lacks its JSON file,
        // is incomplete.
        assertEquals(listOf(RowState.SENDING, RowState.REFUSED, RowState.WAITING, RowState.INCOMPLETE), model.rows.map { it.state })
        // The id s1-1 splits into title #1 and session s1, and progress of 1 000 out of 4 000
        // shows as 25%.
        assertEquals(listOf("#1", "s1", "2.5 MB", "Sending · 25%"), model.rows[0].let { listOf(it.title, it.session, it.size, it.status) })
        assertEquals("4 takes, 10 MB. Files stay on this phone until the laptop confirms it has them.", model.summary)
        val ready = readyModel(ui)
        assertEquals(UploadLine("Sending #1", 25), ready.upload)
        assertEquals("2 takes to upload", ready.pendingText)
        // A list holding only the incomplete s1-4 reads as one take that cannot be uploaded.
        assertEquals("1 take cannot be uploaded", readyModel(PhoneUi(pending = takes.takeLast(1))).pendingText)
        // 83 450 000 000 ns is 1 min 23.45 s, shown as minutes, seconds and tenths.
        assertEquals("01:23.4", formatElapsed(83_450_000_000))
    }
}
