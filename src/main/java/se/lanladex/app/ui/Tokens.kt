package se.lanladex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Färgtokens för UI:t.
 */
object Tokens {
    /**
     * Colours are ARGB hex literals, and the leading 0xFF makes them fully opaque.
     */
    val Bg = Color(0xFF121314)
    val Control = Color(0xFF242628)
    val Line = Color(0xFF2F3235)
    val RowLine = Color(0xFF1F2123)   // listans skiljelinjer

    val Text = Color(0xFFF3F4F4)
    val Text2 = Color(0xFFB4B8BC)     // sekundär text
    val Text3 = Color(0xFF83888E)
    val Text4 = Color(0xFF4A4E53)

    val Record = Color(0xFFE5352C)
    val RedText = Color(0xFFFF6B61)
    val Accent = Color(0xFF43D1EA)
    val AccentBg = Color(0xFF15272B)  // accentens tonade botten
    val DangerBg = Color(0xFF2A1614)  // tonat alert-kort
    val DangerLine = Color(0xFF8A322B)
    val AlertBody = Color(0xFFD6D9DC)

    val Video = Color(0xFF0A0B0C)
    /**
     * Alpha 0xE0 is 224/255, about 88% opacity over whatever lies beneath.
     */
    val Scrim = Color(0xE00A0B0C)
    val OnAccent = Color(0xFF0A0B0C)  // text på accentfärgad yta
}
