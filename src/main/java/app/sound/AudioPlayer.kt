/*
 * Drives one background-music ExoPlayer from an AudioBlock pushed by the server, deciding whether
 * to play, pause or stay silent and what the player's media list should hold. applyAudioBlock
 * copies the block's settings into fields, rebuilds the media list through loadPlaylist only when
 * the player is missing or audioVersion changed, then calls updatePlayback. updatePlayback
 * resolves the block, the manual pause and the schedule into a State and sets playWhenReady.
 * computeVolume combines master volume, per-item gain and ducking, and applyVolume and fadeTo push
 * that value into the player. A Watchdog, a PlayerListener and a CacheWarmer run against the same
 * instance and its fields, all on the shared scope that release cancels.
 */
package app.sound

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.time.Instant
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ro.melmevio.display.network.AudioBlock
import ro.melmevio.display.network.AudioItem
import ro.melmevio.display.network.RetrofitClient

/**
 * Motor audio: un singur ExoPlayer pentru playlist-ul de muzică de fundal.
 *
 * Logica (vezi [updatePlayback]):
 *  - activ, zonă nesurdinizată și în program: redă playlist-ul (în buclă sau o singură dată);
 *  - în afara programului sau la pauză manuală: pauză; dezactivat sau zonă surdinizată: oprit;
 *  - ducking: cât rulează o reclamă cu sunet, volumul coboară lin la `duckLevel` și revine lin după;
 *  - offline: playlist-ul fallback din cache, altfel ultima piesă cache-uită, altfel mut.
 */
class AudioPlayer(val context: Context) {

    /**
     * Main dispatcher, so fades and the watchdog touch the player on the main thread.
     * SupervisorJob keeps one failing child, such as a download, from cancelling the others.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    var player: ExoPlayer? = null
    var audioBlock: AudioBlock? = null
    /**
     * Stays null until the first updatePlayback, so the play-once restart check cannot fire on
     * that first call.
     */
    var wasInSchedule: Boolean? = null

    // Limitări runtime.
    var maxVolume = 100
    var timeZone = "Europe/Bucharest"

    // === Volum ===
    var defaultVolume = 70
    /**
     * Kept within 0..100 and under the cap by every setter in this class.
     */
    var volume = 70
    var muted = false
    var ducked = false
    /**
     * Multiplier applied to the already clamped volume while ducked, for example 0.3 turns 0.35
     * into 0.105.
     */
    var duckLevel = 0.3f
    /**
     * Fade length in milliseconds; fadeTo turns it into 16 ms steps.
     */
    var fadeDuration = 400
    var fadeJob: Job? = null

    var shuffle = false
    var playOnce = false
    var playlistEnabled = true
    var forcedOffline = false
    /**
     * Set by loadPlaylist and compared with the next block's audioVersion to decide whether to
     * rebuild.
     */
    var lastPlaylistRevision: String? = null
    /**
     * True while the media list comes from the local cache instead of the online playlist.
     */
    var usingOfflineFallback = false
    var paused = false

    var backoffIndex = 0
    var healAttempts = 0
    var lastFailureAt = 0L
    var lastError: String? = null
    var retryJob: Job? = null
    var restartCount = 0
    var silentTicks = 0

    /** Ultima stare calculată de [updatePlayback]. */
    var state: State? = null

    /** Cheia ecranului, trimisă ca antet `X-Screen-Key`. */
    var screenKey: String? = null

    /** Piesele din playlist-ul online, în ordinea de redare. */
    var playlistItems: List<AudioItem> = emptyList()

    /** Câștigul (dB) pentru fiecare media item din player. */
    var gains: List<Float> = emptyList()

    /**
     * Created on first access. Files are named by item id, and `.part` files are downloads still
     * in progress.
     */
    val cacheDir: File by lazy { File(context.filesDir, "audio_cache").apply { mkdirs() } }

    val listener = PlayerListener(this)

    /** Apelat după ce sunetul e reactivat. */
    var onUnmute: (() -> Unit)? = null

    /** Apelat când volumul se schimbă. */
    var onVolumeChanged: (() -> Unit)? = null

    /** Apelat când starea redării se schimbă. */
    var stateListener: (() -> Unit)? = null

    init {
        // Watchdog-ul rulează cât trăiește motorul (până la release()).
        scope.launch { Watchdog(this@AudioPlayer).run(this) }
    }

    /** Aplică blocul audio primit la sync sau la audio_updated. */
    fun applyAudioBlock(block: AudioBlock?, timeZone: String?) {
        // The block is stored before the null check, so a null block also clears the state and
        // stops playback without releasing the player.
        audioBlock = block
        if (block == null) {
            state = null
            player?.playWhenReady = false
            stateListener?.invoke()
            return
        }
        if (timeZone != null) this.timeZone = timeZone
        maxVolume = block.volumeCap
        defaultVolume = block.volume
        // Clamped twice so that a volume or cap outside 0..100 cannot escape that range; for
        // example volume 90 with cap 60 gives 60.
        volume = block.volume.coerceIn(0, 100).coerceAtMost(maxVolume.coerceIn(0, 100))
        block.ducking?.let {
            duckLevel = it.level
            fadeDuration = it.fadeMs
        }
        shuffle = block.shuffle
        playOnce = !block.repeat
        // A block with the same audioVersion but a changed shuffle or repeat only updates the
        // fields. The media list keeps its old order until the next rebuild.
        if (player == null || block.audioVersion != lastPlaylistRevision) {
            Log.i("AudioEngine", "Versiune audio " + block.audioVersion + " \u2192 reconstruiesc playlist-ul.")
            // The list is copied before the background warm-up starts, so that job holds its own
            // list.
            val fallback = ArrayList(block.offlineFallback?.items ?: emptyList())
            scope.launch(Dispatchers.IO) { CacheWarmer(fallback, this@AudioPlayer).run() }
            loadPlaylist()
        }
        updatePlayback()
        stateListener?.invoke()
    }

    /** Starea motorului audio, trimisă serverului. */
    fun statusSnapshot(): Map<String, Any?> = mapOf(
        "state" to state?.name,
        "playing" to (player?.isPlaying == true),
        "volume" to volume,
        "muted" to muted,
        "paused" to paused,
        "offline_fallback" to usingOfflineFallback,
        "current_item_id" to playlistItems.getOrNull(player?.currentMediaItemIndex ?: -1)?.id,
        "audio_version" to lastPlaylistRevision,
        "last_error" to lastError,
    )

    /** Oprește watchdog-ul, descărcările și player-ul. */
    fun release() {
        // Cancelling the scope stops the watchdog, cache warm-ups and any fade before the player
        // is released.
        scope.cancel()
        player?.removeListener(listener)
        player?.release()
        player = null
    }

    /** Descarcă o piesă în cache (prin fișier `.part`, redenumit la final). */
    suspend fun cacheAudio(item: AudioItem) {
        val target = cacheFile(item.id)
        val part = File(target.parentFile, target.name + ".part")
        val key = screenKey
        // Without a screen key no request is made. Network or I/O exceptions are not caught here
        // and reach the caller.
        if (key == null) {
            Log.w("AudioEngine", "F\u0103r\u0103 X-Screen-Key \u2014 nu pot cache-ui audio id=" + item.id + ".")
            return
        }
        val response = RetrofitClient.apiService.downloadAudioFile(key, item.url)
        val body = response.body()
        if (response.isSuccessful && body != null) {
            // The stream is written to the `.part` file first, so an interrupted download never
            // appears under the final name that loadPlaylist checks with exists().
            body.byteStream().use { input ->
                FileOutputStream(part).use { output -> input.copyTo(output) }
            }
            // The old file is deleted before the rename so the rename does not depend on replacing
            // an existing target. If the rename fails, the partial file is dropped and no cached
            // copy remains.
            if (target.exists()) {
                target.delete()
            }
            if (!part.renameTo(target)) {
                part.delete()
            } else {
                Log.i("AudioEngine", "Audio cache-uit: id=" + item.id + " (" + target.length() + " bytes)")
            }
            return
        }
        Log.w("AudioEngine", "Desc\u0103rcare audio e\u0219uat\u0103 (" + response.code() + ") pentru id=" + item.id)
    }

    fun applyVolume() {
        // Any running fade is cancelled and the volume jumps straight to the computed level, which
        // also ends a ducking fade early.
        fadeJob?.cancel()
        player?.volume = computeVolume()
    }

    fun cacheFile(id: Int): File = File(cacheDir, "audio_$id")

    /**
     * Returns the existing player if there is one. Otherwise it builds a player that only the HTTP
     * data source factory feeds, so online items carry the custom user agent.
     */
    fun ensurePlayer(): ExoPlayer {
        player?.let { return it }
        val factory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("SignagePlayer-AudioEngine")
        // Cheia ecranului se trimite ca antet la fiecare cerere.
        screenKey?.let {
            // The header is fixed when the player is built; a later change to screenKey does not
            // reach an existing player.
            factory.setDefaultRequestProperties(mapOf("X-Screen-Key" to it))
        }
        val ds = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, factory)))
            .setHandleAudioBecomingNoisy(false)
            .build()
        ds.setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
            false, // fără focus audio
        )
        ds.repeatMode = Player.REPEAT_MODE_ALL
        // The new player starts paused and silent. updatePlayback and applyVolume later set the
        // real state and level.
        ds.playWhenReady = false
        ds.volume = 0f
        ds.setWakeMode(C.WAKE_MODE_NETWORK) // muzica rulează și cu ecranul suspendat
        ds.addListener(listener)
        player = ds
        return ds
    }

    /** Schimbă volumul lin, în pași de ~16 ms. */
    fun fadeTo(target: Float, durationMs: Int) {
        // The loop keeps a reference to this player instance, so a fade already in progress keeps
        // writing to it.
        val curr = player ?: return
        fadeJob?.cancel()
        if (durationMs <= 0) {
            curr.volume = target
            return
        }
        val start = curr.volume
        // For example 400 ms gives 25 steps of 16 ms each. Anything under 16 ms still takes one
        // step, and the final step lands exactly on the target.
        val steps = (durationMs / 16L).coerceAtLeast(1L)
        fadeJob = scope.launch {
            for (step in 1..steps) {
                delay(16)
                curr.volume = start + (target - start) * step / steps
            }
        }
    }

    fun adjustVolume(delta: Int) {
        muted = false
        // Each unit of delta is 5 percent. For example, at volume 98 a delta of 1 gives 103, which
        // is clamped to 100 and then to the cap. Any change clears the mute.
        volume = (delta * 5 + volume).coerceIn(0, 100).coerceAtMost(maxVolume.coerceIn(0, 100))
        applyVolume()
        onVolumeChanged?.invoke()
    }

    // === Ducking cu reclama ===

    /** Apelat când o reclamă începe/se termină. */
    fun updateDucking(isVideo: Boolean, hasAudio: Boolean) {
        val duckingEnabled = audioBlock?.ducking?.enabled ?: false
        // Ducking applies only to a video ad that has sound, and only when the block enables it.
        // Nothing fades unless the ducked flag actually flips.
        val shouldDuck = duckingEnabled && isVideo && hasAudio
        if (shouldDuck != ducked) {
            ducked = shouldDuck
            fadeTo(computeVolume(), fadeDuration)
        }
    }

    // === Intern ===

    fun loadPlaylist() {
        val soundBlock = audioBlock ?: return
        val curr = ensurePlayer()
        // The online list is used only if the playlist is enabled and offline mode is not forced.
        // Otherwise the cached offline sources are used.
        if (playlistEnabled && !forcedOffline) {
            val sources = soundBlock.playlist?.items ?: emptyList()
            val order: List<Int> = if (shuffle) {
                // The number of passes falls as the playlist grows and stays within 2..8. For
                // example, 3 sources give 50/3 = 16, clamped to 8 passes (24 items); 10 sources
                // give 5 passes; 48 or more give 2. Play-once uses a single pass.
                val passes = if (!playOnce && sources.size >= 2) {
                    ((sources.size + 47) / sources.size).coerceIn(2, 8)
                } else {
                    1
                }
                val count = sources.size
                val random = Random(System.nanoTime())
                if (count < 2) {
                    List(count) { 0 }
                } else {
                    // Mai multe treceri amestecate, fără aceeași piesă de două ori la rând
                    // (nici între treceri, nici la reluarea buclei).
                    val result = ArrayList<Int>(count * maxOf(passes, 1))
                    repeat(maxOf(passes, 1)) {
                        val pass = MutableList(count) { it }
                        // Fisher-Yates shuffle of one pass.
                        for (i in count - 1 downTo 1) {
                            val j = random.nextInt(i + 1)
                            val tmp = pass[i]
                            pass[i] = pass[j]
                            pass[j] = tmp
                        }
                        // If the new pass would start with the track that ended the previous pass,
                        // its first entry is swapped with a random later position (1..count-1).
                        if (result.isNotEmpty() && pass[0] == result.last()) {
                            val j = random.nextInt(count - 1) + 1
                            val tmp = pass[0]
                            pass[0] = pass[j]
                            pass[j] = tmp
                        }
                        result.addAll(pass)
                    }
                    // With repeat on, the list loops, so a last item equal to the first is swapped
                    // with the one before it.
                    if (result.size >= 2 && result.last() == result.first()) {
                        val last = result.size - 1
                        val tmp = result[last]
                        result[last] = result[last - 1]
                        result[last - 1] = tmp
                    }
                    result
                }
            } else {
                sources.indices.toList()
            }
            // Media items, gains and playlistItems are built from the same order, so an index in
            // the player maps to the same position in gains and playlistItems.
            val items = order.map { sources[it] }
            playlistItems = items
            gains = items.map { it.gainDb }
            curr.repeatMode = if (playOnce) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ALL
            // Each item url is resolved against the API base URL, so relative paths become
            // absolute and absolute urls stay as they are.
            curr.setMediaItems(playlistItems.map { MediaItem.fromUri(URI(RetrofitClient.baseUrl).resolve(it.url).toString()) })
            curr.prepare()
            usingOfflineFallback = false
            Log.i(
                "AudioEngine",
                "Media online construit\u0103: " + playlistItems.size + " media items din " + sources.size +
                    " surse (kind=" + soundBlock.playlist?.kind + " shuffle=" + shuffle + " repeat=" + !playOnce + ").",
            )
        } else {
            curr.repeatMode = Player.REPEAT_MODE_ALL
            playlistItems = emptyList()
            // Only fallback items whose cached file already exists are used.
            val fallback = (soundBlock.offlineFallback?.items ?: emptyList()).filter { cacheFile(it.id).exists() }
            // This counts any finished cached file, including ones that are not in the fallback
            // list.
            val hasCachedFile = cacheDir.listFiles()?.any { it.isFile && !it.name.endsWith(".part") } == true
            val mode = when {
                fallback.isNotEmpty() -> OfflineMode.FALLBACK_PLAYLIST
                hasCachedFile -> OfflineMode.LAST_CACHED
                else -> OfflineMode.MUTE
            }
            when (mode) {
                OfflineMode.FALLBACK_PLAYLIST -> {
                    gains = fallback.map { it.gainDb }
                    curr.setMediaItems(fallback.map { MediaItem.fromUri(Uri.fromFile(cacheFile(it.id))) })
                    curr.prepare()
                    Log.i("AudioEngine", "Offline: redau playlist-ul fallback (" + fallback.size + " piese cache-uite).")
                }

                OfflineMode.LAST_CACHED -> {
                    // Cel mai recent fișier terminat din cache (fără descărcările `.part` neterminate).
                    val last = cacheDir.listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }?.maxByOrNull { it.lastModified() }
                    if (last != null) {
                        // The item behind the file is unknown here, so its gain is 0 dB, which
                        // means a factor of 1.
                        gains = listOf(0f)
                        curr.setMediaItems(listOf(MediaItem.fromUri(Uri.fromFile(last))))
                        curr.prepare()
                        Log.i("AudioEngine", "Offline: redau ultima pies\u0103 cache-uit\u0103 (" + last.name + ").")
                    } else {
                        gains = emptyList()
                        curr.clearMediaItems()
                    }
                }

                OfflineMode.MUTE -> {
                    gains = emptyList()
                    curr.clearMediaItems()
                    Log.i("AudioEngine", "Offline: nimic \u00een cache \u2192 mut.")
                }
            }
            // Set in all three offline modes, including an empty player, which keeps
            // updatePlayback from reloading the list on every call.
            usingOfflineFallback = true
        }
        lastPlaylistRevision = soundBlock.audioVersion
        applyVolume()
    }

    fun updatePlayback() {
        val soundBlock = audioBlock ?: return
        val inSchedule = ScheduleChecker.isScheduledNow(Instant.now(), timeZone, soundBlock.schedule)

        // Checks run in priority order: a disabled block or muted zone gives MUTED before a manual
        // pause or time outside the schedule gives PAUSED.
        val state = when {
            !soundBlock.enabled -> State.MUTED
            soundBlock.zoneMuted -> State.MUTED
            paused -> State.PAUSED
            !inSchedule -> State.PAUSED
            else -> State.PLAY
        }
        this.state = state

        val player = ensurePlayer()
        when (state) {
            State.PLAY -> {
                // An empty player is refilled from the online list. An offline player that is
                // empty stays empty.
                if (player.mediaItemCount == 0 && !usingOfflineFallback) loadPlaylist()
                // Fereastra de program s-a redeschis după un playlist play-once terminat: reia de la capăt.
                if (playOnce && player.playbackState == Player.STATE_ENDED &&
                    wasInSchedule == false && inSchedule) {
                    Log.i("AudioEngine", "Program redeschis \u2192 reiau playlist-ul play-once de la \u00eenceput.")
                    if (shuffle && !usingOfflineFallback) {
                        loadPlaylist()
                    } else {
                        player.seekToDefaultPosition(0)
                        player.prepare()
                    }
                }
                player.playWhenReady = true
                applyVolume()
            }

            State.PAUSED, State.MUTED -> {
                player.playWhenReady = false
            }
        }
        wasInSchedule = inSchedule
    }

    /** Volum master (limitat la maxim) × câștig per piesă × duck. */
    fun computeVolume(): Float {
        if (muted) return 0f
        // For example, volume 70 with cap 100 gives a base of 0.7.
        val master = volume.coerceIn(0, 100).coerceAtMost(maxVolume).coerceIn(0, 100)
        val base = master / 100f
        val idx = player?.currentMediaItemIndex ?: 0
        // Gains are indexed by the player's current item. A missing entry counts as 0 dB.
        val gainDb = gains.getOrElse(idx) { 0f }
        // Converts decibels to a linear factor. For example, -6 dB gives about 0.501, so 0.7
        // becomes about 0.351, and then 0.105 when ducked at 0.3. The result is clamped to 0..1 so
        // a positive gain cannot exceed full volume.
        val lin = base * 10.0.pow(gainDb / 20.0).toFloat()
        val clamped = lin.coerceIn(0f, 1f)
        return if (ducked) (clamped * duckLevel).coerceIn(0f, 1f) else clamped
    }

    fun unmute() {
        if (!muted) return
        muted = false
        // Unmuting restores the block's default volume, within the cap, and fades to it instead of
        // jumping.
        volume = defaultVolume.coerceIn(0, 100).coerceAtMost(maxVolume.coerceIn(0, 100))
        fadeTo(computeVolume(), fadeDuration)
        onVolumeChanged?.invoke()
        onUnmute?.invoke()
    }
}

/** Starea dorită a redării, în ordinea de prioritate din [AudioPlayer.updatePlayback]. */
enum class State { MUTED, PAUSED, PLAY }

/** Ce redă motorul când e offline. */
enum class OfflineMode { FALLBACK_PLAYLIST, LAST_CACHED, MUTE }
