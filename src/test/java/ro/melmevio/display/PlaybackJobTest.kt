/*
 * Checks playback order and timing, then checks that a video which cannot play is skipped and that
 * a content-creator page keeps its own scaling. Timing comes from sampling currentItem on each
 * await poll and recording the uptime at every change.
 */
package ro.melmevio.display

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlaybackJobTest : TvTest() {
    @Test
    fun itemsPlayInOrderForTheirDurationsWithTheStoredRotation() {
        start()
        operator("activate", pairingCode(), playlist("$IMAGE, $WEB", """"rotation": 90,"""))
        val changes = mutableListOf<Pair<Int, Long>>()
        await("image, web page, image again") {
            // Only a change of mediaId is recorded, stamped with the uptime of the poll that saw
            // it, so each gap is accurate to about one 200 ms poll step.
            vm.currentItem.value?.mediaId?.let { if (it != changes.lastOrNull()?.first) changes += it to SystemClock.uptimeMillis() }
            changes.size >= 3
        }
        assertEquals(listOf(101, 103, 101), changes.map { it.first })
        // The image lasts 10 s and the web page 15 s, with a 400 ms tolerance to cover the poll
        // granularity.
        assertEquals(10_000.0, (changes[1].second - changes[0].second).toDouble(), 400.0)
        assertEquals(15_000.0, (changes[2].second - changes[1].second).toDouble(), 400.0)
        assertEquals(90, vm.rotation.value)
    }

    @Test
    fun aVideoThatCannotPlayIsSkipped_aContentCreatorPageAfterAnotherPageKeepsItsScale() {
        start()
        // Item 104 keeps the video/mp4 type but points to page.html, so the player cannot play it.
        val broken = VIDEO.replace(""""id": 2, "media_id": 102""", """"id": 4, "media_id": 104""").replace("clip.mp4", "page.html")
        val creator = WEB.replace(""""id": 3, "media_id": 103""", """"id": 5, "media_id": 105""")
            .replace("media/page.html", "${base}content-creator/serve/12?page=1")
        operator("activate", pairingCode(), playlist("$WEB, $creator, $broken"))
        fun webViews(view: View): List<WebView> =
            if (view is WebView) listOf(view) else if (view is ViewGroup) (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) } else emptyList()
        val order = mutableListOf<Int>()
        await("the page after the broken video, then the content-creator page without overview", 60) {
            vm.currentItem.value?.mediaId?.let { if (it != order.lastOrNull()) order += it }
            val creatorView = WindowManagerGlobal.getInstance().windowViews.flatMap(::webViews)
                .firstOrNull { shadowOf(it).lastLoadedUrl?.contains("content-creator") == true }
            // windowed(2) gives adjacent pairs: 104 followed by 103 shows the broken video was
            // skipped, and 103 followed by 105 shows the creator page came right after another
            // page.
            order.windowed(2).containsAll(listOf(listOf(104, 103), listOf(103, 105))) && order.last() == 105 &&
                creatorView?.settings?.loadWithOverviewMode == false
        }
    }
}
