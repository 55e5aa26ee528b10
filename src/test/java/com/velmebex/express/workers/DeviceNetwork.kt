package com.velmebex.express.workers

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's network as the background work sees it. */
object DeviceNetwork {
    /**
     * Marks the active network as a validated internet connection, as a phone on a working network reports it.
     * WorkManager's CONNECTED constraint asks for a validated network (API 26+), which Robolectric's default network
     * lacks; the callbacks that WorkManager registered hear of the change.
     */
    fun validated() = report(true)

    /** The network stays up but reaches nothing (no validated internet): work that needs a network waits. */
    fun noInternet() = report(false)

    private fun report(validated: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .apply { if (validated) addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }.build()
        val network = cm.activeNetwork
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network!!, caps) }
    }
}
