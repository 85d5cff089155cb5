/*
 * A shared, stateless supplier that always returns the string "UNKNOWN".
 */
package ro.melmevio.display.viewmodels

internal object UnknownAudioSinkProvider : () -> String {
    override fun invoke(): String = "UNKNOWN"
}
