/*
 * Stores the screen settings in the app's DataStore. Each setting has a key in PreferencesKeys, a
 * read Flow built from dataStore.data, and a suspend save that applies one edit. All reads derive
 * from the same data stream, so they see every later write. PlaylistRepository writes the playlist
 * cache, screen name, rotation and resize mode during sync, and SyncWorker writes the periodic
 * completion time.
 */
package ro.melmevio.display.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow

/**
 * Setările ecranului, păstrate în DataStore. Citirile și scrierile sunt piesele din acest pachet
 * (`*Flow`, `*Of`, `save*Edit`).
 */
class UserPreferencesRepository(private val context: Context) {

    /**
     * These strings are the stored identifiers; renaming one loses the value already saved under
     * it.
     */
    object PreferencesKeys {
        val AUTO_RELAUNCH_ON_CRASH = booleanPreferencesKey("auto_relaunch_on_crash")
        val AUTO_START_ON_BOOT = booleanPreferencesKey("auto_start_on_boot")
        /**
         * Holds the whole playlist as Gson JSON, written by syncLocked and read back by
         * getCachedPlaylist.
         */
        val CACHED_PLAYLIST_JSON = stringPreferencesKey("cached_playlist_json")
        val CACHED_PLAYLIST_NAME = stringPreferencesKey("cached_playlist_name")
        val CACHED_PLAYLIST_VERSION = stringPreferencesKey("cached_playlist_version")
        val CACHED_SCREEN_NAME = stringPreferencesKey("cached_screen_name")
        val PAIRING_CODE = stringPreferencesKey("pairing_code")
        val SCREEN_ROTATION = intPreferencesKey("screen_rotation")
        /**
         * Kept beside SCREEN_ROTATION; saveRotation passes both values to saveRotationEdit.
         */
        val ROTATION_TIMESTAMP = stringPreferencesKey("rotation_timestamp")
        val RESIZE_MODE = stringPreferencesKey("resize_mode")
        /**
         * Kept beside RESIZE_MODE; saveResizeMode passes both values to saveResizeModeEdit.
         */
        val RESIZE_MODE_TIMESTAMP = stringPreferencesKey("resize_mode_timestamp")
        val SCREEN_UNIQUE_KEY = stringPreferencesKey("screen_unique_key")
        /**
         * Text of an Instant from SyncWorker, read back through getWorkerSyncCompletedAtFlow.
         */
        val WORKER_SYNC_COMPLETED_AT = stringPreferencesKey("worker_sync_completed_at")
    }

    /**
     * The package's DataStore for this context; every flow and edit in this class goes through
     * this one instance.
     */
    private val dataStore = context.dataStore

    val autoRelaunchOnCrashFlow: Flow<Boolean> = AutoRelaunchOnCrashFlow(dataStore.data)
    val autoStartOnBootFlow: Flow<Boolean> = AutoStartOnBootFlow(dataStore.data)
    val pairingCodeFlow: Flow<String?> = PairingCodeFlow(dataStore.data)
    val screenNameFlow: Flow<String?> = dataStore.data.cachedScreenNameFlow
    val playlistNameFlow: Flow<String?> = dataStore.data.cachedPlaylistNameFlow
    val uniqueKeyFlow: Flow<String?> = ScreenUniqueKeyFlow(dataStore.data)
    val cachedPlaylistJsonFlow: Flow<String?> = CachedPlaylistJsonFlow(dataStore.data)
    val rotationFlow: Flow<Int> = ScreenRotationFlow(dataStore.data)

    /**
     * Builds a new Flow object on each call, unlike the properties above.
     */
    fun getResizeModeFlow(): Flow<String> = UserPreferencesRepositoryResizeModeFlow(dataStore.data)

    fun getWorkerSyncCompletedAtFlow(): Flow<String?> = dataStore.data.workerSyncCompletedAtFlow

    suspend fun saveUniqueKey(key: String) {
        dataStore.edit { it.saveUniqueKeyEdit(key) }
    }

    suspend fun savePairingCode(code: String) {
        dataStore.edit { it[PreferencesKeys.PAIRING_CODE] = code }
    }

    /** Null șterge playlist-ul din cache. */
    suspend fun savePlaylistJson(json: String?) {
        // Setting or removing the key happens inside one edit transaction.
        dataStore.edit {
            if (json != null) it[PreferencesKeys.CACHED_PLAYLIST_JSON] = json
            else it.remove(PreferencesKeys.CACHED_PLAYLIST_JSON)
        }
    }

    /**
     * Null removes the stored name, as in savePlaylistJson; syncLocked passes playlist.name, which
     * can be null.
     */
    suspend fun savePlaylistName(name: String?) {
        dataStore.edit {
            if (name != null) it[PreferencesKeys.CACHED_PLAYLIST_NAME] = name
            else it.remove(PreferencesKeys.CACHED_PLAYLIST_NAME)
        }
    }

    suspend fun savePlaylistVersion(version: String?) {
        dataStore.edit { it.savePlaylistVersionEdit(version) }
    }

    /**
     * Gets the screen name straight from the sync reply, possibly null.
     */
    suspend fun saveScreenName(name: String?) {
        dataStore.edit { it.saveScreenNameEdit(name) }
    }

    /**
     * timestamp is the server's rotation_updated_at, or an empty string when the reply has none.
     */
    suspend fun saveRotation(rotation: Int, timestamp: String) {
        dataStore.edit { it.saveRotationEdit(rotation, timestamp) }
    }

    suspend fun saveResizeMode(mode: String, timestamp: String) {
        dataStore.edit { it.saveResizeModeEdit(mode, timestamp) }
    }

    /**
     * SyncWorker calls this after each successful periodic sync.
     */
    suspend fun saveWorkerSyncCompletedAt(timestamp: String) {
        dataStore.edit { it.saveWorkerSyncCompletedAtEdit(timestamp) }
    }

    suspend fun saveAutoRelaunchOnCrash(enabled: Boolean) {
        dataStore.edit { it[PreferencesKeys.AUTO_RELAUNCH_ON_CRASH] = enabled }
    }

    suspend fun saveAutoStartOnBoot(enabled: Boolean) {
        dataStore.edit { it[PreferencesKeys.AUTO_START_ON_BOOT] = enabled }
    }
}
