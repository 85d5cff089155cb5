/*
 * Predicate that syncLocked passes to PartialSyncPolicy.playableCount when a sync is partial. It
 * checks mediaDir through getLocalFileFor, so web/ items always give false.
 */
package ro.melmevio.display.data

import ro.melmevio.display.network.ClientPlaylistItem

internal class HasLocalFile(
    private val repository: PlaylistRepository
) : (ClientPlaylistItem) -> Boolean {
    /**
     * An item counts as playable only when a local file already exists for it.
     */
    override fun invoke(item: ClientPlaylistItem): Boolean =
        repository.getLocalFileFor(item) != null
}
