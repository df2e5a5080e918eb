package se.lanladex.app.camera

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.view.Surface
import java.io.File
import java.util.concurrent.Executor
import se.lanladex.app.protocol.TakeSettings

/**
 * Records high-speed takes with Camera2, MediaCodec and MediaMuxer into [rootDir] as
 * <takeId>.mp4, and runs the idle preview between takes. Every camera, encoder and state
 * callback runs on one camera thread, so none of this state is shared across threads.
 */
class CameraRecorder(
    private val context: Context,
    private val previewSurface: () -> Surface,
    /** Display rotation in degrees. */
    private val rotation: () -> Int,
    private val rootDir: File,
) : TakeRecorder {

    override lateinit var listener: TakeRecorder.Listener

    private val thread = HandlerThread("camera").apply { start() }
    val handler = Handler(thread.looper)
    val executor = Executor { handler.post(it) }
    private val manager = context.getSystemService(CameraManager::class.java)

    private var previewOn = false
    private var idle: Idle? = null
    private var take: Take? = null

    /** The idle preview's camera; closed marks it as given up while it still opens. */
    class Idle {
        @Volatile var closed = false
        var device: CameraDevice? = null
        var session: CameraCaptureSession? = null
    }

    /** One take from prepare to its end; ended means no callback of it may act any more. */
    class Take(
        val id: String,
        val settings: TakeSettings,
        val mode: ChosenMode,
        val camera: CameraModes.Found,
        val rotationDegrees: Int,
        val file: File,
    ) {
        @Volatile var ended = false
        /** The muxer's track, -1 until the encoder's format is known. */
        var track = -1
        val encodedPtsUs = ArrayList<Long>()
        val captures = ArrayList<Capture>()
        var droppedFrames = 0
        var rollingShutterSkewNs: Long? = null
        var muxer: MediaMuxer? = null
        var codec: MediaCodec? = null
        var input: Surface? = null
        var preview: Surface? = null
        var device: CameraDevice? = null
        var session: CameraConstrainedHighSpeedCaptureSession? = null
    }

    /** Follows the preview surface: the idle preview runs while it exists and no take does. */
    fun showPreview(on: Boolean) {
        handler.post {
            previewOn = on
            if (on) openIdle() else closeIdle()
        }
    }

    override fun prepare(takeId: String, settings: TakeSettings) {
        handler.post {
            val found = CameraModes.backCamera(context)
                ?: return@post listener.onFailed(takeId, "This phone has no high-speed camera")
            val mode = chooseMode(found.modes, settings.width, settings.height, settings.fps)
                ?: return@post listener.onFailed(
                    takeId,
                    "No high-speed mode for ${settings.width}x${settings.height} at ${settings.fps} fps",
                )
            closeIdle()
            // A back camera's picture turns against the display by its sensor orientation.
            val degrees = (found.sensorOrientation - rotation() + 360) % 360
            val t = Take(takeId, settings, mode, found, degrees, File(rootDir, "$takeId.mp4"))
            take = t
            try {
                val mime = when (settings.codec) {
                    "h264", "avc" -> MediaFormat.MIMETYPE_VIDEO_AVC
                    "h265", "hevc" -> MediaFormat.MIMETYPE_VIDEO_HEVC
                    else -> throw IllegalArgumentException("unknown codec ${settings.codec}")
                }
                val format = MediaFormat.createVideoFormat(mime, mode.width, mode.height).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                    // About a tenth of a bit per pixel.
                    setInteger(MediaFormat.KEY_BIT_RATE, mode.width * mode.height / 10 * mode.fps)
                    setInteger(MediaFormat.KEY_FRAME_RATE, mode.fps)
                    setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, settings.keyframeIntervalS.toFloat())
                }
                rootDir.mkdirs()
                val muxer = MediaMuxer(t.file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                t.muxer = muxer
                val codec = MediaCodec.createEncoderByType(mime)
                t.codec = codec
                codec.setCallback(EncoderCallback(t, muxer, this), handler)
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                t.input = codec.createInputSurface()
                codec.start()
                manager.openCamera(found.cameraId, TakeCameraCallback(t), handler)
            } catch (e: Exception) {
                fail(t, "Camera or encoder: $e")
            }
        }
    }

    override fun start(takeId: String) = onTake(takeId, "Recording start") { repeat(it, recording = true) }

    /** Ends the encoder's input; the take finishes when its end of stream comes out. */
    override fun stop(takeId: String) = onTake(takeId, "Recording stop") { it.codec!!.signalEndOfInputStream() }

    /** Runs [action] on the camera thread for the take in flight, if it is [takeId]'s. */
    private fun onTake(takeId: String, doing: String, action: (Take) -> Unit) {
        handler.post {
            val t = take?.takeIf { it.id == takeId } ?: return@post
            try {
                action(t)
            } catch (e: Exception) {
                fail(t, "$doing: $e")
            }
        }
    }

    /** Drops the take in flight, with no callback; nothing of it is kept. */
    override fun abort() {
        handler.post { dropTake() }
    }

    /** Drops everything and stops the camera thread. */
    fun close() {
        handler.post {
            previewOn = false
            dropTake()
            closeIdle()
            thread.quitSafely()
        }
    }

    /** Ends the take with an error; a partly written video stays, as an incomplete take. */
    fun fail(take: Take, reason: String) {
        if (take.ended) return
        end(take)
        if (take.encodedPtsUs.isEmpty()) take.file.delete()
        listener.onFailed(take.id, reason)
    }

    /** Called at the encoder's end of stream: closes the video and hands on the recording. */
    fun finish(take: Take) {
        if (take.ended) return
        try {
            take.muxer!!.stop()
        } catch (e: Exception) {
            return fail(take, "Muxer stop: $e")
        }
        end(take)
        listener.onStopped(
            take.id,
            Recording(
                takeId = take.id,
                videoFile = take.file,
                width = take.mode.width,
                height = take.mode.height,
                fps = take.mode.fps,
                codec = take.settings.codec,
                rotationDegrees = take.rotationDegrees,
                timestampSource = take.camera.timestampSource,
                encodedPtsUs = take.encodedPtsUs.toList(),
                captures = take.captures.toList(),
                droppedFrames = take.droppedFrames,
                rollingShutterSkewNs = take.rollingShutterSkewNs,
            ),
        )
    }

    fun closeIdle() {
        val i = idle ?: return
        idle = null
        i.closed = true
        i.session?.close()
        i.device?.close()
    }

    private fun openIdle() {
        if (!previewOn || take != null || idle != null) return
        val surface = previewSurface().takeIf { it.isValid } ?: return
        val i = Idle()
        idle = i
        try {
            val found = CameraModes.backCamera(context) ?: return closeIdle()
            manager.openCamera(found.cameraId, IdleCameraStateCallback(i, surface, this), handler)
        } catch (e: Exception) {
            closeIdle()
        }
    }

    private fun dropTake() {
        val t = take ?: return
        end(t)
        t.file.delete()
    }

    /** Releases the take's camera, encoder and muxer, then goes back to the idle preview. */
    private fun end(t: Take) {
        t.ended = true
        if (take === t) take = null
        runCatching { t.session?.close() }
        runCatching { t.device?.close() }
        runCatching { t.codec?.stop() }
        runCatching { t.codec?.release() }
        runCatching { t.input?.release() }
        runCatching { t.muxer?.release() }
        openIdle()
    }

    /**
     * Sets the session's repeating burst: the preview alone at the preview rate, or, while
     * recording, the preview and the encoder at the fixed take rate with every result kept.
     */
    private fun repeat(t: Take, recording: Boolean) {
        if (!recording && t.preview == null) return
        val session = t.session!!
        val request = t.device!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            t.preview?.let { addTarget(it) }
            if (recording) addTarget(t.input!!)
            val range = if (recording) t.mode.fps to t.mode.fps else t.mode.previewRange
            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(range.first, range.second))
        }
        val callback = if (recording) TakeCaptureCallback(t) else null
        session.setRepeatingBurst(session.createHighSpeedRequestList(request.build()), callback, handler)
    }

    private inner class TakeCameraCallback(private val t: Take) : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            if (t.ended) return camera.close()
            t.device = camera
            t.preview = previewSurface().takeIf { it.isValid }
            val outputs = listOfNotNull(t.preview, t.input).map { OutputConfiguration(it) }
            try {
                camera.createCaptureSession(
                    SessionConfiguration(
                        SessionConfiguration.SESSION_HIGH_SPEED,
                        outputs,
                        executor,
                        object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(session: CameraCaptureSession) {
                                if (t.ended) return session.close()
                                t.session = session as CameraConstrainedHighSpeedCaptureSession
                                try {
                                    repeat(t, recording = false)
                                } catch (e: Exception) {
                                    return fail(t, "Preview: $e")
                                }
                                listener.onPrepared(t.id)
                            }

                            override fun onConfigureFailed(session: CameraCaptureSession) =
                                fail(t, "The high-speed session could not be configured")
                        },
                    ),
                )
            } catch (e: Exception) {
                fail(t, "Camera session: $e")
            }
        }

        override fun onDisconnected(camera: CameraDevice) = fail(t, "Camera disconnected")

        override fun onError(camera: CameraDevice, error: Int) = fail(t, "Camera error $error")
    }

    /** Keeps each frame's capture result; a failed capture is a dropped frame. */
    private class TakeCaptureCallback(private val t: Take) : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult,
        ) {
            if (t.ended) return
            val timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: return
            t.captures.add(Capture(timestamp, result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0L))
            if (t.rollingShutterSkewNs == null) {
                t.rollingShutterSkewNs = result.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW)
            }
        }

        override fun onCaptureFailed(
            session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure,
        ) {
            if (!t.ended) t.droppedFrames++
        }
    }
}
