package ro.melmevio.display.data

import ro.melmevio.display.network.ClientPlaylistItem
import ro.melmevio.display.network.ClientPlaylistResponse

/**
 * Politică pentru comportamentul la sync PARŢIAL.
 *
 * Clasă pură (zero Android, zero IO).
 */
internal object PartialSyncPolicy {

    /** Alege între cache-ul anterior, rezultatul parţial sau aşteptarea conţinutului. */
    fun choose(isCached: Boolean, isPartial: Boolean): PartialSyncChoice = when {
        // A cached playlist wins over a partial one, even when both flags are true.
        isCached -> PartialSyncChoice.CACHED
        isPartial -> PartialSyncChoice.PARTIAL
        else -> PartialSyncChoice.WAITING
    }

    /**
     * Numără itemii care pot fi redaţi la momentul curent:
     *  - web/ (nu necesită fişier local),
     *  - media cu fişier cached local.
     */
    fun playableCount(
        playlist: ClientPlaylistResponse,
        isCached: (ClientPlaylistItem) -> Boolean
    ): Int {
        // Counts across every allocation's deduplicated items, not just the active one; web/ items
        // count without any local file.
        return ScheduleEngine.allCacheableItems(playlist).count { item ->
            item.type.startsWith("web/") || isCached(item)
        }
    }

    /**
     * Intervalul de retry exponenţial (ms), plafonat la 10 minute.
     */
    fun retryDelayMs(attempt: Int): Long {
        // Attempt is clamped to 0..4, so delays are 1, 2, 4, 8 minutes, then 16 capped to 10;
        // negative attempts give 1 minute.
        val capped = attempt.coerceIn(0, 4)
        return (60_000L * (1L shl capped))
            .coerceAtMost(10 * 60_000L)
    }

    /** Decide dacă JSON-ul playlist-ului se salvează pe disc la sync parţial. */
    fun savePlaylistJsonOnPartial(isPartial: Boolean, failedCount: Int): Boolean =
        !isPartial && failedCount > 0
}
