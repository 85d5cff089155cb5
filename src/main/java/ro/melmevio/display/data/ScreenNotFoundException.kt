package ro.melmevio.display.data

/**
 * Thrown when the screen no longer exists on the server (it was deleted).
 */
internal class ScreenNotFoundException(
    message: String = "Ecranul nu a fost găsit pe server (șters)."
) : Exception(message)
