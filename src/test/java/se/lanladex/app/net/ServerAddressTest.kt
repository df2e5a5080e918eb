/*
 * Tests ServerAddress.parse, which returns a ws control address unchanged when its host is a
 * private or link-local IPv4 address and its port and code are well formed, and null otherwise. It
 * also tests uploadUrl, which turns such an address into the http URL for one file of one take.
 */
package se.lanladex.app.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServerAddressTest {
    @Test
    fun acceptsPrivateAndLinkLocalAddresses() {
        // The ranges covered are 10/8, 172.16/12 at both ends, 192.168/16 and 169.254/16, with
        // ports from 1 to 65535.
        for (text in listOf(
            "ws://10.0.0.1:8765/ws?code=0a1b2c3d",
            "ws://172.16.5.4:1/ws?code=deadbeef",
            "ws://172.31.255.255:65535/ws?code=00000000",
            "ws://192.168.49.1:40123/ws?code=12345678",
            "ws://169.254.1.2:80/ws?code=abcdef01",
        )) assertEquals(text, ServerAddress.parse(text))
    }

    @Test
    fun refusesEverythingElse() {
        // Refused: null or empty text, public or near-miss hosts, an octet over 255 or with a
        // leading zero, port 0 or 65536, an uppercase or seven-character code, wss, a trailing
        // space, and an overlong string.
        for (text in listOf(
            null, "", "hello",
            "ws://8.8.8.8:80/ws?code=12345678",
            "ws://172.32.0.1:80/ws?code=12345678",
            "ws://192.169.0.1:80/ws?code=12345678",
            "ws://10.0.0.256:80/ws?code=12345678",
            "ws://10.0.0.01:80/ws?code=12345678",
            "ws://10.0.0.1:0/ws?code=12345678",
            "ws://10.0.0.1:65536/ws?code=12345678",
            "ws://10.0.0.1:80/ws?code=ABCDEF12",
            "ws://10.0.0.1:80/ws?code=1234567",
            "wss://10.0.0.1:80/ws?code=12345678",
            "ws://10.0.0.1:80/ws?code=12345678 ",
            "ws://10.0.0.1:80/ws?code=12345678" + "0".repeat(200),
        )) assertNull(text, ServerAddress.parse(text))
    }

    @Test
    fun uploadUrlPairsWithTheControlAddress() {
        val server = "ws://192.168.49.1:40123/ws?code=12345678"
        // Host, port and code carry over to http. The deviceId is form-encoded, with a space
        // becoming + and / becoming %2F.
        assertEquals(
            "http://192.168.49.1:40123/takes/s1-12/video?code=12345678&deviceId=a+b%2Fc",
            ServerAddress.uploadUrl(server, "s1-12", "video", "a b/c"),
        )
        assertEquals(
            "http://192.168.49.1:40123/takes/s1/timestamps?code=12345678&deviceId=d",
            ServerAddress.uploadUrl(server, "s1", "timestamps", "d"),
        )
        assertNull(ServerAddress.uploadUrl("ws://8.8.8.8:80/ws?code=12345678", "s1", "video", "d"))
        // Ids that are uppercase, start or end with a hyphen, double a hyphen, climb a folder, or
        // run to 65 characters all give null.
        for (takeId in listOf("S1", "s1-", "-s1", "s1--2", "../x", "a".repeat(65))) {
            assertNull(takeId, ServerAddress.uploadUrl(server, takeId, "video", "d"))
        }
        // Kinds other than video and timestamps, such as audio, give null.
        assertNull(ServerAddress.uploadUrl(server, "s1", "audio", "d"))
    }
}
