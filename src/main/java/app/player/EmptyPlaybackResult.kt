/*
 * A DisposableEffectResult that only records why playback was skipped.
 */
package app.player

import androidx.compose.runtime.DisposableEffectResult

/**
 * What PlayerEffect returns when nothing can play: kind 0 for an empty playlist, kind 1 when no item
 * has a file. Nothing was prepared.
 */
class EmptyPlaybackResult(val kind: Int) : DisposableEffectResult {
    /**
     * No player or listener exists to release.
     */
    override fun dispose() {}
}
