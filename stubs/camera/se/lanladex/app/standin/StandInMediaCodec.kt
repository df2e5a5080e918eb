// Part of the camera stand-in (see PhoneCamera): Robolectric's MediaCodec shadow with the
// encoder's input surface, which the stand-in session feeds frames into, and its end of stream.
package se.lanladex.app.standin

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.view.Surface
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

@Implements(MediaCodec::class)
class StandInMediaCodec : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec
    private var ended = false
    /** The end of stream waits for a free input buffer, which the next frame period retries. */
    private var endPending = false
    private var lastPtsUs = 0L

    @Implementation
    protected fun createInputSurface(): Surface =
        Surface(SurfaceTexture(0)).also { inputs[it] = this }

    @Implementation
    protected fun signalEndOfInputStream() {
        ended = true
        endPending = !queue(lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    /** One encoded frame: its payload is its own timestamp. */
    fun frame(ptsUs: Long) {
        if (endPending) endPending = !queue(lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        if (ended) return
        lastPtsUs = ptsUs
        queue(ptsUs, 0)
    }

    /** False when the codec has no free input buffer: a frame is then dropped. */
    private fun queue(ptsUs: Long, flags: Int): Boolean {
        val free = ReflectionHelpers.getField<MutableList<Int>>(this, "inputBuffersPendingQueuing")
        val index = synchronized(free) { free.firstOrNull() } ?: return false
        val size = if (flags == 0) 8 else 0
        codec.getInputBuffer(index)!!.put(ByteBuffer.allocate(8).putLong(0, ptsUs))
        codec.queueInputBuffer(index, 0, size, ptsUs, flags)
        return true
    }

    companion object {
        private val inputs = Collections.synchronizedMap(WeakHashMap<Surface, StandInMediaCodec>())

        fun forSurface(surface: Surface): StandInMediaCodec? = inputs[surface]
    }
}
