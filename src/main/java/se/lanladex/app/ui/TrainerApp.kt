/*
 * Builds the phone's top-level Compose UI. While the link is not connected it shows only the
 * connect screen. Otherwise it shows the ready screen, and a pending-review screen is drawn over
 * it when a saved boolean flag is set. The ready screen's overflow menu closes itself before
 * passing each choice to the matching callback in Actions.
 */
package se.lanladex.app.ui

import android.view.SurfaceView
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** App shell: connect screen until linked, then the live preview with the pending review overlaid on top. */
@Composable
fun TrainerApp(ui: PhoneUi, preview: SurfaceView, actions: Actions) {
    // rememberSaveable keeps the flag across configuration changes. It is declared outside the
    // when, so it also survives a trip back to the connect screen and can reopen the overlay after
    // reconnecting.
    val overlay = rememberSaveable { mutableStateOf(false) }

    when {
        // Every Link value other than NOT_CONNECTED takes the else branch.
        ui.link == Link.NOT_CONNECTED -> ConnectScreen(ui, onScan = actions.scan)
        else -> {
            // Box stacks its children in order, so PendingScreen, emitted after ReadyScreen, draws
            // on top of it.
            Box {
                ReadyScreen(
                    ui,
                    preview,
                    onOpenPending = { overlay.value = true },
                    menu = { ReadyMenu(actions) },
                )
                // onOpenPending sets this flag and onBack clears it.
                if (overlay.value) {
                    PendingScreen(ui, onBack = { overlay.value = false }, onRetry = actions.retry)
                }
            }
        }
    }
}

/** Overflow menu on the ready screen: scan another code, disconnect, or blink the phone torch for 20 s. */
@Composable
private fun ReadyMenu(actions: Actions) {
    // Plain remember, unlike the overlay flag, so an open menu is closed again after a
    // configuration change.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) { Icon(Icons.Default.MoreVert, "More", tint = Tokens.text) }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = Tokens.control,
        ) {
            MenuItem("Scan another code") {
                // The menu is collapsed before the action runs, so it does not stay open over
                // whatever the action shows.
                expanded = false
                actions.scan()
            }
            MenuItem("Disconnect") {
                expanded = false
                actions.disconnect()
            }
            MenuItem("Blink torch for 20 s") {
                expanded = false
                actions.blinkTorch()
            }
        }
    }
}

@Composable
private fun MenuItem(text: String, onClick: () -> Unit) {
    // Gives every menu entry the same 16 sp plexSans text in Tokens.text.
    DropdownMenuItem(
        text = { Text(text, color = Tokens.text, style = TextStyle(fontSize = 16.sp, fontFamily = plexSans)) },
        onClick = onClick,
    )
}
