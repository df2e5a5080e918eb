/*
 * Finishes a take by pairing the encoded frame timestamps with capture results, spaced by one
 * frame period. If a frame is unmatched, the take fails and no file is written. Otherwise a JSON
 * sidecar with each paired frame's sensor timestamp and exposure is written next to the video.
 * Both files are then described for the outcome.
 */
package se.lanladex.app.camera

import java.io.File
import kotlinx.serialization.json.Json
import se.lanladex.app.protocol.Clock
import se.lanladex.app.protocol.TakeFile
import se.lanladex.app.upload.Sha256

/**
 * Writes the timestamp sidecar next to a recording and describes the take's files.
 */
class TakeFiles(private val deviceId: String, private val model: String) {

  /**
   * With explicitNulls = false, null fields such as clockAfter or rollingShutterSkewNs are
   * left out instead of written as null.
   */
  private val json = Json { encodeDefaults = true; explicitNulls = false }

  fun finish(recording: Recording, before: Clock, after: Clock?): TakeOutcome {
    // The frame period is in nanoseconds and uses integer division, so 240 fps gives 4,166,666 ns.
    val framePeriod = 1_000_000_000L / recording.fps
    return when (val pairing = pairFrames(recording.encodedPtsUs, recording.captures, framePeriod)) {
      is Pairing.Unmatched -> TakeOutcome.Failed(
        "Encoded frame ${pairing.frameIndex} has no capture result within half a frame period",
      )
      is Pairing.Paired -> {
        val frames = pairing.frames
        // The sidecar goes in the video's directory and is named after the take, for example
        // take7.json.
        val sidecar = File(recording.videoFile.parentFile, "${recording.takeId}.json")
        sidecar.writeText(json.encodeToString(
          TimestampFile.serializer(),
          TimestampFile(
            deviceId = deviceId,
            takeId = recording.takeId,
            model = model,
            width = recording.width,
            height = recording.height,
            fps = recording.fps,
            codec = recording.codec,
            rotationDegrees = recording.rotationDegrees,
            timestampSource = recording.timestampSource,
            clockBefore = before,
            clockAfter = after,
            droppedFrames = recording.droppedFrames,
            rollingShutterSkewNs = recording.rollingShutterSkewNs,
            sensorTimestampNs = frames.map { it.sensorTimestampNs },
            exposureNs = frames.map { it.exposureNs },
          ),
        ))
        // This runs after writeText, so the sidecar's length and hash cover the finished JSON.
        TakeOutcome.Saved(
          frameCount = frames.size,
          droppedFrames = recording.droppedFrames,
          files = listOf(describe("video", recording.videoFile), describe("timestamps", sidecar)),
        )
      }
    }
  }

  /**
   * Each file is described by its kind, its bare file name, its byte length and a SHA-256 of its
   * contents.
   */
  private fun describe(kind: String, file: File): TakeFile =
    TakeFile(kind, file.name, file.length(), Sha256.of(file))
}
