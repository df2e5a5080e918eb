package se.lanladex.app.ui

import se.lanladex.app.session.PhoneSession
import se.lanladex.app.upload.PendingTake

/** What the phone screen needs, as one thing. */
data class PhoneUi(
    val link: Link = Link.NOT_CONNECTED,
    /** Where the laptop is. */
    val host: String? = null,
    val message: String? = null,
    val deviceLabel: String = "",
    val session: PhoneSession.View? = null,
    val angle: String = "",
    val pending: List<PendingTake> = emptyList(),
    /** Takes the laptop refused. */
    val refused: Set<String> = emptySet(),
    val uploading: UploadProgress? = null,
)

/** The take's number: the part of its id after the last '-'. */
fun takeNumber(takeId: String): String = takeId.substringAfterLast('-')
