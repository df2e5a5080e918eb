package se.lanladex.app.ui

// One active system alert.
data class Alert(
    val kind: AlertKind,
    val title: String,
    val body: String,
)
