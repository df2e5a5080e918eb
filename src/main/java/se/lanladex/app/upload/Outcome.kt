/*
 * Result of one upload: stored, permanently refused, or retryable failure.
 */
package se.lanladex.app.upload

enum class Outcome {
    STORED,
    REJECTED,
    FAILED,
}
