/*
 * A no-argument action that sets a shared Boolean state: indexes 0 and 1 set it true, and any
 * other index sets it false.
 */
package app.player

import androidx.compose.runtime.MutableState

class StateSetterAction(
    private val state: MutableState<Boolean>,
    private val index: Int) : () -> Unit { override fun invoke() {
                        when (index) {
                            0 -> state.value = true
                            1 -> state.value = true
                            else -> state.value = false
                        } } }
