/*
 * Runs whole takes through PhoneSession and the real CameraRecorder on Robolectric, with
 * PhoneCamera installed as the back camera. Messages the session sends land in the sent queue,
 * except sync requests: while linkUp holds, the send lambda answers these at once as a laptop
 * whose clock runs 5 s ahead. Every call into the session, whether from a test or from the
 * recorder's listener, is posted to one single-thread executor, so calls reach the session one at
 * a time and in order. The camera produces frames only as run moves Robolectric's main-looper
 * clock, and next keeps moving that clock while it waits for a message.
 */
package se.lanladex.app.camera

import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.lanladex.app.protocol.ErrorMessage
import se.lanladex.app.protocol.Message
import se.lanladex.app.protocol.Prepare
import se.lanladex.app.protocol.Ready
import se.lanladex.app.protocol.Start
import se.lanladex.app.protocol.Started
import se.lanladex.app.protocol.Stop
import se.lanladex.app.protocol.SyncRequest
import se.lanladex.app.protocol.SyncResponse
import se.lanladex.app.protocol.TakeResult
import se.lanladex.app.protocol.TakeSettings
import se.lanladex.app.session.PhoneSession
import se.lanladex.app.session.PhoneStatus
import se.lanladex.app.standin.PhoneCamera
import se.lanladex.app.sync.SyncRunner
import se.lanladex.app.upload.Sha256

/** The take job: PhoneSession, the real CameraRecorder and TakeFiles, wired as MainActivity wires them. */
@RunWith(RobolectricTestRunner::class)
class TakeJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.getExternalFilesDir(null), "takes")
    private val sent = LinkedBlockingQueue<Message>()
    private val thread = Executors.newSingleThreadExecutor()
    /**
     * Written by the test thread and read wherever send is called, so it is volatile.
     */
    @Volatile private var linkUp = true
    private lateinit var recorder: CameraRecorder
    private lateinit var session: PhoneSession

    @Before
    fun setUp() {
        PhoneCamera.install(app)
        val clock = SystemClock::elapsedRealtimeNanos
        // Declared before it is built, because send calls the runner and the runner is built from
        // send.
        lateinit var runner: SyncRunner
        // The laptop answers each sync request at once, from a clock 5 s ahead.
        val send = { message: Message ->
            if (message !is SyncRequest) {
                sent += message
            } else if (linkUp) {
                val laptopNs = clock() + 5_000_000_000L
                // The response is fed back inside send, so each request is answered before send
                // returns. Both laptop stamps are equal, meaning no time is spent on the laptop
                // side.
                runner.onResponse(SyncResponse(message.seq, laptopNs, laptopNs), clock())
            }
        }
        runner = SyncRunner(send, clock)
        recorder = CameraRecorder(app, { Surface(SurfaceTexture(0)) }, { 0 }, dir)
        val files = TakeFiles("device-1", "Pixel")
        session = PhoneSession(
            send, clock, runner::measure, { PhoneStatus(80, false, "none") }, recorder, files::finish, { 0 }, {}, {},
        )
        // Recorder callbacks are reposted to thread, so they queue behind handle calls and never
        // run alongside them.
        recorder.listener = object : TakeRecorder.Listener {
            override fun onPrepared(takeId: String) = thread.execute { session.onPrepared(takeId) }
            override fun onFailed(takeId: String, reason: String) = thread.execute { session.onFailed(takeId, reason) }
            override fun onStopped(takeId: String, recording: Recording) =
                thread.execute { session.onStopped(takeId, recording) }
        }
    }

    @After
    fun tearDown() {
        recorder.close()
        // shutdownNow drops any session calls still queued.
        thread.shutdownNow()
    }

    private fun handle(message: Message) = thread.execute { session.handle(message) }

    /** Moves Robolectric's clock, which paces the camera, on by [ms]. */
    private fun run(ms: Long) {
        // Integer division: run(500) is 31 steps, which is 496 ms of looper time. The 3 ms of real
        // sleep gives the session thread a chance to act between steps.
        repeat((ms / 16).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(3)
        }
    }

    private inline fun <reified T : Message> next(): T {
        // The deadline is 20 s of real time, not Robolectric time.
        val end = System.nanoTime() + 20_000_000_000L
        while (System.nanoTime() < end) {
            sent.poll(5, TimeUnit.MILLISECONDS)?.let {
                // The first message to arrive must be a T; any other message fails the test at
                // once instead of being skipped.
                assertTrue("expected a ${T::class.simpleName}, got $it", it is T)
                return it as T
            }
            run(16)
        }
        throw AssertionError("no ${T::class.simpleName} came")
    }

    private fun prepare(takeId: String, width: Int = 1920, fps: Int = 240) =
        handle(Prepare(takeId, TakeSettings(width, 1080 * width / 1920, fps, "h264", 1.0)))

    @Test
    fun aTakeIsRecordedWithItsTimestampSidecar() {
        prepare("s1-1")
        // The offset is the 5 s lead that send adds to both laptop stamps.
        assertEquals(5_000_000_000L, next<Ready>().clock.offsetNs)
        handle(Start("s1-1"))
        assertEquals("s1-1", next<Started>().takeId)
        run(500)
        handle(Stop("s1-1"))
        val result = next<TakeResult>()
        assertTrue(result.frameCount > 0)
        assertEquals(listOf("s1-1.mp4", "s1-1.json"), result.files.map { it.name })
        for (described in result.files) {
            val file = File(dir, described.name)
            // Each described file's size and hash must match the file on disk.
            assertEquals(file.length(), described.sizeBytes)
            assertEquals(Sha256.of(file), described.sha256)
        }
        // The stand-in's video holds each frame's PTS (µs): the sidecar has their sensor timestamps.
        val video = ByteBuffer.wrap(File(dir, "s1-1.mp4").readBytes())
        val ptsUs = List(video.remaining() / 8) { video.getLong() }
        val sidecar = Json.parseToJsonElement(File(dir, "s1-1.json").readText()).jsonObject
        val timestamps = sidecar["sensorTimestampNs"]!!.jsonArray.map { it.jsonPrimitive.content.toLong() }
        assertEquals(result.frameCount, timestamps.size)
        // HighSpeedSession passes encoders the same frame's timestampNs / 1000, so dividing the
        // sidecar's nanoseconds by 1000 must give the video's PTS list frame by frame.
        assertEquals(ptsUs, timestamps.map { it / 1000 })
        assertEquals(240, sidecar["fps"]!!.jsonPrimitive.content.toInt())
    }

    @Test
    fun takesTheCameraCannotOrMayNotRecordAreRefused() {
        // No 720p high-speed mode on this camera.
        prepare("s1-1", width = 1280)
        // PhoneCamera registers only 1920x1080 modes, so a 1280-wide request has nothing to match.
        assertEquals(ErrorMessage("s1-1", "No high-speed mode for 1280x720 at 240 fps"), next<ErrorMessage>())
        // A second prepare is refused and the take in flight kept.
        prepare("s1-2")
        next<Ready>()
        prepare("s1-3")
        // s1-2, which is ready, still holds the take, so s1-3 is refused.
        assertEquals(ErrorMessage("s1-3", "Another take is in progress"), next<ErrorMessage>())
        // Stop before start drops the take, with no result and no file.
        handle(Stop("s1-2"))
        run(300)
        // Roughly 300 ms of camera time passes and nothing is sent for the dropped take.
        assertNull(sent.poll())
        assertFalse(File(dir, "s1-2.mp4").exists())
        prepare("s1-4", fps = 120)
        // Once s1-2 is dropped, a new prepare is accepted at the fixed 120 fps mode, unlike s1-3
        // while s1-2 was held.
        assertEquals("s1-4", next<Ready>().takeId)
    }

    @Test
    fun aTakeLosingItsLinkWhileRecordingIsStillFinished() {
        prepare("s1-1")
        next<Ready>()
        handle(Start("s1-1"))
        next<Started>()
        run(300)
        // With the link down, sync requests go unanswered, so the runner's measurement after the
        // take yields nothing.
        linkUp = false
        thread.execute { session.connectionLost() }
        // The clock can't be measured after it, so an error goes out; the take is on disk.
        assertEquals(ErrorMessage("s1-1", "The clock could not be measured after the take"), next<ErrorMessage>())
        // The take's files stay on disk even though no TakeResult is sent.
        assertTrue(File(dir, "s1-1.mp4").length() > 0)
        assertTrue(File(dir, "s1-1.json").exists())
    }
}
