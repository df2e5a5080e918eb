package se.lanladex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Visuellt uttryck för en takerad, utifrån dess tillstånd. */
internal data class RowLook(
    val icon: ImageVector,
    val iconBg: Color,
    val iconFg: Color,
    val statusColor: Color,
)
