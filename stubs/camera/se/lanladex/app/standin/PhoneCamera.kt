// Stand-in for the phone's camera and video encoder (a device): Robolectric shadows that give
// the back camera a constrained high-speed session and, while a repeating burst runs, one
// capture result and one encoded frame per frame period, paced by Robolectric's clock.
// Registered in robolectric.properties; PhoneCamera.install adds the camera itself.
package se.lanladex.app.standin

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.HighSpeedVideoConfiguration
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics

object PhoneCamera {
    private const val WIDTH = 1920
    private const val HEIGHT = 1080

    /** Registers the back camera: 1080p high speed at fixed 120 and 240 fps and 30–240, a torch. */
    fun install(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO),
            )
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap())
            set(
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE,
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME,
            )
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    private fun streamMap(): StreamConfigurationMap {
        // Format 34 is IMPLEMENTATION_DEFINED, the format of preview and encoder surfaces.
        val outputs = arrayOf(StreamConfiguration(34, WIDTH, HEIGHT, false))
        val durations = arrayOf(StreamConfigurationDuration(34, WIDTH, HEIGHT, 1_000_000_000L / 240))
        val highSpeed = arrayOf(
            HighSpeedVideoConfiguration(WIDTH, HEIGHT, 120, 120, 4),
            HighSpeedVideoConfiguration(WIDTH, HEIGHT, 240, 240, 8),
            HighSpeedVideoConfiguration(WIDTH, HEIGHT, 30, 240, 8),
        )
        return StreamConfigurationMap(
            outputs, durations, emptyArray(),
            null, null, null, null, null, null, null, null, null, null, null, null,
            highSpeed, null, false,
        )
    }
}
