package app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * A bold white title over a grey subtitle set at six tenths of its size.
 */
@Composable
fun ScreenTitle(
    title: String,
    subtitle: String,
    fontSize: TextUnit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Both lines are centre aligned, so wrapped lines stay centred under each other.
        Text(
            text = title,
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // fontSize * 0.6f keeps the unit, so PairingScreen's 32.sp title gets a 19.2.sp subtitle.
        Text(
            text = subtitle,
            color = Color.Gray,
            fontSize = fontSize * 0.6f,
            textAlign = TextAlign.Center
        )
    }
}
