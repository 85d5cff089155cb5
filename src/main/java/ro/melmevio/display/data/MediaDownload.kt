package ro.melmevio.display.data

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import okhttp3.ResponseBody
import retrofit2.Response

/** Sufixul fișierelor parțiale de descărcare. */
const val PARTIAL_SUFFIX = ".part"

private val CONTENT_RANGE = Regex("""bytes (\d+)-(\d+)/(\d+|\*)""")

/**
 * Descarcă un fișier „rezumabil": cu fișier `.part` existent, cere un HTTP Range
 * (`Range: bytes=<offsetBytes>-`). Un răspuns **206** cu `Content-Range` care începe exact
 * la offset → append. Răspuns **200** (serverul ignoră Range-ul) → `.part` suprascris de la 0;
 * **416** (Range nesatisfăcibil — partial mai mare decât remote-ul) → `.part` ștears și
 * descărcare de la 0, fără să fie tratat drept eroare. Erorile server 4xx →
 * [DownloadOutcome.SKIPPED_PERMANENT]; orice eroare de rețea păstrează `.part` pentru reluare
 * la apelul următor. Reușita redenumește `.part` ca fișierul final; rename eșuat șterge `.part`.
 *
 * [fetch] primește header-ul Range (sau null) și emite cererea.
 * [onProgress] primește fracțiunea totală [0,1] (offset inițial + octeții noi).
 */
suspend fun downloadResumable(
    file: File,
    fetch: suspend (rangeHeader: String?) -> Response<ResponseBody>,
    onProgress: (fraction: Float) -> Unit = {},
    onStatus: (String) -> Unit = {},
): DownloadOutcome {
    val part = File(file.parentFile, file.name + PARTIAL_SUFFIX)
    return try {
        var offset = if (part.exists()) part.length() else 0L
        var response = fetch(if (offset > 0L) "bytes=$offset-" else null)
        // A 416 with no offset is not retried here; it falls through to the 4xx branch and is
        // skipped.
        if (response.code() == 416 && offset > 0L) {
            // Partial-ul e mai mare decât remote-ul — reia de la 0.
            onStatus("416 pentru ${file.name} de la byte $offset — reîncep de la 0")
            // Closing the error body releases the connection before the second request.
            response.errorBody()?.close()
            part.delete()
            offset = 0L
            response = fetch(null)
        }

        val body = response.body()
        if (!response.isSuccessful || body == null) {
            response.errorBody()?.close()
            val code = response.code()
            // A 4xx is treated as permanent and drops the partial; 5xx keeps it for resumption.
            if (code in 400..499) {
                part.delete()
                onStatus("Media inexistent pe server ($code) pentru ${file.name} — se sare peste")
                return DownloadOutcome.SKIPPED_PERMANENT
            }
            onStatus("Eroare server ($code) la descărcarea ${file.name}")
            return DownloadOutcome.FAILED_TRANSIENT
        }

        // Un 200 începe descărcarea de la 0 (serverul a ignorat Range) → trunchiază partial-ul;
        // un 206 cu Content-Range care ÎNCEPE la offset → append; altceva e neașteptat —
        // partial-ul se șterge și tentativa eșuează tranzitoriu.
        val append: Boolean
        val base: Long
        val total: Long
        if (response.code() == 206) {
            val contentRange = response.headers()["Content-Range"]
            val match = contentRange?.let { CONTENT_RANGE.find(it) }
            val start = match?.groupValues?.get(1)?.toLongOrNull()
            // Appending is only correct when the server resumes exactly at the partial's length;
            // any other start would misplace bytes.
            if (start == null || start != offset) {
                onStatus("Content-Range neașteptat pentru ${file.name}: $contentRange")
                body.close()
                part.delete()
                return DownloadOutcome.FAILED_TRANSIENT
            }
            append = true
            base = offset
            // Content-Range with "*" falls back to offset plus remaining length, e.g. 4000 + 6000
            // = 10000; -1 disables progress and the size check.
            total = match?.groupValues?.get(3)?.toLongOrNull()
                ?: run {
                    val remainder = body.contentLength()
                    if (remainder > 0) offset + remainder else -1L
                }
        } else {
            append = false
            base = 0L
            total = body.contentLength()
        }

        var written = base
        body.byteStream().use { input ->
            FileOutputStream(part, append).use { output ->
                val buffer = ByteArray(8 * 1024)
                // Starts at -1 so the first chunk always reports.
                var lastReported = -1
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    written += read
                    if (total > 0) {
                        val fraction = (written.toFloat() / total).coerceIn(0f, 1f)
                        val percent = (fraction * 100).toInt()
                        // Reports at most once per whole percent, about 100 callbacks regardless
                        // of file size.
                        if (percent != lastReported) {
                            lastReported = percent
                            onProgress(fraction)
                        }
                    }
                }
                // Flushed to disk before the size check and rename, so the final file is never a
                // renamed, unsynced partial.
                output.fd.sync()
            }
        }

        // Dimensiunea reală a `.part` trebuie să fie exact cea declarată ÎNAINTE de rename,
        // altfel o descărcare incompletă ar deveni fișierul final.
        if (total > 0 && part.length() != total) {
            onStatus("Dimensiune greșită pentru ${file.name}: ${part.length()}/$total bytes")
            part.delete()
            return DownloadOutcome.FAILED_TRANSIENT
        }

        // renameTo may fail onto an existing target on some platforms, so the old file is removed
        // first.
        if (file.exists()) file.delete()
        if (!part.renameTo(file)) {
            onStatus("Rename eșuat pentru ${part.name}")
            part.delete()
            return DownloadOutcome.FAILED_TRANSIENT
        }
        onProgress(1f)
        DownloadOutcome.SUCCESS
    } catch (ce: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being caught below and turned
        // into FAILED_TRANSIENT.
        throw ce
    } catch (e: Exception) {
        // Conexiune picată în mijlocul transferului — `.part` rămâne pentru reluare.
        onStatus("Descărcare întreruptă pentru ${file.name} la ${part.length()} bytes: ${e.message}")
        DownloadOutcome.FAILED_TRANSIENT
    }
}

/** Pauze între reîncercări (ms) ale aceleiași descărcări care eșuează tranzitoriu. */
val DOWNLOAD_RETRY_DELAYS_MS = listOf(5_000L, 15_000L, 30_000L)

/**
 * Execută [attempt]; pe eșec TRANZITORIU reîncearcă după fiecare pauză din [delays].
 * Reușita și eșecul PERMANENT (media lipsă pe server) nu se reîncearcă. [sleep] realizează
 * pauza dintre tentative.
 */
suspend fun downloadWithRetry(
    delays: List<Long> = DOWNLOAD_RETRY_DELAYS_MS,
    sleep: suspend (Long) -> Unit = { delay(it) },
    attempt: suspend () -> DownloadOutcome,
): DownloadOutcome {
    var outcome = attempt()
    for (delayMs in delays) {
        // At most delays.size + 1 attempts; the defaults give 4 attempts and 50 s of waits.
        if (outcome != DownloadOutcome.FAILED_TRANSIENT) break
        sleep(delayMs)
        outcome = attempt()
    }
    return outcome
}

/**
 * Decide ce se șterge din cache și ce mai trebuie descărcat:
 *  - compararea se face pe NUME DE FIȘIER;
 *  - un fișier `.part` rămas de la o descărcare întreruptă E reluabil: se șterge DOAR dacă
 *    numele final nu mai e în manifest; altfel rămâne în cache ca descărcarea să poată
 *    continua fără re-descărcare de la 0.
 */
fun planMediaCache(localNames: Set<String>, remoteKeys: Set<String>): MediaCachePlan {
    val partials = localNames.filter { it.endsWith(PARTIAL_SUFFIX) }
    // Partials are excluded so a `.part` never counts as cached media.
    val committed = localNames - partials.toSet()
    // Un `.part` NU se șterge dacă e partial-ul unei medii încă din manifest;
    // se șterge numai partial-ul a cărui medie a ieșit din rotație.
    val orphanPartials = partials.filter { it.removeSuffix(PARTIAL_SUFFIX) !in remoteKeys }
    val cacheCleanup = (committed - remoteKeys) + orphanPartials
    val cachedNames = committed.toSet()
    // Media present only as `.part` still needs download, which resumes from the partial.
    val downloadNeeded = remoteKeys.filterNot { it in cachedNames }.toSet()
    return MediaCachePlan(cacheCleanup, downloadNeeded)
}
