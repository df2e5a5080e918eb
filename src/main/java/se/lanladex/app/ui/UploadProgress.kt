package se.lanladex.app.ui

/**
 * Pågående uppladdning för en take: hur mycket som skickats av totalt.
 */
data class UploadProgress(val takeId: String, val sent: Long, val total: Long)
