/*
 * Streams a file as an OkHttp request body in 64 KiB chunks, reporting cumulative bytes sent
 * against the file length after each chunk.
 */
package se.lanladex.app.upload

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class CountingBody(
    private val file: File,
    private val type: MediaType,
    private val onProgress: (Long, Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType = type

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var sent = 0L
        file.source().use { source ->
            while (true) {
                val read = source.read(sink.buffer, CHUNK)
                if (read == -1L) break
                // Emitting before the callback means progress counts bytes passed downstream, not
                // bytes left sitting in the buffer.
                sink.emit()
                sent += read
                onProgress(sent, total)
            }
        }
    }

    private companion object {
        const val CHUNK = 64L * 1024
    }
}
