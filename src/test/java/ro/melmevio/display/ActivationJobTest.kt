/*
 * Runs a full activation cycle. The test reads the pairing code and stored unique key, activates
 * the screen with a one-image playlist through the server's operator endpoint and waits for item
 * 101 to play. It then deletes the screen and checks that the app pairs again under a new key and
 * code, which replace the old key in the server's list.
 */
package ro.melmevio.display

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ro.melmevio.display.viewmodels.PlayerUiState

class ActivationJobTest : TvTest() {
    @Test
    fun pollsUntilActivatedThenADeletedScreenPairsAgainWithANewKeyAndCode() {
        start()
        val code = pairingCode()
        val key = runBlocking { activity.userPreferencesRepository.uniqueKeyFlow.first() }!!
        operator("activate", code, playlist(IMAGE))
        await("playback after activation") { vm.uiState.value is PlayerUiState.Success && vm.currentItem.value?.mediaId == 101 }

        operator("delete", code, "")
        // The code must differ from the old one, because the NeedsActivation state alone would
        // also match the state from before the delete took effect.
        await("a new pairing code") { vm.uiState.value.let { it is PlayerUiState.NeedsActivation && it.pairingCode != code } }
        val newKey = runBlocking { activity.userPreferencesRepository.uniqueKeyFlow.first() }!!
        assertNotEquals(key, newKey)
        val screens = operator("screens")
        assertTrue(newKey in screens && pairingCode() in screens)
        assertFalse(key in screens)
    }
}
