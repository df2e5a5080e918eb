/*
 * Finds the first camera that reports a flash unit and switches its torch on and off on the main
 * looper. Each phase lasts a random 250 to 599 ms, and blinking stops once the deadline has passed
 * on an off phase. blink starts the chain, step reschedules itself through the handler, and cancel
 * drops pending steps and switches the torch off. cameraId records the torch in use so that cancel
 * knows which one to switch off.
 */
package se.lanladex.app.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.random.Random

/** Blinks the first camera torch at random intervals for [durationMs], then turns it off. */
class TorchBlinker(context: Context) {

    private val manager = context.getSystemService(CameraManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The fixed seed makes every instance produce the same sequence of intervals.
     */
    private val random = Random(1)
    private var cameraId: String? = null

    /** Returns false when no camera has a torch. */
    fun blink(durationMs: Long, onDone: () -> Unit): Boolean {
        val id = manager.cameraIdList.firstOrNull { candidate ->
            manager.getCameraCharacteristics(candidate)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: return false
        cameraId = id
        step(id, onDone, SystemClock.elapsedRealtime() + durationMs, mode = true)
        return true
    }

    private fun step(id: String, onDone: () -> Unit, endMs: Long, mode: Boolean) {
        try {
            manager.setTorchMode(id, mode)
        } catch (_: Exception) {
            // A failed switch clears pending steps and tries to turn the torch off before
            // reporting completion.
            cancel()
            onDone()
            return
        }
        // The deadline is only checked after an off step, so the torch is never left lit. A 1000
        // ms duration can overrun by up to one interval.
        if (!mode && SystemClock.elapsedRealtime() >= endMs) {
            cameraId = null
            onDone()
            return
        }
        handler.postDelayed({ step(id, onDone, endMs, !mode) }, random.nextLong(250, 600))
    }

    fun cancel() {
        handler.removeCallbacksAndMessages(null)
        cameraId?.let { id ->
            try {
                manager.setTorchMode(id, false)
            } catch (_: Exception) {
                // Failures to switch the torch off are ignored.
            }
        }
        cameraId = null
    }
}
