package se.lanladex.app.ui

/** Connection state between the phone and the laptop. */
enum class Link { NOT_CONNECTED, CONNECTING, CONNECTED, LOST }
