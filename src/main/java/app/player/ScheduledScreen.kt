/*
 * Draws a full-screen black notice built from the no_scheduled_content and check_schedule_source
 * strings, with an icon above them and, when given, the channel name and the start and end dates
 * below. A connection indicator sits in the top-right corner and a version label in the
 * bottom-left. All of it is rotated together by screenRotation degrees. The composable holds no
 * state of its own, so it redraws purely from its parameters.
 */
package app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.melmevio.display.R
import ro.melmevio.display.network.ConnectionStatus

@Composable
fun ScheduledScreen(
    displayedChannelName: String?,
    occurrenceStartTime: String?,
    occurrenceEndTime: String?,
    screenRotation: Int,
    connectionStatus: ConnectionStatus
) {
    // rotate is a drawing transform only, so the box keeps the unrotated screen's layout size
    // while its content, including the corner indicator and label, is turned around the centre.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .rotate(screenRotation.toFloat()),
        contentAlignment = Alignment.Center
    ) {
        // The 48dp padding keeps the centred text block clear of the screen edges.
        Column(
            modifier = Modifier.padding(48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Schedule icon
            Text(
                text = "🗓️",
                color = Color.White,
                fontSize = 64.sp
            )

            Spacer(Modifier.height(24.dp))

            // Main message
            Text(
                text = stringResource(R.string.no_scheduled_content),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(12.dp))

            // Sub message
            Text(
                text = stringResource(R.string.check_schedule_source),
                color = Color.Gray,
                fontSize = 18.sp,
                textAlign = TextAlign.Center
            )

            // Channel name
            if (displayedChannelName?.isNotBlank() == true) {
                // A null, empty or whitespace-only name skips both this gap and the text, so no
                // blank space is left.
                Spacer(Modifier.height(20.dp))
                Text(
                    text = displayedChannelName,
                    color = Color.White,
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center
                )
            }

            // Schedule times
            val displayStartTime = occurrenceStartTime?.takeIf { it.isNotBlank() }?.substringBefore('T')?.takeIf { it.isNotBlank() }
            // Each time keeps only what comes before its first 'T', so "dayTtime" shows as "day";
            // a value without 'T' is kept whole, and a blank value or one starting with 'T' ends
            // up null and is not shown.
            val displayEndTime = occurrenceEndTime?.takeIf { it.isNotBlank() }?.substringBefore('T')?.takeIf { it.isNotBlank() }

            // When both times are null, the whole time row, its spacer included, is left out.
            if (displayStartTime != null || displayEndTime != null) {
                Spacer(Modifier.height(16.dp))

                // With both times present the row reads as the from-text, three spaces, then the
                // to-text; with one present only that part appears and no separator is added.
                val timeText = buildString {
                    if (displayStartTime != null) {
                        append(stringResource(R.string.schedule_from_format, displayStartTime))
                    }
                    if (displayStartTime != null && displayEndTime != null) {
                        append("   ")
                    }
                    if (displayEndTime != null) {
                        append(stringResource(R.string.schedule_to_format, displayEndTime))
                    }
                }

                Text(
                    text = timeText,
                    color = Color.Gray,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        // Connection status indicator
        ui.components.ConnectionStatusIndicator(
            connectionStatus = connectionStatus,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp)
        )

        // Version label
        Text(
            text = "v2.38.1", // do not translate
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(16.dp),
            color = Color.Gray.copy(alpha = 0.6f),
            fontSize = 12.sp
        )
    }
}
