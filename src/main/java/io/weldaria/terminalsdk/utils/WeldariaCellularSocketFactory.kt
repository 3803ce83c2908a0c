/*
 * Makes sockets on a cellular network by picking a delegate factory on every creation call. The
 * provider's network is tried first, then the first cellular network with internet capability,
 * then the default factory if fallback is allowed; otherwise an IOException is thrown. Each
 * creation is wrapped so that a SocketException whose cause chain mentions ENONET clears the
 * process-wide network binding and retries once. Scanning and clearing both need the optional
 * context and are skipped without it.
 */
package io.weldaria.terminalsdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import javax.net.SocketFactory
import timber.log.Timber

/**
 * Socket factory that creates sockets on the cellular [Network] supplied by
 * [networkProvider], falling back to a scanned cellular network and then, if
 * allowed, the default factory.
 */
internal class WeldariaCellularSocketFactory(
    private val networkProvider: () -> Network?,
    private val fallbackToDefault: Boolean,
    private val context: Context? = null,
) : SocketFactory() {

    /**
     * Resolved on every creation call, so a network that appears or changes between calls is
     * picked up by the next socket.
     */
    private fun delegate(): SocketFactory {
        networkProvider()?.let { return it.socketFactory }

        scanCellularNetwork()?.let { return it.socketFactory }

        if (!fallbackToDefault) {
            // This is an IOException rather than a SocketException, so the ENONET recovery wrapper
            // does not catch or retry it.
            throw IOException("Cellular network unavailable for SIM_ONLY")
        }
        return SocketFactory.getDefault()
    }

    /** Finds the first cellular network that offers internet access. */
    private fun scanCellularNetwork(): Network? {
        val ctx = context ?: return null
        val cm = ContextCompat.getSystemService(ctx.applicationContext, ConnectivityManager::class.java)
            ?: return null
        // The first network in the system's list that has both cellular transport and internet
        // capability wins; a network whose capabilities come back null is skipped.
        return cm.allNetworks.firstOrNull { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@firstOrNull false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    /**
     * Each overload routes through the same wrapper, so the delegate choice and the ENONET retry
     * apply to all five forms.
     */
    override fun createSocket(): Socket =
        withStaleProcessBindRecovery { delegate().createSocket() }

    override fun createSocket(host: String, port: Int): Socket =
        withStaleProcessBindRecovery { delegate().createSocket(host, port) }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        withStaleProcessBindRecovery { delegate().createSocket(host, port, localHost, localPort) }

    override fun createSocket(host: InetAddress, port: Int): Socket =
        withStaleProcessBindRecovery { delegate().createSocket(host, port) }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        withStaleProcessBindRecovery {
            delegate().createSocket(address, port, localAddress, localPort)
        }

    /**
     * Recovers `java.net.SocketException: ... ENONET (Machine is not on the network)`
     * by clearing the host process network binding and retrying the socket creation once.
     */
    private inline fun withStaleProcessBindRecovery(create: () -> Socket): Socket {
        return try {
            create()
        } catch (e: SocketException) {
            // Recovery applies only to ENONET errors, and only when the binding could actually be
            // cleared; otherwise the original exception propagates.
            if (!isStaleProcessBindError(e)) throw e
            if (!clearStaleProcessBinding()) throw e
            // This second attempt calls delegate() again and is not wrapped, so a repeat failure
            // propagates to the caller.
            create()
        }
    }

    /**
     * The whole cause chain is checked because the ENONET text may sit on a wrapped inner
     * exception; a null message counts as empty.
     */
    private fun isStaleProcessBindError(e: Throwable): Boolean {
        var current: Throwable? = e
        while (current != null) {
            val msg = current.message.orEmpty()
            if (msg.contains("ENONET")) return true
            current = current.cause
        }
        return false
    }

    private fun clearStaleProcessBinding(): Boolean {
        val ctx = context ?: return false
        val cm = ContextCompat.getSystemService(ctx.applicationContext, ConnectivityManager::class.java)
            ?: return false
        return runCatching {
            // Passing null removes the binding for the entire process, not just for sockets from
            // this factory.
            cm.bindProcessToNetwork(null)
            if (LoggerEnabler.enableLogs) {
                Timber.tag("WeldariaCellularSocketFactory")
                    .w("Cleared stale host process network binding to recover from ENONET")
            }
            // True only when clearing did not throw; a failure yields false, which makes the
            // wrapper rethrow the original exception.
            true
        }.getOrDefault(false)
    }
}
