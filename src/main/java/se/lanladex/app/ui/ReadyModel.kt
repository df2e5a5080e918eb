/*
 * Turns a PhoneUi snapshot into a ReadyModel for the ready screen, choosing every label, glyph and
 * tone up front so the view only displays them. readyModel works out the link state, clock sync
 * quality, low battery and heat flags once, then reuses each flag for both the alerts list and the
 * matching status field, so an alert and that field's warn tone come from the same test. percent
 * and formatElapsed are standalone formatters used beside the model.
 */
package se.lanladex.app.ui

import java.util.Locale
import se.lanladex.app.session.PhoneSession

/**
 * Everything the ready screen needs, already decided and formatted.
 */
data class ReadyModel(
    val recording: Boolean,
    val startedAtNs: Long?,
    val statusGlyph: String,
    val statusLabel: String,
    val statusTone: Tone,
    val angle: String,
    val syncText: String,
    val syncTone: Tone,
    val videoText: String,
    val batteryText: String,
    val batteryTone: Tone,
    val tempText: String,
    val tempTone: Tone,
    /** In priority order. Empty means nothing to act on. */
    val alerts: List<Alert>,
    /** Supporting detail, or null when there is none. */
    val note: String?,
    val hint: String,
    val pendingText: String,
    val pendingTone: Tone,
    val upload: UploadLine?,
)

/**
 * Battery below this percent counts as low only while not charging, so exactly 20 is not low.
 */
private const val LOW_BATTERY = 20

/**
 * thermalStatus values treated as hot; any other string reads as normal.
 */
private val HOT = setOf("moderate", "severe", "critical", "emergency", "shutdown")

fun readyModel(ui: PhoneUi): ReadyModel {
    val s = ui.session
    val connected = ui.link == Link.CONNECTED

    // CONNECTING and NOT_CONNECTED share one presentation, so the screen cannot tell them apart.
    val (glyph, text, tone) = when (ui.link) {
        Link.CONNECTED -> Triple("●", "Connected", Tone.ACCENT)
        Link.LOST -> Triple("✕", "Connection lost", Tone.WARN)
        Link.CONNECTING, Link.NOT_CONNECTED -> Triple("◌", "Connecting…", Tone.MUTED)
    }

    // Without settings, the frame length assumes 240 fps, about 4.2 ms, and sync uncertainty is
    // compared against this.
    val fps = s?.settings?.fps ?: 240
    val frameMs = 1000.0 / fps

    // Sync is only ever shown against a real clock.
    val noClock = connected && s != null && s.clock == null
    // Nanoseconds to milliseconds, e.g. 5,000,000 ns gives 5.0 ms.
    val uncertaintyMs: Double? = s?.clock?.let { it.uncertaintyNs / 1e6 }
    val sync = when {
        noClock -> "⊘ none" to Tone.WARN
        !connected || uncertaintyMs == null -> "—" to Tone.MUTED
        // Uncertainty above one frame gets a ▲ marker but keeps the normal tone, with the
        // explanation in note; at 240 fps, 5.0 ms shows "▲ ±5.0 ms".
        uncertaintyMs > frameMs -> "▲ ±${fmt1(uncertaintyMs)} ms" to Tone.NORMAL
        else -> "±${fmt1(uncertaintyMs)} ms" to Tone.NORMAL
    }

    val st = s?.status
    val lowBattery = st != null && st.batteryPercent < LOW_BATTERY && !st.charging
    val hot = st != null && st.thermalStatus in HOT

    // The order of the adds sets alert priority: lost link, missing clock, failed take, heat, then
    // low battery.
    val alerts = buildList {
        if (ui.link == Link.LOST) {
            val host = ui.host ?: "the laptop"
            add(
                Alert(
                    AlertKind.LOST,
                    "Laptop not reachable",
                    "Reconnecting to $host … Check the hotspot is on. " +
                        "Recorded takes are kept on this phone.",
                ),
            )
        }
        if (noClock) {
            add(
                Alert(
                    AlertKind.NO_SYNC,
                    "Clock cannot be synchronised",
                    "This angle will not line up with the others. " +
                        "Restart the app or reconnect.",
                ),
            )
        }
        s?.lastError?.let { add(Alert(AlertKind.TAKE_FAILED, "The last take failed", it)) }
        if (hot) {
            add(
                Alert(
                    AlertKind.HOT,
                    "Phone is too hot",
                    "Frames may drop at $fps fps. Shade the phone between throws.",
                ),
            )
        }
        if (lowBattery) {
            // lowBattery is only true when st is non-null, so the assertion holds.
            add(Alert(AlertKind.BATTERY, "Battery ${st!!.batteryPercent}%", "Plug in a power bank soon."))
        }
    }

    // Counts only complete takes not in refused; if none qualify but files wait, the whole pending
    // count is reported as not uploadable.
    val takesReady = ui.pending.count { it.complete && it.takeId !in ui.refused }
    val pendingText = when {
        ui.pending.isEmpty() -> "No files waiting" to Tone.MUTED
        takesReady > 0 -> "$takesReady ${takes(takesReady)} to upload" to Tone.ACCENT
        else -> "${ui.pending.size} ${takes(ui.pending.size)} cannot be uploaded" to Tone.WARN
    }

    return ReadyModel(
        recording = s?.phase == PhoneSession.Phase.RECORDING,
        startedAtNs = s?.startedAtNs,
        statusGlyph = glyph,
        statusLabel = text,
        statusTone = tone,
        angle = ui.angle.uppercase(),
        syncText = sync.first,
        syncTone = sync.second,
        videoText = s?.settings?.let { "${it.width}×${it.height} · ${it.fps} fps" } ?: "—",
        batteryText = when {
            st == null -> "—"
            lowBattery -> "▼ ${st.batteryPercent}%"
            else -> "${st.batteryPercent}%"
        },
        batteryTone = when {
            lowBattery -> Tone.WARN
            st == null -> Tone.MUTED
            else -> Tone.NORMAL
        },
        tempText = when {
            st == null -> "—"
            hot -> "▲ Hot"
            else -> "Normal"
        },
        tempTone = if (hot) Tone.WARN else Tone.MUTED,
        alerts = alerts,
        note = if (connected && !noClock && uncertaintyMs != null && uncertaintyMs > frameMs) {
            "Sync is over one frame (${fmt1(frameMs)} ms). Usually fine."
        } else {
            null
        },
        hint = if (connected) "Recording starts and stops from the laptop." else
            "The camera keeps running. Nothing to do here.",
        pendingText = pendingText.first,
        pendingTone = pendingText.second,
        upload = ui.uploading?.let {
            // Progress is a whole percent of it.sent over it.total.
            UploadLine("Sending #${takeNumber(it.takeId)}", percent(it.sent, it.total))
        },
    )
}

/** Whole percent, 0 for an unknown total. */
fun percent(sent: Long, total: Long): Int =
    if (total <= 0) 0 else (sent * 100 / total).toInt().coerceIn(0, 100)

/** mm:ss.d, with tenths of a second. */
fun formatElapsed(ns: Long): String {
    // Integer division to tenths of a second: 754,300,000,000 ns gives 7543, formatted as 12:34.3;
    // minutes are not capped at 59.
    val deci = ns / 100_000_000
    return "%02d:%02d.%d".format(Locale.ROOT, deci / 600, (deci / 10) % 60, deci % 10)
}

/**
 * Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
 */
private fun fmt1(v: Double): String = "%.1f".format(Locale.ROOT, v)

/**
 * Only exactly 1 takes the singular form.
 */
private fun takes(n: Int): String = if (n == 1) "take" else "takes"
