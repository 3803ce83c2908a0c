package io.weldaria.softpos.trustsdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** The cellular network the trust calls can be bound to. */
object NetworkBinding {
    @Volatile
    private var connectivity: ConnectivityManager? = null

    fun bind(context: Context) {
        connectivity = context.getSystemService(ConnectivityManager::class.java)
    }

    /** The device's cellular network now, or null when there is none (or nothing was bound). */
    @JvmStatic
    fun currentCellularNetwork(): Network? {
        val manager = connectivity ?: return null
        @Suppress("DEPRECATION")
        return manager.allNetworks.firstOrNull {
            manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }
    }
}
