/*
 * Pins down the time rules of ScheduleEngine, which picks the allocation whose playlist is shown;
 * ScheduleChecker, which says whether audio is scheduled; and CycleAnchor, which turns a server
 * clock and a shared cycle into a start point. Each allocation is built with one item whose media
 * id equals the allocation id, so an expected item or index names the winner directly.
 */
package ro.melmevio.display.data

import app.sound.ScheduleChecker
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ro.melmevio.display.network.AudioScheduleSpec
import ro.melmevio.display.network.AudioWeeklySlot
import ro.melmevio.display.network.ClientAllocation
import ro.melmevio.display.network.ClientAllocationPlaylist
import ro.melmevio.display.network.ClientPlaylistItem
import ro.melmevio.display.network.ClientPlaylistResponse
import ro.melmevio.display.network.WeeklySlot

/** ScheduleEngine, ScheduleChecker and CycleAnchor; Bucharest is UTC+3 in July, 2024-07-01 is a Monday. */
class ScheduleRulesTest {
    private val BUC = "Europe/Bucharest"
    /**
     * Each constant is the UTC instant whose Bucharest local time its name gives, so 06:00Z is
     * Monday 09:00 locally.
     */
    private val MON_0900 = "2024-07-01T06:00:00Z"
    private val MON_0930 = "2024-07-01T06:30:00Z"
    private val MON_1000 = "2024-07-01T07:00:00Z"
    private val MON_0130 = "2024-06-30T22:30:00Z" // still Sunday in UTC
    private val SUN_2359 = "2024-06-30T20:59:00Z"
    private val mon9to10 = listOf(WeeklySlot(1, "09:00", "10:00"))

    private fun item(id: Int) = ClientPlaylistItem(mediaId = id, url = "m/$id", type = "image/png", duration = 5, webRefreshInterval = null)
    private fun alloc(id: Int, role: String, slots: List<WeeklySlot>? = null, from: String? = null, to: String? = null) =
        ClientAllocation(id, role, from, to, slots, ClientAllocationPlaylist(id, items = listOf(item(id))))
    /**
     * Gives the index in the argument list, not the allocation id.
     */
    private fun active(at: String, vararg a: ClientAllocation, tz: String = BUC) =
        ScheduleEngine.activeAllocationIndex(Instant.parse(at), tz, a.toList())

    @Test fun engine_overlappingScheduledMatches_lowestIdWins_overBackground() {
        // Both scheduled allocations match, and id 4 at index 2 beats id 9; the background never
        // beats a match.
        assertEquals(2, active(MON_0930, alloc(1, "BACKGROUND"), alloc(9, "SCHEDULED", mon9to10), alloc(4, "SCHEDULED", mon9to10)))
    }

    @Test fun engine_noScheduledMatch_firstBackground_elseNull() {
        val tue = listOf(WeeklySlot(2, "09:00", "10:00"))
        // A scheduled allocation with no slots never matches, so the first background, index 2,
        // wins.
        assertEquals(2, active(MON_0930, alloc(3, "SCHEDULED", tue), alloc(2, "SCHEDULED"), alloc(5, "BACKGROUND"), alloc(6, "BACKGROUND")))
        assertNull(active(MON_0930, alloc(3, "SCHEDULED", tue)))
    }

    @Test fun engine_slotsUseLocalDayAndTime_startInclusive_endExclusive_2400() {
        fun on(at: String, slot: WeeklySlot) = active(at, alloc(1, "SCHEDULED", listOf(slot)), alloc(2, "BACKGROUND")) == 0
        assertTrue(on(MON_0900, WeeklySlot(1, "09:00", "10:00")))
        assertFalse(on(MON_1000, WeeklySlot(1, "09:00", "10:00")))
        assertTrue(on(MON_0130, WeeklySlot(1, "01:00", "02:00")))
        assertTrue(on(SUN_2359, WeeklySlot(7, "23:00", "24:00")))
        // 06:30 UTC lies outside the slot, so an unknown zone is not simply read as UTC.
        assertEquals(0, active(MON_0930, alloc(1, "SCHEDULED", mon9to10), tz = "Nowhere/Zone"))
    }

    @Test fun engine_validityWindow_inclusiveLocalDates() {
        fun valid(from: String?, to: String?) =
            active(MON_0130, alloc(1, "SCHEDULED", listOf(WeeklySlot(1, "01:00", "02:00")), from, to)) == 0
        // MON_0130 falls on 2024-07-01 locally but on 2024-06-30 in UTC, so the dates are local
        // and both ends are inclusive.
        assertTrue(valid("2024-07-01", "2024-07-01"))
        assertFalse(valid(null, "2024-06-30"))
        assertFalse(valid("2024-07-02", null))
    }

    @Test fun engine_effectiveItems_plainItems_activeAllocation_orEmpty() {
        val plain = ClientPlaylistResponse(items = listOf(item(7)))
        assertEquals(listOf(item(7)), ScheduleEngine.effectiveItems(plain, Instant.parse(MON_1000)))
        val sched = plain.copy(allocations = listOf(alloc(3, "SCHEDULED", mon9to10)))
        assertEquals(listOf(item(3)), ScheduleEngine.effectiveItems(sched, Instant.parse(MON_0930)))
        // Once allocations are present, having none active gives an empty list, not the plain item
        // 7.
        assertEquals(emptyList<ClientPlaylistItem>(), ScheduleEngine.effectiveItems(sched, Instant.parse(MON_1000)))
    }

    private fun sc(at: String, spec: AudioScheduleSpec?, tz: String = BUC) = ScheduleChecker.isScheduledNow(Instant.parse(at), tz, spec)

    @Test fun checker_noSpecOrNoWeekly_isScheduled() {
        assertTrue(sc(MON_1000, null))
        assertTrue(sc(MON_1000, AudioScheduleSpec(weekly = emptyList())))
    }

    @Test fun checker_validityWindow_inclusiveLocalDates() {
        assertTrue(sc(MON_0130, AudioScheduleSpec(validFrom = "2024-07-01", validTo = "2024-07-01")))
        assertFalse(sc(MON_0130, AudioScheduleSpec(validTo = "2024-06-30")))
        assertFalse(sc(MON_0130, AudioScheduleSpec(validFrom = "2024-07-02")))
    }

    @Test fun checker_weeklySlots_localDay_endExclusive_2400_badZone() {
        fun w(at: String, slot: AudioWeeklySlot, tz: String = BUC) = sc(at, AudioScheduleSpec(weekly = listOf(slot)), tz)
        // A bare hour such as 9 is read as 09:00.
        assertTrue(w(MON_0900, AudioWeeklySlot(1, "9", "10:00")))
        assertFalse(w(MON_1000, AudioWeeklySlot(1, "09:00", "10:00")))
        assertTrue(w(MON_0130, AudioWeeklySlot(1, "01:00", "02:00")))
        assertTrue(w(SUN_2359, AudioWeeklySlot(7, "23:00", "24:00")))
        assertTrue(w(MON_0930, AudioWeeklySlot(1, "09:00", "10:00"), "Nowhere/Zone"))
    }

    @Test fun anchor_clockOffset_offsetOrUtc_elseNull() {
        val now = Instant.parse("2024-01-01T00:00:00Z").toEpochMilli()
        // The offset is the parsed time minus now: 02:00:10+02:00 is 00:00:10 UTC, so +10 000 ms.
        // Text with no offset is read as UTC, so 23:59:55 gives -5 000.
        assertEquals(10_000L, CycleAnchor.clockOffsetMs("2024-01-01T02:00:10+02:00", now))
        assertEquals(-5_000L, CycleAnchor.clockOffsetMs("2023-12-31T23:59:55", now))
        assertNull(CycleAnchor.clockOffsetMs(" ", now))
        assertNull(CycleAnchor.clockOffsetMs("yesterday", now))
    }

    @Test fun anchor_startIndex_lastReachedOffset_inWrappedPosition() {
        val c = PlaybackCycle(1000, 60.0)
        val offs = listOf(0.0, 10.0, 25.0)
        // With the cycle read as starting at 1000 and lasting 60, time 1132 sits 12 into a turn,
        // so offset 10 (index 1) is the last one reached. Time 990 wraps to 50, past 25, which
        // gives index 2.
        assertEquals(1, CycleAnchor.startIndex(offs, c, 1000 + 120 + 12.0))
        assertEquals(2, CycleAnchor.startIndex(offs, c, 990.0))
        // At position 2 no offset has been reached, so the last item, still running from the
        // previous turn, is the start.
        assertEquals(1, CycleAnchor.startIndex(listOf(5.0, 20.0), c, 1002.0))
    }

    @Test fun anchor_startIndex_invalidCycleOrMissingOffset_startsAtZero() {
        val offs = listOf(0.0, 10.0, 25.0)
        assertEquals(0, CycleAnchor.startIndex(offs, null, 1040.0))
        assertEquals(0, CycleAnchor.startIndex(offs, PlaybackCycle(1000, 0.0), 1040.0))
        assertEquals(0, CycleAnchor.startIndex(offs, PlaybackCycle(1000, Double.NaN), 1040.0))
        // A null offset anywhere in the list also falls back to index 0.
        assertEquals(0, CycleAnchor.startIndex(listOf(0.0, null, 25.0), PlaybackCycle(1000, 60.0), 1040.0))
    }
}
