// Stand-in for the laptop program that shows the QR code, commands the phones and receives their
// files. One loopback port serves the control WebSocket (/ws?code=…) and the uploads
// (PUT /takes/<takeId>/<kind>); it speaks the app's own protocol classes and prints what it gets.
// The phone reaches it at a private address through the JVM's proxy settings (see useAsProxy).
package se.lanladex.app.standin

import android.os.SystemClock
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlin.random.Random
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import se.lanladex.app.protocol.Message
import se.lanladex.app.protocol.Prepare
import se.lanladex.app.protocol.ProtocolJson
import se.lanladex.app.protocol.SyncRequest
import se.lanladex.app.protocol.SyncResponse
import se.lanladex.app.upload.Sha256

class Laptop(private val print: (String) -> Unit = ::println) {
    val code = "%08x".format(Random.nextInt())
    /** Where the uploads are stored, as <takeId>.<kind>. */
    val storage: File = Files.createTempDirectory("laptop").toFile()
    /** Every message the phone sent, in order. */
    val received = LinkedBlockingQueue<Message>()

    /** Its own monotonic clock: booted at another time than the phone. */
    private val bootNs = Random.nextLong(1_000_000_000L, 1_000_000_000_000L)
    private val prepared = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var phone: WebSocket? = null
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** What its QR code holds: a private address, which the proxy setting brings here. */
    val address = "ws://192.168.49.1:${server.port}/ws?code=$code"

    /** Points the JVM's HTTP proxy at this stand-in, so nothing leaves this machine. */
    fun useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
    }

    /** The operator's commands: angle, prepare, start and stop go to the phone. */
    fun send(message: Message) {
        if (message is Prepare) prepared += message.takeId
        print("laptop -> ${ProtocolJson.encode(message)}")
        phone?.send(ProtocolJson.encode(message))
    }

    fun close(code: Int) {
        phone?.close(code, "closed by the laptop")
    }

    private fun clockNs() = SystemClock.elapsedRealtimeNanos() + bootNs

    private fun answer(request: RecordedRequest): MockResponse {
        // Through a proxy the request line holds the whole URL.
        val target = request.requestLine.split(' ')[1]
        val url = (if (target.startsWith("/")) "http://laptop$target" else target).toHttpUrl()
        val segments = url.pathSegments
        return when {
            url.encodedPath == "/ws" ->
                MockResponse().withWebSocketUpgrade(PhoneSocket(url.queryParameter("code") == code))
            url.queryParameter("code") != code -> MockResponse().setResponseCode(401)
            request.method == "PUT" && segments.size == 3 && segments[0] == "takes" ->
                store(segments[1], segments[2], request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun store(takeId: String, kind: String, request: RecordedRequest): MockResponse {
        if (takeId !in prepared) {
            print("laptop: refused $takeId $kind, no such take")
            return MockResponse().setResponseCode(404)
        }
        val file = File(storage, "$takeId.$kind")
        file.writeBytes(request.body.readByteArray())
        val sha256 = Sha256.of(file)
        if (sha256 != request.getHeader("x-sha256")) {
            file.delete()
            print("laptop: refused $takeId $kind, its SHA-256 does not match")
            return MockResponse().setResponseCode(400)
        }
        print("laptop: stored $takeId $kind, ${file.length()} bytes, sha256 $sha256")
        return MockResponse().setResponseCode(201)
    }

    private inner class PhoneSocket(private val codeMatches: Boolean) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!codeMatches) {
                webSocket.close(4401, "wrong code")
                return
            }
            phone = webSocket
            print("laptop: phone connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val arrivedNs = clockNs()
            val message = ProtocolJson.decode(text)
            if (message is SyncRequest) {
                webSocket.send(ProtocolJson.encode(SyncResponse(message.seq, arrivedNs, clockNs())))
            }
            print("laptop <- $text")
            received += message
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            print("laptop: phone closed $code $reason")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            print("laptop: phone lost ($t)")
        }
    }
}
