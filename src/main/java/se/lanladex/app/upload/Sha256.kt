/*
 * Computes a file's SHA-256 by streaming it in 64 KiB blocks and returns the digest as 64
 * lowercase hex characters.
 */
package se.lanladex.app.upload

import java.io.File
import java.security.MessageDigest

object Sha256 {

    fun of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                digest.update(buf, 0, read)
            }
        }
        val bytes = digest.digest()
        return buildString(bytes.size * 2) {
            // %02x on a signed byte still gives two digits, so -1 becomes ff.
            for (b in bytes) append("%02x".format(b))
        }
    }
}
