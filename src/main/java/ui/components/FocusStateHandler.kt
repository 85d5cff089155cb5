/*
 * Copies the isFocused flag of each focus event into a shared MutableState, so a composable that
 * reads it recomposes when focus changes.
 */
package ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/** Emits focus change into [focusedState]. */
internal class FocusStateHandler(
  private val focusedState: MutableState<Boolean>,
) : (FocusState) -> Unit {
  override fun invoke(focusState: FocusState) {
    focusedState.value = focusState.isFocused
  }
}
