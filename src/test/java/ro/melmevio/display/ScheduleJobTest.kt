/*
 * Checks both ways the out-of-schedule screen can appear. One is a legacy schedule_start a day
 * ahead, which the state reports back. The other is a weekly allocation whose only slot falls on
 * another day, which reports no start.
 */
package ro.melmevio.display

import org.junit.Before
import org.junit.Test
import ro.melmevio.display.viewmodels.PlayerUiState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

class ScheduleJobTest : TvTest() {
    @Before
    fun wakeCompose() = restartComposeDispatcher()

    /**
     * All three must hold: the state carries that start, the message is on screen, and there is no
     * current item.
     */
    private fun outOfSchedule(start: String?) = vm.uiState.value.let { it is PlayerUiState.OutOfSchedule && it.scheduleStart == start } &&
        "No content scheduled now" in screenTexts() && vm.currentItem.value == null

    @Test
    fun beforeTheLegacyWindowOrOutsideEveryWeeklySlotTheOutOfScheduleScreenShows() {
        start()
        val code = pairingCode()
        val start = Instant.now().plus(1, ChronoUnit.DAYS).toString()
        operator("activate", code, playlist(IMAGE, """"schedule_start": "$start","""))
        await("out of the legacy window") { outOfSchedule(start) }

        // Three days after today's UTC weekday, wrapping past Sunday, so the slot never covers
        // today.
        val otherDay = LocalDate.now(ZoneOffset.UTC).dayOfWeek.plus(3).value
        operator("activate", code, playlist("", """"timezone": "UTC", "allocations": [{"id": 1, "role": "SCHEDULED",
            "weekly_schedule": [{"day": $otherDay, "start": "00:00", "end": "24:00"}], "playlist": {"id": 8, "items": [$IMAGE]}}],"""))
        await("out of the weekly slots") { outOfSchedule(null) }
    }
}
