package se.lanladex.app.ui

/** Everything the pending screen shows, already in order. */
data class PendingModel(
    /** One line: how many takes are waiting and how much room they take. */
    val summary: String,
    val rows: List<PendingRow>,
    /** True when at least one pending take has finished recording. */
    val canRetry: Boolean,
)
