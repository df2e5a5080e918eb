/*
 * Contract for sending one file of a take, tagged with its kind and checksum.
 */
package se.lanladex.app.upload

import java.io.File

interface Upload {
    fun send(takeId: String, kind: String, file: File, sha256: String): Outcome
}
