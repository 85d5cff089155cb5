/*
 * Serves as the isCached predicate for partial sync: an item counts as cached when the repository
 * finds a local file for it.
 */
package ro.melmevio.display.data

import ro.melmevio.display.viewmodels.PlayerViewModel
import ro.melmevio.display.network.ClientPlaylistItem

internal class HandlePartialSyncIsCached(
    private val viewModel: PlayerViewModel,
) : (ClientPlaylistItem) -> Boolean {
    override fun invoke(item: ClientPlaylistItem): Boolean =
        viewModel.repository.getLocalFileFor(item) != null
}
