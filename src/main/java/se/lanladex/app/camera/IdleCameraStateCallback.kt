/*
 * Once the camera opens, stores the device in the shared idle state, configures a regular session
 * with the one surface as its only output, and repeats a preview request on it. The idle.closed
 * checks at open and at configure close a device or session that arrives after the idle state was
 * closed. Any exception, failed configuration, disconnect or error ends in recorder.closeIdle.
 */
package se.lanladex.app.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.view.Surface

/** Opens the camera for idle frames. */
class IdleCameraStateCallback(
    private val idle: CameraRecorder.Idle,
    private val surface: Surface,
    private val recorder: CameraRecorder,
) : CameraDevice.StateCallback() {
  override fun onOpened(camera: CameraDevice) {
    // Opened after idle was closed: idle never receives this device, so it is closed here.
    if (idle.closed) {
      camera.close()
      return
    }
    idle.device = camera
    try {
      val config = SessionConfiguration(
          SessionConfiguration.SESSION_REGULAR,
          listOf(OutputConfiguration(surface)),
          recorder.executor,
          object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
              // A session configured after close is closed here, since idle.session is never set
              // to it.
              if (idle.closed) {
                s.close()
                return
              }
              idle.session = s
              try {
                val request =
                    camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).run {
                      addTarget(surface)
                      build()
                    }
                // No capture callback is given, so the per-frame results go unobserved.
                s.setRepeatingRequest(request, null, recorder.handler)
              } catch (exc: Exception) {
                recorder.closeIdle()
              }
            }

            override fun onConfigureFailed(s: CameraCaptureSession) {
              recorder.closeIdle()
            }
          }
      )
      camera.createCaptureSession(config)
    } catch (exc: Exception) {
      recorder.closeIdle()
    }
  }

  override fun onDisconnected(camera: CameraDevice) {
    // Closed directly, because idle.device holds this camera only after onOpened has run.
    camera.close()
    recorder.closeIdle()
  }

  override fun onError(camera: CameraDevice, error: Int) {
    camera.close()
    recorder.closeIdle()
  }

}
