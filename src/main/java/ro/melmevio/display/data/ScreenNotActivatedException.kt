package ro.melmevio.display.data

/**
 * Thrown when the screen exists but has not been activated yet.
 * Distinct from [ScreenNotFoundException] which means the screen was deleted.
 */
internal class ScreenNotActivatedException(
    message: String = "Ecranul nu este încă activat."
) : Exception(message)
