package app.sound

import android.util.Log
import kotlinx.coroutines.CancellationException
import ro.melmevio.display.network.AudioItem

/**
 * Descarcă în cache, pe rând, fiecare item din listă; eșecurile sunt doar logate.
 */
class CacheWarmer(
    private val items: ArrayList<AudioItem>,
    private val controller: AudioPlayer,
) {
    /**
     * Items download one at a time in list order. A failing item is logged and the rest still run.
     */
    suspend fun run() {
        for (item in items) {
            try {
                controller.cacheAudio(item)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Best-effort per fișier — nu sparge restul listei.
                Log.w("RegioSound", "Cache fallback eșuat pentru id=${item.id}: ${e.message}")
            }
        }
    }
}
