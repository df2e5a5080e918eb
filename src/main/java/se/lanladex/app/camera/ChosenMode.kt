package se.lanladex.app.camera

/** The mode selected for this device. */
data class ChosenMode(
  val width: Int,
  val height: Int,
  val fps: Int,
  val previewRange: Pair<Int, Int>,
)
