/*
 * Renders a full-width TV button that tracks its own focus in remembered state. FocusStateHandler
 * writes each focus change into that state, which recomposes the button and switches the label
 * between bold and medium weight.
 */
package ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text

/** Full-width dialog button whose label turns bold while focused. */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun DialogButton(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier,
) {
  // Remembered so the flag survives recomposition; it stays false until the first focus event
  // arrives.
  val isFocused = remember { mutableStateOf(false) }
  val shape = RoundedCornerShape(8.dp)
  val fontWeight = if (isFocused.value) FontWeight.Bold else FontWeight.Medium

  // The handler is also remembered, so the same callback instance is passed on every
  // recomposition.
  val baseModifier =
    modifier
      .fillMaxWidth()
      .onFocusChanged(remember { FocusStateHandler(isFocused) })

  // Colors invert on focus: dark gray with white text at rest, white with black text when focused.
  Button(
    onClick = onClick,
    modifier = baseModifier,
    shape = ButtonDefaults.shape(shape = shape),
    colors =
      ButtonDefaults.colors(
        containerColor = Color(0xFF3D3D3D),
        contentColor = Color.White,
        focusedContainerColor = Color.White,
        focusedContentColor = Color.Black,
      ),
  ) {
    Text(
      text = text,
      fontSize = 15.sp,
      fontWeight = fontWeight,
    )
  }
}
