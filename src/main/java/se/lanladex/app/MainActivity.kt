/*
 * Builds the camera preview surface and the Compose screen, reconnects to a remembered server
 * address at start, and tears everything down when destroyed. connect wires up one connection's
 * worth of objects: a single-thread scheduled executor for the session, a CameraRecorder, an
 * UploadQueue with its own single-thread executor, a PhoneSession and a Connection. Recorder
 * events and most server messages are posted to the session thread, while angle names and sync
 * responses are handled on the spot. All screen state is one PhoneUi value, replaced only on the
 * main thread through update and say. connect starts by calling disconnect, so at most one set of
 * these objects exists at a time.
 */
package se.lanladex.app

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import se.lanladex.app.camera.CameraModes
import se.lanladex.app.camera.CameraRecorder
import se.lanladex.app.camera.Recording
import se.lanladex.app.camera.TakeFiles
import se.lanladex.app.camera.TakeRecorder
import se.lanladex.app.camera.TorchBlinker
import se.lanladex.app.net.Connection
import se.lanladex.app.net.ServerAddress
import se.lanladex.app.protocol.AngleName
import se.lanladex.app.protocol.Hello
import se.lanladex.app.protocol.Message
import se.lanladex.app.protocol.SyncResponse
import se.lanladex.app.session.PhoneSession
import se.lanladex.app.session.PhoneStatus
import se.lanladex.app.sync.SyncRunner
import se.lanladex.app.ui.Actions
import se.lanladex.app.ui.Link
import se.lanladex.app.ui.PhoneUi
import se.lanladex.app.ui.TrainerApp
import se.lanladex.app.ui.UploadProgress
import se.lanladex.app.upload.HttpUploads
import se.lanladex.app.upload.PendingTakes
import se.lanladex.app.upload.UploadQueue

/** The phone app. */
class MainActivity : ComponentActivity() {

    private companion object {
        /** Fixed size of the preview surface. */
        const val PREVIEW_WIDTH = 1920
        const val PREVIEW_HEIGHT = 1080
        /**
         * Key that connect stores the address under and onCreate reads back, in the same "trainer"
         * preferences file that DeviceIdentity uses.
         */
        const val PREF_SERVER = "lastUrl"
        /**
         * Seconds before the first scheduled re-sync and between the end of one run and the start
         * of the next, since connect uses scheduleWithFixedDelay.
         */
        const val AUTO_SYNC_S = 10L
    }

    private lateinit var preview: SurfaceView
    /**
     * Set by connect and cleared by disconnect, so the surface callbacks do nothing to the preview
     * while unconnected.
     */
    private var recorder: CameraRecorder? = null
    private lateinit var torch: TorchBlinker

    /** Read from the connection's callbacks; written by connect and disconnect. */
    @Volatile private var connection: Connection? = null
    /**
     * The session's single thread: every PhoneSession call and the periodic re-sync run on it, and
     * shutdownNow in disconnect drops whatever is still queued.
     */
    private var worker: ScheduledExecutorService? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Kept so that say can cancel the previous toast before it shows the next one.
     */
    private var toast: Toast? = null

    /** Screen state, observed by the composition. */
    private var ui by mutableStateOf(PhoneUi())

    /** Runs the upload queue's work off the main thread. */
    private var uploads: ExecutorService? = null
    /**
     * Null between disconnect and the next connect, so retry does nothing then and showPending
     * lists no refused takes.
     */
    private var queue: UploadQueue? = null

    /** The server address of the current connection. */
    private var serverUrl: String? = null

    /** Whether the session is idle; uploads only run while it is. */
    private var idleFlag: AtomicBoolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        preview = SurfaceView(this).apply {
            // Fixes the buffer size, whatever size the view is laid out at.
            holder.setFixedSize(PREVIEW_WIDTH, PREVIEW_HEIGHT)
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // When the surface appears before any recorder exists, connect turns the
                    // preview on itself once it finds the surface valid.
                    recorder?.showPreview(true)
                }

                override fun surfaceChanged(
                    holder: SurfaceHolder, format: Int, width: Int, height: Int,
                ) = Unit

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    recorder?.showPreview(false)
                }
            })
        }
        torch = TorchBlinker(this)

        // The label ends in the last four characters of the install id in upper case; an id ending
        // in "3f2a" gives "<model> · 3F2A".
        ui = PhoneUi(
            deviceLabel = Build.MODEL + " · " + DeviceIdentity.id(this).takeLast(4).uppercase(),
        )

        setContent {
            TrainerApp(
                ui = ui,
                preview = preview,
                actions = Actions(
                    scan = ::scan,
                    retry = {
                        if (connection?.isOpen == true) {
                            // The retry runs on the upload thread, not the tap.
                            uploads?.submitSafely {
                                // The queue is read when the task runs, so after a disconnect in
                                // between only showPending does anything.
                                queue?.retryAll()
                                showPending()
                            }
                        } else {
                            // say puts this on the scan screen while NOT_CONNECTED and shows a
                            // toast while connecting or lost.
                            say("Connect to the desktop before retrying uploads")
                        }
                    },
                    disconnect = { disconnect(null) },
                    blinkTorch = {
                        if (!torch.blink(20_000) {}) say("This phone has no torch")
                    },
                ),
            )
        }

        if (checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Only asks; connect below is not held back waiting for the answer.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }

        // The address outlives the process: a restarted activity reconnects to it.
        val prefs = getSharedPreferences("trainer", MODE_PRIVATE)
        // A missing or rejected address comes back as null, and the stored entry is then removed
        // so the next start finds nothing.
        val remembered = ServerAddress.parse(prefs.getString(PREF_SERVER, null))
        if (remembered != null) {
            connect(remembered)
        } else {
            prefs.edit().remove(PREF_SERVER).apply()
        }
        // Takes spooled by earlier sessions show from the start.
        showPending()
    }

    override fun onDestroy() {
        torch.cancel()
        // Also stops both executors, closes the recorder and releases the Wi-Fi lock.
        disconnect(null)
        super.onDestroy()
    }

    private fun scan() {
        GmsBarcodeScanning.getClient(this)
            .startScan()
            .addOnSuccessListener { found ->
                val address = ServerAddress.parse(found.rawValue)
                if (address != null) {
                    connect(address)
                } else {
                    say("That QR code is not a Facet address")
                }
            }
            .addOnCanceledListener {
                // Cancelling is not an error.
                update { it.copy(message = null) }
            }
            .addOnFailureListener { say("Scan failed: ${it.message}") }
    }

    private fun connect(address: String) {
        // Tears down any earlier connection first, so only one recorder, session thread, upload
        // thread and Wi-Fi lock exist at a time.
        disconnect(null)
        serverUrl = address
        // Saved before the link opens, so a restart retries this address even if it never
        // connected.
        getSharedPreferences("trainer", MODE_PRIVATE)
            .edit().putString(PREF_SERVER, address).apply()
        update {
            it.copy(
                link = Link.CONNECTING,
                host = address.removePrefix("ws://").substringBefore("/ws"),
                message = null,
            )
        }

        // A monotonic clock that keeps counting in deep sleep, shared by the sync runner, the
        // session and the connection so that their nanosecond timestamps can be compared.
        val clock = SystemClock::elapsedRealtimeNanos
        val thread = Executors.newSingleThreadScheduledExecutor()
        worker = thread

        // lateinit lets the runner's and the session's send lambdas refer to the connection built
        // further down; neither may call send before link is assigned.
        lateinit var link: Connection
        val runner = SyncRunner({ link.send(it) }, clock)

        // The recorder lives for the whole connection and shows the preview when the surface allows.
        val cameraRecorder = CameraRecorder(
            context = applicationContext,
            previewSurface = { preview.holder.surface },
            rotation = {
                when (display?.rotation) {
                    Surface.ROTATION_90 -> 90
                    Surface.ROTATION_180 -> 180
                    Surface.ROTATION_270 -> 270
                    else -> 0
                }
            },
            rootDir = File(getExternalFilesDir(null), "takes"),
        )
        recorder = cameraRecorder
        // If the surface already exists, surfaceCreated will not fire again for this recorder, so
        // the preview is started here.
        if (preview.holder.surface.isValid) cameraRecorder.showPreview(true)

        // The session finishes each take through these.
        val files = TakeFiles(DeviceIdentity.id(this), Build.MODEL)

        // The same "takes" directory as the recorder's root and as showPending's scan, so the
        // queue works on what the recorder writes.
        val pendingDir = File(getExternalFilesDir(null), "takes")
        val uploader = Executors.newSingleThreadExecutor()
        uploads = uploader
        // Starts true; show sets it from each session view on whatever thread calls show, and the
        // queue reads it through busy on the upload thread, which is why it is atomic.
        val idle = AtomicBoolean(true)
        val pending = UploadQueue(
            dir = pendingDir,
            upload = HttpUploads(
                client = OkHttpClient.Builder()
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build(),
                serverUrl = { serverUrl },
                deviceId = DeviceIdentity.id(this),
                onProgress = { takeId, kind, done, total ->
                    if (kind == "video") {
                        // Only video progress reaches the screen; other kinds leave the last shown
                        // progress as it was.
                        update { it.copy(uploading = UploadProgress(takeId, done, total)) }
                    }
                },
            ),
            busy = { !idle.get() },
        )
        // These two fields are what retry, showPending and show read; disconnect clears them
        // again.
        queue = pending
        idleFlag = idle

        val phoneSession = PhoneSession(
            send = { link.send(it) },
            clock = clock,
            measure = runner::measure,
            readStatus = ::readStatus,
            recorder = cameraRecorder,
            finishTake = files::finish,
            pendingFiles = { pending.pendingCount },
            uploadsWanted = {
                // Uploads run on their own thread, never on the session's.
                uploader.submitSafely {
                    // showPending afterwards rescans the directory and clears the progress bar
                    // that onProgress set during the pass.
                    pending.runOnce()
                    showPending()
                }
            },
            onChange = ::show,
        )
        // Set only after the session exists, because each callback captures it.
        cameraRecorder.listener = object : TakeRecorder.Listener {
            // Recorder events are handed to the session's thread.
            override fun onPrepared(takeId: String) {
                thread.submitSafely { phoneSession.onPrepared(takeId) }
            }

            override fun onFailed(takeId: String, reason: String) {
                thread.submitSafely { phoneSession.onFailed(takeId, reason) }
            }

            override fun onStopped(takeId: String, recording: Recording) {
                thread.submitSafely { phoneSession.onStopped(takeId, recording) }
            }
        }

        link = Connection(
            url = address,
            hello = hello(),
            listener = object : Connection.Listener {
                override fun onOpen() {
                    // A callback from a connection already replaced is ignored.
                    if (connection !== link) return
                    // Shown as connected before the first sync round has finished.
                    update { it.copy(link = Link.CONNECTED) }
                    // A sync round starts as soon as the link opens instead of waiting AUTO_SYNC_S
                    // for the scheduled one.
                    thread.submitSafely { phoneSession.syncAndReport() }
                }

                override fun onMessage(message: Message, receivedAtNs: Long) {
                    // Angle names only change the screen and never reach the session.
                    if (message is AngleName) {
                        update { it.copy(angle = message.name) }
                        return
                    }
                    if (message is SyncResponse) {
                        // Handled right here, with the time it arrived.
                        runner.onResponse(message, receivedAtNs)
                        return
                    }
                    // Everything else runs on the session's thread, off the connection's read loop.
                    thread.submitSafely { phoneSession.handle(message) }
                }

                override fun onClosed(reason: String, willRetry: Boolean) {
                    if (connection !== link) return // likewise: nothing of this link's is current
                    // The session hears of the loss whether or not the connection will retry.
                    thread.submitSafely { phoneSession.connectionLost() }
                    // Disconnecting closes on purpose, and says so itself.
                    update {
                        // With willRetry the screen shows LOST with no message; otherwise
                        // NOT_CONNECTED with the reason.
                        it.copy(
                            link = if (willRetry) Link.LOST else Link.NOT_CONNECTED,
                            message = if (willRetry) null else "Disconnected: $reason",
                        )
                    }
                }
            },
            clock = clock,
        ).also { connection = it }

        // Re-syncs on a fixed schedule while the link is open.
        thread.scheduleWithFixedDelay(
            { if (link.isOpen) phoneSession.syncAndReport() }, AUTO_SYNC_S, AUTO_SYNC_S, TimeUnit.SECONDS,
        )

        // Keeps the Wi-Fi radio in low-latency mode for the sync rounds.
        wifiLock = try {
            // Any exception while getting the service, creating or acquiring the lock leaves
            // wifiLock null, and disconnect checks isHeld before releasing.
            val manager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            manager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "trainer:sync")
                .apply { acquire() }
        } catch (_: Exception) {
            null // runs without the lock
        }

        // Opened only after every callback target exists and connection already points at link, so
        // the identity checks in onOpen and onClosed pass for this link.
        link.open()
        // Counts what is already spooled and shows it.
        uploader.submitSafely {
            pending.fileCount()
            showPending()
        }
    }

    private fun disconnect(message: String?) {
        recorder?.close()
        recorder = null
        // After shutdownNow, submitSafely on this executor returns early, so late recorder or
        // connection callbacks are dropped.
        worker?.shutdownNow()
        worker = null
        // With connection cleared, later callbacks from the old link fail the identity checks in
        // onOpen and onClosed.
        connection?.close()
        connection = null
        if (wifiLock?.isHeld == true) wifiLock?.release()
        wifiLock = null
        // Uploads stop with the connection; spooled takes stay on disk.
        uploads?.shutdownNow()
        uploads = null
        queue = null
        idleFlag = null

        // Resets the link and capture state but leaves pending and refused as they were.
        update {
            it.copy(link = Link.NOT_CONNECTED, message = message, session = null, angle = "", uploading = null)
        }
    }

    /** Shows the capture state; uploads may only run while it is idle. */
    private fun show(view: PhoneSession.View) {
        // Every view updates the flag, so the queue's busy check turns true as soon as the session
        // leaves IDLE.
        idleFlag?.set(view.phase == PhoneSession.Phase.IDLE)
        update { it.copy(session = view) }
    }

    /** What is spooled and what of it the server has refused. */
    private fun showPending() {
        // Reads the disk directly, so it works before any connection and after disconnect.
        val spooled = PendingTakes.scan(File(getExternalFilesDir(null), "takes"))
        // With no queue, no take shows as refused.
        val refused = queue?.refusedTakeIds ?: emptySet()
        // Also clears the upload progress bar, which is why it runs after each upload pass.
        update { it.copy(pending = spooled, refused = refused, uploading = null) }
    }

    /**
     * The connection is built with this value before it opens; protocolVersion and appVersion are
     * fixed here.
     */
    private fun hello() = Hello(
        protocolVersion = 1,
        deviceId = DeviceIdentity.id(this),
        name = Build.MODEL,
        model = Build.MODEL,
        platform = "android",
        appVersion = "0.1.0",
        cameraModes = CameraModes.forHello(this),
    )

    /** Battery level, charging state and thermal status for the status report. */
    private fun readStatus(): PhoneStatus {
        // ACTION_BATTERY_CHANGED is sticky, so registering a null receiver just returns the last
        // battery intent, or null if there is none.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100

        // Any status not listed, including THERMAL_STATUS_NONE, reports "none".
        val thermal = when (
            (getSystemService(POWER_SERVICE) as PowerManager).currentThermalStatus
        ) {
            PowerManager.THERMAL_STATUS_LIGHT -> "light"
            PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
            PowerManager.THERMAL_STATUS_SEVERE -> "severe"
            PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
            PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
            else -> "none"
        }

        // Percent is level*100/scale clamped to 0..100, so level 45 of scale 50 gives 90; a
        // missing intent or level gives 0, and any nonzero plugged value counts as charging.
        return PhoneStatus(
            batteryPercent = if (level >= 0 && scale > 0) (level * 100 / scale).coerceIn(0, 100) else 0,
            charging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0,
            thermalStatus = thermal,
        )
    }

    private fun update(change: (PhoneUi) -> PhoneUi) {
        // Every PhoneUi change runs on the main thread, so read-modify-write calls from the worker
        // threads cannot interleave.
        runOnUiThread { ui = change(ui) }
    }

    /**
     * Shows a message: on the scan screen while not connected, as a toast otherwise.
     */
    private fun say(text: String) = runOnUiThread {
        // Link state is read on the main thread when the message is shown, not when say was
        // called.
        if (ui.link == Link.NOT_CONNECTED) {
            ui = ui.copy(message = text)
            return@runOnUiThread
        }
        toast?.cancel()
        toast = Toast.makeText(this, text, Toast.LENGTH_LONG).also { it.show() }
    }
}

/**
 * Posts work to the executor; an executor that is already shut down rejecting the task is
 * expected, not an error.
 */
private fun ExecutorService.submitSafely(task: () -> Unit) {
    // Checking first avoids the exception in the common case of a late task after disconnect.
    if (isShutdown) return
    try {
        execute { task() }
    } catch (_: RejectedExecutionException) {
        // Shutdown raced the check; the task is safely skippable.
    }
}
