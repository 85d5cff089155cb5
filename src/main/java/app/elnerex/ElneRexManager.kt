package app.elnerex

import android.util.Log
import blocklist.BlocklistData
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.CancellationException
import ro.melmevio.display.network.ApiService
import ro.melmevio.display.network.ElneRexBundle
import kotlinx.coroutines.sync.Mutex

/**
 * Ține în memorie pachetul de curățare web, îl citește din cache-ul de pe disc
 * și îl actualizează de pe server.
 */
object ElneRexManager {
    private const val BUNDLE_FILE = "web_cleanup_bundle.json"
    @JvmField val gson = Gson()
    @JvmField val mutex = Mutex()
    /**
     * Volatile so the lock-free version checks in updateBundle see the value written by another
     * thread.
     */
    @JvmField @Volatile var currentBundle: Loaded? = null

    /**
     * Încarcă pachetul din cache-ul local (`filesDir`) dacă nu e deja în memorie.
     * Erorile de citire sunt doar logate.
     */
    @JvmStatic
    fun loadFromCache(filesDir: File) {
        // A bundle already in memory, such as a fresh download, is never replaced by the disk
        // copy.
        if (currentBundle != null) return
        try {
            val file = File(filesDir, BUNDLE_FILE)
            if (file.exists()) applyBundle(gson.fromJson(file.readText(), ElneRexBundle::class.java))
        } catch (e: Exception) {
            Log.w("ElneRex", "Pachetul din cache nu poate fi citit", e)
        }
    }

    /** Acceptă pachetul doar dacă are script nevid, css și lista de domenii. */
    @JvmStatic
    fun applyBundle(bundle: ElneRexBundle?) {
        // An incomplete bundle is ignored and the previously loaded one stays active.
        if (bundle == null || bundle.script.isNullOrEmpty() || bundle.css == null || bundle.blockedHosts == null) return
        currentBundle = Loaded(bundle, BlocklistData(bundle.blockedHosts))
    }

    /**
     * Descarcă pachetul de pe server dacă versiunea cerută diferă de cea încărcată
     * și îl salvează pe disc. Erorile, în afară de anulare, sunt doar logate.
     */
    suspend fun updateBundle(apiService: ApiService, key: String, version: String?, filesDir: File) {
        if (version.isNullOrEmpty()) return
        if (version == currentBundle?.bundle?.version) return
        mutex.lock()
        try {
            // Rechecked under the lock, since another caller may have loaded this version while
            // this one waited.
            if (version == currentBundle?.bundle?.version) return
            try {
                val resp = apiService.getElneRexBundle(key)
                val bundle = resp.body()
                if (!resp.isSuccessful || bundle == null) {
                    Log.w("ElneRex", "Descărcare eșuată (${resp.code()}) pentru $version")
                    return
                }
                val target = File(filesDir, BUNDLE_FILE)
                // Written to a .part file and then renamed, so an interrupted write doesn't leave
                // a truncated file for loadFromCache.
                val tempFile = File(filesDir, "$BUNDLE_FILE.part")
                tempFile.writeText(gson.toJson(bundle))
                if (!tempFile.renameTo(target)) {
                    Log.w("ElneRex", "Pachetul nu a putut fi salvat pe disc")
                }
                // The bundle is applied in memory even when saving it to disk failed.
                applyBundle(bundle)
                Log.i("ElneRex", "Pachet actualizat: ${bundle.version} (${bundle.blockedHosts?.size} domenii)")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("ElneRex", "Actualizare eșuată", e)
            }
        } finally {
            mutex.unlock(null)
        }
    }
}
