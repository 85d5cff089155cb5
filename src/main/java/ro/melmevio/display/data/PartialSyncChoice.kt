/*
 * Decides what to play after a partial sync. It counts the playable items in the previous cached
 * playlist and in the server's partial playlist, using the same isCached predicate for both.
 * PartialSyncPolicy.choose then picks from whether each count is positive, and the result holds
 * the choice, its playlist and its count.
 */
package ro.melmevio.display.data

import ro.melmevio.display.data.PartialSyncChoice
import ro.melmevio.display.data.PartialSyncException
import ro.melmevio.display.data.PartialSyncPolicy
import ro.melmevio.display.network.ClientPlaylistItem
import ro.melmevio.display.network.ClientPlaylistResponse

internal fun choosePartialSync(
    cached: ClientPlaylistResponse?,
    e: PartialSyncException,
    isCached: (ClientPlaylistItem) -> Boolean
): Triple<PartialSyncChoice, ClientPlaylistResponse, Int> {
    // A missing cache counts as zero playable items.
    val cachedItemsCount = cached?.let { PartialSyncPolicy.playableCount(it, isCached) } ?: 0
    val serverItemsCount = PartialSyncPolicy.playableCount(e.playlist, isCached)
    return when (PartialSyncPolicy.choose(cachedItemsCount > 0, serverItemsCount > 0)) {
        PartialSyncChoice.CACHED -> Triple(
            PartialSyncChoice.CACHED,
            cached!!,
            cachedItemsCount
        )
        PartialSyncChoice.PARTIAL -> Triple(
            PartialSyncChoice.PARTIAL,
            e.playlist,
            serverItemsCount
        )
        // WAITING still carries the server playlist but reports zero playable items.
        PartialSyncChoice.WAITING -> Triple(
            PartialSyncChoice.WAITING,
            e.playlist,
            0
        )
    }
}

/** Ce se redă după un sync parțial: cache-ul anterior, playlist-ul parțial sau nimic încă. */
enum class PartialSyncChoice {
    CACHED,
    PARTIAL,
    WAITING
}
