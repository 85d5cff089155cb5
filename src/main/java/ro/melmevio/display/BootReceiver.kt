/*
 * Reads the stored auto-start preference off the main thread when the broadcast arrives, and
 * launches the activity only when that preference is set.
 */
package ro.melmevio.display

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ro.melmevio.display.data.UserPreferencesRepository

/** Starts MainActivity after the device boots, when auto-start on boot is on. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive past onReceive so the preference read can finish; the
        // finish call in finally releases it even if the read throws.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (UserPreferencesRepository(context).autoStartOnBootFlow.first()) {
                    Log.i("BootReceiver", "Pornire automată după boot")
                    context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
