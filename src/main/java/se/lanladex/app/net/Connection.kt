/*
 * Keeps one OkHttp WebSocket to the control server. Each new socket sends the encoded hello, then
 * decodes text frames and hands them to the Listener with a clock stamp. Closures and failures go
 * through lost, which reports them and schedules open again with backoff, unless close was called
 * or the server used code 4401 or 4409. close sets closedByUser first, so that later callbacks and
 * queued retries stop reconnecting. The fields are volatile because OkHttp callbacks and the retry
 * thread touch them.
 */
package se.lanladex.app.net

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import se.lanladex.app.protocol.Hello
import se.lanladex.app.protocol.Message
import se.lanladex.app.protocol.ProtocolJson

/**
 * One WebSocket session that speaks the control protocol, with reconnect and keepalive.
 * A new socket always opens with a full hello.
 */
class Connection(
    private val url: String,
    private val hello: Hello,
    private val listener: Listener,
    /** Clock stamping inbound messages. */
    private val clock: () -> Long,
) {
    interface Listener {
        fun onOpen()
        fun onMessage(message: Message, receivedAtNs: Long)
        fun onClosed(reason: String, willRetry: Boolean)
    }

    private val client = OkHttpClient.Builder()
        .pingInterval(10, TimeUnit.SECONDS)
        .build()
    private val retry: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    @Volatile
    private var socket: WebSocket? = null

    @Volatile
    private var attempt = 0

    @Volatile
    private var closedByUser = false

    @Volatile
    var isOpen: Boolean = false
        private set

    fun open() {
        if (closedByUser) return
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            // OkHttp rejects malformed URLs at build time.
            listener.onClosed("invalid address", false)
            return
        }
        socket = client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Resetting here means the next loss starts the backoff again at 1 second.
                    attempt = 0
                    // The hello always goes out first.
                    webSocket.send(ProtocolJson.encode(hello))
                    isOpen = true
                    listener.onOpen()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // The stamp is taken before decoding, so parse time does not delay the
                    // recorded arrival.
                    val at = clock()
                    val message = try {
                        ProtocolJson.decode(text)
                    } catch (_: Exception) {
                        return // Undecodable messages are dropped.
                    }
                    listener.onMessage(message, at)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answering the server's close with 1000 completes the handshake, after which
                    // onClosed runs lost.
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // Close codes 4401 and 4409 are not retried.
                    lost("closed $code $reason", retryable = code !in setOf(4401, 4409))
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    lost(t.message ?: t.javaClass.simpleName, retryable = true)
                }
            },
        )
    }

    fun send(message: Message) {
        // Nothing is sent before the first open, and the send result is ignored.
        socket?.send(ProtocolJson.encode(message))
    }

    fun close() {
        closedByUser = true
        socket?.close(1000, "bye")
        retry.shutdownNow()
        // The dispatcher is shut down, so this client cannot make new calls. open also returns
        // early once closedByUser is set.
        client.dispatcher.executorService.shutdown()
    }

    private fun lost(reason: String, retryable: Boolean) {
        isOpen = false
        val willRetry = retryable && !closedByUser
        listener.onClosed(reason, willRetry)
        if (!willRetry) return
        val delays = longArrayOf(1, 2, 5) // seconds, capped at 5
        // With attempt 0 the wait is 1 s, with attempt 1 it is 2 s, and from attempt 2 on it stays
        // at 5 s.
        val wait = delays[attempt.coerceAtMost(2)]
        attempt++
        try {
            retry.schedule({ open() }, wait, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // The retry executor was shut down by close().
        }
    }
}
