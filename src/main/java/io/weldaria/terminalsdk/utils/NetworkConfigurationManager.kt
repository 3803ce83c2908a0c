/*
 * Holds the process-wide network configuration. For any setting other than DEFAULT, it keeps a
 * cellular network with internet capability requested from ConnectivityManager, which callers
 * fetch through currentCellularNetwork. configure unregisters any earlier request, clears the held
 * network, stores the new setting and registers a fresh callback; only that callback fills or
 * clears the shared reference. A null network means none is known: DEFAULT is active, none has
 * arrived yet, it was lost, or the request failed.
 */
package io.weldaria.terminalsdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.core.content.ContextCompat
import io.weldaria.terminalsdk.NetworkConfiguration
import java.util.concurrent.atomic.AtomicReference
import timber.log.Timber

object NetworkConfigurationManager {

    /**
     * Written only inside the synchronized configure, but read without the lock by callers and by
     * the network callbacks, hence volatile.
     */
    @Volatile
    var networkConfiguration: NetworkConfiguration = NetworkConfiguration.DEFAULT
        private set

    /**
     * Set and cleared by the registered callback; the atomic reference lets currentCellularNetwork
     * read it without taking the configure lock.
     */
    internal val cellularNetworkRef = AtomicReference<Network?>(null)

    fun currentCellularNetwork(): Network? = cellularNetworkRef.get()

    /**
     * Non-null only while a request is registered, so a non-DEFAULT setting whose request failed
     * is retried on the next configure call with the same value.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    @Synchronized
    fun configure(
        context: Context,
        newNetworkConfiguration: NetworkConfiguration
    ) {
        if (networkConfiguration == newNetworkConfiguration && (newNetworkConfiguration == NetworkConfiguration.DEFAULT || networkCallback != null)) {
            if (LoggerEnabler.enableLogs) {
                Timber.i("Network configuration already active: %s", newNetworkConfiguration)
            }
            return
        }

        // Without a ConnectivityManager the call returns early, leaving even the stored
        // configuration unchanged.
        val connectivityManager =
            ContextCompat.getSystemService(context.applicationContext, ConnectivityManager::class.java)
                ?: return

        // The old callback is unregistered and the held network dropped before the new setting is
        // stored, so a network obtained for the previous request is not handed out under the new
        // one.
        clearNetworkCallback(connectivityManager)
        cellularNetworkRef.set(null)
        networkConfiguration = newNetworkConfiguration

        if (newNetworkConfiguration == NetworkConfiguration.DEFAULT) {
            if (LoggerEnabler.enableLogs) {
                Timber.i("Network configuration set to DEFAULT")
            }
            return
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                if (LoggerEnabler.enableLogs) {
                    Timber.i("Cellular network available for %s", networkConfiguration)
                }
                cellularNetworkRef.set(network)
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                if (LoggerEnabler.enableLogs) {
                    Timber.i("Cellular network lost for %s", networkConfiguration)
                }
                // Compare-and-set clears only if the lost network is the one held, so losing a
                // stale network leaves a newer one in place.
                cellularNetworkRef.compareAndSet(network, null)
            }

            override fun onUnavailable() {
                super.onUnavailable()
                if (LoggerEnabler.enableLogs) {
                    Timber.i("Cellular network unavailable for %s", networkConfiguration)
                }
                cellularNetworkRef.set(null)
            }
        }

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        try {
            connectivityManager.requestNetwork(request, callback)
            networkCallback = callback
            if (LoggerEnabler.enableLogs) {
                Timber.i("Network configuration request registered for %s", newNetworkConfiguration)
            }
        } catch (ex: SecurityException) {
            if (LoggerEnabler.enableLogs) {
                Timber.e(
                    ex,
                    "Unable to configure network binding for %s due to missing platform permissions",
                    newNetworkConfiguration
                )
            }
            networkCallback = null
        } catch (ex: RuntimeException) {
            // In both branches the setting stays stored with no callback registered, so
            // currentCellularNetwork returns null until configure runs again.
            if (ex.isTooManyRequestsException()) {
                if (LoggerEnabler.enableLogs) {
                    Timber.tag("NetworkConfigurationManager").w(
                        ex,
                        "Too many network requests while configuring %s. Cellular routing unavailable until next configure call.",
                        newNetworkConfiguration
                    )
                }
                networkCallback = null
            } else {
                if (LoggerEnabler.enableLogs) {
                    Timber.tag("NetworkConfigurationManager").w(
                        ex,
                        "${ex.message} while configuring %s. Cellular routing unavailable until next configure call.",
                        newNetworkConfiguration
                    )
                }
            }
        }
    }

    /**
     * Unregister failures are logged and swallowed; the field is cleared either way, so a later
     * call never unregisters the same callback twice.
     */
    private fun clearNetworkCallback(connectivityManager: ConnectivityManager) {
        networkCallback?.let { previous ->
            runCatching { connectivityManager.unregisterNetworkCallback(previous) }
                .onFailure { throwable ->
                    if (LoggerEnabler.enableLogs) {
                        Timber.w(throwable, "Failed to unregister previous network callback")
                    }
                }
        }
        networkCallback = null
    }

    /**
     * Matched by fully qualified class name, or else by a message containing TooManyRequests in
     * any letter case; for example, a message "tooManyRequests" counts.
     */
    private fun RuntimeException.isTooManyRequestsException(): Boolean {
        if (this.javaClass.name == "android.net.ConnectivityManager\$TooManyRequestsException") {
            return true
        }
        return this.message?.contains("TooManyRequests", ignoreCase = true) == true
    }
}
