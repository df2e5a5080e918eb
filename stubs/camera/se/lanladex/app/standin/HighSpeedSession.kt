// Part of the camera stand-in (see PhoneCamera): a constrained high-speed session. A repeating
// burst delivers, once per frame period on the caller's handler, a capture result to its
// callback and a frame to each encoder surface it targets, both with the same timestamp.
package se.lanladex.app.standin

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.os.Handler
import android.os.SystemClock
import android.view.Surface
import java.util.concurrent.Executor
import org.robolectric.shadows.TotalCaptureResultBuilder

class HighSpeedSession(
    private val device: CameraDevice,
    private val stateCallback: CameraCaptureSession.StateCallback,
    private val executor: Executor,
) : CameraConstrainedHighSpeedCaptureSession() {
    private var burst: Runnable? = null
    private var handler: Handler? = null
    private var sequence = 0

    /** One request per 30 fps preview frame, as a phone's high-speed session batches them. */
    override fun createHighSpeedRequestList(request: CaptureRequest): List<CaptureRequest> {
        val fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)!!.upper
        return List(fps / 30) { request }
    }

    override fun setRepeatingBurst(
        requests: List<CaptureRequest>, callback: CaptureCallback?, handler: Handler?,
    ): Int {
        stopRepeating()
        val encoders = requests.first().targets.mapNotNull { StandInMediaCodec.forSurface(it) }
        // With no callback and no encoder target, nothing runs at all; Android's session would
        // still capture to the request's other targets.
        if (callback == null && encoders.isEmpty()) return ++sequence
        // A null handler throws here, whereas Android's session falls back to the calling thread's
        // looper.
        val on = handler!!
        val periodNs = 1_000_000_000L / requests.first().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)!!.upper
        val firstNs = SystemClock.elapsedRealtimeNanos()
        val firstMs = SystemClock.uptimeMillis()
        val id = ++sequence
        var frame = 0L
        val tick = object : Runnable {
            override fun run() {
                val timestampNs = firstNs + frame * periodNs
                val request = requests[(frame % requests.size).toInt()]
                // Only onCaptureCompleted is ever called. Android also calls onCaptureStarted for
                // each capture and ends a stopped sequence with onCaptureSequenceCompleted or
                // onCaptureSequenceAborted.
                callback?.onCaptureCompleted(
                    this@HighSpeedSession,
                    request,
                    TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.SENSOR_TIMESTAMP, timestampNs)
                        .set(CaptureResult.SENSOR_EXPOSURE_TIME, periodNs / 2)
                        .set(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW, periodNs / 4)
                        .setSequenceId(id)
                        .build(),
                )
                for (encoder in encoders) encoder.frame(timestampNs / 1000)
                frame++
                on.postAtTime(this, firstMs + frame * periodNs / 1_000_000)
            }
        }
        burst = tick
        this.handler = on
        on.postAtTime(tick, firstMs + periodNs / 1_000_000)
        return id
    }

    override fun stopRepeating() {
        burst?.let { handler?.removeCallbacks(it) }
        burst = null
    }

    override fun close() {
        stopRepeating()
        executor.execute { stateCallback.onClosed(this) }
    }

    override fun getDevice(): CameraDevice = device

    override fun prepare(surface: Surface) = unsupported()
    override fun prepare(maxCount: Int, surface: Surface) = unsupported()
    override fun tearDown(surface: Surface) = unsupported()
    override fun finalizeOutputConfigurations(outputs: List<OutputConfiguration>) = unsupported()
    override fun capture(request: CaptureRequest, callback: CaptureCallback?, handler: Handler?): Int = unsupported()
    override fun captureBurst(requests: List<CaptureRequest>, callback: CaptureCallback?, handler: Handler?): Int = unsupported()
    override fun setRepeatingRequest(request: CaptureRequest, callback: CaptureCallback?, handler: Handler?): Int = unsupported()
    override fun abortCaptures() = stopRepeating()
    override fun isReprocessable() = false
    override fun getInputSurface(): Surface? = null

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not in the camera stand-in")
}
