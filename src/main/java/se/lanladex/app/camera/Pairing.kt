package se.lanladex.app.camera

/**
 * Result of matching encoded frames to capture results: either every frame
 * has its capture, or the first encoded frame without one is reported.
 */
sealed interface Pairing {
  data class Paired(val frames: List<Capture>) : Pairing
  /**
   * ptsUs is in microseconds, the same unit as Recording.encodedPtsUs.
   */
  data class Unmatched(val frameIndex: Int, val ptsUs: Long) : Pairing
}
