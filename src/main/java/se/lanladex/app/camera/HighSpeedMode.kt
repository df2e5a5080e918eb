package se.lanladex.app.camera

/** A high-speed capture mode from the camera's stream configuration map. */
data class HighSpeedMode(
    val width: Int,
    val height: Int,
    val fpsRanges: List<Pair<Int, Int>>,
)
