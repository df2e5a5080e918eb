package se.lanladex.app.session

import se.lanladex.app.camera.Recording
import se.lanladex.app.camera.TakeOutcome
import se.lanladex.app.camera.TakeRecorder
import se.lanladex.app.protocol.Clock
import se.lanladex.app.protocol.ErrorMessage
import se.lanladex.app.protocol.Message
import se.lanladex.app.protocol.Prepare
import se.lanladex.app.protocol.Ready
import se.lanladex.app.protocol.Start
import se.lanladex.app.protocol.Started
import se.lanladex.app.protocol.Status
import se.lanladex.app.protocol.Stop
import se.lanladex.app.protocol.TakeResult
import se.lanladex.app.protocol.TakeSettings
import se.lanladex.app.sync.ClockEstimate

/**
 * The phone's view of a take, as a state machine.
 *
 * One take in flight at a time. Each command is only acted on in the phase
 * that accepts it; anything else is ignored or answered with an error.
 *
 * [handle] is for the host's commands. The rest comes from the recorder, the
 * transport and the clock.
 */
class PhoneSession(
    private val send: (Message) -> Unit,
    private val clock: () -> Long,
    private val measure: () -> ClockEstimate?,
    private val readStatus: () -> PhoneStatus,
    private val recorder: TakeRecorder,
    private val finishTake: (Recording, Clock, Clock?) -> TakeOutcome,
    private val pendingFiles: () -> Int,
    private val uploadsWanted: () -> Unit,
    private val onChange: (View) -> Unit,
) : TakeRecorder.Listener {
    private var phase = Phase.IDLE
    private var takeId: String? = null
    private var before: Clock? = null
    private var latest: ClockEstimate? = null
    private var lastStatus: PhoneStatus? = null
    private var lastSettings: TakeSettings? = null
    private var startedAtNs: Long? = null
    private var lastError: String? = null

    fun handle(message: Message) {
        // Other messages return before publish, so no snapshot is sent for them.
        when (message) {
            is Prepare -> prepare(message)
            is Start -> if (message.takeId == takeId && phase == Phase.READY) {
                phase = Phase.RECORDING
                recorder.start(message.takeId)
                val at = clock()
                startedAtNs = at
                // Confirm when it started, not when it was meant to.
                send(Started(takeId = message.takeId, startedAtNs = at))
            }
            is Stop -> if (message.takeId == takeId) when (phase) {
                Phase.RECORDING -> { phase = Phase.STOPPING; recorder.stop(message.takeId) }
                // Nothing was recorded yet, so the take is dropped and no result is sent.
                Phase.PREPARING, Phase.READY -> { recorder.abort(); reset() }
                else -> Unit
            }
            else -> return
        }
        publish()
    }

    /** Called when the host connection drops; a take in flight is aborted or stopped. */
    fun connectionLost() {
        val id = takeId ?: return
        when (phase) {
            Phase.PREPARING, Phase.READY -> {
                recorder.abort()
                reset()
            }
            Phase.RECORDING -> {
                // Stopped rather than aborted, so the take still completes through onStopped.
                phase = Phase.STOPPING
                recorder.stop(id)
            }
            Phase.STOPPING, Phase.IDLE -> Unit
        }
        publish()
    }

    /** Answers `sync`: measures the clock and sends a status report. */
    fun syncAndReport() {
        measureNow()
        val status = readStatus().also { lastStatus = it }
        send(
            Status(
                batteryPercent = status.batteryPercent,
                charging = status.charging,
                thermalStatus = status.thermalStatus,
                cameraState = if (phase == Phase.IDLE) "off" else "running",
                pendingFiles = pendingFiles(),
                clock = latest?.toWire(),
            ),
        )
        publish()
        // Uploads are only asked for while no take is in progress.
        if (phase == Phase.IDLE) uploadsWanted()
    }

    override fun onPrepared(takeId: String) {
        // A callback arriving after an abort or a failure finds no matching take or phase and is
        // ignored.
        if (takeId != this.takeId || phase != Phase.PREPARING) return
        phase = Phase.READY
        send(Ready(takeId = takeId, clock = before!!))
        publish()
    }

    override fun onFailed(takeId: String, reason: String) {
        // Accepted in any phase for the current take, including while stopping.
        if (takeId != this.takeId) return
        reset()
        fail(takeId, reason)
        publish()
    }

    override fun onStopped(takeId: String, recording: Recording) {
        // RECORDING is accepted as well as STOPPING, so a stop the recorder reports before any
        // Stop or lost connection still finishes the take.
        if (takeId != this.takeId || phase !in setOf(Phase.RECORDING, Phase.STOPPING)) return
        // Non-null here because prepare sets before together with PREPARING, and only reset clears
        // it, which also returns to IDLE.
        val bracketBefore = before!!
        val bracketAfter = measureNow()?.toWire()
        // Bracket values are captured first, because reset clears them and the session is IDLE
        // while the take is finished.
        reset()
        when (val outcome = finishTake(recording, bracketBefore, bracketAfter)) {
            is TakeOutcome.Saved ->
                if (bracketAfter == null) {
                    // The files were saved, but without the after-bracket the take is reported as
                    // an error rather than a result.
                    fail(takeId, "The clock could not be measured after the take")
                } else {
                    send(
                        TakeResult(
                            takeId = takeId,
                            clockAfter = bracketAfter,
                            frameCount = outcome.frameCount,
                            droppedFrames = outcome.droppedFrames,
                            files = outcome.files,
                        ),
                    )
                }
            is TakeOutcome.Failed -> fail(takeId, outcome.reason)
        }
        // Requested whatever the outcome, since the session is already idle.
        uploadsWanted()
        publish()
    }

    private fun prepare(message: Prepare) {
        if (phase != Phase.IDLE) {
            // The error carries the rejected take's id; the take in progress is left untouched.
            fail(message.takeId, "Another take is in progress")
            return
        }
        // The recorder is prepared before the clock bracket is taken.
        recorder.prepare(message.takeId, message.settings)
        val measured = measureNow()
        if (measured == null) {
            recorder.abort()
            fail(message.takeId, "The clock could not be measured")
            return
        }
        lastError = null
        takeId = message.takeId
        before = measured.toWire()
        lastSettings = message.settings
        phase = Phase.PREPARING
    }

    /**
     * lastError, lastSettings and lastStatus survive so the View still shows them.
     */
    private fun reset() {
        phase = Phase.IDLE
        takeId = null
        before = null
        startedAtNs = null
    }

    /**
     * A failed measurement keeps the previous estimate in latest.
     */
    private fun measureNow(): ClockEstimate? = measure()?.also { latest = it }

    /**
     * measuredAtNs is the local clock at conversion time, not at measurement time.
     */
    private fun ClockEstimate.toWire(): Clock = Clock(
        offsetNs = offsetNs,
        uncertaintyNs = uncertaintyNs,
        rttNs = rttNs,
        measuredAtNs = clock(),
        samples = samples,
    )

    private fun fail(takeId: String, reason: String) {
        lastError = reason
        send(ErrorMessage(takeId = takeId, message = reason))
    }

    private fun publish() = onChange(
        View(
            clock = latest,
            takeId = takeId,
            phase = phase,
            lastError = lastError,
            pendingFiles = pendingFiles(),
            status = lastStatus,
            settings = lastSettings,
            startedAtNs = startedAtNs,
        ),
    )

    enum class Phase { IDLE, PREPARING, READY, RECORDING, STOPPING }

    /** A snapshot of the session, handed to [onChange] after each change. */
    data class View(
        /** The latest clock measurement. */
        val clock: ClockEstimate?,
        val takeId: String?,
        val phase: Phase,
        val lastError: String?,
        /** Camera files not yet uploaded. */
        val pendingFiles: Int,
        val status: PhoneStatus?,
        /** The settings of the last prepared take. */
        val settings: TakeSettings?,
        /** Local clock at `start`. */
        val startedAtNs: Long?,
    )
}
