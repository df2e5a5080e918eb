package se.lanladex.app.camera

import se.lanladex.app.protocol.TakeSettings

/**
 * Records takes: prepares, starts, stops or aborts them and reports the
 * results through [Listener].
 */
interface TakeRecorder {
  var listener: Listener

  /** Readies the recorder for [takeId] before it is started. */
  fun prepare(takeId: String, settings: TakeSettings)
  fun start(takeId: String)
  fun stop(takeId: String)
  fun abort()

  /**
   * Every callback carries a takeId, so the listener can match it to the take it prepared or
   * started.
   */
  interface Listener {
    fun onPrepared(takeId: String)
    fun onStopped(takeId: String, recording: Recording)
    fun onFailed(takeId: String, reason: String)
  }
}
