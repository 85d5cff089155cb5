/*
 * Tries to reboot by running reboot through su and waiting for it; any failure, such as missing
 * root, is only logged.
 */
package ro.melmevio.display.data

import android.util.Log

internal fun rebootDeviceNow() {
    runCatching {
        Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot")).waitFor()
    }.onFailure {
        Log.w("ViewModel", "reboot_os indisponibil pe acest device (fără root): ${it.message}")
    }
}
