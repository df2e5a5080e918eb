/*
 * Tests MainActivity's behaviour end to end against a `Laptop` whose log lines are collected in
 * `log` and whose received messages the tests drain. `PhoneCamera` is installed when each test
 * instance is built, before any `Screen` exists. Each test calls `launch` (directly or through
 * `connect`) before using `screen`, and `tearDown` closes it. `scan` feeds the code scanner
 * through a system property, and `laptopGets` drains the laptop's queue while advancing the looper
 * in 16 ms steps.
 */
package se.lanladex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.PowerManager
import java.io.File
import java.time.Duration
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import se.lanladex.app.host.Screen
import se.lanladex.app.protocol.AngleName
import se.lanladex.app.protocol.CameraMode
import se.lanladex.app.protocol.ErrorMessage
import se.lanladex.app.protocol.Hello
import se.lanladex.app.protocol.Message
import se.lanladex.app.protocol.Prepare
import se.lanladex.app.protocol.Ready
import se.lanladex.app.protocol.Start
import se.lanladex.app.protocol.Started
import se.lanladex.app.protocol.Status
import se.lanladex.app.protocol.Stop
import se.lanladex.app.protocol.TakeResult
import se.lanladex.app.protocol.TakeSettings
import se.lanladex.app.standin.Laptop
import se.lanladex.app.standin.PhoneCamera
import se.lanladex.app.upload.Sha256

/** The app's jobs, from MainActivity as the app joins them, against the laptop stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Collects every line the `Laptop` passes to its callback; the upload tests later filter and
     * count this list.
     */
    private val log: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val laptop = Laptop { log += it }.apply { useAsProxy() }
    /**
     * The app keeps its remembered address here under "lastUrl", as the tests that read and write
     * it show.
     */
    private val prefs = app.getSharedPreferences("trainer", Context.MODE_PRIVATE)
    /**
     * The directory `spool` writes into, and which the upload test expects to end up empty.
     */
    private val takes = File(app.getExternalFilesDir(null), "takes")
    private lateinit var screen: Screen

    init {
        PhoneCamera.install(app)
    }

    @After
    fun tearDown() = screen.close()

    /**
     * Storing the new `Screen` in the field is what lets `tearDown` close it.
     */
    private fun launch() = Screen().also { screen = it }

    /**
     * Null clears the property, so the next tap on "Scan code" finds no code; the scan test
     * expects the earlier error text to go away after this.
     */
    private fun scan(text: String?) {
        if (text == null) System.clearProperty("codescanner.shows") else System.setProperty("codescanner.shows", text)
        screen.tap("Scan code")
    }

    private fun connect() {
        launch()
        scan(laptop.address)
        screen.until("connected") { screen.shows("Connected") }
    }

    /**
     * Drains the laptop's queue inside `until`, throwing away messages of other types, until one
     * of type `T` arrives or 20 s of real time pass. Discarded messages are gone for later calls.
     */
    private inline fun <reified T : Message> laptopGets(): T {
        var found: T? = null
        screen.until("the laptop to get a ${T::class.simpleName}") {
            // Drains whatever is already queued; on an empty queue it breaks, so `until` can
            // advance the looper 16 ms and try again.
            while (found == null) {
                val message = laptop.received.poll() ?: break
                if (message is T) found = message
            }
            found != null
        }
        return found!!
    }

    /**
     * Leaves a take of two files on disk, which is why a `Status` after launch counts 2 pending
     * files.
     */
    private fun spool(takeId: String) {
        takes.mkdirs()
        File(takes, "$takeId.mp4").writeText("video")
        File(takes, "$takeId.json").writeText("{}")
    }

    /**
     * For example, `settings(1920)` gives 1920x1080 at 240 fps, and `settings(1280)` gives
     * 1280x720, a size absent from the camera modes that `Hello` reports.
     */
    private fun settings(width: Int) = TakeSettings(width, width * 9 / 16, 240, "h264", 1.0)

    @Test
    fun startShowsThisPhoneAndAsksForTheCamera() {
        launch()
        // The screen shows the last four characters of the device id, upper-cased.
        val id = DeviceIdentity.id(app).takeLast(4).uppercase()
        assertTrue(screen.shows("THIS PHONE") && screen.shows("robolectric · $id"))
        assertTrue(Manifest.permission.CAMERA in shadowOf(screen.activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun aRememberedAddressReconnectsWithTheSpooledTakesCounted() {
        spool("s0-7")
        prefs.edit().putString("lastUrl", laptop.address).commit()
        launch()
        assertEquals(2, laptopGets<Status>().pendingFiles)
        // The spooled take fails to upload and is counted on screen.
        screen.until("the refused take") { screen.shows("1 take cannot be uploaded") }
    }

    @Test
    fun anUnparsableRememberedAddressIsDropped() {
        // A remembered address that the app cannot use is removed on launch, and the connect
        // screen shows instead.
        prefs.edit().putString("lastUrl", "ws://8.8.8.8:80/ws?code=12345678").commit()
        launch()
        assertTrue(screen.shows("Scan code"))
        assertNull(prefs.getString("lastUrl", null))
    }

    @Test
    fun scanningConnectsToAnAddressOnlyAndIsRemembered() {
        launch()
        scan("hello")
        assertTrue(screen.shows("That QR code is not a Facet address"))
        scan(null)
        assertFalse(screen.shows("That QR code is not a Facet address"))
        scan(laptop.address)
        screen.until("connected") { screen.shows("Connected") }
        assertEquals(laptop.address, prefs.getString("lastUrl", null))
    }

    @Test
    fun theLinkSaysHelloFirstAndComesBackAfterALoss() {
        connect()
        // A blocking `take` works here because `Hello` is the first message, and `connect` has not
        // drained the queue.
        val hello = laptop.received.take() as Hello
        assertEquals(listOf(CameraMode(1920, 1080, 120, true), CameraMode(1920, 1080, 240, true)), hello.cameraModes)
        // A close with code 1001 is treated as a loss that reconnects and says `Hello` again,
        // whereas 4409 below ends the link for good.
        laptop.close(1001)
        screen.until("the loss") { screen.shows("Connection lost") }
        assertTrue(screen.shows("Reconnecting to 192.168.49.1:"))
        laptopGets<Hello>()
        screen.until("connected again") { screen.shows("Connected") }
    }

    @Test
    fun aFinalCloseGoesBackToTheConnectScreen() {
        connect()
        laptop.close(4409)
        screen.until("the connect screen") { screen.shows("Disconnected: closed 4409 closed by the laptop") }
        assertTrue(screen.shows("Scan code"))
    }

    @Test
    fun statusReportsTheClockBatteryAndHeat() {
        // Set before launch, so the first `Status` already reports severe heat.
        shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        launch()
        // Screen() charges the battery to 80%: this phone runs low instead.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100),
        )
        scan(laptop.address)
        val status = laptopGets<Status>()
        assertEquals(listOf(15, 0), listOf(status.batteryPercent, status.pendingFiles))
        assertEquals(listOf("severe", "off"), listOf(status.thermalStatus, status.cameraState))
        // At least three clock samples are expected before the status is sent.
        assertTrue(status.clock!!.samples >= 3)
        screen.until("the figures") { screen.shows("▼ 15%") }
        assertTrue(screen.texts().any { it.startsWith("±") })
        for (text in listOf("SYNC", "Battery 15%", "Phone is too hot", "▲ Hot")) assertTrue(text, screen.shows(text))
    }

    @Test
    fun theClockIsSyncedAndReportedAgainWhileConnected() {
        connect()
        laptopGets<Status>()
        // Nothing but the schedule sends another status, ten seconds after the first.
        assertTrue(laptopGets<Status>().clock!!.samples >= 3)
    }

    @Test
    fun theAngleShowsUpperCased() {
        connect()
        laptop.send(AngleName("left wing"))
        screen.until("the angle") { screen.shows("LEFT WING") }
    }

    @Test
    fun aTakeIsRecordedAndUploaded() {
        connect()
        laptop.send(Prepare("s1-1", settings(1920)))
        laptopGets<Ready>()
        laptop.send(Start("s1-1"))
        laptopGets<Started>()
        screen.until("REC") { screen.shows("REC") }
        // 300 ms of looper time while recording lets capture results and encoded frames
        // accumulate, so `frameCount` is above 0.
        screen.idle(Duration.ofMillis(300))
        laptop.send(Stop("s1-1"))
        val result = laptopGets<TakeResult>()
        assertTrue(result.frameCount > 0)
        screen.until("the upload") { File(laptop.storage, "s1-1.video").exists() }
        screen.until("the phone's files to go") { takes.list().isNullOrEmpty() }
        // `files[1]` is the timestamps file, and the log shows it stored before the video.
        assertEquals(result.files[1].sha256, Sha256.of(File(laptop.storage, "s1-1.timestamps")))
        val stored = log.filter { it.startsWith("laptop: stored") }
        assertTrue(stored.toString(), stored[0].contains("timestamps") && stored[1].contains("video"))
        screen.until("nothing waiting") { screen.shows("No files waiting") }
    }

    @Test
    fun aFailedTakeReachesTheLaptopAndTheScreen() {
        connect()
        // No mode matches 1280x720, so preparing fails and the error carries the take id.
        laptop.send(Prepare("s1-1", settings(1280)))
        assertEquals("s1-1", laptopGets<ErrorMessage>().takeId)
        screen.until("the alert") { screen.shows("The last take failed") }
    }

    @Test
    fun thePendingScreenListsRefusedTakesAndRetries() {
        spool("s0-7")
        connect()
        screen.until("the refused take") { screen.shows("1 take cannot be uploaded") }
        screen.tap("1 take cannot be uploaded")
        // Two tiny files round to "0.0 MB."
        for (text in listOf("Pending files", "#7", "s0", "1 take, 0.0 MB.", "The laptop refused this take. Retry to try again.")) {
            assertTrue(text, screen.shows(text))
        }
        // Refusals are counted before the retry, so the wait below ends only after a new one.
        val refusals = log.count { it.contains("refused s0-7") }
        spool("s0-8")
        screen.tap("Retry uploads now")
        screen.until("a second try") { log.count { it.contains("refused s0-7") } > refusals }
        screen.until("the new take's row") { screen.shows("#8") && screen.shows("2 takes") }
        laptop.close(1001)
        screen.until("the loss") { screen.shows("Connection lost") }
        // With the link lost, a retry is refused with a toast instead of being sent.
        screen.tap("Retry uploads now")
        assertEquals("Connect to the desktop before retrying uploads", ShadowToast.getTextOfLatestToast())
        screen.back()
        assertFalse(screen.shows("Pending files"))
    }

    @Test
    fun theMenuScansAgainBlinksTheTorchAndDisconnects() {
        connect()
        // Consumes the first `Hello`, so the next `laptopGets` waits for the one sent after the
        // rescan.
        laptopGets<Hello>()
        screen.tap("More")
        screen.tap("Scan another code")
        laptopGets<Hello>()
        screen.until("connected") { screen.shows("Connected") }
        val cameras = app.getSystemService(CameraManager::class.java)
        val torch = ArrayList<Boolean>()
        cameras.registerTorchCallback(object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                torch += enabled
            }
        }, null)
        screen.tap("More")
        screen.tap("Blink torch for 20 s")
        // 22 s of looper time covers the whole 20 s blink: more than 20 torch changes, starting on
        // and ending off.
        screen.idle(Duration.ofSeconds(22))
        assertTrue(torch.size > 20 && torch.first() && !torch.last())
        // With camera "0" removed, the phone has no torch left and the menu item only toasts.
        shadowOf(cameras).removeCamera("0")
        screen.tap("More")
        screen.tap("Blink torch for 20 s")
        assertEquals("This phone has no torch", ShadowToast.getTextOfLatestToast())
        screen.tap("More")
        screen.tap("Disconnect")
        assertTrue(screen.shows("Scan code"))
    }
}
