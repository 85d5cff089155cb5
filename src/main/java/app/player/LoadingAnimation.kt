/*
 * Chooses between the two visuals on one shared boolean state owned by the caller: false shows the
 * green check mark, the other value shows a white spinner.
 */
package app.player

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ui.components.AnimatedCheckmark

/**
 * Shown once the download is complete: a check mark draws itself once and then sets isFirstLoad,
 * after which a spinner waits for playback to start.
 */
@Composable
fun LoadingAnimation(isFirstLoad: MutableState<Boolean>) {
    if (!isFirstLoad.value) {
        // onFinished is remembered per state object, so recomposition does not hand the animation
        // a new callback.
        AnimatedCheckmark(
            size = 200.dp,
            color = Color(0xFF4CAF50),
            strokeWidth = 12.dp,
            onFinished = remember(isFirstLoad) { StateSetterAction(isFirstLoad, 0) }
        )
    } else {
        CircularProgressIndicator(color = Color.White)
    }
}
