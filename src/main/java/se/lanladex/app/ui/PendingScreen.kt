/*
 * Shows a full-screen list of files still waiting to upload, built from a model that pendingModel
 * derives from the PhoneUi state. PendingScreen lays out a header, a summary line, the row list
 * and a retry button from that model. PendingRowView draws each row and uses look to pick its icon
 * and colours from the row's state. The system back gesture and the header arrow both call onBack,
 * and the button calls onRetry. The screen holds no state of its own.
 */
package se.lanladex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.SyncProblem
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PendingScreen(
    ui: PhoneUi,
    onBack: () -> Unit,
    onRetry: () -> Unit,
) {
    // While this composable is in composition, the system back press goes to onBack and not to the
    // default handler, so gesture and arrow behave the same.
    BackHandler(onBack = onBack)
    // The call is not wrapped in remember, so the model is rebuilt from ui each time PendingScreen
    // recomposes and always matches the current state.
    val model = pendingModel(ui)
    // background comes before safeDrawingPadding, so the colour still reaches behind system bars
    // and cutouts while the content is inset from them.
    Column(
        Modifier
            .fillMaxSize()
            .background(Tokens.bg)
            .safeDrawingPadding()
            .pointerInput(Unit) {},
    ) {
        Row(
            Modifier
                .height(64.dp)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "Back",
                    tint = Tokens.text,
                    modifier = Modifier.size(28.dp),
                )
            }
            Text(
                "Pending files",
                style = TextStyle(fontFamily = plexSans, fontWeight = FontWeight.Medium, fontSize = 22.sp),
                color = Tokens.text,
            )
        }

        // The summary text is taken whole from the model; this screen does not format it.
        Text(
            model.summary,
            style = TextStyle(fontFamily = plexSans, fontSize = 15.sp, lineHeight = 21.75.sp),
            color = Tokens.text2,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 16.dp),
        )

        // List
        LazyColumn(Modifier.weight(1f)) {
            // weight(1f) makes the list take the height left between the summary and the button,
            // which keeps the button pinned at the bottom. Rows are keyed by takeId, so each
            // item's state follows its take when rows move. Every row needs a distinct takeId,
            // because LazyColumn throws on duplicate keys.
            items(model.rows, key = { it.takeId }) { PendingRowView(it) }
        }

        // Retry button (always visible, enabled rule from model)
        Button(
            onClick = onRetry,
            enabled = model.canRetry,
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 20.dp).height(56.dp),
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Tokens.accent,
                contentColor = Tokens.onAccent,
                disabledContainerColor = Tokens.control,
                disabledContentColor = Tokens.text3,
            ),
        ) {
            // When model.canRetry is false, the button shows the control and text3 colours and
            // ignores taps.
            Text(
                "Retry uploads now",
                style = TextStyle(fontFamily = plexSans, fontWeight = FontWeight.Bold, fontSize = 16.sp),
            )
        }
    }
}

/**
 * The when has no else branch, so every RowState value must be listed here. REFUSED and INCOMPLETE
 * share the danger colours and differ only by icon. WAITING uses the muted text2 colour for both
 * icon and status.
 */
private fun look(state: RowState) = when (state) {
    RowState.SENDING -> RowLook(Icons.Outlined.Upload, Tokens.accentBg, Tokens.accent, Tokens.text)
    RowState.WAITING -> RowLook(Icons.Outlined.Schedule, Tokens.control, Tokens.text2, Tokens.text2)
    RowState.REFUSED -> RowLook(Icons.Outlined.SyncProblem, Tokens.dangerBg, Tokens.redText, Tokens.redText)
    RowState.INCOMPLETE -> RowLook(Icons.Outlined.ErrorOutline, Tokens.dangerBg, Tokens.redText, Tokens.redText)
}

/**
 * Each row opens with a 1dp divider above it, so the first row is also set apart from the summary.
 * The 40dp icon circle sits on the left, and the text column takes the remaining width.
 */
@Composable
private fun PendingRowView(row: PendingRow) {
    val look = look(row.state)
    Column {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Tokens.rowLine))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier.size(40.dp).background(look.iconBg, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(look.icon, null, tint = look.iconFg, modifier = Modifier.size(22.dp))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // SpaceBetween pushes the size to the right edge, level with the top of the title.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(
                        row.title,
                        style = TextStyle(fontFamily = plexMono, fontWeight = FontWeight.SemiBold, fontSize = 17.sp),
                        color = Tokens.text,
                    )
                    Text(
                        row.size,
                        style = TextStyle(fontFamily = plexMono, fontWeight = FontWeight.Medium, fontSize = 14.sp),
                        color = Tokens.text2,
                    )
                }
                Text(
                    row.session,
                    style = TextStyle(fontFamily = plexMono, fontWeight = FontWeight.Medium, fontSize = 13.sp),
                    color = Tokens.text3,
                )
                // The status line is the only text whose colour depends on the row state. The
                // title, size and session always use the fixed text colours.
                Text(
                    row.status,
                    style = TextStyle(fontFamily = plexSans, fontSize = 14.sp),
                    color = look.statusColor,
                )
                // The spacer sits inside let, so rows with a null percent get neither a progress
                // bar nor the extra 4dp gap.
                row.percent?.let {
                    Spacer(Modifier.height(4.dp))
                    ProgressBar(it)
                }
            }
        }
    }
}
