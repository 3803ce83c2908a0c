package io.weldaria.terminalsdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * Resolver that looks hostnames up on the cellular network instead of the
 * system default.
 *
 * [networkProvider] is invoked on each [lookup] call so callers resolve the network
 * reference lazily.
 */
internal class WeldariaCellularDns(
    private val networkProvider: () -> Network?,
    private val fallbackToDefault: Boolean,
    private val context: Context? = null,
) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        // The provided network wins. A lookup failure on it propagates and does not fall through
        // to the scan or system DNS.
        networkProvider()?.let { return it.getAllByName(hostname).toList() }

        // Scanning runs only when the provider returns null, and it finds nothing if no context
        // was given.
        val scanned = scanCellularNetwork()
        if (scanned != null) return scanned.getAllByName(hostname).toList()

        // With fallback off, no cellular network means failure, not a silent lookup over another
        // network.
        if (!fallbackToDefault) {
            throw UnknownHostException("Cellular network unavailable for SIM_ONLY: $hostname")
        }
        return Dns.SYSTEM.lookup(hostname)
    }

    /** Finds the first cellular network that offers internet access. */
    private fun scanCellularNetwork(): Network? {
        val ctx = context ?: return null
        val cm = ContextCompat.getSystemService(ctx.applicationContext, ConnectivityManager::class.java)
            ?: return null
        // Picks the first match in allNetworks order; networks without capabilities are skipped.
        return cm.allNetworks.firstOrNull { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@firstOrNull false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }
}
