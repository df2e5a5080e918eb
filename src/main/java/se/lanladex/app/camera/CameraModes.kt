/*
 * Finds the first back-facing camera that lists constrained high-speed video and has at least one
 * high-speed size, and reports its id, its sizes with their fps ranges, its sensor orientation and
 * whether its timestamps are on the realtime clock. forHello turns those sizes into the modes sent
 * to the server, keeping only fixed ranges and returning an empty list on any exception.
 */
package se.lanladex.app.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import se.lanladex.app.protocol.CameraMode

/** High-speed capability discovery. */
object CameraModes {

    data class Found(
        val cameraId: String,
        val modes: List<HighSpeedMode>,
        val sensorOrientation: Int,
        val timestampSource: String,
    )

    fun backCamera(context: Context): Found? {
        val manager = context.getSystemService(CameraManager::class.java)
        for (id in manager.cameraIdList) {
            val c = manager.getCameraCharacteristics(id)
            // A camera that fails any of these checks is skipped rather than treated as an error,
            // and the next id is tried.
            if (c.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK) continue
            val caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: continue
            if (CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO !in caps) continue
            val map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: continue
            val modes = map.highSpeedVideoSizes.orEmpty().map { size ->
                HighSpeedMode(
                    width = size.width,
                    height = size.height,
                    fpsRanges = map.getHighSpeedVideoFpsRangesFor(size).map { it.lower to it.upper },
                )
            }
            // A camera that reports the capability but lists no high-speed sizes is also skipped.
            if (modes.isEmpty()) continue
            // Only REALTIME gets a name; any other source, or none at all, reports "unknown".
            val source = when (c.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)) {
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME -> "realtime"
                else -> "unknown"
            }
            // A missing sensor orientation is reported as 0.
            return Found(
                cameraId = id,
                modes = modes,
                sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
                timestampSource = source,
            )
        }
        return null
    }

    /** Applied-fps values to advertise in hello (fixed ranges only). */
    fun forHello(context: Context): List<CameraMode> {
        return try {
            // A range of (240, 240) gives one 240 fps mode, (30, 240) is dropped, and a size with
            // two fixed ranges gives two modes.
            backCamera(context)?.modes.orEmpty().flatMap { mode ->
                mode.fpsRanges
                    .filter { (first, second) -> first == second }
                    .map { (_, fps) ->
                        CameraMode(
                            width = mode.width,
                            height = mode.height,
                            fps = fps,
                            highSpeed = true,
                        )
                    }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
