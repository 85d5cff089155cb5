/*
 * Remote commands, received over the WebSocket, that the activity executes.
 */
package ro.melmevio.display.viewmodels

/**
 * Comenzi remote pe care activitatea le execută (primite pe WebSocket).
 */
enum class PlayerCommand {
    RESTART_APP,
    REQUEST_SCREENSHOT
}
