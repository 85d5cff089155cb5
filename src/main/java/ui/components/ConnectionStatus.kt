/*
 * Renders a dark translucent rounded panel with two status rows, one for internet reachability and
 * one for the server socket. Each row comes from ConnectionStatusRow as a colored dot, a white
 * label and a status text in the row's color. ConnectionStatusIndicator maps the fields of
 * ConnectionStatus to localized strings and to three shared colors: green for connected, orange
 * for connecting or reconnecting, red for disconnected.
 */
package ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ro.melmevio.display.R
import ro.melmevio.display.network.ConnectionStatus
import ro.melmevio.display.network.WebSocketConnectionState

/**
 * Top-level public values, so the same three colors are shared by both rows and by any code that
 * imports them.
 */
val statusGreen = Color(0xFF34C759)
val statusRed = Color(0xFFFF3B30)
val statusOrange = Color(0xFFFF9500)
@Composable
fun ConnectionStatusIndicator(
    connectionStatus: ConnectionStatus,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(
                Color.Black.copy(alpha = 0.6f),
                RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {

        // The internet row has only two outcomes, so both its text and its green or red color
        // follow hasInternet.
        ConnectionStatusRow(
            label = stringResource(R.string.status_label_internet),
            status = if (connectionStatus.hasInternet) {
                stringResource(R.string.status_connected)
            } else {
                stringResource(R.string.status_disconnected)
            },
            color = if (connectionStatus.hasInternet) statusGreen else statusRed
        )

        // Declared without values and assigned once in each branch; the when has no else, so it
        // compiles only if it covers every WebSocketConnectionState value, which also guarantees
        // both vals are set before the row uses them.
        val statusText: String
        val statusColor: Color

        when (connectionStatus.webSocketState) {
            WebSocketConnectionState.CONNECTED -> {
                statusText = stringResource(R.string.status_connected)
                statusColor = statusGreen
            }
            // Connecting and reconnecting share orange but keep separate texts.
            WebSocketConnectionState.CONNECTING -> {
                statusText = stringResource(R.string.ws_connecting)
                statusColor = statusOrange
            }
            WebSocketConnectionState.RECONNECTING -> {
                statusText = stringResource(R.string.ws_reconnecting)
                statusColor = statusOrange
            }
            WebSocketConnectionState.DISCONNECTED -> {
                statusText = stringResource(R.string.status_disconnected)
                statusColor = statusRed
            }
        }
        ConnectionStatusRow(
            label = stringResource(R.string.status_label_server),
            status = statusText,
            color = statusColor
        )
    }
}

/**
 * Draws one status line; the caller's color fills the dot and tints the status text, while the
 * label stays white.
 */
@Composable
fun ConnectionStatusRow(
    label: String,
    status: String,
    color: Color
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Clipping before the background makes the fill take the circle shape, so the square 8 dp
        // box shows as a round dot.
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color)
        )

        Text(
            text = label,
            color = Color.White,
            fontSize = 14.sp
        )

        Text(
            text = status,
            color = color,
            fontSize = 14.sp
        )
    }
}
