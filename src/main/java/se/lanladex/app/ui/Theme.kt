/*
 * Builds the app's two font families from bundled font resources and maps each Tone to a text
 * color from Tokens.
 */
package se.lanladex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import se.lanladex.app.R

/**
 * Typsnitt: IBM Plex Sans och IBM Plex Mono.
 */
val plexSans: FontFamily = FontFamily(
    Font(R.font.ibm_plex_sans_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_sans_medium, FontWeight.Medium),
    Font(R.font.ibm_plex_sans_semibold, FontWeight.SemiBold),
    Font(R.font.ibm_plex_sans_bold, FontWeight.Bold),
)

/**
 * Only Medium and SemiBold exist here, so Compose substitutes the closest of these for any other
 * requested weight.
 */
val plexMono: FontFamily = FontFamily(
    Font(R.font.ibm_plex_mono_medium, FontWeight.Medium),
    Font(R.font.ibm_plex_mono_semibold, FontWeight.SemiBold),
)

/** Textfärgen i [Tokens] för en given [Tone]. */
fun toneColor(tone: Tone): Color = when (tone) {
    Tone.NORMAL -> Tokens.text
    Tone.MUTED -> Tokens.text3
    Tone.ACCENT -> Tokens.accent
    // WARN takes redText, not record, for warning text.
    Tone.WARN -> Tokens.redText
}
