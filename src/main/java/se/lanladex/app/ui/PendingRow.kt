package se.lanladex.app.ui

/** One take as the phone sees it: where it is and what to say about it. */
data class PendingRow(
    val takeId: String,
    /** "#" followed by the take's number. */
    val title: String,
    /** The session the take belongs to. */
    val session: String,
    val size: String,
    val state: RowState,
    /** The whole of what the row says about the take. */
    val status: String,
    /** How far an upload has got, when one is under way. */
    val percent: Int?,
)
