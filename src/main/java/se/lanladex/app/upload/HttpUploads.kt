/*
 * Uploads one file per call as an HTTP PUT, with the file's SHA-256 in a header, and maps the
 * response to an Outcome. A missing server URL is a retryable failure, while an upload URL that
 * cannot be built is a rejection. Progress callbacks carry the take id and kind.
 */
package se.lanladex.app.upload

import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import se.lanladex.app.net.ServerAddress

class HttpUploads(
    private val client: OkHttpClient,
    private val serverUrl: () -> String?,
    private val deviceId: String,
    private val onProgress: (String, String, Long, Long) -> Unit,
) : Upload {

    override fun send(takeId: String, kind: String, file: File, sha256: String): Outcome {
        val server = serverUrl() ?: return Outcome.FAILED
        val url = ServerAddress.uploadUrl(server, takeId, kind, deviceId) ?: return Outcome.REJECTED

        val body = CountingBody(file, OCTET_STREAM) { sent, total ->
            onProgress(takeId, kind, sent, total)
        }
        val request = Request.Builder()
            .url(url)
            .header("x-sha256", sha256)
            .put(body)
            .build()

        return try {
            // use closes the response on every branch. For example, 404 maps to REJECTED, and 500
            // maps to FAILED.
            client.newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> Outcome.STORED
                    // Tillfälliga serverfel — filerna ligger kvar och försöks igen senare.
                    response.code == 503 || response.code == 408 || response.code == 429 -> Outcome.FAILED
                    // Övriga 4xx avvisas.
                    response.code in 400..499 -> Outcome.REJECTED
                    else -> Outcome.FAILED
                }
            }
        } catch (_: IOException) {
            // Network errors are retryable, never rejections, so the queue keeps the files.
            Outcome.FAILED
        }
    }

    private companion object {
        val OCTET_STREAM = "application/octet-stream".toMediaType()
    }
}
