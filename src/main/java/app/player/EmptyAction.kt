package app.player

/**
 * One shared instance serves wherever a no-op () -> Unit is needed.
 */
object EmptyAction : Function0<Unit> { override fun invoke() {
                        // Intentionally does nothing
                        } }
