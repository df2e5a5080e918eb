package se.lanladex.app.camera

import java.io.File

/** What a finished recording produced. */
data class Recording(
  val takeId: String,
  val videoFile: File,
  val width: Int,
  val height: Int,
  val fps: Int,
  val codec: String,
  val rotationDegrees: Int,
  val timestampSource: String,
  /** Presentation timestamps written into the container, in microseconds. */
  val encodedPtsUs: List<Long>,
  val captures: List<Capture>,
  val droppedFrames: Int,
  val rollingShutterSkewNs: Long?,
)
