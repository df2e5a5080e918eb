/*
 * Four text emphasis levels; toneColor maps each to a Tokens color.
 */
package se.lanladex.app.ui

enum class Tone { NORMAL, MUTED, ACCENT, WARN }
