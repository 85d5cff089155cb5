/*
 * Loops forever and waits INTERVAL_MS before each playlist and media sync, so the first sync
 * starts only after one full interval. On success it writes the completion time to preferences. On
 * failure, including a partial sync, it only logs, and the loop goes on. It stops only when the
 * calling coroutine is cancelled, which delay honours.
 */
package ro.melmevio.display

import android.util.Log
import java.time.Instant
import kotlinx.coroutines.delay
import ro.melmevio.display.data.PlaylistRepository

/**
 * Periodic background sync: every INTERVAL_MS it syncs the playlist and its media, and on success
 * stores the completion time, which the view model's SyncWatcher turns into a resync.
 */
class SyncWorker(private val repository: PlaylistRepository) {

    suspend fun run() {
        while (true) {
            delay(INTERVAL_MS)
            repository.syncRemotePlaylistAndCacheMedia()
                .onSuccess {
                    repository.userPrefsRepo.saveWorkerSyncCompletedAt(Instant.now().toString())
                    Log.i("SyncWorker", "Sync periodic terminat")
                }
                .onFailure { Log.w("SyncWorker", "Sync periodic eșuat: ${it.message}") }
        }
    }

    companion object {
        /**
         * 15 × 60 × 1000 = 900,000 ms between the end of one sync attempt and the start of the
         * next.
         */
        const val INTERVAL_MS = 15 * 60 * 1000L
    }
}
