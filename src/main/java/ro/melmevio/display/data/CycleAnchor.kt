package ro.melmevio.display.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Logica „ancorei" pentru sincronizarea diaporamei: poziția în ciclul de redare,
 * relativ la momentul ancoră, și intrarea de la care se pornește.
 */
internal object CycleAnchor {

    /**
     * Parsează timpul ancoră (ISO 8601). Preferă offset explicit; lipsa oricărui
     * offset = UTC. Blank/invalid → null.
     */
    private fun parseInstant(text: String?): Instant? {
        if (text.isNullOrBlank()) return null
        return try {
            // The offset form is tried first, so a text with an offset or zone never falls back to
            // LocalDateTime. A bare local time is read as UTC.
            when (val t = DateTimeFormatter.ISO_DATE_TIME.parseBest(
                text,
                OffsetDateTime::from,
                LocalDateTime::from,
            )) {
                is OffsetDateTime -> t.toInstant()
                is LocalDateTime -> t.toInstant(ZoneOffset.UTC)
                else -> null
            }
        } catch (_: Exception) {
            // Any parse failure gives null, the same as no anchor.
            null
        }
    }

    /** Diferența ancoră − nowMs (ms); null când nu e ancoră parsabilă. */
    fun clockOffsetMs(text: String?, nowMs: Long): Long? =
        parseInstant(text)?.toEpochMilli()?.minus(nowMs)

    /**
     * Poziția (în secunde) în ciclu, relativ la ancoră, adusă în intervalul [0, periodSeconds).
     */
    fun positionInCycle(cycle: PlaybackCycle, seconds: Double): Double =
        ((seconds - cycle.anchorEpoch) % cycle.periodSeconds).let {
            // Kotlin's % keeps the sign of the dividend. With period 60 and 10 s before the
            // anchor, -10 % 60 = -10, which is shifted to 50.
            if (it < 0) it + cycle.periodSeconds else it
        }

    /**
     * Index-ul intrării de la care se pornește la secunda [seconds]: ultima dintr-un șir de
     * offset-uri ≤ poziția în ciclu, parcurse de la început; dacă primul offset e deja mai mare,
     * ultimul index. Fără ciclu valid sau cu vreun offset lipsă → 0.
     */
    fun startIndex(offsets: List<Double?>, cycle: PlaybackCycle?, seconds: Double): Int {
        // The negated test also rejects a NaN period, which would make every position NaN.
        if (cycle == null || offsets.isEmpty() || !(cycle.periodSeconds > 0.0)) return 0
        // Toate offset-urile trebuie să fie prezente; altfel se pornește de la început.
        if (offsets.any { it == null }) return 0

        val posInCycle = positionInCycle(cycle, seconds)
        var lastReached = -1
        for (i in offsets.indices) {
            // Offsets are read as ascending. With [0, 10, 25] and position 12 the loop stops at 25
            // and gives index 1.
            if (!(offsets[i]!! <= posInCycle)) break
            lastReached = i
        }
        // A position before the first offset falls in the previous cycle's tail, so the last entry
        // is used.
        return if (lastReached >= 0) lastReached else offsets.lastIndex
    }
}
