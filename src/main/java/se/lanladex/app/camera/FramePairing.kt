package se.lanladex.app.camera

import kotlin.math.abs

/**
 * Pairs encoded frames to capture metadata by nearest sensor timestamp, in PTS order, with a
 * monotone cursor. If the encoder reordered frames, the match fails.
 */
fun pairFrames(encodedPtsUs: List<Long>, captures: List<Capture>, framePeriodNs: Long): Pairing {
  val out = ArrayList<Capture>(encodedPtsUs.size)
  var cursor = 0
  for ((i, ptsUs) in encodedPtsUs.withIndex()) {
    // Converts PTS from microseconds to nanoseconds to match sensor timestamps. For example, 1_000
    // µs becomes 1_000_000 ns.
    val target = ptsUs * 1_000L
    while (cursor + 1 < captures.size &&
        abs(captures[cursor + 1].sensorTimestampNs - target) <=
            abs(captures[cursor].sensorTimestampNs - target)
    ) {
      cursor++
    }
    // Empty or used-up captures fail here. Anything more than half a frame away also fails; with a
    // period of 4_166_666 ns, the limit is 2_083_333 ns.
    if (cursor >= captures.size ||
        abs(captures[cursor].sensorTimestampNs - target) > framePeriodNs / 2
    ) {
      return Pairing.Unmatched(i, ptsUs)
    }
    out.add(captures[cursor])
    // Each capture pairs with at most one frame.
    cursor++
  }
  return Pairing.Paired(out)
}
