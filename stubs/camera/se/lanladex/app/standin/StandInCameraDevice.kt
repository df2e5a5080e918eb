// Part of the camera stand-in (see PhoneCamera): a high-speed session configuration gets a
// HighSpeedSession; any other goes to Robolectric's own camera device shadow.
package se.lanladex.app.standin

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.impl.CameraDeviceImpl
import android.hardware.camera2.params.SessionConfiguration
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraDeviceImpl

@Implements(value = CameraDeviceImpl::class, isInAndroidSdk = false)
class StandInCameraDevice : ShadowCameraDeviceImpl() {
    @RealObject
    private lateinit var device: CameraDeviceImpl

    @Implementation
    override fun createCaptureSession(config: SessionConfiguration) {
        if (config.sessionType != SessionConfiguration.SESSION_HIGH_SPEED) {
            return super.createCaptureSession(config)
        }
        checkIfCameraClosedOrInError()
        val session = HighSpeedSession(device as CameraDevice, config.stateCallback, config.executor)
        config.executor.execute { config.stateCallback.onConfigured(session) }
    }
}
