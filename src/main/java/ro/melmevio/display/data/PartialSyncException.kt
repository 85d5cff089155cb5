package ro.melmevio.display.data

import ro.melmevio.display.network.ClientPlaylistResponse
import java.io.IOException

/**
 * Aruncat când unul sau mai multe fișiere media nu s-au putut descărca.
 * Păstrează playlist-ul primit și numărul de fișiere eșuate din total.
 */
internal class PartialSyncException(
    val playlist: ClientPlaylistResponse,
    val failedFiles: Int,
    val totalFiles: Int
) : IOException(
    "$failedFiles din $totalFiles fișier(e) media nu au putut fi descărcate — sync-ul se va reîncerca"
)
