package se.lanladex.app.camera

/**
 * Picks the camera mode actually used for a take.
 *
 * Looks up the high-speed mode matching [width]x[height] and chooses the
 * highest fixed frame rate that does not exceed [requestedFps]. Returns null
 * when no mode of that size or no suitable rate exists.
 */
fun chooseMode(available: List<HighSpeedMode>, width: Int, height: Int, requestedFps: Int): ChosenMode? {
  // The first mode with a matching size wins, and any later duplicates are ignored.
  val mode = available.firstOrNull { it.width == width && it.height == height } ?: return null
  // Only fixed ranges (min == max) at or below the request are candidates.
  val candidates = mode.fpsRanges.filter { it.first == it.second && it.second <= requestedFps }
  // Fixed ranges of 120..120 and 240..240 with a request of 200 give a target of 120.
  val target = candidates.maxOfOrNull { it.second } ?: return null
  // Prefer a 30..target range when the mode offers one; otherwise use the
  // fixed target range.
  val base = Pair(30, target)
  val aeFpsRange = if (base in mode.fpsRanges) base else Pair(target, target)
  return ChosenMode(width, height, target, aeFpsRange)
}
