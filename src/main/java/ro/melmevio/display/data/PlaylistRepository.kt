/*
 * Talks to the server for one screen: registration, the playlist with its media files cached in
 * filesDir/media, screenshots, audio status and playback logs. A sync runs syncLocked under
 * syncMutex. It fetches the playlist and saves the screen settings. handleMediaFileSync then
 * reconciles the media folder and publishes progress into _downloadProgress, and finally the
 * playlist JSON goes into preferences. Playback logs move between two files: savePlaybackLog
 * appends to logsFile, submitPlaybackLogs renames that file to claimedLogsFile before sending, and
 * restoreClaimedLogs merges a leftover claim back in front. All log-file access happens under
 * logsLock, and submitMutex lets only one submission run at a time.
 */
package ro.melmevio.display.data

import android.util.Log
import app.elnerex.ElneRexManager
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import ro.melmevio.display.network.ApiService
import ro.melmevio.display.network.ClientPlaylistItem
import ro.melmevio.display.network.ClientPlaylistResponse
import ro.melmevio.display.network.PlaybackLog
import ro.melmevio.display.network.RegisterRequest

/**
 * Sincronizarea cu serverul: înregistrarea ecranului, playlist-ul și fișierele media din cache
 * (`filesDir/media`), screenshot-uri, starea audio și log-urile de redare păstrate pe disc.
 */
class PlaylistRepository(
    val userPrefsRepo: UserPreferencesRepository,
    private val apiService: ApiService,
    private val filesDir: File,
    private val gson: Gson
) {
    /**
     * Written by handleMediaFileSync and DownloadProgressPublisher. It is null until a sync finds
     * files to download, and after the batch it keeps its last value.
     */
    internal val _downloadProgress = MutableStateFlow<DownloadProgress?>(null)
    val downloadProgress: StateFlow<DownloadProgress?> = _downloadProgress.asStateFlow()

    /**
     * Each cached file sits directly in this folder under the name fileNameFor gives it. Files the
     * cache plan marks for deletion are removed at the start of every media sync.
     */
    private val mediaDir = File(filesDir, "media")
    /** Log-urile care așteaptă trimiterea. */
    private val logsFile = File(filesDir, "playback_logs.json")
    /** Log-urile luate de o trimitere în curs; rămân pe disc dacă aplicația moare între timp. */
    private val claimedLogsFile = File(filesDir, "playback_logs_claimed.json")
    /**
     * Held only while the log files are read or written, never across the network call, so
     * savePlaybackLog is not blocked while logs upload.
     */
    private val logsLock = Any()

    /**
     * Runs when the repository is built, before any sync can call ElneRexManager.updateBundle with
     * the same filesDir.
     */
    init {
        ElneRexManager.loadFromCache(filesDir)
    }

    /**
     * Reads the current stored key. Null means the screen has no key yet: the server calls below
     * turn that into an IOException, and downloads send an empty key.
     */
    suspend fun currentScreenKey(): String? = userPrefsRepo.uniqueKeyFlow.first()

    suspend fun registerClient(key: String, code: String): Result<ClientPlaylistResponse> = runCatching {
        val response = apiService.registerClient(RegisterRequest(key, code))
        // A successful status with a null body also fails, with the same message carrying the
        // status code.
        response.body().takeIf { response.isSuccessful }
            ?: throw IOException("Înregistrare eșuată (${response.code()})")
    }

    /**
     * Cere playlist-ul, descarcă media lipsă și salvează playlist-ul în cache. Eșecuri:
     * [ScreenNotActivatedException] (403), [ScreenNotFoundException] (404), [PartialSyncException]
     * (fișiere eșuate tranzitoriu; cache-ul anterior rămâne) sau IOException.
     */
    suspend fun syncRemotePlaylistAndCacheMedia(): Result<ClientPlaylistResponse> = syncMutex.withLock { syncLocked() }

    // One sync at a time: two would download the same file into one `.part`. A sync asked for
    // meanwhile waits, then runs, so a playlist changed in between is still fetched.
    private val syncMutex = Mutex()

    /**
     * Called only under syncMutex. Every exception, including the 403/404 types and
     * PartialSyncException, comes back as Result.failure; only cancellation propagates.
     */
    private suspend fun syncLocked(): Result<ClientPlaylistResponse> = try {
        val key = currentScreenKey() ?: throw IOException("Ecranul nu are cheie")
        val response = apiService.getPlaylist(key)
        // 403 and 404 are checked before isSuccessful, so they map to their own exception types
        // rather than the generic server error.
        when (response.code()) {
            403 -> throw ScreenNotActivatedException()
            404 -> throw ScreenNotFoundException()
        }
        val playlist = response.body()
        if (!response.isSuccessful || playlist == null) {
            throw IOException("Eroare server (${response.code()}) la sincronizarea playlist-ului")
        }
        // A successful reply can still mark the screen as not activated. It then fails like a 403,
        // and nothing below is saved.
        if (!playlist.activated) throw ScreenNotActivatedException()

        // Screen settings are saved before any media download, so they take effect even when the
        // media sync later fails.
        userPrefsRepo.saveScreenName(playlist.screenName)
        // Rotation and resize mode are stored only when the server sends them; a missing timestamp
        // is stored as an empty string.
        playlist.rotation?.let { userPrefsRepo.saveRotation(it, playlist.rotationUpdatedAt.orEmpty()) }
        playlist.resizeMode?.let { userPrefsRepo.saveResizeMode(it, playlist.resizeModeUpdatedAt.orEmpty()) }
        ElneRexManager.updateBundle(apiService, key, playlist.webCleanupVersion, filesDir)

        // Counter shared with handleMediaFileSync, which increments it for each transient failure,
        // and with MaxDownloadPercent, which reads it to cap progress.
        val transientFailures = Ref.IntRef()
        val failedCount = handleMediaFileSync(playlist, transientFailures)
        val isPartial = transientFailures.element > 0
        // Media missing on the server (4xx) is skipped for good, so such a playlist is cached as it
        // is; transient failures keep the previous cache for the next try.
        if (failedCount == 0 || PartialSyncPolicy.savePlaylistJsonOnPartial(isPartial, failedCount)) {
            // Reached when every file downloaded, or when PartialSyncPolicy accepts the failures.
            // The JSON, name and version are written one after another, so getCachedPlaylist and
            // the stored version describe the same playlist.
            userPrefsRepo.savePlaylistJson(gson.toJson(playlist))
            userPrefsRepo.savePlaylistName(playlist.name)
            userPrefsRepo.savePlaylistVersion(playlist.playlistVersion)
        }
        // Thrown after the save, so the caller gets a failure even when the policy already cached
        // the new playlist. The exception carries the playlist, the transient count and the total
        // of media items (web/ excluded).
        if (isPartial) {
            val playable = PartialSyncPolicy.playableCount(
                playlist, HasLocalFile(this)
            )
            Log.w(TAG, "Sync parțial: ${transientFailures.element} fișier(e) eșuate, $playable itemi redabili")
            throw PartialSyncException(playlist, transientFailures.element, mediaItems(playlist).size)
        }
        // Permanent skips alone still end here as success.
        Result.success(playlist)
    } catch (ce: CancellationException) {
        // Rethrown because the catch (Exception) below would otherwise swallow cancellation.
        throw ce
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Null when nothing is cached. The JSON is the one syncLocked wrote with this same Gson
     * instance.
     */
    suspend fun getCachedPlaylist(): ClientPlaylistResponse? =
        userPrefsRepo.cachedPlaylistJsonFlow.first()?.let { gson.fromJson(it, ClientPlaylistResponse::class.java) }

    /** Fișierul descărcat al item-ului, sau null dacă nu e (încă) în cache; web/ nu are fișier. */
    fun getLocalFileFor(item: ClientPlaylistItem): File? =
        if (item.type.startsWith("web/")) null else File(mediaDir, fileNameFor(item)).takeIf { it.exists() }

    /**
     * A missing key and a non-2xx reply (through orThrow) both end as IOException, which
     * runCatching returns as Result.failure.
     */
    suspend fun uploadScreenshot(bytes: ByteArray): Result<Unit> = runCatching {
        val key = currentScreenKey() ?: throw IOException("Ecranul nu are cheie")
        apiService.uploadScreenshot(key, bytes.toRequestBody("image/jpeg".toMediaType())).orThrow("screenshot")
    }

    /**
     * Same pattern as uploadScreenshot; the map is sent as the JSON body unchanged.
     */
    suspend fun reportAudioStatus(status: Map<String, Any?>): Result<Unit> = runCatching {
        val key = currentScreenKey() ?: throw IOException("Ecranul nu are cheie")
        apiService.reportAudioStatus(key, status).orThrow("audio-status")
    }

    /** Adaugă log-ul în fișierul de pe disc; se trimite la următorul [submitPlaybackLogs]. */
    fun savePlaybackLog(log: PlaybackLog) {
        // The whole read-modify-write runs under logsLock, so a concurrent restoreClaimedLogs
        // cannot overwrite the added entry.
        synchronized(logsLock) {
            // A missing file counts as an empty queue, and the full list is always written back.
            val logs: MutableList<PlaybackLog> = if (logsFile.exists()) {
                gson.fromJson(logsFile.readText(), MutablePlaybackLogListType().type)
            } else mutableListOf()
            logs.add(log)
            logsFile.writeText(gson.toJson(logs))
        }
    }

    /**
     * Trimite toate log-urile de pe disc; întoarce câte au fost trimise. La eșec (sau după o
     * oprire în timpul trimiterii) log-urile revin în coadă.
     */
    suspend fun submitPlaybackLogs(): Result<Int> = submitMutex.withLock {
        // Without a key nothing is claimed, and the queue stays on disk.
        val key = currentScreenKey() ?: return Result.failure(IOException("Ecranul nu are cheie"))
        val logs: List<PlaybackLog> = synchronized(logsLock) {
            // A claim left by an interrupted earlier submission is merged back first, so the
            // rename below never overwrites it.
            restoreClaimedLogs()
            // No queue file, or a failed rename, reports zero sent. After the rename, new
            // savePlaybackLog calls start a fresh logsFile.
            if (!logsFile.exists() || !logsFile.renameTo(claimedLogsFile)) return Result.success(0)
            gson.fromJson(claimedLogsFile.readText(), PlaybackLogListType().type)
        }
        return try {
            // The claim is deleted only after a 2xx reply; the count returned is the size of this
            // batch.
            apiService.submitPlaybackLogs(key, logs).orThrow("playback-logs")
            claimedLogsFile.delete()
            Result.success(logs.size)
        } catch (ce: CancellationException) {
            // On cancellation or failure the batch goes back in front of anything queued
            // meanwhile, so event order is kept.
            synchronized(logsLock) { restoreClaimedLogs() }
            throw ce
        } catch (e: Exception) {
            synchronized(logsLock) { restoreClaimedLogs() }
            Result.failure(e)
        }
    }

    // One submission at a time: a second one would put the batch still being sent back in the queue.
    private val submitMutex = Mutex()

    /** Pune log-urile revendicate înaintea celor noi, în fișierul de așteptare. Sub [logsLock]. */
    private fun restoreClaimedLogs() {
        // Example: claimed [a, b] plus queued [c] become queued [a, b, c], and the claim file is
        // removed.
        if (!claimedLogsFile.exists()) return
        val logs: MutableList<PlaybackLog> =
            gson.fromJson(claimedLogsFile.readText(), MutablePlaybackLogListType().type)
        if (logsFile.exists()) {
            logs.addAll(gson.fromJson<MutableList<PlaybackLog>>(logsFile.readText(), MutablePlaybackLogListType().type))
        }
        logsFile.writeText(gson.toJson(logs))
        claimedLogsFile.delete()
    }

    /**
     * Șterge din cache fișierele ieșite din playlist și descarcă ce lipsește, cu progres în
     * [_downloadProgress]. Întoarce câte fișiere nu s-au descărcat; cele tranzitorii în [transientFailures].
     */
    private suspend fun handleMediaFileSync(playlist: ClientPlaylistResponse, transientFailures: Ref.IntRef): Int {
        // Cleared so that progress from an earlier sync no longer shows.
        _downloadProgress.value = null
        mediaDir.mkdirs()
        // Keyed by cache file name; items producing the same name collapse into one entry, and the
        // last of them is kept.
        val byName = mediaItems(playlist).associateBy { fileNameFor(it) }
        // planMediaCache compares the names present in mediaDir with the names the playlist needs;
        // a null listing counts as an empty folder.
        val plan = planMediaCache(mediaDir.list()?.toSet() ?: emptySet(), byName.keys)
        plan.toDelete.forEach { File(mediaDir, it).delete() }
        // Names that the plan lists for download but that map to no item are dropped.
        val toDownload = plan.toDownload.mapNotNull { byName[it] }
        val totalFiles = toDownload.size
        // With nothing to download, progress stays null and no failures are reported.
        if (totalFiles == 0) return 0

        val playlistName = playlist.name.orEmpty()
        val downloadedCount = Ref.IntRef()
        val maxPercent = MaxDownloadPercent(transientFailures)
        var failed = 0
        // The first value shows 0 of totalFiles before any byte arrives.
        _downloadProgress.value = DownloadProgress(0, 0, totalFiles, playlistName)
        for (item in toDownload) {
            // A new publisher for each file, but all of them share downloadedCount and maxPercent,
            // so the percentage keeps rising across files.
            val onProgress = DownloadProgressPublisher(
                downloadedCount, totalFiles, this, maxPercent, playlistName
            )
            when (downloadMediaFile(item, File(mediaDir, fileNameFor(item)), onProgress)) {
                DownloadOutcome.SUCCESS -> {}
                DownloadOutcome.SKIPPED_PERMANENT -> failed++
                DownloadOutcome.FAILED_TRANSIENT -> {
                    failed++
                    transientFailures.element++
                }
            }
            // Every finished file counts, so a failed one does not pull the percentage back.
            downloadedCount.element++
            onProgress(0f)
        }
        // Permanent and transient failures are counted together; the transient part is in
        // transientFailures.
        return failed
    }

    /**
     * downloadWithRetry wraps the whole attempt. downloadResumable gets the target file, a request
     * function that takes the Range value for downloadMedia, the progress callback and a
     * DownloadStatusLogger.
     */
    internal suspend fun downloadFileWithProgress(
        item: ClientPlaylistItem,
        file: File,
        onProgress: (Float) -> Unit
    ): DownloadOutcome {
        // A missing key becomes an empty header value here instead of a failure.
        val key = currentScreenKey().orEmpty()
        return downloadWithRetry {
            downloadResumable(
                file,
                { range -> apiService.downloadMedia(item.url, key, range) },
                onProgress,
                DownloadStatusLogger()
            )
        }
    }

    /** Item-ii cu fișier de descărcat, din toate alocările (web/ se încarcă direct). */
    private fun mediaItems(playlist: ClientPlaylistResponse): List<ClientPlaylistItem> =
        ScheduleEngine.allCacheableItems(playlist).filterNot { it.type.startsWith("web/") }

    /** Numele din cache: id-ul media plus ultimul segment al URL-ului. */
    private fun fileNameFor(item: ClientPlaylistItem): String =
        (item.mediaId?.let { "${it}_" } ?: "") + item.url.substringBefore('?').substringAfterLast('/')

    /**
     * Used for endpoints with no response body: any non-2xx code becomes an IOException that names
     * the endpoint.
     */
    private fun Response<Unit>.orThrow(what: String) {
        if (!isSuccessful) throw IOException("Eroare server (${code()}) la $what")
    }

    private companion object {
        const val TAG = "PlaylistRepository"
    }
}
