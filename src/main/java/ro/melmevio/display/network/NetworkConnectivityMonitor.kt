/*
 * Turns ConnectivityManager's default-network callbacks into a cold Flow of whether an active
 * network exists. Each collector registers its own callback and removes it when collection ends.
 * distinctUntilChanged drops repeats, so collectors only see changes.
 */
package ro.melmevio.display.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Urmărește dacă dispozitivul are o rețea implicită.
 */
class NetworkConnectivityMonitor(context: Context) {
    /**
     * Looked up once for this monitor and shared by every flow it creates.
     */
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Emits the current state first, then the state after each change of the default network.
     */
    fun isConnected(): Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Re-reads activeNetwork instead of trusting the event.
                trySend(connectivityManager.activeNetwork != null)
            }

            override fun onLost(network: Network) {
                // After a loss, another network may already be active, so this can still send
                // true.
                trySend(connectivityManager.activeNetwork != null)
            }
        }
        // Sent before registration, so a collector gets a value even if no callback ever fires.
        trySend(connectivityManager.activeNetwork != null)
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Unregisters when the collector cancels or the flow closes.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
