/*
 * Draws the live camera preview with cards laid over it. A status column sits at the top: status
 * and figures, then one card per alert, then an optional note. A bottom card shows upload
 * progress, a hint with the menu, and a button that opens the pending queue. Every text, tone and
 * flag comes from one ReadyModel, built once per composition at the start of ReadyScreen. The
 * recording flag drives the red frame, the wider top padding, the REC line with its ticking timer,
 * and hiding the bottom card.
 */
package se.lanladex.app.ui

import android.content.res.Configuration
import android.os.SystemClock
import android.view.SurfaceView
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BatteryAlert
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DeviceThermostat
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.SyncDisabled
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/**
 * Live preview with the status card, alerts, note and the pending queue drawn over it.
 * Everything the trainer reads is computed in [readyModel]; this file is only how that is drawn.
 */
@Composable
fun ReadyScreen(
    ui: PhoneUi,
    preview: SurfaceView,
    onOpenPending: () -> Unit,
    menu: @Composable () -> Unit,
) {
    // Rebuilt on every recomposition of ReadyScreen, so the cards always reflect the current ui.
    val model = readyModel(ui)

    // Box children stack in call order, so the preview is drawn first and every card and the red
    // frame lie on top of it.
    Box(Modifier.fillMaxSize().background(Tokens.video)) {
        CameraPicture(preview, Modifier.align(Alignment.Center))

        // While recording, a red frame around the whole screen.
        if (model.recording) Box(Modifier.fillMaxSize().border(16.dp, Tokens.record))

        // The padding grows to 28dp while recording so the cards clear the 16dp red border. There
        // is no bottom padding because this column only fills from the top.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .safeDrawingPadding()
                .padding(start = if (model.recording) 28.dp else 16.dp, top = if (model.recording) 28.dp else 16.dp, end = if (model.recording) 28.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            StatusCard(model)
            // One card per alert, in list order; an empty list adds nothing.
            for (alert in model.alerts) AlertCard(alert)
            model.note?.let { NoteCard(it) }
        }

        // The queue card is hidden while recording.
        if (!model.recording) BottomCard(model, onOpenPending, menu, Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Places the given SurfaceView inside the composition, sized to the sensor shape and centred by
 * the caller's modifier.
 */
@Composable
private fun CameraPicture(preview: SurfaceView, modifier: Modifier) {
    // Any orientation other than landscape, including an undefined one, gets the portrait layout.
    val portrait = LocalConfiguration.current.orientation != Configuration.ORIENTATION_LANDSCAPE
    // The factory hands back the same SurfaceView instance rather than a new one. An Android view
    // can only be added to a parent that it does not already belong to, so it is detached from any
    // old parent first.
    AndroidView(
        factory = {
            // About to live somewhere else; it cannot have two parents.
            (preview.parent as? ViewGroup)?.removeView(preview)
            preview
        },
        modifier = modifier.then(
            // Sensor shape: 9:16 in portrait, 16:9 in landscape.
            if (portrait) Modifier.fillMaxWidth().aspectRatio(9f / 16f)
            else Modifier.fillMaxHeight().aspectRatio(16f / 9f),
        ),
    )
}

/**
 * The REC line with elapsed time while recording, then the status and angle, then the
 * sync, battery, video and temperature figures.
 */
@Composable
private fun StatusCard(model: ReadyModel) {
    Column(
        Modifier.fillMaxWidth().background(Tokens.scrim, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (model.recording) {
            // The red dot and REC sit at the left and the timer at the right, because SpaceBetween
            // pushes the two groups apart.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(24.dp).clip(CircleShape).background(Tokens.record))
                    Text("REC", color = Tokens.redText, style = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = plexSans, letterSpacing = 0.02.em))
                }
                // elapsed is composable and is only called inside this branch, so its clock state
                // and ticking effect exist only while recording.
                Text(model.startedAtNs.elapsed(), color = Tokens.text, style = TextStyle(fontSize = 36.sp, fontWeight = FontWeight.Medium, fontFamily = plexMono, fontFeatureSettings = "tnum"))
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("${model.statusGlyph}  ${model.statusLabel}", color = toneColor(model.statusTone), style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = plexSans))
            // The angle is kept to one line so a long value cannot push the status row taller.
            Text(model.angle, color = Tokens.text, style = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = plexSans, letterSpacing = 0.02.em), maxLines = 1)
        }
        // A 1dp divider between the status row and the figures.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Tokens.line))
        // The two columns have equal weight, so each gets half the width left after the 16dp gap.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Figure("SYNC", model.syncText, toneColor(model.syncTone), mono = true, size = 20)
                Figure("BATTERY", model.batteryText, toneColor(model.batteryTone), mono = true, size = 20)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Figure("VIDEO", model.videoText, Tokens.text, mono = true, size = 17)
                Figure("TEMP", model.tempText, toneColor(model.tempTone), mono = false, size = 20)
            }
        }
    }
}

/**
 * Time since this start (elapsedRealtimeNanos), refreshed every 100 ms while it is set;
 * zero when there is no start.
 */
@Composable
private fun Long?.elapsed(): String {
    // Starts at the clock reading of the first composition. Each write to it recomposes the Text
    // that reads the result.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtimeNanos()) }
    // Keyed on the start value, so a new start restarts the loop and a null start cancels it. The
    // loop condition reads the captured receiver, so it never changes within one run: a null start
    // makes the loop exit at once. The label is needed because plain this here is the coroutine
    // scope.
    LaunchedEffect(this) {
        while (this@elapsed != null) {
            now = SystemClock.elapsedRealtimeNanos()
            // The display is refreshed at most ten times a second.
            delay(100)
        }
    }
    // If the start was stamped after the last sample of now, the difference would be negative, so
    // it is clamped to zero. Example: with now at 5,000,000,000 and start at 2,000,000,000,
    // formatElapsed gets 3,000,000,000 ns.
    val ns = this?.let { (now - it).coerceAtLeast(0L) } ?: 0L
    return formatElapsed(ns)
}

@Composable
private fun Figure(label: String, value: String, color: Color, mono: Boolean, size: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = Tokens.text3, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = plexSans, letterSpacing = 0.08.em))
        Text(
            value,
            color = color,
            style = TextStyle(fontSize = size.sp, fontWeight = if (mono) FontWeight.Medium else FontWeight.SemiBold, fontFamily = if (mono) plexMono else plexSans),
            maxLines = 1,
        )
    }
}

/**
 * The when has no else branch, so a new AlertKind value must get an icon here before this
 * compiles.
 */
private fun AlertKind.icon(): ImageVector = when (this) {
    AlertKind.LOST -> Icons.Outlined.WifiOff
    AlertKind.NO_SYNC -> Icons.Outlined.SyncDisabled
    AlertKind.TAKE_FAILED -> Icons.Outlined.ErrorOutline
    AlertKind.HOT -> Icons.Outlined.DeviceThermostat
    AlertKind.BATTERY -> Icons.Outlined.BatteryAlert
}

@Composable
private fun AlertCard(alert: Alert) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Tokens.dangerBg, RoundedCornerShape(12.dp))
            .border(1.dp, Tokens.dangerLine, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative (contentDescription is null); the title and body carry the
        // meaning.
        Icon(alert.kind.icon(), contentDescription = null, modifier = Modifier.size(24.dp), tint = Tokens.redText)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(alert.title, color = Tokens.text, style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = plexSans))
            Text(alert.body, color = Tokens.alertBody, style = TextStyle(fontSize = 14.sp, lineHeight = 19.6.sp, fontFamily = plexSans))
        }
    }
}

@Composable
private fun NoteCard(note: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Tokens.scrim, RoundedCornerShape(12.dp))
            .border(1.dp, Tokens.text4, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed glyph shown before the note text, at the same size as the note.
        Text("\u25b2", color = Tokens.text, style = TextStyle(fontSize = 14.sp, fontFamily = plexSans))
        Text(note, color = Tokens.text, style = TextStyle(fontSize = 14.sp, fontFamily = plexSans))
    }
}

/**
 * One card holding the upload progress, the hint with the menu, and the button that
 * opens the pending queue.
 */
@Composable
private fun BottomCard(
    model: ReadyModel,
    onOpenPending: () -> Unit,
    menu: @Composable () -> Unit,
    modifier: Modifier,
) {
    // The safe-drawing padding and the outer 16dp come before background, so the scrim is inset
    // from the screen edges and system bars. The later padding only spaces the content inside the
    // scrim.
    Column(
        modifier
            .fillMaxWidth()
            .safeDrawingPadding()
            .padding(16.dp)
            .background(Tokens.scrim, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With no upload in progress, the progress section is omitted and the hint row moves to
        // the top of the card.
        model.upload?.let { upload ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("\u2191 ${upload.text}", color = Tokens.text, style = TextStyle(fontSize = 15.sp, fontFamily = plexSans))
                    // The percent is shown exactly as given; ProgressBar receives the same number.
                    Text("${upload.percent}%", color = Tokens.text, style = TextStyle(fontSize = 15.sp, fontFamily = plexMono))
                }
                ProgressBar(upload.percent)
            }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Weight takes all the leftover width, so the menu keeps its natural size at the right
            // end.
            Text(model.hint, modifier = Modifier.weight(1f), color = Tokens.text2, style = TextStyle(fontSize = 15.sp, fontFamily = plexSans))
            menu()
        }

        // Opens the pending queue.
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(Tokens.control)
                .clickable(onClick = onOpenPending)
                .padding(start = 20.dp, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The row above is a pill: its 26dp radius is half its 52dp height. Clipping comes
            // before clickable, so the ripple stays inside the pill. A MUTED pending tone shows a
            // check icon and any other tone shows the upload icon, both tinted by that tone.
            Icon(if (model.pendingTone == Tone.MUTED) Icons.Outlined.Check else Icons.Outlined.Upload, contentDescription = null, modifier = Modifier.size(22.dp), tint = toneColor(model.pendingTone))
            Text(model.pendingText, modifier = Modifier.weight(1f), color = Tokens.text, style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = plexSans))
            Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(22.dp), tint = Tokens.text2)
        }
    }
}

/**
 * A 6dp track whose 3dp corner radius rounds both ends fully. The fill grows from the start edge.
 */
@Composable
fun ProgressBar(percent: Int) {
    Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Tokens.line)) {
        // The fill width is percent divided by 100, so 37 fills 0.37 of the track, 0 leaves it
        // empty and 100 fills it. The track's clip keeps the fill's end rounded.
        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction = percent / 100f).background(Tokens.accent))
    }
}
