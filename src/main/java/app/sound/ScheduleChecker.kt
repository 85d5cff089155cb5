package app.sound

import ro.melmevio.display.network.AudioScheduleSpec
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Holds the retry delays that Watchdog indexes by backoffIndex, clamped to 0..4. Index 4 and above
 * always wait 600 s.
 */
object ScheduleChecker {
    /** Backoff pentru reîncercări: 30s, 60s, 2min, 5min, 10min (apoi rămâne 10min). */
    val backoffDelaysMs = longArrayOf(30_000L, 60_000L, 120_000L, 300_000L, 600_000L)

    /**
     * Evaluează programarea: fereastra `[validFrom, validTo]` și intervalele
     * săptămânale `[start, end)`, în fusul orar al zonei (la fus invalid se
     * folosește "Europe/Bucharest"). `end = "24:00"` înseamnă "până la
     * sfârșitul zilei".
     *
     * `spec == null` ⇒ `true`.
     */
    fun isScheduledNow(instant: Instant, tzName: String, spec: AudioScheduleSpec?): Boolean {
        if (spec == null) return true

        val zone = try {
            ZoneId.of(tzName)
        } catch (ex: Exception) {
            ZoneId.of("Europe/Bucharest")
        }
        val now = instant.atZone(zone)
        val today = now.toLocalDate()

        // Both bounds are inclusive ISO dates compared in the zone's local calendar. A malformed
        // date makes LocalDate.parse throw out of this method.
        spec.validFrom?.let { if (today.isBefore(LocalDate.parse(it))) return false }
        spec.validTo?.let { if (today.isAfter(LocalDate.parse(it))) return false }

        val windows = spec.weekly
        if (windows.isNullOrEmpty()) return true

        val day = now.dayOfWeek.value // 1 = luni … 7 = duminică
        // Seconds are dropped, so 14:37:59 gives 877 and a window ending at 14:38 still covers it.
        val nowMinutes = now.hour * 60 + now.minute
        return windows.any { w ->
            w.day == day && parseMinutes(w.start) <= nowMinutes && nowMinutes < parseMinutes(w.end)
        }
    }

    /**
     * A missing or non-numeric part counts as 0: "7" gives 420 and "08:30" gives 510.
     */
    fun parseMinutes(hhmm: String): Int {
        // "24:00" (sfârșit inclusiv al zilei) → 1440, ca intervalul să acopere și 23:00–23:59.
        if (hhmm == "24:00") return 24 * 60
        val parts = hhmm.split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val min = parts.getOrNull(1)?.toIntOrNull() ?: 0
        return h * 60 + min
    }
}
