/*
 * Decides which playlist items a screen plays now and which media it should pre-cache. A sync
 * response without allocations answers both with its flat item list. Otherwise effectiveItems asks
 * activeAllocationIndex for the current allocation, checking validity dates and weekly slots in
 * the response's time zone. allCacheableItems merges every allocation's items instead.
 */
package ro.melmevio.display.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import ro.melmevio.display.network.ClientAllocation
import ro.melmevio.display.network.ClientPlaylistItem
import ro.melmevio.display.network.ClientPlaylistResponse
import ro.melmevio.display.network.WeeklySlot

internal object ScheduleEngine {

    /**
     * Returnează indexul `allocations[i]` cu `role == "SCHEDULED"` care:
     *  - este în validityWindow (dacă setat),
     *  - are un slot din weeklySchedule care match-uiește `(nowLocalDay, nowLocalMinutes)`.
     *
     * Conflict tie-breaker: `id` minim. Dacă niciuna nu match-uiește, prima alocare `BACKGROUND`.
     */
    fun activeAllocationIndex(
        nowUtc: Instant,
        tzName: String,
        allocations: List<ClientAllocation>
    ): Int? {
        // An unknown or malformed zone name falls back to Europe/Bucharest rather than failing the
        // lookup.
        val zone = try { ZoneId.of(tzName) } catch (e: Exception) { ZoneId.of("Europe/Bucharest") }
        val localNow = nowUtc.atZone(zone)
        val isoDay = localNow.dayOfWeek.value // 1 = Monday..7 = Sunday
        // Minutes since local midnight, seconds dropped: 14:35 gives 875.
        val nowMinutes = localNow.hour * 60 + localNow.minute
        val today = localNow.toLocalDate()

        // withIndex keeps positions from the original list, so the returned index still addresses
        // allocations after filtering.
        return allocations
            .withIndex()
            .filter { (_, a) ->
                if (a.role != "SCHEDULED") return@filter false
                if (!withinWindow(a, today)) return@filter false
                matchesSlot(a.weeklySchedule, isoDay, nowMinutes)
            }
            .minByOrNull { it.value.id }
            ?.index
            ?: allocations.indexOfFirst { it.role == "BACKGROUND" }.takeIf { it >= 0 }
    }

    /** Returnează itemii playlist-ului efectiv curent (background fallback dacă niciun scheduled match-uiește). */
    fun effectiveItems(sync: ClientPlaylistResponse, nowUtc: Instant): List<ClientPlaylistItem> {
        if (!usesAllocations(sync)) return sync.items
        // Non-null here because usesAllocations just confirmed a non-empty list.
        val allocations = sync.allocations!!
        val idx = activeAllocationIndex(nowUtc, sync.timezone ?: "Europe/Bucharest", allocations)
        // No active allocation yields an empty list, not the flat items.
        return idx?.let { allocations[it].playlist.items } ?: emptyList()
    }

    /** Toate fișierele posibil descărcabile pentru pre-cache (union deduplicat după mediaId). */
    fun allCacheableItems(sync: ClientPlaylistResponse): List<ClientPlaylistItem> {
        if (!usesAllocations(sync)) return sync.items
        // Equal mediaIds, null included, are kept once; the first allocation's copy wins and
        // allocation order is preserved.
        val seen = HashSet<Any?>()
        val out = ArrayList<ClientPlaylistItem>()
        for (a in sync.allocations!!) {
            for (item in a.playlist.items) {
                if (seen.add(item.mediaId)) out += item
            }
        }
        return out
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    fun usesAllocations(sync: ClientPlaylistResponse): Boolean =
        !sync.allocations.isNullOrEmpty()

    private fun withinWindow(a: ClientAllocation, date: java.time.LocalDate): Boolean {
        // LocalDate.parse expects ISO yyyy-MM-dd text.
        val from = a.validFrom?.let { java.time.LocalDate.parse(it) }
        val to = a.validTo?.let { java.time.LocalDate.parse(it) }
        // Both bounds are inclusive, so dates equal to validFrom or validTo pass.
        if (from != null && date.isBefore(from)) return false
        if (to != null && date.isAfter(to)) return false
        return true
    }

    private fun matchesSlot(slots: List<WeeklySlot>?, isoDay: Int, minutes: Int): Boolean {
        // A scheduled allocation without slots can never be active.
        if (slots.isNullOrEmpty()) return false
        return slots.any { slot ->
            if (slot.day != isoDay) return@any false
            val startM = slotMinutes(slot.start)
            val endM = slotMinutes(slot.end)
            // The end is exclusive, so 09:00–17:00 matches 540 through 1019. A slot whose end
            // precedes its start matches nothing.
            minutes in startM until endM
        }
    }

    /**
     * '24:00' maps to 1440 so a slot can run to the end of the day. Missing or non-numeric parts
     * count as zero, so '7' gives 420.
     */
    fun slotMinutes(hhmm: String): Int =
        if (hhmm == "24:00") 24 * 60
        else (hhmm.split(":").let {
            (it.getOrNull(0)?.toIntOrNull() ?: 0) * 60 +
                    (it.getOrNull(1)?.toIntOrNull() ?: 0)
        })
}
