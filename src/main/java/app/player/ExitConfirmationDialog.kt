/*
 * Draws an exit prompt over the current screen: a dimmed full-screen backdrop with a centred card
 * holding the title and two buttons. The two ServiceFactory callbacks are invoked directly on
 * click, so confirming or cancelling does whatever the caller built them to do. Apart from the
 * focus requester the dialog keeps no state of its own, and the focus moves once, through
 * FocusRequestCoroutine.
 */
package app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.playback.ServiceFactory
import ro.melmevio.display.R
import ui.components.DialogButton

/**
 * Asks before closing the app. Cancel takes the focus first, so a stray DPAD_CENTER does not exit.
 */
@Composable
fun exitConfirmationDialog(
    onConfirm: ServiceFactory,
    onCancel: ServiceFactory,
    rotation: Int
) {
    // remember keeps one requester across recompositions, so the one attached to Cancel is the
    // same one FocusRequestCoroutine targets.
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so it runs once when the dialog enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit, block = FocusRequestCoroutine(focusRequester))

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f)),
        contentAlignment = Alignment.Center
    ) {
        // Rotation changes only the drawing: layout still uses the unrotated 400dp column, and a
        // value of 90, for example, turns the card a quarter turn clockwise around its centre.
        Column(
            modifier = Modifier
                .width(400.dp)
                .background(Color(0xFF2D2D2D), RoundedCornerShape(12.dp))
                .rotate(rotation.toFloat())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.exit_confirm_title),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White
            )
            DialogButton(
                text = stringResource(R.string.button_cancel),
                onClick = { onCancel() },
                modifier = Modifier.focusRequester(focusRequester)
            )
            DialogButton(text = stringResource(R.string.button_exit), onClick = { onConfirm() }, modifier = Modifier)
        }
    }
}
