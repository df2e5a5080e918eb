/*
 * Draws the phone's connect screen as one full-screen box on the video colour, with three overlays
 * placed by alignment: an instruction card at the top, a centred scan button and a device strip at
 * the bottom. The screen keeps no state of its own. On each recomposition it reads `ui.message`
 * and `ui.deviceLabel` from `PhoneUi`, and a tap hands control back through `onScan`. The
 * safe-drawing padding and then the 16dp padding apply to the box, so all three overlays stay
 * inside system bars and cutouts with a 16dp margin.
 */
package se.lanladex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * The phone's job is to see the QR code the laptop is showing. This screen
 * tells the user that, offers a scan button, and shows this phone's label.
 */
@Composable
internal fun ConnectScreen(ui: PhoneUi, onScan: () -> Unit) {
    // Camera backdrop: plain video colour behind the cards.
    Box(
        Modifier
            .fillMaxSize()
            .background(color = Tokens.video)
            .safeDrawingPadding()
            .padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Instruction card, top-left over the camera view.
        Column(
            Modifier
                .fillMaxWidth()
                .background(Tokens.scrim, RoundedCornerShape(16.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Negative tracking tightens the large heading: -0.01em at 26sp is about -0.26sp per
            // character.
            Text(
                "Scan the code on the laptop",
                color = Tokens.text,
                style = TextStyle(
                    fontFamily = plexSans,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 26.sp,
                    letterSpacing = (-0.01).em,
                ),
            )
            // A 22sp line height on 15sp text gives roughly 1.47× spacing, so a wrapped
            // instruction stays readable on narrow phones.
            Text(
                "Open a session in Facet on the laptop. The code is on the Record screen.",
                color = Tokens.text2,
                style = TextStyle(
                    fontFamily = plexSans,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                ),
            )
            // The error line is composed only when `message` is non-null. Since `spacedBy` puts
            // its 8dp gaps only between children that exist, a null message leaves no empty gap
            // under the instruction.
            ui.message?.let { message ->
                Text(
                    message,
                    color = Tokens.redText,
                    style = TextStyle(
                        fontFamily = plexSans,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    ),
                )
            }
        }

        // Scan affordance, centred.
        Button(
            onClick = onScan,
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Tokens.accent,
                contentColor = Tokens.onAccent,
            ),
            contentPadding = PaddingValues(horizontal = 28.dp),
            modifier = Modifier
                .align(Alignment.Center)
                .height(56.dp),
        ) {
            // No colour is set here, so the label takes `Tokens.onAccent` from the button's
            // `contentColor`.
            Text(
                "Scan code",
                style = TextStyle(fontFamily = plexSans, fontWeight = FontWeight.Bold, fontSize = 16.sp),
            )
        }

        // Device card, bottom strip over the camera view: this phone's label
        // and the connection state.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Tokens.scrim, RoundedCornerShape(16.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Groups the caption and the label with a 2dp gap. The row's `SpaceBetween` pushes
            // this group to the left edge and the status text to the right.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The caption is uppercase in the literal itself. 0.08em of tracking at 12sp adds
                // about 0.96sp between letters.
                Text(
                    "THIS PHONE",
                    color = Tokens.text3,
                    style = TextStyle(
                        fontFamily = plexSans,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 12.sp,
                        letterSpacing = 0.08.em,
                    ),
                )
                // `deviceLabel` is set in `plexMono`, so characters line up at a fixed width. It
                // is read from `ui`, so a new label shows on the next recomposition.
                Text(
                    ui.deviceLabel,
                    color = Tokens.text,
                    style = TextStyle(
                        fontFamily = plexMono,
                        fontWeight = FontWeight.Medium,
                        fontSize = 16.sp,
                    ),
                )
            }
            // The status is a literal string, not derived from `ui`, so this strip reads the same
            // whatever state the screen is given.
            Text(
                "\u25cc Not connected",
                color = Tokens.text2,
                style = TextStyle(
                    fontFamily = plexSans,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                ),
            )
        }
    }
}
