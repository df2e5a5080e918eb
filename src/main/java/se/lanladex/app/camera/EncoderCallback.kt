/*
 * Feeds one take's encoder output into its muxer, adding the track and starting the muxer on the
 * first format change, and hands end of stream or any error back to the recorder. Until the track
 * exists, output buffers are released without being written.
 */
package se.lanladex.app.camera

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer

class EncoderCallback(
  private val take: CameraRecorder.Take,
  private val muxer: MediaMuxer,
  private val recorder: CameraRecorder,
) : MediaCodec.Callback() {

  override fun onInputBufferAvailable(codec: MediaCodec, index: Int) = Unit

  override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
    // Start the muxer only once.
    if (take.ended || take.track >= 0) return
    try {
      take.track = muxer.addTrack(format)
      muxer.start()
    } catch (e: Exception) {
      recorder.fail(take, "muxer start: $e")
    }
  }

  override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
    if (take.ended) return
    try {
      // Codec-config buffers, empty buffers and buffers that arrive before the track exists are
      // released without being written.
      val cfg = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
      val hasData = info.size > 0
      if (!cfg && hasData && take.track >= 0) {
        muxer.writeSampleData(take.track, codec.getOutputBuffer(index)!!, info)
        // Each written sample's PTS is appended in output order.
        take.encodedPtsUs.add(info.presentationTimeUs)
      }
      // Released in every case, including skipped buffers, so the codec gets every buffer back.
      codec.releaseOutputBuffer(index, false)
      // The end-of-stream flag is checked after the release, even on a buffer without data.
      if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) recorder.finish(take)
    } catch (e: Exception) {
      recorder.fail(take, "encoder output: $e")
    }
  }

  override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) =
      recorder.fail(take, "Encoder error: $e")

}
