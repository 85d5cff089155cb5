/*
 * Renders one settings toggle as a single focusable TV button whose colours invert when focused,
 * with the icon, a stretched label and a switch inside. The click handler is a ToggleAction object
 * built from the callback and the checked value seen at composition.
 */
package app.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text

/**
 * A menu row with an icon glyph, a text and a switch. Clicking the row hands the opposite of checked to
 * onCheckedChange; the switch only shows the state.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun IconLabel(
    text: String,
    icon: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Keyed on both inputs, so a checked value that changed since the last composition gets a
    // fresh action instead of a stale one reporting the old opposite.
    Button(
        onClick = remember(onCheckedChange, checked) { ToggleAction(onCheckedChange, checked) },
        modifier = Modifier.fillMaxWidth(),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = ButtonDefaults.colors(
            containerColor = Color(0xFF3D3D3D),
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        )
    ) {
        Text(text = icon, fontSize = 15.sp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label all the leftover width, which pushes the switch to the end of
        // the row.
        Text(text = text, modifier = Modifier.weight(1f), fontSize = 15.sp)
        Switch(checked = checked, onCheckedChange = null)
    }
}
