/*
 * Checks ProtocolJson, which encodes each Message as a JSON object led by its wire type tag and
 * decodes that text back to an equal message. Nanosecond values travel as strings, and some fields
 * may be left out of the text.
 */
package se.lanladex.app.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolJsonTest {
    /**
     * A negative offset beyond Int range, to show that both sign and size survive the round trip.
     */
    private val clock = Clock(offsetNs = -12_345_678_901L, uncertaintyNs = 250_000L, rttNs = 500_000L, measuredAtNs = 9_000_000_000L, samples = 7)
    private val settings = TakeSettings(1920, 1080, 240, "h264", 1.0)

    @Test
    fun everyMessageRoundTripsUnderItsWireTag() {
        val messages = mapOf(
            "hello" to Hello(1, "dev", "Pixel", "Pixel", "android", "0.1.0", listOf(CameraMode(1920, 1080, 240, true))),
            "angle" to AngleName("left"),
            "prepare" to Prepare("s1-1", settings),
            "ready" to Ready("s1-1", clock),
            "start" to Start("s1-1"),
            "started" to Started("s1-1", 5_000_000_001L),
            "stop" to Stop("s1-1"),
            "takeResult" to TakeResult("s1-1", clock, 240, 1, listOf(TakeFile("video", "s1-1.mp4", 10, "ab"))),
            "status" to Status(80, false, "none", "off", 2, clock),
            "syncRequest" to SyncRequest(3),
            "syncResponse" to SyncResponse(3, 7_000_000_000L, 7_000_000_100L),
            "error" to ErrorMessage("s1-1", "No high-speed mode"),
        )
        for ((tag, message) in messages) {
            val text = ProtocolJson.encode(message)
            // startsWith pins "type" as the very first key, not merely somewhere in the object.
            assertTrue(text, text.startsWith("{\"type\":\"$tag\""))
            assertEquals(message, ProtocolJson.decode(text))
        }
    }

    @Test
    fun nanosecondsTravelAsStringsAndOptionalFieldsMayBeLeftOut() {
        val started = ProtocolJson.encode(Started("s1-1", 5_000_000_001L))
        // Long nanosecond fields are written as JSON strings, while the samples count stays a
        // number.
        assertTrue(started, "\"startedAtNs\":\"5000000001\"" in started)
        val ready = ProtocolJson.encode(Ready("s1-1", clock))
        assertTrue(ready, "\"offsetNs\":\"-12345678901\"" in ready && "\"samples\":7" in ready)
        // A missing takeId decodes as null.
        assertEquals(ErrorMessage(null, "x"), ProtocolJson.decode("""{"type":"error","message":"x"}"""))
        // A status without its clock field still decodes, equal to a Status built from the first
        // five fields alone.
        assertEquals(
            Status(50, true, "light", "running", 0),
            ProtocolJson.decode("""{"type":"status","batteryPercent":50,"charging":true,"thermalStatus":"light","cameraState":"running","pendingFiles":0}"""),
        )
    }
}
