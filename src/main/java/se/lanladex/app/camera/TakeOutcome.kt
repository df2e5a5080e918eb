package se.lanladex.app.camera

import se.lanladex.app.protocol.TakeFile

/**
 * Result of finishing a take: the saved files, or the reason it failed.
 */
sealed interface TakeOutcome {
  /**
   * droppedFrames is copied from the recording, and frameCount counts only paired frames.
   */
  data class Saved(val frameCount: Int, val droppedFrames: Int, val files: List<TakeFile>) : TakeOutcome
  data class Failed(val reason: String) : TakeOutcome
}
