package ro.melmevio.display.data

import ro.melmevio.display.network.ClientCycle

/**
 * Mapează `ClientCycle` din răspunsul de sync.
 * `from` returnează `null` dacă ciclul lipseşte.
 */
internal data class PlaybackCycle(
    val anchorEpoch: Long,
    val periodSeconds: Double
) {
    companion object {
        /**
         * A null cycle gives null; both fields are copied as they are, with no range checks.
         */
        fun from(cycle: ClientCycle?): PlaybackCycle? =
            cycle?.let { PlaybackCycle(it.anchorEpoch, it.periodSeconds) }
    }
}
