/*
 * Runs a display screen from pairing through playback. checkScreenStatus syncs on the IO
 * dispatcher and routes the outcome to one of four paths: activation polling, key regeneration,
 * partial-sync retries, or the cached playlist. applyScheduleAndPlay sets up audio, aligns to the
 * server clock, and then either hands control to a schedule loop or calls playFrom directly.
 * playFrom steps through non-video items by their durations but stops at the first video, and the
 * video player resumes it through onVideoSequenceEnded. Every item change passes through
 * markStarted, which pairs END and START logs. All background work runs in viewModelScope.
 */
package ro.melmevio.display.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.alert.EmergencyAlertHandler
import app.crash.CrashHandlerInstaller
import app.sound.AudioPlayer
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ro.melmevio.display.data.CycleAnchor
import ro.melmevio.display.data.HandlePartialSyncIsCached
import ro.melmevio.display.data.PartialSyncChoice
import ro.melmevio.display.data.PartialSyncException
import ro.melmevio.display.data.PartialSyncPolicy
import ro.melmevio.display.data.PlaybackCycle
import ro.melmevio.display.data.PlaylistRepository
import ro.melmevio.display.data.ScheduleEngine
import ro.melmevio.display.data.ScreenNotActivatedException
import ro.melmevio.display.data.ScreenNotFoundException
import ro.melmevio.display.data.applyAudioControl
import ro.melmevio.display.data.choosePartialSync
import ro.melmevio.display.data.loadCachedPlaylist
import ro.melmevio.display.data.localItemsFor
import ro.melmevio.display.data.persistPlaybackEvent
import ro.melmevio.display.data.rebootDeviceNow
import ro.melmevio.display.data.saveDeactivationState
import ro.melmevio.display.network.ClientAllocation
import ro.melmevio.display.network.ClientCycle
import ro.melmevio.display.network.ClientPlaylistItem
import ro.melmevio.display.network.ClientPlaylistResponse
import ro.melmevio.display.network.ConnectionStatus
import ro.melmevio.display.network.NetworkConnectivityMonitor
import ro.melmevio.display.network.PlaybackLog
import ro.melmevio.display.network.WebSocketClient

/**
 * ViewModel-ul player-ului: împerechere și activare, sincronizare, programare și redare,
 * comenzi remote pe WebSocket și raportarea stării audio.
 */
class PlayerViewModel(
    internal val repository: PlaylistRepository,
    private val kioskManager: CrashHandlerInstaller,
    internal val networkMonitor: NetworkConnectivityMonitor,
    val alertHandler: EmergencyAlertHandler,
    internal val audioController: AudioPlayer
) : ViewModel() {

    /**
     * Starts as Loading until the first sync or cache fallback picks a real state.
     */
    internal val _uiState = MutableStateFlow<PlayerUiState>(PlayerUiState.Loading)
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    /**
     * Reads 0 until the stored rotation preference emits; Eagerly keeps it collected for the
     * ViewModel's whole life.
     */
    val rotation: StateFlow<Int> = repository.userPrefsRepo.rotationFlow.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    internal val _connectionStatus = MutableStateFlow(ConnectionStatus())
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    /**
     * Null means nothing is on screen; startPlaybackAnchored relies on this to tell an idle player
     * from one already showing playingItems.
     */
    internal val _currentItem = MutableStateFlow<LocalMediaItem?>(null)
    val currentItem: StateFlow<LocalMediaItem?> = _currentItem.asStateFlow()

    // Crește la fiecare secvență video nouă, ca player-ul să repornească și pe același item.
    private val _playbackLoopId = MutableStateFlow(0)
    val playbackLoopId: StateFlow<Int> = _playbackLoopId.asStateFlow()

    /**
     * BUFFERED lets commands queue while no collector is active; with receiveAsFlow each command
     * reaches only one collector.
     */
    internal val _playerCommands = Channel<PlayerCommand>(Channel.BUFFERED)
    val playerCommands: Flow<PlayerCommand> = _playerCommands.receiveAsFlow()

    internal val stateMutex = Mutex()
    internal var stateManagementJob: Job? = null
    internal var scheduleMonitorJob: Job? = null
    internal var playbackJob: Job? = null
    internal var pollingJob: Job? = null
    private var partialSyncJob: Job? = null
    /**
     * Counts consecutive partial-sync retries so the delay can grow; clearPartialSyncState resets
     * it after a full sync.
     */
    private var partialSyncAttempt = 0

    internal var webSocketClient: WebSocketClient? = null
    private var webSocketKey: String? = null
    private var webSocketJob: Job? = null

    /**
     * Attached to every playback log; stays null until a playlist has been applied.
     */
    internal var currentPlaylistId: Int? = null
    /**
     * The item whose START was logged and whose END is still pending; markStarted and stopPlayback
     * close it.
     */
    internal var activeItemForLogging: LocalMediaItem? = null
    /**
     * The list being played; onVideoSequenceEnded and onVideoItemStarted read their indices
     * against it.
     */
    private var playingItems: List<LocalMediaItem> = emptyList()
    /**
     * Server minus device time in ms, refreshed on each applied playlist and used to place the
     * shared cycle.
     */
    private var clockOffsetMs = 0L

    internal var currentVisualIsVideo = false
    internal var primaryHasAudio = false

    /** Ieșirea audio raportată serverului; MainActivity pune aici clasificatorul real. */
    var audioSinkProvider: () -> String = UnknownAudioSinkProvider
    /**
     * Null until setScreenResolution runs; reportAudioStatus sends it as is.
     */
    private var screenResolution: String? = null

    /**
     * The watchers launch in viewModelScope, so they stop when the ViewModel is cleared.
     */
    init {
        // The same callback handles state and volume changes, so either one triggers an audio
        // status report.
        audioController.stateListener = ReportAudioStatusCallback(this)
        audioController.onVolumeChanged = ReportAudioStatusCallback(this)
        viewModelScope.launch { AlertWatcher(this@PlayerViewModel).invokeSuspend() }
        viewModelScope.launch { ConnectionMonitorJob(this@PlayerViewModel).invokeSuspend() }
        viewModelScope.launch { CurrentItemWatcher(this@PlayerViewModel).invokeSuspend() }
        viewModelScope.launch { SyncWatcher(this@PlayerViewModel).invokeSuspend() }
        viewModelScope.launch { startStateMachineAfterDelay(this) }
    }

    // ─── Mașina de stări ─────────────────────────────────────────────────────

    internal suspend fun startStateMachine() = runStateMachineLocked()

    internal suspend fun runStateMonitor() = runStateMachine()

    /**
     * coroutineScope waits for its children, and the progress collector only ends when cancelled.
     * Cancelling it once the sync returns is therefore what lets the scope finish.
     */
    internal suspend fun checkScreenStatus(showProgress: Boolean = true) {
        val result = coroutineScope {
            val progressJob = launch { collectDownloadProgress(showProgress) }
            withContext(Dispatchers.IO) { syncPlaylistAndMedia() }.also { progressJob.cancel() }
        }
        // Clears progress afterwards so the UI does not keep showing the last percentage.
        repository._downloadProgress.value = null
        // A full sync resets the partial-sync backoff before playing.
        result.onSuccess { playlist ->
            clearPartialSyncState()
            currentPlaylistId = playlist.id
            applyScheduleAndPlay(playlist, syncedPlaylistLocalItems(playlist))
        }.onFailure { e ->
            when (e) {
                is ScreenNotActivatedException -> {
                    stopPlayback()
                    _uiState.value = PlayerUiState.NeedsActivation(pairingCodeOrPlaceholder())
                    pollingJob?.cancel()
                    // Cancelling first keeps exactly one activation poll running.
                    pollingJob = viewModelScope.launch { pollForActivation(this) }
                }
                is ScreenNotFoundException -> {
                    Log.w("ViewModel", "Ecran șters pe server — regenerez cheia.")
                    handleDeactivation()
                }
                is PartialSyncException -> handlePartialSync(e)
                else -> {
                    Log.w("ViewModel", "Sync eșuat, încerc playlist-ul din cache: ${e.message}")
                    // Used for every other failure, such as a network error, so the screen keeps
                    // playing the last known playlist.
                    val cached = cachedPlaylistOrNull()
                    if (cached != null) {
                        currentPlaylistId = cached.id
                        applyScheduleAndPlay(cached, cachedPlaylistLocalItems(cached))
                    } else if (_uiState.value !is PlayerUiState.Success && _uiState.value !is PlayerUiState.OutOfSchedule) {
                        // Nimic de redat: ecranul de împerechere, iar polling-ul reîncearcă.
                        _uiState.value = PlayerUiState.NeedsActivation(pairingCodeOrPlaceholder())
                        pollingJob?.cancel()
                        pollingJob = viewModelScope.launch { pollForActivation(this) }
                    }
                }
            }
        }
    }

    // ─── Împerechere și dezactivare ──────────────────────────────────────────

    internal suspend fun regenerateScreenKey() {
        // The new key is a random UUID and replaces the identity the server no longer recognises.
        val newKey = UUID.randomUUID().toString()
        // Six characters drawn independently from the 36 symbols A–Z and 0–9, so repeats are
        // allowed, for example "K3P9ZA".
        val newCode = List(6) { (('A'..'Z') + ('0'..'9')).random() }.joinToString("")
        registerScreenKey(newKey, newCode)
            .onSuccess { Log.i("ViewModel", "🔑 Ecran înregistrat, cod de împerechere $newCode") }
            .onFailure { Log.e("ViewModel", "Eroare la înregistrarea ecranului", it) }
        // Se salvează și fără înregistrare: serverul răspunde 404 și cheia se regenerează.
        saveScreenKeyAndCode(newKey, newCode)
        // Restarts the state machine so it runs with the new key.
        startStateMachine()
    }

    /**
     * stopPlayback goes first, so the END log for the current item is written before the key
     * changes.
     */
    internal suspend fun handleDeactivation() {
        stopPlayback()
        saveDeactivationState()
        regenerateScreenKey()
    }

    // ─── Sync parțial ────────────────────────────────────────────────────────

    internal suspend fun handlePartialSync(e: PartialSyncException) {
        // Returns the decision, the playlist to use and the count of playable items; the cached
        // playlist is passed in as the fallback candidate.
        val (choice, playlist, playable) = choosePartialSync(loadCachedPlaylist(), e, HandlePartialSyncIsCached(this))
        Log.w("ViewModel", "⚠️ ${e.message} — $choice, $playable itemi redabili")
        // While WAITING only the audio block is applied, and the visual side is left as it is.
        if (choice == PartialSyncChoice.WAITING) {
            audioController.applyAudioBlock(playlist.audio, playlist.timezone)
        } else {
            currentPlaylistId = playlist.id
            applyScheduleAndPlay(playlist, mapPlaylistToLocalItems(playlist))
        }
        partialSyncJob?.cancel()
        // Only one retry is ever pending. The delay uses the attempt number before it is
        // incremented, so the first retry uses attempt 0.
        partialSyncJob = viewModelScope.launch {
            delay(PartialSyncPolicy.retryDelayMs(partialSyncAttempt++))
            // Cleared before the continuation runs. A new handlePartialSync inside it would
            // otherwise cancel this running coroutine through partialSyncJob.
            partialSyncJob = null
            CheckScreenStatusContinuation(this@PlayerViewModel).invokeSuspend()
        }
    }

    internal fun clearPartialSyncState() {
        partialSyncJob?.cancel()
        partialSyncJob = null
        partialSyncAttempt = 0
    }

    // ─── Programare și redare ────────────────────────────────────────────────

    internal fun buildLocalItems(playlist: ClientPlaylistResponse) = localItemsFor(playlist)

    internal fun mapPlaylistToLocalItems(playlist: ClientPlaylistResponse) = mapItems(playlist.items, playlist.cycle)

    internal fun mapAllocationToLocalItems(allocation: ClientAllocation) =
        mapItems(allocation.playlist.items, allocation.playlist.cycle)

    // Rămân doar itemii redabili acum: web, sau media cu fișier local. slot (poziția în playlist)
    // deosebește două apariții ale aceluiași media.
    private fun mapItems(items: List<ClientPlaylistItem>, cycle: ClientCycle?): List<LocalMediaItem> =
        items.mapIndexed { index, item ->
            LocalMediaItem(
                file = repository.getLocalFileFor(item),
                type = item.type,
                duration = item.duration,
                url = item.url,
                mediaId = item.mediaId,
                webRefreshInterval = item.webRefreshInterval,
                isWebContent = item.type.startsWith("web"),
                slot = index,
                cycleOffset = cycle?.offsets?.getOrNull(index),
                elneRex = item.elneRex,
                elneRexCss = item.elneRexCss
            )
        }.filter { it.isWebContent || it.file != null }

    internal fun applyScheduleAndPlay(playlist: ClientPlaylistResponse, items: List<LocalMediaItem>) {
        audioController.applyAudioBlock(playlist.audio, playlist.timezone)
        // Ciclul e comun tuturor ecranelor: poziția se socotește pe ceasul serverului.
        clockOffsetMs = CycleAnchor.clockOffsetMs(playlist.serverTime, System.currentTimeMillis()) ?: 0L
        // Cancelling the old monitor ensures only one schedule loop drives playback.
        scheduleMonitorJob?.cancel()
        // Instant.parse expects ISO-8601 and throws on a malformed value.
        val start = playlist.scheduleStart?.let { Instant.parse(it) }
        val end = playlist.scheduleEnd?.let { Instant.parse(it) }
        // Allocations take precedence over a legacy start/end window. With neither, playback
        // starts at once and no monitor job is kept.
        scheduleMonitorJob = when {
            ScheduleEngine.usesAllocations(playlist) ->
                viewModelScope.launch { ScheduleLoop(playlist, this@PlayerViewModel).invokeSuspend(this) }
            start != null || end != null ->
                viewModelScope.launch { LegacyScheduleLoop(start, end, this@PlayerViewModel, items, playlist).invokeSuspend(this) }
            else -> {
                _uiState.value = PlayerUiState.Success(items)
                startPlaybackAnchored(items, playlist.cycle)
                null
            }
        }
    }

    internal fun startPlaybackAnchored(items: List<LocalMediaItem>, cycle: ClientCycle?) {
        // Aceeași listă deja în redare: un resync nu o repornește.
        if (items == playingItems && _currentItem.value != null) return
        // Server-clock time in seconds. For example, a device time of 1_000_000 ms with a 2_500 ms
        // offset gives 1002.5.
        val seconds = (System.currentTimeMillis() + clockOffsetMs) / 1000.0
        playFrom(items, CycleAnchor.startIndex(items.map { it.cycleOffset }, PlaybackCycle.from(cycle), seconds))
    }

    private fun playFrom(items: List<LocalMediaItem>, start: Int) {
        playbackJob?.cancel()
        // Stored even when empty, so later callbacks see the current list.
        playingItems = items
        if (items.isEmpty()) {
            _currentItem.value = null
            return
        }
        playbackJob = viewModelScope.launch {
            var index = start
            while (isActive) {
                val item = items[index]
                val isVideo = item.type.startsWith("video/")
                if (isVideo) _playbackLoopId.value++
                _currentItem.value = item
                markStarted(item)
                // Video-urile consecutive le redă player-ul, care anunță sfârșitul secvenței.
                if (isVideo) return@launch
                // A duration of 0 advances immediately. The modulo wraps the index, so with 3
                // items index 2 continues at 0.
                delay(item.duration * 1000L)
                index = (index + 1) % items.size
            }
        }
    }

    /**
     * playingItems is kept. Because _currentItem becomes null, the next startPlaybackAnchored
     * still restarts the same list.
     */
    private fun stopPlayback() {
        scheduleMonitorJob?.cancel()
        playbackJob?.cancel()
        logEvent(activeItemForLogging, "END")
        activeItemForLogging = null
        _currentItem.value = null
    }

    fun onVideoSequenceEnded(index: Int) {
        // The index is the last video's position. With 4 items, index 3 resumes at 0; an empty
        // list is ignored.
        if (playingItems.isNotEmpty()) playFrom(playingItems, (index + 1) % playingItems.size)
    }

    fun onVideoItemStarted(index: Int) {
        // Primul video al secvenței e deja logat de playFrom.
        val item = playingItems.getOrNull(index)
        // An out-of-range index gives null; that closes the active item's log and clears it.
        if (item != activeItemForLogging) markStarted(item)
    }

    fun onPrimaryAudioTrackPresence(present: Boolean) {
        primaryHasAudio = present
        // Ducking is recomputed from the current visual type together with the new audio flag.
        audioController.updateDucking(currentVisualIsVideo, present)
    }

    // ─── Loguri de redare ────────────────────────────────────────────────────

    // Log-urile rămân pe disc și pleacă la server la fiecare item pornit.
    private fun markStarted(item: LocalMediaItem?) {
        // END before START keeps each item's log span closed before the next one opens.
        logEvent(activeItemForLogging, "END")
        activeItemForLogging = item
        logEvent(item, "START")
        viewModelScope.launch { repository.submitPlaybackLogs() }
    }

    internal fun logEvent(item: LocalMediaItem?, eventType: String) {
        if (item == null) return
        // Null items are ignored. The timestamp is ISO-8601 UTC, and the playlist id may be null.
        persistPlaybackEvent(PlaybackLog(item.mediaId, eventType, Instant.now().toString(), currentPlaylistId))
    }

    // ─── WebSocket și comenzi remote ─────────────────────────────────────────

    internal fun startWebSocket(key: String) {
        // Cu aceeași cheie socket-ul existent rămâne; se reconectează singur.
        if (webSocketClient != null && key == webSocketKey) return
        // The old client is closed before it is replaced, so only one socket stays open.
        webSocketClient?.close()
        webSocketKey = key
        webSocketClient = WebSocketClient(key, WebSocketMessageHandler(this)).also { it.connect() }
        webSocketJob?.cancel()
        // Restarts state observation for the new client.
        webSocketJob = viewModelScope.launch { observeWebSocketState(this@PlayerViewModel) }
    }

    fun triggerResync(reason: String) {
        viewModelScope.launch { runResync(this@PlayerViewModel, reason, false) }
    }

    fun rebootDevice() {
        viewModelScope.launch(Dispatchers.IO) { rebootDeviceNow() }
    }

    fun handleAudioControl(json: JSONObject) {
        viewModelScope.launch { applyAudioControl(json) }
    }

    suspend fun uploadScreenshot(bytes: ByteArray) = sendScreenshot(this, bytes)

    fun reportAudioStatus() {
        viewModelScope.launch {
            // In the map +, the added keys override any same-named keys from the snapshot.
            val status = audioController.statusSnapshot() +
                mapOf("audio_output" to audioSinkProvider(), "resolution" to screenResolution)
            // A failure is only logged; nothing retries it.
            repository.reportAudioStatus(status)
                .onFailure { Log.w("ViewModel", "Status audio netrimis: ${it.message}") }
        }
    }

    // ─── Setări ──────────────────────────────────────────────────────────────

    fun setAutoRelaunch(enabled: Boolean) {
        // The crash handler changes immediately, while the preference is persisted asynchronously.
        kioskManager.setCrashHandlerEnabled(enabled)
        viewModelScope.launch { repository.userPrefsRepo.saveAutoRelaunchOnCrash(enabled) }
    }

    fun setAutoStart(enabled: Boolean) {
        viewModelScope.launch { repository.userPrefsRepo.saveAutoStartOnBoot(enabled) }
    }

    fun setScreenResolution(resolution: String) {
        screenResolution = resolution
    }

    override fun onCleared() {
        // viewModelScope is cancelled by the framework, but the socket and audio player need
        // explicit release.
        webSocketClient?.close()
        audioController.release()
    }
}
