package com.fenrilor.player

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableState

/** Bumps the network epoch each time a network becomes available. */
class NetworkEpochCallback internal constructor(
    private val netEpoch: MutableState<Int>,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        netEpoch.value = netEpoch.value + 1
    }
}
