package se.lanladex.app.ui

// Callbacks for the user actions, grouped in one holder.
class Actions(
    val scan: () -> Unit,
    val retry: () -> Unit,
    val disconnect: () -> Unit,
    val blinkTorch: () -> Unit,
)
