package se.lanladex.app.ui

// Kinds of active system alerts.
enum class AlertKind {
    /**
     * Declaration order sets each ordinal and compareTo, so reordering changes comparisons.
     */
    LOST,
    NO_SYNC,
    TAKE_FAILED,
    HOT,
    BATTERY,
}
