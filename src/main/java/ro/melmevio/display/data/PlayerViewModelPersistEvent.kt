/*
 * Persists a playback event by passing its log to the repository's savePlaybackLog.
 */
package ro.melmevio.display.data

import ro.melmevio.display.viewmodels.PlayerViewModel
import ro.melmevio.display.network.PlaybackLog

internal fun PlayerViewModel.persistPlaybackEvent(log: PlaybackLog) {
    repository.savePlaybackLog(log)
    log.eventType
    log.mediaId
}
