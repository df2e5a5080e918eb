package se.lanladex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Färgtokens för UI:t.
 */
object Tokens {
    /**
     * Colours are ARGB hex literals, and the leading 0xFF makes them fully opaque.
     */
    val bg = Color(0xFF121314)
    val control = Color(0xFF242628)
    val line = Color(0xFF2F3235)
    val rowLine = Color(0xFF1F2123)   // listans skiljelinjer

    val text = Color(0xFFF3F4F4)
    val text2 = Color(0xFFB4B8BC)     // sekundär text
    val text3 = Color(0xFF83888E)
    val text4 = Color(0xFF4A4E53)

    val record = Color(0xFFE5352C)
    val redText = Color(0xFFFF6B61)
    val accent = Color(0xFF43D1EA)
    val accentBg = Color(0xFF15272B)  // accentens tonade botten
    val dangerBg = Color(0xFF2A1614)  // tonat alert-kort
    val dangerLine = Color(0xFF8A322B)
    val alertBody = Color(0xFFD6D9DC)

    val video = Color(0xFF0A0B0C)
    /**
     * Alpha 0xE0 is 224/255, about 88% opacity over whatever lies beneath.
     */
    val scrim = Color(0xE00A0B0C)
    val onAccent = Color(0xFF0A0B0C)  // text på accentfärgad yta
}
