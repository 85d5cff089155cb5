package app.sound

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Trece volumul liniar de la `startVolume` la `targetVolume` în `totalSteps` pași
 * de câte 16 ms. La anulare se oprește fără a mai seta volumul final.
 */
class VolumeFader(
    private val totalSteps: Long,
    private val player: ExoPlayer,
    private val startVolume: Float,
    private val targetVolume: Float,
) {
    lateinit var scope: kotlinx.coroutines.CoroutineScope
    suspend fun run() {
        // A step count of zero or less jumps straight to the clamped target without any delay.
        if (1 > totalSteps) {
            player.volume = targetVolume.coerceIn(0f, 1f)
            return
        }

        var step = 1L
        do {
            // This checks the assigned scope, so scope must be set before run() is called or
            // lateinit throws.
            if (!scope.isActive) return

            // Steps run 1..totalSteps, so the last write equals the target. For example, 0.2 to
            // 1.0 in 4 steps gives 0.4, 0.6, 0.8, 1.0.
            val ratio = step.toFloat() / totalSteps.toFloat()
            val next = startVolume + (targetVolume - startVolume) * ratio

            player.volume = next.coerceIn(0f, 1f)

            delay(16L)
            step += 1
        } while (step <= totalSteps)

        player.volume = targetVolume.coerceIn(0f, 1f)
    }
}
