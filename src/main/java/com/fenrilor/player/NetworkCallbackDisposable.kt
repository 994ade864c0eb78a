/*
 * Unregisters the network callback when the effect leaves, only on API 24 and later, matching
 * App's registration; any exception, such as an unregistered callback, is swallowed.
 */
package com.fenrilor.player

import android.net.ConnectivityManager
import android.os.Build
import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackDisposable(
    private val cm: ConnectivityManager,
    private val cb: ConnectivityManager.NetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try { cm.unregisterNetworkCallback(cb) } catch (e: Exception) {}
        }
    }
}
