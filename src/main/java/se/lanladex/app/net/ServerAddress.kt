package se.lanladex.app.net

import java.net.URLEncoder

/** Validates server addresses. */
object ServerAddress {

    /**
     * Leading zeros are rejected; values above 255 are filtered after matching.
     */
    private const val OCTET = "0|[1-9][0-9]{0,2}"
    /**
     * Port 0 and leading zeros are rejected; the 65535 limit is checked after matching.
     */
    private const val PORT = "[1-9][0-9]{0,4}"
    private val urlPattern = Regex(
        "^ws://($OCTET)\\.($OCTET)\\.($OCTET)\\.($OCTET):($PORT)/ws\\?code=[0-9a-f]{8}$",
    )

    /** Accepts only `ws://<private or link-local IPv4>:<port>/ws?code=<8 hex>`; null on anything else. */
    fun parse(text: String?): String? {
        // The length cap bounds the input before the regex runs.
        if (text == null || text.length > 200) return null
        val match = urlPattern.matchEntire(text) ?: return null
        val (a, b, c, d, port) = match.destructured
        val octets = listOf(a, b, c, d).map { it.toInt() }
        if (octets.any { it > 255 } || port.toInt() > 65535) return null
        val first = octets[0]
        val second = octets[1]
        // && binds tighter than ||, so each clause pairs its own first and second octet.
        val isRfc1918 = first == 10 ||
            first == 172 && second in 16..31 ||
            first == 192 && second == 168
        // 169.254/16 link-local addresses are accepted as well.
        val isLinkLocal = first == 169 && second == 254
        if (!isRfc1918 && !isLinkLocal) return null
        return text
    }

    /**
     * Lowercase alphanumeric runs joined by single hyphens, with no leading or trailing hyphen,
     * are path-safe without encoding.
     */
    private val takeIdPattern = Regex("^[a-z0-9]+(?:-[a-z0-9]+)*$")

    /**
     * Builds the HTTP upload endpoint that pairs with a validated `ws://` control URL:
     * same host and code, `http://` scheme, `/takes/<id>/<kind>`, plus the device id.
     * Null when any part is invalid.
     */
    fun uploadUrl(serverUrl: String, takeId: String, kind: String, deviceId: String): String? {
        if (parse(serverUrl) == null) return null
        if (takeId.length > 64 || !takeIdPattern.matches(takeId)) return null
        if (kind != "video" && kind != "timestamps") return null
        val hostAndPort = serverUrl.removePrefix("ws://").substringBefore("/ws")
        val code = serverUrl.substringAfter("?code=")
        // Form encoding turns a space into '+' and other reserved characters into %XX.
        val device = URLEncoder.encode(deviceId, "UTF-8")
        return "http://$hostAndPort/takes/$takeId/$kind?code=$code&deviceId=$device"
    }
}
