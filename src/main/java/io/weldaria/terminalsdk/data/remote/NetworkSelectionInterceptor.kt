/*
 * Intercepts each OkHttp request to enforce the SIM_ONLY setting and attach a description of the
 * current connection. When SIM_ONLY is set and no network offers both the cellular transport and
 * internet capability, intercept throws before anything is sent. Otherwise it builds a
 * ConnectionInfo from three lookups: the mapped configuration, details of the network serving the
 * call, and battery state. That object is sent as JSON in one header, and the configuration's name
 * goes in a second header. Every lookup queries ConnectivityManager or BatteryManager again on
 * each call, and the only state kept is the constructor's context and configuration.
 */
package io.weldaria.terminalsdk.data.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkCapabilities.TRANSPORT_WIFI_AWARE
import android.os.BatteryManager
import android.os.Build
import androidx.core.content.getSystemService
import io.weldaria.terminalsdk.NetworkConfiguration
import io.weldaria.terminalsdk.utils.NetworkConfigurationManager
import io.weldaria.terminalsdk.utils.SimOnlyNetworkUnavailableException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Connection
import okhttp3.Interceptor
import okhttp3.Response

internal class NetworkSelectionInterceptor(
    private val context: Context,
    private val networkConfiguration: NetworkConfiguration
) : Interceptor {

    /**
     * chain.connection() is null when this is registered as an application interceptor, so
     * connection details then come from the fallback branch of getConnectionDetails.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // Enforcement: SIM_ONLY without cellular capability must surface to the
        // caller instead of falling through to another network.
        if (networkConfiguration == NetworkConfiguration.SIM_ONLY && !canUseCellular()) {
            throw SimOnlyNetworkUnavailableException()
        }

        val connectionInfo = ConnectionInfo(
            networkConfiguration = networkConfiguration.toConnectionInfoNetworkConfiguration(),
            connectionDetails = getConnectionDetails(chain.connection()),
            batteryDetails = getBatteryDetails(),
        )

        // header() replaces any existing value with the same name, so a SIM_PREFERRED setting
        // always results in exactly one "Network-Configuration: SIM_PREFERRED".
        val request = chain.request().newBuilder()
            .header(
                "Connection-Info",
                Json.encodeToString(connectionInfo)
            )
            .header("Network-Configuration", networkConfiguration.name)
            .build()

        return chain.proceed(request)
    }

    /**
     * Resolves the android.net.Network that OkHttp actually used for this call, then describes
     * *that* network.
     *
     * Resolution order, most accurate first:
     * 1. java.net.Socket.getLocalAddress() on the connection serving this call, matched
     *    against each Network's link addresses.
     * 2. Fallback (e.g. local address unavailable or unmatched): the active network under
     *    DEFAULT, otherwise NetworkConfigurationManager's cellular network, falling back to
     *    the active network.
     */
    private fun getConnectionDetails(connection: Connection?): ConnectionDetails? {
        // A missing ConnectivityManager only drops the details, and the request still proceeds.
        val cm = context.applicationContext.getSystemService<ConnectivityManager>() ?: return null

        // The elvis applies to the whole let result, so three cases take the fallback: a null
        // connection, a null socket address, or no network whose link addresses contain that
        // address.
        val solicitedNetwork = connection?.socket()?.localAddress?.let { localAddress ->
            cm.allNetworks.firstOrNull { network ->
                cm.getLinkProperties(network)?.linkAddresses
                    ?.any { it.address == localAddress } == true
            }
        } ?: when (networkConfiguration) {
            // Under SIM_PREFERRED and SIM_ONLY, the tracked cellular network is tried before the
            // active one.
            NetworkConfiguration.DEFAULT -> cm.activeNetwork
            else -> NetworkConfigurationManager.currentCellularNetwork() ?: cm.activeNetwork
        }

        // The inline return makes a null network or null capabilities yield null details.
        val networkCapabilities = cm.getNetworkCapabilities(
            solicitedNetwork ?: return null
        ) ?: return null

        // The first matching transport wins, so capabilities that carry both cellular and VPN
        // transports are reported as "sim".
        val type = when {
            networkCapabilities.hasTransport(TRANSPORT_CELLULAR) -> "sim"
            networkCapabilities.hasTransport(TRANSPORT_WIFI) -> "wifi"
            networkCapabilities.hasTransport(TRANSPORT_BLUETOOTH) -> "bluetooth"
            networkCapabilities.hasTransport(TRANSPORT_ETHERNET) -> "ethernet"
            networkCapabilities.hasTransport(TRANSPORT_VPN) -> "vpn"
            networkCapabilities.hasTransport(TRANSPORT_WIFI_AWARE) -> "wifi_aware"
            else -> "unknown"
        }
        // NetworkCapabilities.signalStrength exists only from API 29 (Q), so older devices send
        // null.
        val signalStrength = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            networkCapabilities.signalStrength
        } else null

        return ConnectionDetails(
            type = type,
            signalStrength = signalStrength,
            uploadSpeedKbps = networkCapabilities.linkUpstreamBandwidthKbps,
            downloadSpeedKbps = networkCapabilities.linkDownstreamBandwidthKbps,
            metadata = networkCapabilities.toString().takeIf { it.all { c -> c.code < 128 } } ?: ""
        )
    }

    /**
     * Whether cellular internet is actually reachable from this process right now. Used to enforce
     * [NetworkConfiguration.SIM_ONLY]: if no eligible cellular network is available, the request
     * must fail rather than fall back to whatever else is active.
     */
    private fun canUseCellular(): Boolean {
        // With no ConnectivityManager this returns false, so SIM_ONLY requests then throw.
        val cm = context.applicationContext.getSystemService<ConnectivityManager>() ?: return false
        // The tracked cellular network is checked first. If it is missing or unsuitable, every
        // network is scanned.
        NetworkConfigurationManager.currentCellularNetwork()
            ?.let { if (cm.hasCellularInternet(it)) return true }
        return cm.allNetworks.any { cm.hasCellularInternet(it) }
    }

    private fun ConnectivityManager.hasCellularInternet(network: Network): Boolean {
        // NET_CAPABILITY_INTERNET only declares internet capability. It does not mean the network
        // was validated.
        val caps = getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(TRANSPORT_CELLULAR) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun getBatteryDetails(): BatteryDetails? {
        // Any exception from the battery queries yields null. The inner return null exits
        // getBatteryDetails directly because runCatching is inline.
        return runCatching {
            val batteryManager =
                context.applicationContext.getSystemService<BatteryManager>() ?: return null

            BatteryDetails(
                isCharging = batteryManager.isCharging,
                currentBatteryValue = batteryManager.getIntProperty(
                    BatteryManager.BATTERY_PROPERTY_CAPACITY
                ),
            )
        }.getOrNull()
    }

    private fun NetworkConfiguration.toConnectionInfoNetworkConfiguration(): ConnectionInfoNetworkConfiguration {
        // There is no else branch, so any new NetworkConfiguration value fails to compile until it
        // is mapped here.
        return when (this) {
            NetworkConfiguration.DEFAULT -> ConnectionInfoNetworkConfiguration.DEFAULT
            NetworkConfiguration.SIM_PREFERRED -> ConnectionInfoNetworkConfiguration.SIM_PREFERRED
            NetworkConfiguration.SIM_ONLY -> ConnectionInfoNetworkConfiguration.SIM_ONLY
        }
    }
}
