/*
 * Result of one file download; handleMediaFileSync counts these to decide whether a sync is
 * partial.
 */
package ro.melmevio.display.data

/**
 * Rezultatul unei descărcări media: reușită, sărită definitiv (4xx) sau eșuată tranzitoriu.
 */
enum class DownloadOutcome {
    SUCCESS,
    SKIPPED_PERMANENT,
    FAILED_TRANSIENT
}
