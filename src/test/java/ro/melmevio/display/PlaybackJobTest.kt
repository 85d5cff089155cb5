package ro.melmevio.display

import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackJobTest : TvTest() {
    @Test
    fun itemsPlayInOrderForTheirDurationsWithTheStoredRotation() {
        start()
        operator("activate", pairingCode(), playlist("$IMAGE, $WEB", """"rotation": 90,"""))
        val changes = mutableListOf<Pair<Int, Long>>()
        await("image, web page, image again") {
            vm.currentItem.value?.mediaId?.let { if (it != changes.lastOrNull()?.first) changes += it to SystemClock.uptimeMillis() }
            changes.size >= 3
        }
        assertEquals(listOf(101, 103, 101), changes.map { it.first })
        assertEquals(10_000.0, (changes[1].second - changes[0].second).toDouble(), 400.0)
        assertEquals(15_000.0, (changes[2].second - changes[1].second).toDouble(), 400.0)
        assertEquals(90, vm.rotation.value)
    }
}
