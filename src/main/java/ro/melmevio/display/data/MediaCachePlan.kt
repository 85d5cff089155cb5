/*
 * Holds two duplicate-free string sets: entries to delete and entries to download.
 */
package ro.melmevio.display.data

data class MediaCachePlan(
    val toDelete: Set<String>,
    val toDownload: Set<String>
)
