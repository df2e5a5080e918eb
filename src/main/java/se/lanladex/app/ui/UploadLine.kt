/*
 * Pairs a line of display text with an integer progress percentage.
 */
package se.lanladex.app.ui

data class UploadLine(val text: String, val percent: Int)
