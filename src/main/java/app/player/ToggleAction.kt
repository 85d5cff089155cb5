package app.player

import androidx.activity.OnBackPressedCallback

// Index 0 inverts a checked state through a callback; otherwise it updates a back callback's enabled state.
class ToggleAction private constructor(
    private val index: Int,
    private val target: Any,
    private val checked: Boolean) : () -> Unit {

    /**
     * The public constructors fix the index to match the target type, which keeps the casts in
     * invoke valid.
     */
    constructor(callback: OnBackPressedCallback, enabled: Boolean) : this(1, callback, enabled)

    constructor(onCheckedChange: (Boolean) -> Unit, checked: Boolean) : this(0, onCheckedChange, checked)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
                    when (index) {
                        // Index 0 passes the inverted value; index 1 writes checked unchanged.
                        0 -> (target as (Boolean) -> Unit)(!checked)
                        else -> (target as OnBackPressedCallback).isEnabled = checked
                    } } }
