/*
 * Runs a periodic health check over an AudioPlayer's shared state. Each tick it recomputes
 * playback, works out from the block's flags and schedule whether audio should play, classifies
 * the Media3 state, and picks at most one WatchdogAction. silentTicks counts consecutive ticks
 * that want playback but get none, and healAttempts counts cheap heals; PlayerListener resets both
 * once playback starts. Online retries are throttled by backoffIndex and lastFailureAt against
 * ScheduleChecker.backoffDelaysMs.
 */
package app.sound

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.Player
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class Watchdog(
    private val controller: AudioPlayer,
) {

    /**
     * La fiecare 60s:
     * - recalculează redarea (`updatePlayback()`);
     * - dacă ar trebui să cânte dar tace (sau e în BUFFERING de cel puțin
     *   3 tick-uri), încearcă un `prepare()`;
     * - după 4 heal-uri eșuate ⇒ instanță nouă de player;
     * - dacă redă din cache (forcedOffline) și e online, reîncearcă
     *   rebuild-ul online la cadența de backoff;
     * - dacă playlist-ul e gol ⇒ reîncearcă `loadPlaylist()`: online la
     *   cadența de backoff, altfel offline.
     */
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // Runs before audioBlock and player are read, so the checks below see the state this
            // recomputation leaves.
            controller.updatePlayback()
            val current = controller.audioBlock
            val local = controller.player
            if (current != null && local != null) {
                val now = Instant.now()
                val scheduled = ScheduleChecker.isScheduledNow(
                    instant = now,
                    tzName = controller.timeZone,
                    spec = current.schedule,
                )
                // Branches are tried in order, so a disabled or zone-muted block never counts as
                // paused, and a manual pause outranks the schedule; only PLAY leads to any
                // healing.
                val desired = when {
                    !current.enabled   -> State.MUTED
                    current.zoneMuted  -> State.MUTED
                    controller.paused       -> State.PAUSED
                    !scheduled         -> State.PAUSED
                    else               -> State.PLAY
                }

                val wantsPlay = desired == State.PLAY
                // Any playback state outside the four Media3 constants falls back to ENDED.
                val playerState = when (local.playbackState) {
                    Player.STATE_IDLE      -> PlayerState.IDLE
                    Player.STATE_READY     -> PlayerState.READY
                    Player.STATE_BUFFERING -> PlayerState.BUFFERING
                    Player.STATE_ENDED     -> PlayerState.ENDED
                    else                    -> PlayerState.ENDED
                }
                // Uses silentTicks from earlier ticks, since the count is updated below: buffering
                // with silentTicks 2 is not yet silent, but with 3 it is.
                val isSilent = !local.isPlaying &&
                    (playerState != PlayerState.BUFFERING || controller.silentTicks >= 3)
                // When playOnce is false, an ended player is left alone, and the else branch below
                // resets its silentTicks.
                val isEndedRepeat = !controller.playOnce && playerState == PlayerState.ENDED
                if (wantsPlay && !local.isPlaying && !isEndedRepeat) {
                    controller.silentTicks += 1
                } else {
                    controller.silentTicks = 0
                }
                // The index is clamped to the five delays, so backoffIndex 7 uses 600000 ms; with
                // backoffIndex 1 and a failure 45000 ms ago, 45000 < 60000 and backoff is not
                // ready.
                val backoffIdx = controller.backoffIndex.coerceIn(0, 4)
                val elapsedSinceFailure = SystemClock.elapsedRealtime() - controller.lastFailureAt
                val backoffReady = elapsedSinceFailure >= ScheduleChecker.backoffDelaysMs[backoffIdx]
                val emptyQueue = local.mediaItemCount == 0
                // The first matching branch wins. Once the player is silent, a first heal needs
                // one silent tick, while after any heal two are needed, which gives the previous
                // heal a tick to act.
                val action = when {
                    !wantsPlay -> WatchdogAction.NONE
                    isEndedRepeat -> WatchdogAction.NONE
                    !isSilent -> if (controller.forcedOffline && controller.playlistEnabled && backoffReady)
                        WatchdogAction.REBUILD_ONLINE else WatchdogAction.NONE
                    // De aici: pornire, dar TĂCERE.
                    controller.silentTicks < (if (controller.healAttempts == 0) 1 else 2) -> WatchdogAction.NONE
                    // Heal-urile ieftine (prepare/rebuild) au eșuat de 4 ori.
                    controller.healAttempts >= 4 -> WatchdogAction.RECREATE_PLAYER
                    // Playlist gol, indiferent de stare.
                    emptyQueue -> when {
                        // With an empty queue, online mode retries only after the backoff delay.
                        // Offline mode reloads only if the playlist was not already built as
                        // offline fallback; otherwise it waits.
                        controller.playlistEnabled && backoffReady -> WatchdogAction.REBUILD_ONLINE
                        !controller.playlistEnabled && !controller.usingOfflineFallback -> WatchdogAction.REBUILD_OFFLINE
                        else -> WatchdogAction.NONE
                    }
                    // Redă din cache forțat ⇒ reîncearcă online la cadența de backoff.
                    controller.forcedOffline && controller.playlistEnabled && backoffReady -> WatchdogAction.REBUILD_ONLINE
                    else -> when (playerState) {
                        // IDLE sau BUFFERING blocat ≥3 tick-uri ⇒ prepare() (heal ieftin).
                        PlayerState.IDLE      -> WatchdogAction.PREPARE
                        // Reached only with silentTicks of at least 3, because a buffering player
                        // with fewer ticks is not treated as silent.
                        PlayerState.BUFFERING -> WatchdogAction.PREPARE
                        // READY dar tăcut: abia de la 4 tick-uri ⇒ instanță nouă.
                        PlayerState.READY -> if (controller.silentTicks >= 4) WatchdogAction.RECREATE_PLAYER else WatchdogAction.NONE
                        // Here playOnce is true, because the repeating ENDED case already returned
                        // NONE.
                        PlayerState.ENDED -> WatchdogAction.PREPARE
                    }
                }

                if (action != WatchdogAction.NONE) {
                    Log.w(
                        "RegioSound",
                        "Watchdog: $action (state=$playerState playing=${local.isPlaying} " +
                            "items=${local.mediaItemCount} builtOffline=${controller.usingOfflineFallback} " +
                            "forcedOffline=${controller.forcedOffline} online=${controller.playlistEnabled} " +
                            "silentTicks=${controller.silentTicks} healAttempts=${controller.healAttempts} " +
                            "lastError=${controller.lastError})",
                    )
                    // Captured before the action changes anything. Only REBUILD_ONLINE uses it, so
                    // a rebuild while audio is playing does not use up a heal.
                    val wasPlaying = local.isPlaying
                    when (action) {
                        WatchdogAction.PREPARE -> {
                            controller.healAttempts += 1
                            controller.silentTicks = 0
                            if (playerState == PlayerState.ENDED) {
                                // Rewinds to the first item's default position, so prepare
                                // restarts the queue instead of staying at its end.
                                local.seekToDefaultPosition(0)
                            }
                            local.prepare()
                            local.playWhenReady = true
                        }
                        WatchdogAction.REBUILD_ONLINE -> {
                            if (!wasPlaying) controller.healAttempts += 1
                            controller.silentTicks = 0
                            // Each online retry lengthens the next wait until PlayerListener
                            // resets backoffIndex to 0 when playback starts outside offline
                            // fallback.
                            controller.backoffIndex = controller.backoffIndex + 1
                            controller.lastFailureAt = SystemClock.elapsedRealtime()
                            controller.forcedOffline = false
                            controller.loadPlaylist()
                            controller.updatePlayback()
                        }
                        WatchdogAction.REBUILD_OFFLINE -> {
                            controller.healAttempts += 1
                            controller.silentTicks = 0
                            controller.loadPlaylist()
                            controller.updatePlayback()
                        }
                        WatchdogAction.RECREATE_PLAYER -> {
                            controller.healAttempts = 0
                            controller.silentTicks = 0
                            Log.w(
                                "RegioSound",
                                "Watchdog: recreez instanța ExoPlayer (heal-urile ieftine au eșuat).",
                            )
                            // The fade job is cancelled and the listener detached before release,
                            // so the released instance no longer reports into AudioPlayer. Player
                            // and lastPlaylistRevision are cleared before loadPlaylist, so the
                            // reload starts without the old instance or its revision.
                            controller.fadeJob?.cancel()
                            controller.player?.removeListener(controller.listener)
                            controller.player?.release()
                            controller.player = null
                            controller.lastPlaylistRevision = null
                            // In offline mode forcedOffline is left unchanged; only when online
                            // does recreation also end cache playback.
                            if (controller.playlistEnabled) controller.forcedOffline = false
                            controller.loadPlaylist()
                            controller.updatePlayback()
                        }
                        WatchdogAction.NONE -> Unit
                    }
                    controller.stateListener?.invoke()
                }
            }
            // Sleeping at the end of the loop makes the first check run as soon as run starts.
            delay(60_000L)
        }
    }
}

enum class PlayerState { IDLE, READY, BUFFERING, ENDED }

enum class WatchdogAction { NONE, PREPARE, REBUILD_ONLINE, REBUILD_OFFLINE, RECREATE_PLAYER }
