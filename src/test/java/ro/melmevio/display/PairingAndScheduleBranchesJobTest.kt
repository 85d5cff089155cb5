/*
 * Covers two less common paths. With every /ws/ request answered 503, the app cannot hear of the
 * deletion over its socket, so its new pairing code must come from polling. The real dispatcher is
 * restored in finally so that later requests are served. Next, a scheduled allocation covering
 * every day from 00:00 to 24:00 UTC must play its own image item, although the main playlist holds
 * only the web page.
 */
package ro.melmevio.display

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import ro.melmevio.display.viewmodels.PlayerUiState

class PairingAndScheduleBranchesJobTest : TvTest() {
    @Test
    fun aScreenDeletedWhilePairingWithoutItsSocketPairsAgainAndTheAllocationOfNowPlays() {
        val real = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.startsWith("/ws/")) MockResponse().setResponseCode(503) else real.dispatch(request)
        }
        try {
            start()
            val code = pairingCode()
            operator("delete", code, "")
            await("a new pairing code from polling") { vm.uiState.value.let { it is PlayerUiState.NeedsActivation && it.pairingCode != code } }
        } finally {
            server.dispatcher = real
        }
        val everyDay = (1..7).joinToString { """{"day": $it, "start": "00:00", "end": "24:00"}""" }
        operator("activate", pairingCode(), playlist(WEB, """"timezone": "UTC", "allocations": [{"id": 1, "role": "SCHEDULED",
            "weekly_schedule": [$everyDay], "playlist": {"id": 8, "items": [$IMAGE]}}],"""))
        await("the allocation's item") { vm.uiState.value is PlayerUiState.Success && vm.currentItem.value?.mediaId == 101 }
    }
}
