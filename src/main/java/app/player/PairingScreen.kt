/*
 * Draws the full-screen pairing view on black, rotated as a whole, with a centred column and a
 * status badge pinned to the top end corner. The caller picks the mode through showQr. The QR
 * image encodes exactly the string shown as text, so the printed code and the scanned code are
 * always identical.
 */
package app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import ui.components.ConnectionStatusIndicator
import ui.components.QrCodeImage

/**
 * Shows code in large type with the connection indicator. Only a real pairing code (showQr) gets the
 * title, the instructions and the QR image; the loading placeholder and the error text come without.
 */
@Composable
fun PairingScreen(
    code: String,
    rotation: Int,
    connectionStatus: ConnectionStatus,
    showQr: Boolean = false
) {
    // rotate sits on the outer box, so the column and the badge turn together around the centre;
    // at 180, for example, the TopEnd badge is drawn at the bottom left.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .rotate(rotation.toFloat()),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // Checked twice so the title stays above the code and the QR below it; spacedBy puts
            // the 24dp gap only between items that are present.
            if (showQr) {
                ScreenTitle(
                    title = stringResource(R.string.pairing_title),
                    subtitle = stringResource(R.string.pairing_instructions),
                    fontSize = 32.sp
                )
            }
            Text(
                text = code,
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            if (showQr) {
                QrCodeImage(content = code, size = 200.dp)
            }
        }

        ConnectionStatusIndicator(
            connectionStatus = connectionStatus,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp)
        )
    }
}
