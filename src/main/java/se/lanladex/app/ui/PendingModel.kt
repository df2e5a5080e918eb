/*
 * Builds the pending screen's model from a PhoneUi by turning each pending take into a row whose
 * state is chosen in a fixed priority: incomplete, then refused, then uploading, then waiting.
 * Each take's video and optional timestamps sizes are added into a running total while the rows
 * are built, and the summary line is formed from that total afterwards.
 */
package se.lanladex.app.ui

import java.util.Locale

/** Everything the pending screen shows, already in order. */
data class PendingModel(
    /** One line: how many takes are waiting and how much room they take. */
    val summary: String,
    val rows: List<PendingRow>,
    /** True when at least one pending take has finished recording. */
    val canRetry: Boolean,
)

/** Closes the summary line. */
private const val KEPT =
    "Files stay on this phone until the laptop confirms it has them."

/** Turns what the phone knows into what the screen draws. */
fun pendingModel(ui: PhoneUi): PendingModel {
    var totalBytes = 0L
    val rows =
        ui.pending.map { take ->
            val size = take.video.length() + (take.timestamps?.length() ?: 0L)
            // This works because map is eager, so the total counts every take, incomplete ones
            // included, before the summary reads it.
            totalBytes += size
            // Progress counts for this row only when its take id matches; otherwise the row is
            // never shown as sending.
            val uploading = ui.uploading?.takeIf { it.takeId == take.takeId }
            when {
                // An unfinished take is never uploaded, whatever else applies to it.
                !take.complete ->
                    PendingRow(
                        takeId = take.takeId,
                        title = "#${takeNumber(take.takeId)}",
                        session = take.takeId.substringBeforeLast('-'),
                        size = size.megabytes(),
                        state = RowState.INCOMPLETE,
                        status = "The recording did not finish, so it cannot be lined up. It is not uploaded.",
                        percent = null,
                    )
                // Checked before upload progress, so a refused take reads as refused even if
                // progress still names it.
                take.takeId in ui.refused ->
                    PendingRow(
                        takeId = take.takeId,
                        title = "#${takeNumber(take.takeId)}",
                        session = take.takeId.substringBeforeLast('-'),
                        size = size.megabytes(),
                        state = RowState.REFUSED,
                        status = "The laptop refused this take. Retry to try again.",
                        percent = null,
                    )
                uploading != null ->
                    PendingRow(
                        takeId = take.takeId,
                        title = "#${takeNumber(take.takeId)}",
                        session = take.takeId.substringBeforeLast('-'),
                        size = size.megabytes(),
                        state = RowState.SENDING,
                        status = "Sending · ${percent(uploading.sent, uploading.total)}%",
                        percent = percent(uploading.sent, uploading.total),
                    )
                else ->
                    PendingRow(
                        takeId = take.takeId,
                        title = "#${takeNumber(take.takeId)}",
                        session = take.takeId.substringBeforeLast('-'),
                        size = size.megabytes(),
                        state = RowState.WAITING,
                        status = "Waiting",
                        percent = null,
                    )
            }
        }
    val summary =
        when {
            // With no rows the total is zero, so the size is left out rather than shown as "0.0
            // MB".
            rows.isEmpty() ->
                "No files waiting. $KEPT"
            else ->
                "${rows.size} ${if (rows.size == 1) "take" else "takes"}, ${totalBytes.megabytes()}. $KEPT"
        }
    // canRetry needs only one complete take, whatever state that take's row shows.
    return PendingModel(
        summary = summary,
        rows = rows,
        canRetry = ui.pending.any { it.complete },
    )
}

/** Size in decimal megabytes, with one decimal below 10 MB. */
private fun Long.megabytes(): String {
    // Uses decimal units, so 2_500_000 bytes gives "2.5 MB" and 12_400_000 gives "12 MB";
    // 9_960_000 is below 10 and so prints "10.0 MB".
    val mb = this / 1_000_000.0
    return if (mb < 10) {
        // Locale.ROOT keeps the decimal point a '.' whatever the phone's locale is.
        String.format(Locale.ROOT, "%.1f MB", mb)
    } else {
        String.format(Locale.ROOT, "%.0f MB", mb)
    }
}
