/*
 * On first start the app registers with the server: the code it shows matches the one stored in
 * preferences, the server lists its unique key, and the pairing screen shows the code as text and
 * as a QR code description.
 */
package ro.melmevio.display

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class PairingJobTest : TvTest() {
    @Test
    fun firstStartRegistersKeyAndCodeAndShowsThePairingScreen() {
        start()
        val code = pairingCode()
        val prefs = activity.userPreferencesRepository
        val key = runBlocking { prefs.uniqueKeyFlow.first() }
        assertEquals(code, runBlocking { prefs.pairingCodeFlow.first() })
        assertTrue(operator("screens").contains(key!!))
        await("the pairing screen") { code in screenTexts() && "QR code: $code" in screenTexts() }
    }
}
