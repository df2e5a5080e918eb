package se.lanladex.app

import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

/**
 * Posts work to the executor; an executor that is already shut down rejecting the task is
 * expected, not an error.
 */
private fun ExecutorService.submitSafely(task: () -> Unit) {
    // This check only avoids the exception in the common case; the catch below still handles a
    // shutdown that lands between the check and execute.
    if (isShutdown) return
    try {
        execute { task() }
    } catch (_: RejectedExecutionException) {
        // Shutdown raced the check; the task is safely skippable.
    }
}
